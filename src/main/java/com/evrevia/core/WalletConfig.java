/*
 * Persists app settings in one JSON file, config.json under WalletsDBDir: the selected wallet, the
 * exchange currency, the address book, disabled banners, and per-output labels and do-not-spend
 * flags. Settings are read once into memory when the singleton is built. Every setter goes through
 * set(), which updates the in-memory object and rewrites the whole file. Per-output and banner
 * values live in nested section objects keyed by section name.
 */
package com.evrevia.core;

import com.evrevia.app.AppConfig;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class WalletConfig {
    private static final Logger log = LoggerFactory.getLogger(WalletConfig.class);
    private static WalletConfig mInstance;
    private final File mFile = new File(AppConfig.WalletsDBDir, "config.json");
    private JSONObject mConfig = new JSONObject();

    private WalletConfig() {
        if (mFile.exists()) {
            try {
                // An unreadable or malformed file is logged and the config starts empty; the next
                // write then replaces the file.
                mConfig = new JSONObject(Files.readString(mFile.toPath()));
            } catch (IOException | JSONException e) {
                log.error("cannot read " + mFile, e);
            }
        }
    }

    public static synchronized WalletConfig getInstance() {
        if (mInstance == null) {
            mInstance = new WalletConfig();
        }
        return mInstance;
    }

    public String getOutputLabel(WalletAccount account, UnspentOutput output) {
        return section("labels").optString(key(account, output), null);
    }

    /**
     * An empty or null label is stored as null, which org.json treats as removing the key, so
     * blank labels are never kept.
     */
    public void setOutputLabel(WalletAccount account, UnspentOutput output, String label) {
        set("labels", key(account, output), label == null || label.isEmpty() ? null : label);
    }

    public boolean isDoNotSpend(WalletAccount account, UnspentOutput output) {
        return section("doNotSpend").optBoolean(key(account, output));
    }

    /**
     * Only true is stored; clearing the flag removes the key, and a missing key reads back as
     * false.
     */
    public void setDoNotSpend(WalletAccount account, UnspentOutput output, boolean doNotSpend) {
        set("doNotSpend", key(account, output), doNotSpend ? Boolean.TRUE : null);
    }

    public String getSelectedWalletId() {
        return mConfig.optString("selectedWalletId", null);
    }

    public void setSelectedWalletId(String id) {
        set(null, "selectedWalletId", id);
    }

    public String getExchangeCurrencyCode() {
        return mConfig.optString("exchangeCurrencyCode", null);
    }

    public void setExchangeCurrencyCode(String code) {
        set(null, "exchangeCurrencyCode", code);
    }

    public JSONArray getAddressBook() {
        JSONArray book = mConfig.optJSONArray("addressBook");
        return book != null ? book : new JSONArray();
    }

    public void setAddressBook(JSONArray addressBook) {
        set(null, "addressBook", addressBook);
    }

    public boolean isBannerDisabled(String bannerId) {
        return section("disabledBanners").optBoolean(bannerId);
    }

    public void disableBanner(String bannerId) {
        set("disabledBanners", bannerId, Boolean.TRUE);
    }

    /**
     * Keys join the account id and the output id with a slash, so account "a1" and output "o7"
     * give "a1/o7".
     */
    private String key(WalletAccount account, UnspentOutput output) {
        return account.getId() + "/" + output.getId();
    }

    /**
     * A missing section yields a fresh detached object, so reads see defaults and set() must
     * attach it back.
     */
    private synchronized JSONObject section(String name) {
        JSONObject section = mConfig.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }

    private synchronized void set(String sectionName, String key, Object value) {
        try {
            JSONObject target = sectionName == null ? mConfig : section(sectionName);
            target.put(key, value);
            // Needed because section() may have returned a new object that is not yet part of
            // mConfig.
            if (sectionName != null) {
                mConfig.put(sectionName, target);
            }
            mFile.getParentFile().mkdirs();
            // The whole config is rewritten on each change. Write errors are only logged, and the
            // in-memory change still stands.
            Files.writeString(mFile.toPath(), mConfig.toString());
        } catch (IOException | JSONException e) {
            log.error("cannot write " + mFile, e);
        }
    }
}
