/*
 * Talks to the coin servers' exchange endpoints. It fetches a rate to predict how much of the
 * target coin an amount buys, and it registers an exchange to obtain the address that the source
 * coins must be sent to.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.AbstractAddress;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Exchanger {
    private final ServerClientController mClient = new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);

    public Value getReceiveValue(Value from, CoinType to) throws IOException {
        // JSON that cannot be parsed, or a missing "rate" key, is rethrown below as IOException,
        // so callers handle one checked exception.
        String reply = mClient.get("/exchange/rate?from=" + from.getType().getSymbol() + "&to=" + to.getSymbol());
        BigDecimal rate;
        try {
            rate = new BigDecimal(new JSONObject(reply).getString("rate"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Turns smallest units into a decimal amount. Example: 1,000,000 units of an 8-decimal
        // coin is 0.01; at a rate of 20 this gives 0.2, which moved 18 places right for an
        // 18-decimal target is 200000000000000000 units, with any fraction truncated by
        // RoundingMode.DOWN.
        BigDecimal amount = new BigDecimal(from.getUnits(), from.getType().getDecimals());
        return new Value(to, amount.multiply(rate).movePointRight(to.getDecimals()).setScale(0, RoundingMode.DOWN).toBigInteger());
    }

    public AbstractAddress getDepositAddress(CoinType from, CoinType to, AbstractAddress withdrawal) throws Exception {
        // The reply's "deposit" string is parsed as an address of the source coin, since that is
        // the coin sent to it.
        JSONObject shift = new JSONObject().put("from", from.getId()).put("to", to.getId()).put("withdrawal", withdrawal.getAddress());
        return from.newAddress(new JSONObject(mClient.post("/exchange/shift", shift.toString())).getString("deposit"));
    }
}
