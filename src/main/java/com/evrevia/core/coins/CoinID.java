/*
 * Registry mapping coin type ids to CoinType instances, seeded with supported and test coins and
 * extended with tokens at run time.
 */
package com.evrevia.core.coins;

import com.evrevia.CoreConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoinID {
    private static final Map<String, CoinType> mTypes = new LinkedHashMap<>();

    static {
        CoreConfig.SUPPORTED_COINS.forEach(t -> mTypes.put(t.getId(), t));
        CoreConfig.SUPPORTED_TEST_COINS.forEach(t -> mTypes.put(t.getId(), t));
    }

    public static synchronized List<CoinType> getSupportedCoins() {
        return new ArrayList<>(mTypes.values());
    }

    public static synchronized CoinType typeFromId(String id) {
        return mTypes.get(id);
    }

    public static synchronized CoinType registerToken(CoinType token) {
        // An already registered id keeps its existing instance, which is returned instead of the
        // argument.
        return mTypes.computeIfAbsent(token.getId(), id -> token);
    }
}
