/*
 * A per-coin settings value holding a coin type, an optional description and an optional custom
 * path.
 */
package com.evrevia.app;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.CoinEntity;
import com.google.common.base.Strings;

public class CoinSettings {
    private final CoinType mCoinType;
    private final String mDescription;
    private final String mCustomPath;

    /**
     * Guava's emptyToNull turns empty strings into null, so callers only need to test for null.
     */
    public CoinSettings(CoinType coinType, String description, String customPath) {
        mCoinType = coinType;
        mDescription = Strings.emptyToNull(description);
        mCustomPath = Strings.emptyToNull(customPath);
    }

    /**
     * Builds settings from an existing coin, with no description and no custom path.
     */
    public CoinSettings(CoinEntity coinEntity) {
        this(coinEntity.getCoinType(), null, null);
    }

    public CoinType getCoinType() {
        return mCoinType;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCustomPath() {
        return mCustomPath;
    }
}
