/*
 * Downloads the sponsor list from the "/sponsors" path of the default coin servers and wraps each
 * JSON object as a Sponsor.
 */
package com.evrevia.sponsor;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.WalletAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Sponsors {
    public static class Sponsor {
        private final JSONObject mJson;

        private Sponsor(JSONObject json) {
            mJson = json;
        }

        public String getLink(WalletAccount account) {
            String link = mJson.optString("link");
            // Each "{address}" placeholder becomes the account's receive address; a null account
            // leaves the link as stored.
            return account == null ? link : link.replace("{address}", account.getReceiveAddress().getAddress());
        }

        public JSONObject toJSON() {
            // Returns the wrapped object itself, so changes to it change this Sponsor.
            return mJson;
        }
    }

    public static List<Sponsor> fetch() throws IOException, JSONException {
        // A response that is not a JSON array, or an element that is not an object, throws
        // JSONException to the caller.
        JSONArray list = new JSONArray(new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS).get("/sponsors"));
        List<Sponsor> sponsors = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            sponsors.add(new Sponsor(list.getJSONObject(i)));
        }
        return sponsors;
    }
}
