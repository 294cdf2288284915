/*
 * Wraps a transaction's JSON record and coin type, reading fields on demand with org.json opt
 * accessors, so missing text gives an empty string and a missing number gives zero.
 */
package com.evrevia.core.wallet.transaction;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;

import org.json.JSONObject;

import java.math.BigInteger;

import javax.annotation.Nullable;

public abstract class AbstractTransaction {
    private final JSONObject mJson;
    private final CoinType mType;

    protected AbstractTransaction(JSONObject json, CoinType type) {
        mJson = json;
        mType = type;
    }

    public String getHashAsString() {
        return mJson.optString("hash");
    }

    public CoinType getType() {
        return mType;
    }

    public String getFrom() {
        return mJson.optString("from");
    }

    public String getTo() {
        return mJson.optString("to");
    }

    public Value getValue() {
        return new Value(mType, units("value"));
    }

    public Value getFee() {
        // For a subtype the fee is counted in the parent type.
        return new Value(mType.isSubType() ? mType.getParentType() : mType, units("fee"));
    }

    public int getHeight() {
        return mJson.optInt("height");
    }

    public long getTime() {
        return mJson.optLong("time");
    }

    @Nullable
    public String getToken() {
        // Unlike the other text getters, an absent token gives null, not an empty string.
        return mJson.optString("token", null);
    }

    private BigInteger units(String key) {
        // A missing key counts as zero; a decimal such as "1.5" makes BigInteger throw.
        return new BigInteger(mJson.optString(key, "0"));
    }
}
