/*
 * Views one coin inside a wallet account, either the account's own coin or a sub-type such as a
 * token, and reports id, name, symbol and balance for that coin alone, including as JSON.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinAccount {
    private final WalletAccount mAccount;
    private final CoinType mType;

    public CoinAccount(WalletAccount account, CoinType type) {
        mAccount = account;
        // A null type falls back to the account's own coin.
        mType = type != null ? type : account.getCoinType();
    }

    public String getId() {
        // A sub-type gets the account id followed by ":" and the type id; the main coin reuses the
        // account id unchanged.
        return mType.isSubType() ? mAccount.getId() + ":" + mType.getId() : mAccount.getId();
    }

    public String getName() {
        return mType.isSubType() ? mType.getName() : mAccount.getName();
    }

    public String getSymbol() {
        return mType.getSymbol();
    }

    public Value getBalance() {
        return mAccount.getBalance(mType);
    }

    public WalletAccount getWalletAccount() {
        return mAccount;
    }

    public CoinType getCoinType() {
        return mType;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("id", mAccount.getId()).put("accountId", mAccount.getId()).put("coinType", mType.getId())
                    .put("name", getName()).put("symbol", getSymbol()).put("balance", getBalance().toPlainString());
        } catch (JSONException e) {
            // JSONException from put is turned into an unchecked exception so that callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }
}
