/*
 * An amount of one coin type held as a whole number of base units, with arithmetic, ordering and
 * formatting built on the type's decimals.
 */
package com.evrevia.core.coins;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Value implements Comparable<Value> {
    private final CoinType mType;
    private final BigInteger mUnits;

    public Value(CoinType type, BigInteger units) {
        mType = type;
        mUnits = units;
    }

    public CoinType getType() {
        return mType;
    }

    public BigInteger getUnits() {
        return mUnits;
    }

    public Value add(Value other) {
        return new Value(mType, mUnits.add(other.mUnits));
    }

    public Value subtract(Value other) {
        return new Value(mType, mUnits.subtract(other.mUnits));
    }

    @Override
    public int compareTo(Value other) {
        return mUnits.compareTo(other.mUnits);
    }

    public int signum() {
        return mUnits.signum();
    }

    public String toPlainString() {
        // Base units are scaled back by the type's decimals and trailing zeros are dropped, so
        // 150000000 units at 8 decimals print as "1.5".
        return new BigDecimal(mUnits, mType.getDecimals()).stripTrailingZeros().toPlainString();
    }

    @Override
    public String toString() {
        return toPlainString();
    }
}
