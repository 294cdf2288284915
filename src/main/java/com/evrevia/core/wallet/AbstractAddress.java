/*
 * Pairs an address string with its coin type; two addresses are equal only when both the type and
 * the string match.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;

import java.util.Objects;

public class AbstractAddress {
    private final CoinType mType;
    private final String mAddress;

    public AbstractAddress(CoinType type, String address) {
        mType = type;
        mAddress = address;
    }

    public CoinType getType() {
        return mType;
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public String toString() {
        return mAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractAddress && mType.equals(((AbstractAddress) o).mType)
                && mAddress.equals(((AbstractAddress) o).mAddress);
    }

    @Override
    public int hashCode() {
        // Hashes the type id rather than the type object, consistent with CoinType equality, which
        // is by id alone.
        return Objects.hash(mType.getId(), mAddress);
    }
}
