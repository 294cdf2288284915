/*
 * Immutable snapshot of one unspent output as read during sync: source transaction hash and output
 * index, value, owning address and block height.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.AbstractAddress;

public class UnspentOutput {
    private final String mTxHash;
    private final int mIndex;
    private final Value mValue;
    private final AbstractAddress mAddress;
    private final int mHeight;

    public UnspentOutput(String txHash, int index, Value value, AbstractAddress address, int height) {
        mTxHash = txHash;
        mIndex = index;
        mValue = value;
        mAddress = address;
        mHeight = height;
    }

    public String getId() {
        // Joins hash and index with a colon, e.g. hash ab and index 1 give ab:1; this id is the
        // key of the output maps.
        return mTxHash + ":" + mIndex;
    }

    public String getTxHash() {
        return mTxHash;
    }

    public int getIndex() {
        return mIndex;
    }

    public Value getValue() {
        return mValue;
    }

    public AbstractAddress getAddress() {
        return mAddress;
    }

    public int getHeight() {
        return mHeight;
    }
}
