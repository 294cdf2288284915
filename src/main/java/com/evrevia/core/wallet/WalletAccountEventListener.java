/*
 * Callbacks for changes on a wallet account: new balance, new blocks, transaction confidence,
 * wallet changes and resets, favorite sub-types added or removed, and connectivity status.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

public interface WalletAccountEventListener {
    void onNewBalance(WalletAccount account);

    void onNewBlock(WalletAccount account);

    void onTransactionConfidenceChanged(WalletAccount account, AbstractTransaction tx);

    void onWalletChanged(WalletAccount account);

    void onWalletReset(WalletAccount account);

    void onFavoriteAdded(CoinType subType);

    void onFavoriteRemoved(CoinType subType);

    void onConnectivityStatus(WalletAccount account, WalletConnectivityStatus connectivityStatus);
}
