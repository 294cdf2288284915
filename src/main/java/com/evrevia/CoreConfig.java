/*
 * Lists the coins the wallet supports on main and test networks, and gives the coins server base,
 * which the evrevia.servers system property can override.
 */
package com.evrevia;

import com.evrevia.core.coins.CoinType;

import java.util.List;

public class CoreConfig {
    public static final List<CoinType> SUPPORTED_COINS = List.of(CoinType.BITCOIN, CoinType.ETHEREUM);
    public static final List<CoinType> SUPPORTED_TEST_COINS = List.of(CoinType.BITCOIN_TEST);
    public static final String DEFAULT_COINS_SERVERS = System.getProperty("evrevia.servers", "http://localhost:8088");
}
