/*
 * Common contract for one coin account inside a Wallet: identity and owning wallet, coin and
 * sub-type lookup, balances, addresses, sync state and transaction queries. Wallet.newAccount
 * returns BitcoinBaseWallet or EthFamilyWallet through this type.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

import java.util.List;

import javax.annotation.Nullable;

public interface WalletAccount {
    String getId();

    Wallet getWallet();

    CoinType getCoinType();

    /**
     * Nullable, so callers must handle an id that does not resolve to a coin type.
     */
    @Nullable
    CoinType getCoinType(String id);

    String getName();

    String getDefaultAccountName();

    Value getBalance();

    Value getBalance(CoinType type);

    AbstractAddress getReceiveAddress();

    AbstractAddress getZeroAddress();

    boolean isConnected();

    boolean isLoading();

    int getLastBlockSeenHeight();

    List<CoinType> favoriteSubTypes();

    List<CoinType> availableSubTypesOrdered();

    @Nullable
    AbstractTransaction getTransaction(String hash, CoinType type);

    AppCursor<AbstractTransaction> getTransactions(CryptoTransaction.TransactionFilter filter);
}
