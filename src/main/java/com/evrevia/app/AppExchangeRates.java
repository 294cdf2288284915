/*
 * Caches two JSON rate tables fetched from the coins server: crypto rates priced in the user's
 * chosen currency, and local rates. The update methods refresh a table, and the getters return the
 * last table held, which is null until the first successful fetch. Volatile fields let other
 * threads see a refreshed table without locking.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.network.ServerClientController;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Objects;

public class AppExchangeRates {
    private static final Logger log = LoggerFactory.getLogger(AppExchangeRates.class);
    private static final AppExchangeRates INSTANCE = new AppExchangeRates();
    private final ServerClientController mClient = new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);
    private volatile JSONObject mRatesCrypto;
    private volatile JSONObject mRatesLocal;

    public static AppExchangeRates getInstance() {
        return INSTANCE;
    }

    /**
     * The currency code is read at call time, so after setExchangeCurrencyCode the crypto table
     * stays in the old currency until this runs again.
     */
    public void updateRatesCrypto() {
        mRatesCrypto = fetch("/rates/crypto?currency=" + getExchangeCurrencyCode(), mRatesCrypto);
    }

    public void updateRatesLocal() {
        mRatesLocal = fetch("/rates/local", mRatesLocal);
    }

    public JSONObject getRatesCrypto() {
        return mRatesCrypto;
    }

    public JSONObject getRatesLocal() {
        return mRatesLocal;
    }

    public void setExchangeCurrencyCode(String currencyCode) {
        WalletConfig.getInstance().setExchangeCurrencyCode(currencyCode);
    }

    /**
     * Falls back to USD when no code is stored.
     */
    public String getExchangeCurrencyCode() {
        return Objects.requireNonNullElse(WalletConfig.getInstance().getExchangeCurrencyCode(), "USD");
    }

    /**
     * On any network or parse failure the previous table is returned, so a failed refresh keeps
     * the last good rates instead of clearing them.
     */
    private JSONObject fetch(String path, JSONObject old) {
        try {
            return new JSONObject(mClient.get(path));
        } catch (IOException | JSONException e) {
            log.error("rates update failed: " + path, e);
            return old;
        }
    }
}
