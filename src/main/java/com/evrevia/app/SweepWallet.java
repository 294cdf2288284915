/*
 * Moves all coins held by one external private key into a Bitcoin-family wallet account.
 * startSweeping decrypts the key and loads its unspent outputs from the coins server. It then
 * spends them all in one signed transaction to the account's receive address. The result goes to
 * the listener as an AppTransaction and is not broadcast here. The caller learns of progress and
 * outcome only through the listener: status calls in order, then an error or a completion.
 */
package com.evrevia.app;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.SerializedKey;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.BIP38PrivateKey;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class SweepWallet {
    /**
     * A flat fee rate, in the coin's smallest unit per byte, applied to the size estimate below.
     */
    private static final long FEE_PER_BYTE = 20;

    public interface OnSweepStatusUpdate {
        void status(TxStatus status);

        void error(Error error, @Nullable AppResult appResult);

        void complete(AppTransaction appTransaction);
    }

    public enum TxStatus {DECRYPTING_KEY, LOADING_OUTPUTS, SIGNING}

    /**
     * toAppException turns a constant into lower-case words plus an ERR_ code: AMOUNT_BELOW_FEE
     * gives "amount below fee" and ERR_AMOUNT_BELOW_FEE.
     */
    public enum Error {
        WRONG_PASSWORD, SERVER_ERROR, NO_COINS, AMOUNT_BELOW_FEE, SIGNING_FAILED;

        public AppException toAppException() {
            return new AppException(name().replace('_', ' ').toLowerCase(Locale.ROOT), "ERR_" + name());
        }
    }

    private final ServerClientController mServerClient;
    private final BitcoinBaseWallet mAccount;
    private final SerializedKey mKey;
    private final String mKeyPassword;
    private final OnSweepStatusUpdate mListener;

    public SweepWallet(ServerClientController serverClient, BitcoinBaseWallet account, SerializedKey key,
                       String keyPassword, OnSweepStatusUpdate listener) {
        mServerClient = serverClient;
        mAccount = account;
        mKey = key;
        mKeyPassword = keyPassword;
        mListener = listener;
    }

    /**
     * Only coins with bitcoinj network parameters can be swept, because the address, scripts and
     * signing below depend on them.
     */
    public static List<CoinType> getSupportedCoinTypes() {
        return CoinID.getSupportedCoins().stream().filter(t -> t.getNetworkParameters() != null)
                .collect(Collectors.toList());
    }

    public void startSweeping() {
        try {
            // The decrypting status is reported only for encrypted keys. A bad passphrase raises
            // BadPassphraseException, which the first catch turns into WRONG_PASSWORD.
            if (mKey.isEncrypted()) {
                mListener.status(TxStatus.DECRYPTING_KEY);
            }
            ECKey key = mKey.getKey(mKeyPassword);
            CoinType type = mAccount.getCoinType();
            NetworkParameters params = type.getNetworkParameters();
            // Outputs are looked up under the key's legacy address, and that address's output
            // script is reused as the script each input signs against.
            Address from = LegacyAddress.fromKey(params, key);
            mListener.status(TxStatus.LOADING_OUTPUTS);
            JSONArray utxos = new JSONObject(mServerClient.get("/coins/" + type.getId() + "/address/" + from))
                    .getJSONArray("utxos");
            if (utxos.length() == 0) {
                mListener.error(Error.NO_COINS, null);
                return;
            }
            mListener.status(TxStatus.SIGNING);
            Transaction tx = new Transaction(params);
            Script script = ScriptBuilder.createOutputScript(from);
            // Output values arrive as decimal strings in the smallest unit and are summed as a
            // long.
            long total = 0;
            for (int i = 0; i < utxos.length(); i++) {
                JSONObject utxo = utxos.getJSONObject(i);
                total += Long.parseLong(utxo.getString("value"));
                tx.addInput(Sha256Hash.wrap(utxo.getString("txHash")), utxo.getLong("index"), script);
            }
            // The size estimate is 10 bytes, plus 148 per input, plus 34. Two inputs give 340
            // bytes and a fee of 6800, all taken from the single output.
            long fee = FEE_PER_BYTE * (10 + 148L * utxos.length() + 34);
            // A total equal to the fee is refused too, because it would leave a zero output.
            if (total <= fee) {
                mListener.error(Error.AMOUNT_BELOW_FEE, null);
                return;
            }
            AbstractAddress to = mAccount.getReceiveAddress();
            // There is a single output and no change, so everything but the fee goes to the
            // receive address.
            tx.addOutput(Coin.valueOf(total - fee), Address.fromString(params, to.getAddress()));
            // Signing waits until the output is added, because SIGHASH_ALL covers every input and
            // output; adding an output afterwards would void the signatures.
            for (int i = 0; i < utxos.length(); i++) {
                tx.getInput(i).setScriptSig(ScriptBuilder.createInputScript(
                        tx.calculateSignature(i, key, script, Transaction.SigHash.ALL, false), key));
            }
            // The signed hex and the fee travel inside the AppTransaction.
            mListener.complete(new AppTransaction.Builder().setAccountFrom(mAccount).setCoinTypeFrom(type).setCoinTypeTo(type)
                    .setReceiverAddress(to)
                    .setSendValue(new Value(type, BigInteger.valueOf(total - fee)))
                    .setSignedTransaction(Utils.HEX.encode(tx.bitcoinSerialize()), new Value(type, BigInteger.valueOf(fee)))
                    .build());
        } catch (BIP38PrivateKey.BadPassphraseException e) {
            mListener.error(Error.WRONG_PASSWORD, null);
        } catch (IOException | JSONException e) {
            mListener.error(Error.SERVER_ERROR, new AppResult<Boolean>(e));
        } catch (Exception e) {
            mListener.error(Error.SIGNING_FAILED, new AppResult<Boolean>(e));
        }
    }
}
