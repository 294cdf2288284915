/*
 * Implements a single-address account plus its ERC-20 tokens. The address and token list come from
 * JSON and go back out through toJSON, and token changes call Wallet.save. syncAddresses fills the
 * native and per-token balances and records the nonce. signTransaction then uses that nonce, the
 * fixed gas price and the default or given gas limit to build and sign a raw transaction with the
 * key derived at mPath.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class EthFamilyWallet extends AbstractWallet {
    /**
     * Fixed price per unit of gas, 20,000,000,000 base units.
     */
    private static final BigInteger GAS_PRICE = BigInteger.valueOf(20_000_000_000L);
    private final AbstractAddress mAddress;
    private final Set<CoinType> mTokens = ConcurrentHashMap.newKeySet();
    /**
     * Set only by syncAddresses, and stays 0 until the first sync.
     */
    private volatile BigInteger mNonce = BigInteger.ZERO;

    public EthFamilyWallet(Wallet wallet, JSONObject json) throws JSONException {
        super(wallet, json);
        mAddress = new AbstractAddress(mType, json.getString("address"));
        JSONArray tokens = json.optJSONArray("tokens");
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            JSONObject token = tokens.getJSONObject(i);
            // Loaded tokens go through addToken, so the set holds the instances the registry
            // returns.
            addToken(new CoinType(mType, token.getString("name"), token.getString("symbol"),
                    token.getString("contract"), token.getInt("decimals")));
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONArray tokens = new JSONArray();
        for (CoinType token : mTokens) {
            tokens.put(new JSONObject().put("name", token.getName()).put("symbol", token.getSymbol())
                    .put("contract", token.getContractAddress()).put("decimals", token.getDecimals()));
        }
        return super.toJSON().put("address", mAddress.getAddress()).put("tokens", tokens);
    }

    public ERC20Token addErc20Token(String name, String contractAddress, String symbol, int decimals)
            throws JSONException, AddressMalformedException {
        // Called only for its address check; its result is not kept, and this runs before the
        // token is registered or saved.
        mType.newAddress(contractAddress);
        CoinType token = addToken(new CoinType(mType, name, symbol, contractAddress, decimals));
        mWallet.save();
        return new ERC20Token(token);
    }

    public void removeErc20Token(CoinType token) {
        mTokens.remove(token);
        mWallet.save();
    }

    public ECKeyPair getKeyPair(DECrypterElement decrypter) throws GeneralSecurityException {
        // The private key sits at the account path itself, which for default paths already ends at
        // the address level.
        return ECKeyPair.create(mWallet.deriveKey(mPath, decrypter).getPrivKey());
    }

    public BigInteger getNonce() {
        return mNonce;
    }

    @Override
    public List<CoinType> availableSubTypesOrdered() {
        // Sub-types are the tokens, sorted by symbol.
        return mTokens.stream().sorted(Comparator.comparing(CoinType::getSymbol)).collect(Collectors.toList());
    }

    @Override
    public Value estimateFee(AbstractAddress to, Value amount, @Nullable String data, @Nullable BigInteger gasLimit) {
        // E.g. a plain transfer costs 21000 * 20,000,000,000 = 420,000,000,000,000 base units; a
        // token transfer uses 65000 gas unless a limit is given.
        return new Value(mType, GAS_PRICE.multiply(gas(amount, gasLimit)));
    }

    @Override
    public String signTransaction(AbstractAddress to, Value amount, @Nullable String data, @Nullable BigInteger gasLimit,
                                  DECrypterElement decrypter) throws Exception {
        BigInteger gas = gas(amount, gasLimit);
        // Token amounts go to the contract with zero native value and ABI-encoded transfer(to,
        // units) as data. Native amounts go straight to the recipient with the optional data,
        // which is empty when null.
        RawTransaction raw = amount.getType().isSubType()
                ? RawTransaction.createTransaction(mNonce, GAS_PRICE, gas, amount.getType().getContractAddress(), BigInteger.ZERO,
                        FunctionEncoder.encode(new Function("transfer",
                                List.of(new Address(to.getAddress()), new Uint256(amount.getUnits())), List.of())))
                : RawTransaction.createTransaction(mNonce, GAS_PRICE, gas, to.getAddress(), amount.getUnits(), data == null ? "" : data);
        // Signed with chain id 1 and the nonce from the last sync; the result is hex with a 0x
        // prefix.
        return Numeric.toHexString(TransactionEncoder.signMessage(raw, 1L, Credentials.create(getKeyPair(decrypter))));
    }

    @Override
    protected List<AbstractAddress> getAddresses() {
        return List.of(mAddress);
    }

    @Override
    protected void syncAddresses(ServerClientController client, Map<CoinType, BigInteger> balances,
                                 Map<String, CryptoTransaction> transactions) throws IOException, JSONException {
        JSONObject reply = fetch(client, mAddress);
        balances.put(mType, units(reply, "balance"));
        for (CoinType token : mTokens) {
            // Token balances are looked up in the reply's tokens object by lowercase contract
            // address.
            balances.put(token, units(reply.getJSONObject("tokens"), token.getContractAddress().toLowerCase(Locale.ROOT)));
        }
        addTransactions(reply.getJSONArray("transactions"), transactions);
        // A missing nonce field reads as 0.
        mNonce = BigInteger.valueOf(reply.optLong("nonce"));
    }

    private CoinType addToken(CoinType token) {
        // Keeps the instance that registerToken returns rather than the argument.
        CoinType registered = CoinID.registerToken(token);
        mTokens.add(registered);
        return registered;
    }

    private static BigInteger gas(Value amount, @Nullable BigInteger gasLimit) {
        // An explicit limit wins; otherwise 65000 for sub-type tokens and 21000 for the native
        // coin.
        return gasLimit != null ? gasLimit : BigInteger.valueOf(amount.getType().isSubType() ? 65000 : 21000);
    }
}
