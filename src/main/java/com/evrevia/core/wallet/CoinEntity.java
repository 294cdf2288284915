/*
 * Immutable pairing of a coin type with an account that may be absent; both values are set at
 * construction and returned unchanged.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;

import java.util.Optional;

public class CoinEntity {
    private final CoinType mType;
    private final Optional<WalletAccount> mAccount;

    public CoinEntity(CoinType type, Optional<WalletAccount> account) {
        mType = type;
        mAccount = account;
    }

    public CoinType getCoinType() {
        return mType;
    }

    public Optional<WalletAccount> getWalletAccount() {
        return mAccount;
    }
}
