/*
 * Holds one outgoing payment, either a plain transfer or a cross-coin exchange, and carries it
 * from input to broadcast. A Builder fills the fields, prepareTransaction checks the receiver,
 * amount and balance, then stores the estimated fee, a fee-error flag and, for exchanges, the
 * expected receive value. sendTransaction then signs (unless a signed hex was supplied) and
 * broadcasts. Both steps return an AppResult instead of throwing. Call prepareTransaction first:
 * sendTransaction reads only the flag it sets.
 */
package com.evrevia.app;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.WalletAccount;

import java.math.BigInteger;

public class AppTransaction {
    /**
     * TRANSFER pays mReceiverAddress directly; EXCHANGE pays a deposit address from mExchanger,
     * and mReceiverAddress becomes the withdrawal address.
     */
    public enum TransactionCategory {TRANSFER, EXCHANGE}

    private Exchanger mExchanger;
    private TransactionCategory mCategory = TransactionCategory.TRANSFER;
    private WalletAccount mAccountFrom;
    private CoinType mCoinTypeFrom;
    private CoinType mCoinTypeTo;
    private AbstractAddress mReceiverAddress;
    private Value mSendValue;
    private Value mReceiveValue;
    private Value mFee;
    /**
     * Set by prepareTransaction when the balance cannot cover both the amount and the fee; while
     * true, sendTransaction refuses to sign.
     */
    private boolean mFeeError;
    private String mData;
    private BigInteger mGasLimit;
    /**
     * When non-null, prepareTransaction skips every check and sendTransaction broadcasts this hex
     * unchanged.
     */
    private String mSignedHex;

    public static class Builder {
        /**
         * Every setter writes into this one instance and build returns it, so a setter called
         * after build still changes the built transaction.
         */
        private final AppTransaction mTx = new AppTransaction();

        public Builder setExchanger(Exchanger exchanger) {
            mTx.mExchanger = exchanger;
            return this;
        }

        public Builder setTransactionCategory(TransactionCategory category) {
            mTx.mCategory = category;
            return this;
        }

        public Builder setAccountFrom(WalletAccount account) {
            mTx.mAccountFrom = account;
            return this;
        }

        public Builder setCoinTypeFrom(CoinType type) {
            mTx.mCoinTypeFrom = type;
            return this;
        }

        public Builder setCoinTypeTo(CoinType type) {
            mTx.mCoinTypeTo = type;
            return this;
        }

        public Builder setReceiverAddress(AbstractAddress address) {
            mTx.mReceiverAddress = address;
            return this;
        }

        public Builder setSendValue(Value value) {
            mTx.mSendValue = value;
            return this;
        }

        public Builder setData(String hex) {
            mTx.mData = hex;
            return this;
        }

        public Builder setGasLimit(BigInteger gasLimit) {
            mTx.mGasLimit = gasLimit;
            return this;
        }

        /**
         * Package-private. It stores a transaction that is already signed, together with its fee,
         * so that the prepare and send steps skip validation and signing.
         */
        Builder setSignedTransaction(String hex, Value fee) {
            mTx.mSignedHex = hex;
            mTx.mFee = fee;
            return this;
        }

        public AppTransaction build() {
            return mTx;
        }
    }

    public AppResult<AppTransaction> prepareTransaction() {
        if (mSignedHex != null) {
            return new AppResult<>(this);
        }
        try {
            if (mReceiverAddress == null) {
                throw new AppException("No receiver address", "NO_RECEIVER_ADDRESS");
            }
            // signum() <= 0 rejects both zero and negative amounts; a null amount is rejected here
            // too.
            if (mSendValue == null || mSendValue.signum() <= 0) {
                throw new AppException("The amount is not above zero", "INVALID_AMOUNT");
            }
            // The balance is looked up in the amount's own coin type, so a token amount is checked
            // against the token balance.
            Value balance = mAccountFrom.getBalance(mSendValue.getType());
            if (mSendValue.compareTo(balance) > 0) {
                throw new AppException("The amount is above the balance", "INSUFFICIENT_FUNDS");
            }
            // The cast requires the account to be an AbstractWallet; otherwise the
            // ClassCastException is caught below and returned as a failure.
            mFee = ((AbstractWallet) mAccountFrom).estimateFee(mReceiverAddress, mSendValue, mData, mGasLimit);
            // If the fee is paid in the same coin, amount plus fee is compared with the balance;
            // otherwise the fee is checked alone against its own coin's balance. Example: a
            // balance of 0.03, an amount of 0.03 and a fee of 0.0001 give 0.0301 > 0.03, so the
            // flag is set, yet preparation still succeeds.
            mFeeError = mFee.getType().equals(mSendValue.getType())
                    ? mSendValue.add(mFee).compareTo(balance) > 0
                    : mFee.compareTo(mAccountFrom.getBalance(mFee.getType())) > 0;
            // An exchange needs an exchanger set on the builder; without one, the call fails here
            // and the failure is returned as a result.
            if (mCategory == TransactionCategory.EXCHANGE) {
                mReceiveValue = mExchanger.getReceiveValue(mSendValue, mCoinTypeTo);
            }
            return new AppResult<>(this);
        } catch (Exception e) {
            return new AppResult<AppTransaction>(e);
        }
    }

    public AppResult<String> sendTransaction(DECrypterElement deCrypterElement) {
        // Only prepareTransaction sets this flag, so a transaction that was never prepared passes
        // this check.
        if (mFeeError) {
            return new AppResult<String>(new AppException("The balance cannot pay the fee", "FEE_ERROR"));
        }
        try {
            AbstractWallet account = (AbstractWallet) mAccountFrom;
            // For an exchange, a new deposit address is requested from the exchanger on each send,
            // using mReceiverAddress as the withdrawal target.
            AbstractAddress to = mCategory == TransactionCategory.EXCHANGE
                    ? mExchanger.getDepositAddress(mCoinTypeFrom, mCoinTypeTo, mReceiverAddress) : mReceiverAddress;
            // A pre-signed hex is broadcast as is. Otherwise signing needs the decrypter to unlock
            // the wallet's keys.
            String hex = mSignedHex != null ? mSignedHex
                    : account.signTransaction(to, mSendValue, mData, mGasLimit, deCrypterElement);
            return new AppResult<>(account.broadcast(hex));
        } catch (Exception e) {
            return new AppResult<String>(e);
        }
    }

    public WalletAccount getWalletAccountFrom() {
        return mAccountFrom;
    }

    public TransactionCategory getCategory() {
        return mCategory;
    }

    public Value getReceiveValue() {
        return mReceiveValue;
    }

    public Value getSendValue() {
        return mSendValue;
    }

    public AbstractAddress getReceiverAddress() {
        return mReceiverAddress;
    }

    public CoinType getCoinTypeFrom() {
        return mCoinTypeFrom;
    }

    public CoinType getCoinTypeTo() {
        return mCoinTypeTo;
    }

    public Value getFee() {
        return mFee;
    }

    public boolean getFeeError() {
        return mFeeError;
    }
}
