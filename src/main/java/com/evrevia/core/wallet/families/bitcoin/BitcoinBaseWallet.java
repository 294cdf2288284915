/*
 * Implements a UTXO account from a stored extended public key. Receive addresses are legacy
 * addresses derived from child 0 of that key, one per index, and the issued count is persisted so
 * a reload recreates the same list. syncAddresses queries every issued address, rebuilds the
 * unspent output map and issues a new address when the last one shows activity. signTransaction
 * picks inputs with selectInputs, prices them with fee() and re-derives each input's private key
 * from the decrypted seed.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.app.AppException;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.MultiAddressAccount;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.script.ScriptBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public class BitcoinBaseWallet extends AbstractWallet implements UTXOFamilyWallet, MultiAddressAccount {
    private static final long SATOSHIS_PER_BYTE = 20;
    /**
     * Change below this amount gets no output of its own and is left to the fee.
     */
    private static final long DUST_LIMIT = 546;
    private final String mAccountKey;
    private final DeterministicKey mReceiveKey;
    private final List<AbstractAddress> mAddresses = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole by syncAddresses rather than edited, so readers that copy it or look up in it
     * see either the old map or the new one.
     */
    private volatile Map<String, UnspentOutput> mOutputs = new LinkedHashMap<>();

    public BitcoinBaseWallet(Wallet wallet, JSONObject json) throws JSONException {
        super(wallet, json);
        mAccountKey = json.getString("accountKey");
        // Child 0 of the account key is the receive chain; signTransaction derives the same chain
        // privately as mPath + /0.
        mReceiveKey = HDKeyDerivation.deriveChildKey(DeterministicKey.deserializeB58(mAccountKey, params()), 0);
        // Always issues at least one address, with indices 0 to n-1, because issueAddress uses the
        // current list size as the child index.
        for (int i = Math.max(1, json.optInt("issued")); i > 0; i--) {
            issueAddress();
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("accountKey", mAccountKey).put("issued", mAddresses.size());
    }

    @Override
    public List<AbstractAddress> getIssuedReceiveAddresses() {
        return List.copyOf(mAddresses);
    }

    @Override
    public Map<String, UnspentOutput> getUnspentOutputs(boolean includeUnconfirmed, boolean includeDoNotSpend) {
        Map<String, UnspentOutput> outputs = new LinkedHashMap<>(mOutputs);
        // Outputs at height 0 or below count as unconfirmed. && binds tighter than ||, so each
        // flag guards only its own test.
        outputs.values().removeIf(output -> !includeUnconfirmed && output.getHeight() <= 0
                || !includeDoNotSpend && WalletConfig.getInstance().isDoNotSpend(this, output));
        return outputs;
    }

    @Override
    public UnspentOutput getUnspentOutput(String id) {
        return mOutputs.get(id);
    }

    @Override
    public void setUnspentOutputDoNotSpent(UnspentOutput output, boolean doNotSpend) {
        WalletConfig.getInstance().setDoNotSpend(this, output, doNotSpend);
    }

    @Override
    public Value estimateFee(AbstractAddress to, Value amount, @Nullable String data, @Nullable BigInteger gasLimit) {
        // Counts at least one input so an empty selection still gets a fee, e.g. 20 * (78 + 148) =
        // 4520.
        return new Value(mType, fee(Math.max(1, selectInputs(amount).size())));
    }

    @Override
    public String signTransaction(AbstractAddress to, Value amount, @Nullable String data, @Nullable BigInteger gasLimit,
                                  DECrypterElement decrypter) throws Exception {
        List<UnspentOutput> inputs = selectInputs(amount);
        // Change is selected total minus amount minus fee, e.g. one input of 30000, amount 20000
        // and fee 4520 give change 5480.
        BigInteger change = total(inputs).subtract(amount.getUnits()).subtract(fee(inputs.size()));
        if (change.signum() < 0) {
            throw new AppException("Insufficient funds", "INSUFFICIENT_FUNDS");
        }
        Transaction tx = new Transaction(params());
        tx.addOutput(Coin.valueOf(amount.getUnits().longValueExact()), Address.fromString(params(), to.getAddress()));
        // Change at or above 546 goes back to the current receive address; anything smaller has no
        // output and is added to the fee.
        if (change.longValueExact() >= DUST_LIMIT) {
            tx.addOutput(Coin.valueOf(change.longValueExact()), Address.fromString(params(), getReceiveAddress().getAddress()));
        }
        // Inputs start with empty scripts. Signing waits until every input and output is in place,
        // because SIGHASH_ALL signatures commit to all of them.
        for (UnspentOutput input : inputs) {
            tx.addInput(Sha256Hash.wrap(input.getTxHash()), input.getIndex(), ScriptBuilder.createEmpty());
        }
        DeterministicKey receiveKey = mWallet.deriveKey(mPath + "/0", decrypter);
        for (int i = 0; i < inputs.size(); i++) {
            // The child index is the input address's position in mAddresses, which matches how
            // issueAddress derived that address.
            DeterministicKey key = HDKeyDerivation.deriveChildKey(receiveKey, mAddresses.indexOf(inputs.get(i).getAddress()));
            TransactionSignature signature = tx.calculateSignature(i, key, ScriptBuilder.createP2PKHOutputScript(key),
                    Transaction.SigHash.ALL, false);
            tx.getInput(i).setScriptSig(ScriptBuilder.createInputScript(signature, key));
        }
        return tx.toHexString();
    }

    @Override
    protected List<AbstractAddress> getAddresses() {
        return mAddresses;
    }

    @Override
    protected void syncAddresses(ServerClientController client, Map<CoinType, BigInteger> balances,
                                 Map<String, CryptoTransaction> transactions) throws IOException, JSONException {
        Map<String, UnspentOutput> outputs = new LinkedHashMap<>();
        for (int i = 0; i < mAddresses.size(); i++) {
            AbstractAddress address = mAddresses.get(i);
            JSONObject reply = fetch(client, address);
            JSONArray txs = reply.getJSONArray("transactions");
            addTransactions(txs, transactions);
            JSONArray utxos = reply.getJSONArray("utxos");
            for (int j = 0; j < utxos.length(); j++) {
                JSONObject utxo = utxos.getJSONObject(j);
                CryptoTransaction tx = transactions.get(utxo.getString("txHash"));
                UnspentOutput output = new UnspentOutput(utxo.getString("txHash"), utxo.getInt("index"),
                        new Value(mType, units(utxo, "value")), address, utxo.optInt("height", tx != null ? tx.getHeight() : 0));
                outputs.put(output.getId(), output);
            }
            // Activity on the last address issues one more. The loop re-reads the size, so the new
            // address is also queried in this pass, and this repeats until the last address is
            // empty.
            if (i == mAddresses.size() - 1 && txs.length() + utxos.length() > 0) {
                issueAddress();
            }
        }
        balances.put(mType, total(outputs.values()));
        // Swapped in only after every address is read, so a failed fetch leaves the previous
        // outputs in place.
        mOutputs = outputs;
    }

    private List<UnspentOutput> selectInputs(Value amount) {
        List<UnspentOutput> inputs = new ArrayList<>();
        Iterator<UnspentOutput> spendable = getUnspentOutputs(true, false).values().iterator();
        // Adds outputs in map order until the total covers the amount plus the fee for the inputs
        // taken so far; e.g. an amount of 10000 needs 11560 with no inputs and 14520 after one. If
        // outputs run out, the short list is returned and signTransaction reports insufficient
        // funds.
        while (spendable.hasNext() && total(inputs).compareTo(amount.getUnits().add(fee(inputs.size()))) < 0) {
            inputs.add(spendable.next());
        }
        return inputs;
    }

    private static BigInteger fee(int inputs) {
        // The size estimate is 10 bytes of overhead, 148 per input and two 34-byte outputs, times
        // the rate: fee(2) = 20 * 374 = 7480.
        return BigInteger.valueOf(SATOSHIS_PER_BYTE * (10 + 148L * inputs + 34 * 2));
    }

    private static BigInteger total(Collection<UnspentOutput> outputs) {
        return outputs.stream().map(output -> output.getValue().getUnits()).reduce(BigInteger.ZERO, BigInteger::add);
    }

    private void issueAddress() {
        DeterministicKey key = HDKeyDerivation.deriveChildKey(mReceiveKey, mAddresses.size());
        mAddresses.add(new AbstractAddress(mType, LegacyAddress.fromKey(params(), key).toString()));
    }

    private NetworkParameters params() {
        return mType.getNetworkParameters();
    }
}
