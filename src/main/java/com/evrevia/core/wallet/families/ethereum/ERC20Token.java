/*
 * Wraps the registered token CoinType that EthFamilyWallet.addErc20Token creates and returns.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinType;

public class ERC20Token {
    private final CoinType mType;

    public ERC20Token(CoinType type) {
        mType = type;
    }

    public CoinType getCoinType() {
        return mType;
    }
}
