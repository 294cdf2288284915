package com.evrevia.core.wallet.transaction;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class CryptoTransaction extends AbstractTransaction {
    public CryptoTransaction(String hash, CoinType type, String from, String to, Value value, Value fee,
                             int height, long time, @Nullable String token) {
        super(hash, type, from, to, value, fee, height, time, token);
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
                    Trace.v("unreadable transaction filter " + filterData);
                }
            }
        }

        public boolean matches(AbstractTransaction tx, Set<String> ownAddresses) {
            boolean sent = tx.getFrom() != null && ownAddresses.contains(tx.getFrom().toLowerCase(Locale.ROOT));
            return (mType == null || mType.equals(tx.getType()))
                    && (mSearch.isEmpty() || Stream.of(tx.getHashAsString(), tx.getFrom(), tx.getTo())
                            .anyMatch(s -> s != null && s.toLowerCase(Locale.ROOT).contains(mSearch)))
                    && (!"sent".equals(mDirection) || sent) && (!"received".equals(mDirection) || !sent);
        }
    }
}
