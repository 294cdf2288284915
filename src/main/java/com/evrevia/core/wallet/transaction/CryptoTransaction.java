/*
 * Adds a filter that decides which transactions a list shows. TransactionFilter parses optional
 * JSON with "search" and "direction" once, and matches then tests coin type, a case-insensitive
 * substring of hash, sender or recipient, and direction, judged by whether the sender is one of
 * the wallet's own addresses.
 */
package com.evrevia.core.wallet.transaction;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.util.Trace;
import com.evrevia.core.wallet.AbstractAddress;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class CryptoTransaction extends AbstractTransaction {
    public CryptoTransaction(JSONObject json, CoinType type) {
        super(json, type);
    }

    public static class TransactionFilter {
        private final CoinType mType;
        private String mSearch = "";
        private String mDirection = "";

        public TransactionFilter(@Nullable CoinType type, @Nullable String filterData) {
            mType = type;
            if (filterData != null && !filterData.isEmpty()) {
                try {
                    JSONObject data = new JSONObject(filterData);
                    mSearch = data.optString("search").toLowerCase(Locale.ROOT);
                    mDirection = data.optString("direction");
                } catch (JSONException e) {
                    // Unparseable filter data leaves search and direction empty, so only the coin
                    // type filters.
                    Trace.v("unreadable transaction filter " + filterData);
                }
            }
        }

        public boolean matches(AbstractTransaction tx, List<AbstractAddress> ownAddresses) {
            boolean sent = ownAddresses.stream().anyMatch(address -> address.getAddress().equalsIgnoreCase(tx.getFrom()));
            // A null type accepts every coin, an empty search is contained in any string, and a
            // direction other than "sent" or "received" is ignored; with "received", a sender
            // equal to an own address rejects the transaction.
            return (mType == null || mType.equals(tx.getType()))
                    && Stream.of(tx.getHashAsString(), tx.getFrom(), tx.getTo())
                            .anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(mSearch))
                    && (!"sent".equals(mDirection) || sent) && (!"received".equals(mDirection) || !sent);
        }
    }
}
