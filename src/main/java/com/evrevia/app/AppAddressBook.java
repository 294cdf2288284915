/*
 * Keeps named addresses in the wallet configuration's address book, a JSON array of objects with
 * type, address and name keys. Each change reads the whole array, rebuilds it without the target
 * entry and writes it back through WalletConfig. The synchronized methods stop those
 * read-modify-write steps from interleaving. A search joins local name matches with a coins server
 * lookup for dotted names. That server client is built once, with the client id present when the
 * singleton is created.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.util.Trace;
import com.evrevia.core.wallet.AbstractAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppAddressBook {
    private static final AppAddressBook INSTANCE = new AppAddressBook();
    private final ServerClientController mClient = new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);

    public static class AppAddress {
        private final CoinType mType;
        private final String mAddress;
        private final String mName;

        public AppAddress(CoinType type, String address, String name) {
            mType = type;
            mAddress = address;
            mName = name;
        }

        public CoinType getType() {
            return mType;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getName() {
            return mName;
        }
    }

    public static AppAddressBook getInstance() {
        return INSTANCE;
    }

    /**
     * Removing first keeps one entry per type and address, so renaming an address moves its entry
     * to the end of the array.
     */
    public synchronized void setAddressName(AbstractAddress address, String name) {
        JSONArray book = without(address);
        book.put(new JSONObject(Map.of("type", address.getType().getId(), "address", address.getAddress(), "name", name)));
        WalletConfig.getInstance().setAddressBook(book);
    }

    public synchronized void removeAddressName(AbstractAddress address) {
        WalletConfig.getInstance().setAddressBook(without(address));
    }

    /**
     * An entry whose type id no longer resolves to a coin type is skipped, so the rest of the list
     * still loads.
     */
    public synchronized ArrayList<AppAddress> getAllAddresses() {
        ArrayList<AppAddress> all = new ArrayList<>();
        JSONArray book = WalletConfig.getInstance().getAddressBook();
        for (int i = 0; i < book.length(); i++) {
            JSONObject entry = book.optJSONObject(i);
            CoinType type = CoinID.typeFromId(entry.optString("type"));
            if (type != null) {
                all.add(new AppAddress(type, entry.optString("address"), entry.optString("name")));
            }
        }
        return all;
    }

    /**
     * Returns local entries of the given coin type whose name contains the text, ignoring case. If
     * the text holds a dot, it then adds one address resolved by the server, named with the
     * original text. A failed or malformed lookup is only traced, and the result is still a
     * success, possibly empty.
     */
    public AppResult<ArrayList<AppAddress>> searchWithDomains(CoinType type, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        ArrayList<AppAddress> found = new ArrayList<>();
        for (AppAddress a : getAllAddresses()) {
            if (a.mType.equals(type) && a.mName.toLowerCase(Locale.ROOT).contains(lower)) {
                found.add(a);
            }
        }
        // Only text containing a dot is treated as a domain: searching alice stays local, while
        // alice.crypto also asks the server.
        if (lower.contains(".")) {
            try {
                // The lowercased text is URL-encoded into the path, and the coin symbol is passed
                // as the currency query parameter.
                String reply = mClient.get("/domains/" + URLEncoder.encode(lower, UTF_8) + "?currency=" + type.getSymbol());
                found.add(new AppAddress(type, new JSONObject(reply).getString("address"), text));
            } catch (IOException | JSONException e) {
                Trace.v("no address for the domain " + text + ": " + e.getMessage());
            }
        }
        return new AppResult<>(found);
    }

    /**
     * Copies the stored book, dropping each entry whose type id and address both equal the given
     * address's. The stored array is not changed until the caller writes the copy back.
     */
    private JSONArray without(AbstractAddress address) {
        JSONArray old = WalletConfig.getInstance().getAddressBook();
        JSONArray book = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (!(address.getType().getId().equals(entry.optString("type"))
                    && address.getAddress().equals(entry.optString("address")))) {
                book.put(entry);
            }
        }
        return book;
    }
}
