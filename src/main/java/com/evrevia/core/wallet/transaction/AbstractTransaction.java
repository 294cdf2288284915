package com.evrevia.core.wallet.transaction;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;

import javax.annotation.Nullable;

public abstract class AbstractTransaction {
    private final String mHash;
    private final CoinType mType;
    private final String mFrom;
    private final String mTo;
    private final Value mValue;
    private final Value mFee;
    private final int mHeight;
    private final long mTime;
    private final String mToken;

    protected AbstractTransaction(String hash, CoinType type, String from, String to, Value value, Value fee,
                                  int height, long time, @Nullable String token) {
        mHash = hash;
        mType = type;
        mFrom = from;
        mTo = to;
        mValue = value;
        mFee = fee;
        mHeight = height;
        mTime = time;
        mToken = token;
    }

    public String getHashAsString() {
        return mHash;
    }

    public CoinType getType() {
        return mType;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public Value getValue() {
        return mValue;
    }

    public Value getFee() {
        return mFee;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getTime() {
        return mTime;
    }

    @Nullable
    public String getToken() {
        return mToken;
    }
}
