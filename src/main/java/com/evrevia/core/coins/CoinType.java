/*
 * Describes one coin or token: its id, display name, symbol, decimal places, BIP44 index, optional
 * bitcoinj network parameters and, for tokens, a parent type and contract address. It parses
 * address strings and decimal amounts into AbstractAddress and Value for that type. Equality
 * follows the id alone. Three types are built in, and tokens are made through the public
 * constructor from a parent type.
 */
package com.evrevia.core.coins;

import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class CoinType {
    public static final CoinType BITCOIN = new CoinType("bitcoin.main", "Bitcoin", "BTC", 8, 0, MainNetParams.get(), null, null);
    public static final CoinType ETHEREUM = new CoinType("ethereum.main", "Ethereum", "ETH", 18, 60, null, null, null);
    public static final CoinType BITCOIN_TEST = new CoinType("bitcoin.test", "Bitcoin Testnet", "tBTC", 8, 1, TestNet3Params.get(), null, null);

    /**
     * Used only for types without network parameters: 0x followed by exactly 40 hex digits.
     */
    private static final Pattern ETH_ADDRESS = Pattern.compile("0x[0-9a-fA-F]{40}");

    private final String mId;
    private final String mName;
    private final String mSymbol;
    private final int mDecimals;
    private final int mBip44Index;
    private final NetworkParameters mNetworkParameters;
    private final CoinType mParentType;
    private final String mContractAddress;

    private CoinType(String id, String name, String symbol, int decimals, int bip44Index,
                     NetworkParameters params, CoinType parent, String contractAddress) {
        mId = id;
        mName = name;
        mSymbol = symbol;
        mDecimals = decimals;
        mBip44Index = bip44Index;
        mNetworkParameters = params;
        mParentType = parent;
        mContractAddress = contractAddress;
    }

    public CoinType(CoinType parent, String name, String symbol, String contractAddress, int decimals) {
        // A token id is the parent id, a colon and the lowercased contract address, for example
        // "ethereum.main:0xab12" for contract "0xAB12". The token also inherits the parent's BIP44
        // index and network parameters, so Ethereum tokens take the same regex address check as
        // Ethereum.
        this(parent.mId + ":" + contractAddress.toLowerCase(Locale.ROOT), name, symbol, decimals, parent.mBip44Index,
                parent.mNetworkParameters, parent, contractAddress);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public String getIcon() {
        return "ui/static/assets/" + mName.toLowerCase(Locale.ROOT) + ".png";
    }

    public int getDecimals() {
        return mDecimals;
    }

    public int getBip44Index() {
        return mBip44Index;
    }

    @Nullable
    public NetworkParameters getNetworkParameters() {
        return mNetworkParameters;
    }

    @Nullable
    public String getContractAddress() {
        return mContractAddress;
    }

    public boolean isSubType() {
        return mParentType != null;
    }

    @Nullable
    public CoinType getParentType() {
        return mParentType;
    }

    /**
     * Only the built-in Ethereum type reports sub-types.
     */
    public boolean hasSubTypes() {
        return this == ETHEREUM;
    }

    public AbstractAddress newAddress(String address) throws AddressMalformedException {
        try {
            // bitcoinj parses and re-serializes the address, so the stored form is its canonical
            // string; types without parameters are checked against ETH_ADDRESS instead. Either
            // failure becomes AddressMalformedException.
            if (mNetworkParameters != null) {
                address = Address.fromString(mNetworkParameters, address).toString();
            } else if (!ETH_ADDRESS.matcher(address).matches()) {
                throw new AddressFormatException();
            }
            return new AbstractAddress(this, address);
        } catch (AddressFormatException e) {
            throw new AddressMalformedException("Not a " + mName + " address: " + address);
        }
    }

    public Value value(String amount) {
        try {
            // The decimal string is shifted by the type's decimals into whole base units, so "1.5"
            // BTC gives 150000000. More fractional digits than decimals, such as "0.000000001"
            // BTC, fail toBigIntegerExact and become IllegalArgumentException, as does a
            // non-numeric string.
            return new Value(this, new BigDecimal(amount).movePointRight(mDecimals).toBigIntegerExact());
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Not a " + mSymbol + " amount: " + amount, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the id, so two separately built tokens with the same
        // parent and contract compare equal.
        return o instanceof CoinType && mId.equals(((CoinType) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
