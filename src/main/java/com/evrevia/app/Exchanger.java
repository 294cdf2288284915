package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Exchanger {
    private final String mName;
    private final ServerClientController mClient = new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);

    Exchanger(String name) {
        mName = name;
    }

    public Value getReceiveValue(Value from, CoinType to) throws IOException {
        String reply = mClient.get("/exchange/rate?from=" + URLEncoder.encode(from.getType().getSymbol(), UTF_8) + "&to=" + URLEncoder.encode(to.getSymbol(), UTF_8));
        BigDecimal rate;
        try {
            rate = new BigDecimal(new JSONObject(reply).getString("rate"));
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("bad exchange rate reply: " + reply, e);
        }
        BigDecimal amount = new BigDecimal(from.getUnits(), from.getType().getDecimals());
        Value receive = new Value(to, amount.multiply(rate).movePointRight(to.getDecimals()).setScale(0, RoundingMode.DOWN).toBigInteger());
        Trace.v(mName + " rate " + rate + ": " + from + " -> " + receive);
        return receive;
    }
}
