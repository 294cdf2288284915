// Stand-in for the wallet's coin index, rates, exchange, domain, sponsor and FIO servers, over one JSON ledger file.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bitcoinj.core.*;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;
import org.bitcoinj.script.ScriptException;
import org.json.*;
import org.web3j.crypto.*;
import org.web3j.utils.Numeric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WalletServers {
    private final File mFile;
    private final JSONObject mLedger;

    private WalletServers(File ledger) throws Exception {
        mFile = ledger;
        mLedger = new JSONObject(Files.readString(ledger.toPath()));
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 8088, new File(args[0]));
    }

    public static HttpServer start(int port, File ledger) throws Exception {
        WalletServers servers = new WalletServers(ledger);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", servers::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            JSONObject json = new JSONObject(body.isBlank() ? "{}" : body);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                    query(exchange.getRequestURI().getRawQuery()), json).toString();
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).mCode : 400;
            reply = "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String[] p, JSONObject q, JSONObject body) throws Exception {
        String area = p.length > 1 ? p[1] : "", op = p.length > 2 ? p[2] : "", sub = p.length > 3 ? p[3] : "";
        JSONObject prices = mLedger.getJSONObject("prices"), fio = mLedger.getJSONObject("fio");
        JSONObject names = fio.getJSONObject("addresses"), coin = mLedger.getJSONObject("coins").optJSONObject(op);
        JSONArray requests = list(fio, "requests");
        check(coin != null || !area.equals("coins"), 404, "unknown coin " + op);
        switch (method + " " + area + (area.equals("coins") ? "/" + sub : area.equals("domains") ? "" : "/" + op)) {
            case "GET coins/height":
                return new JSONObject().put("height", coin.getLong("height"));
            case "GET coins/address":
                return address(coin, op.startsWith("ethereum") ? p[4].toLowerCase() : p[4]);
            case "POST coins/broadcast":
                String hex = body.getString("hex");
                return save(new JSONObject().put("hash", op.startsWith("ethereum")
                        ? broadcastEthereum(coin, hex) : broadcastBitcoin(op, coin, hex)));
            case "GET domains": {
                JSONObject domain = mLedger.getJSONObject("domains").optJSONObject(op.toLowerCase());
                String address = domain == null ? null : domain.optString(q.getString("currency").toUpperCase(), null);
                check(address != null, 404, "no such address for " + op);
                return new JSONObject().put("address", address);
            }
            case "GET rates/crypto": {
                BigDecimal fiat = decimal(mLedger.getJSONObject("fiat"), q.optString("currency", "USD").toUpperCase());
                JSONObject reply = new JSONObject();
                for (Iterator<?> it = prices.keys(); it.hasNext(); ) {
                    String symbol = (String) it.next();
                    reply.put(symbol, decimal(prices, symbol).multiply(fiat).doubleValue());
                }
                return reply;
            }
            case "GET rates/local":
                return mLedger.getJSONObject("fiat");
            case "GET exchange/rate":
                BigDecimal rate = decimal(prices, q.getString("from").toUpperCase())
                        .divide(decimal(prices, q.getString("to").toUpperCase()), 18, RoundingMode.HALF_UP);
                return new JSONObject().put("rate", rate.stripTrailingZeros().toPlainString());
            case "GET sponsors/":
                return mLedger.getJSONArray("sponsors");
            case "GET fio/address":
                for (Iterator<?> it = names.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    JSONObject mapped = map(names.getJSONObject(name), "public_addresses");
                    if (q.getString("public_address").equals(mapped.opt(code(q)))) {
                        return new JSONObject().put("fio_address", name);
                    }
                }
                return new JSONObject();
            case "GET fio/owner":
                check(owner(names, q.getString("fio_address")) != null, 404, "unknown FIO address");
                return new JSONObject().put("fio_public_key", owner(names, q.getString("fio_address")));
            case "POST fio/addresses": {
                JSONObject entry = authorize(names, body.getString("fio_address"), body);
                JSONArray added = body.getJSONArray("public_addresses");
                for (int i = 0; i < added.length(); i++) {
                    JSONObject a = added.getJSONObject(i);
                    map(entry, "public_addresses").put(code(a), a.getString("public_address"));
                }
                return save(entry);
            }
            case "GET fio/requests": {
                JSONArray reply = new JSONArray();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject r = requests.getJSONObject(i);
                    if (r.getString("status").equals("pending")
                            && q.getString("fio_public_key").equals(owner(names, r.getString("payer_fio_address")))) {
                        reply.put(r);
                    }
                }
                return reply;
            }
            case "POST fio/reject":
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject r = requests.getJSONObject(i);
                    if (r.getLong("fio_request_id") == body.getLong("fio_request_id")) {
                        authorize(names, r.getString("payer_fio_address"), body);
                        check(r.getString("status").equals("pending"), 400, "the request is " + r.getString("status"));
                        return save(r.put("status", "rejected"));
                    }
                }
                throw new Fail(404, "unknown request");
            case "POST fio/request": {
                authorize(names, body.getString("payee_fio_address"), body);
                check(owner(names, body.getString("payer_fio_address")) != null, 404, "unknown payer FIO address");
                long id = fio.optLong("nextRequestId", 1);
                body.remove("actor");
                requests.put(body.put("fio_request_id", id).put("status", "pending"));
                fio.put("nextRequestId", id + 1);
                return save(new JSONObject().put("fio_request_id", id));
            }
        }
        throw new Fail(404, "no " + method + " " + String.join("/", p));
    }

    private static JSONObject address(JSONObject coin, String address) throws JSONException {
        JSONObject account = coin.getJSONObject("addresses").optJSONObject(address);
        account = account == null ? new JSONObject() : account;
        JSONArray utxos = list(account, "utxos");
        BigInteger balance = units(account, "balance");
        for (int i = 0; i < utxos.length(); i++) {
            balance = balance.add(units(utxos.getJSONObject(i), "value"));
        }
        return new JSONObject().put("balance", balance.toString()).put("nonce", account.optLong("nonce")).put("tokens",
                map(account, "tokens")).put("utxos", utxos).put("transactions", list(account, "transactions"));
    }

    private static String broadcastBitcoin(String coinId, JSONObject coin, String hex) throws Exception {
        NetworkParameters params = coinId.equals("bitcoin.test") ? TestNet3Params.get() : MainNetParams.get();
        Transaction tx = new Transaction(params, Utils.HEX.decode(hex));
        JSONObject addresses = coin.getJSONObject("addresses");
        Set<String> spent = new HashSet<>(), involved = new LinkedHashSet<>();
        for (TransactionInput input : tx.getInputs()) {
            check(spent.add(input.getOutpoint().toString()), 400, "an input repeats");
        }
        Map<String, JSONArray> kept = new LinkedHashMap<>();
        long in = 0, out = tx.getOutputSum().value, value = 0;
        for (Iterator<?> it = addresses.keys(); it.hasNext(); ) {
            String address = (String) it.next();
            JSONArray utxos = list(addresses.getJSONObject(address), "utxos"), left = new JSONArray();
            for (int i = 0; i < utxos.length(); i++) {
                JSONObject utxo = utxos.getJSONObject(i);
                if (spent.remove(utxo.getString("txHash") + ":" + utxo.getLong("index"))) {
                    in += utxo.getLong("value");
                    kept.put(address, left);
                } else {
                    left.put(utxo);
                }
            }
        }
        check(spent.isEmpty() && !kept.isEmpty() && in >= out, 400, "the transaction spends what is not there");
        for (String address : kept.keySet()) {
            addresses.getJSONObject(address).put("utxos", kept.get(address));
        }
        long height = block(coin);
        String hash = tx.getTxId().toString(), from = kept.keySet().iterator().next(), to = null;
        involved.addAll(kept.keySet());
        for (TransactionOutput output : tx.getOutputs()) {
            String address;
            try {
                address = output.getScriptPubKey().getToAddress(params).toString();
            } catch (ScriptException e) {
                continue;
            }
            list(map(addresses, address), "utxos").put(new JSONObject().put("txHash", hash).put("index",
                    output.getIndex()).put("value", String.valueOf(output.getValue().value)).put("height", height));
            involved.add(address);
            to = to == null && !kept.containsKey(address) ? address : to;
            value += address.equals(to) ? output.getValue().value : 0;
        }
        record(addresses, involved, new JSONObject().put("hash", hash).put("height", height).put("from", from)
                .put("to", to == null ? from : to).put("value", String.valueOf(to == null ? out : value))
                .put("fee", String.valueOf(in - out)));
        return hash;
    }

    private static String broadcastEthereum(JSONObject coin, String hex) throws Exception {
        RawTransaction raw = TransactionDecoder.decode(hex);
        check(raw instanceof SignedRawTransaction, 400, "the transaction is not signed");
        JSONObject addresses = coin.getJSONObject("addresses");
        String from = ((SignedRawTransaction) raw).getFrom().toLowerCase(), to = raw.getTo().toLowerCase();
        String data = Numeric.cleanHexPrefix(String.valueOf(raw.getData())), token = null;
        JSONObject sender = map(addresses, from);
        BigInteger fee = raw.getGasPrice().multiply(raw.getGasLimit()), value = raw.getValue();
        check(sender.optLong("nonce") == raw.getNonce().longValue(), 400, "nonce must be " + sender.optLong("nonce"));
        check(units(sender, "balance").compareTo(value.add(fee)) >= 0, 400, "insufficient funds for value and fee");
        if (data.startsWith("a9059cbb") && data.length() >= 136) {
            token = to;
            to = "0x" + data.substring(32, 72);
            value = new BigInteger(data.substring(72, 136), 16);
            check(units(map(sender, "tokens"), token).compareTo(value) >= 0, 400, "insufficient token funds");
        }
        sender.put("balance", units(sender, "balance").subtract(fee).toString());
        sender.put("nonce", sender.optLong("nonce") + 1);
        String key = token == null ? "balance" : token;
        JSONObject debit = token == null ? sender : map(sender, "tokens");
        debit.put(key, units(debit, key).subtract(value).toString());
        JSONObject credit = token == null ? map(addresses, to) : map(map(addresses, to), "tokens");
        credit.put(key, units(credit, key).add(value).toString());
        String hash = Hash.sha3(hex);
        record(addresses, new LinkedHashSet<>(List.of(from, to)), new JSONObject().put("hash", hash).put("height",
                block(coin)).put("from", from).put("to", to).put("value", value.toString()).put("fee", fee.toString())
                .putOpt("token", token));
        return hash;
    }

    private static void record(JSONObject addresses, Set<String> involved, JSONObject tx) throws JSONException {
        tx.put("time", System.currentTimeMillis() / 1000);
        for (String address : involved) {
            list(map(addresses, address), "transactions").put(tx);
        }
    }

    private static long block(JSONObject coin) throws JSONException {
        coin.put("height", coin.getLong("height") + 1);
        return coin.getLong("height");
    }

    private <T> T save(T reply) throws Exception {
        Files.writeString(mFile.toPath(), mLedger.toString(2));
        return reply;
    }

    private static JSONObject authorize(JSONObject names, String name, JSONObject body) throws Fail {
        check(owner(names, name) != null, 404, "unknown FIO address " + name);
        check(owner(names, name).equals(body.optString("actor")), 403, "the actor does not own " + name);
        return names.optJSONObject(name);
    }

    private static String owner(JSONObject names, String name) {
        JSONObject entry = names.optJSONObject(name);
        return entry == null ? null : entry.optString("owner", null);
    }

    private static String code(JSONObject o) throws JSONException {
        return (o.getString("chain_code") + ":" + o.getString("token_code")).toUpperCase();
    }

    private static BigInteger units(JSONObject o, String key) {
        return new BigInteger(o.optString(key, "0"));
    }

    private static BigDecimal decimal(JSONObject o, String key) throws Fail {
        check(o.opt(key) != null, 404, "unknown " + key);
        return new BigDecimal(o.opt(key).toString());
    }

    private static JSONArray list(JSONObject o, String key) throws JSONException {
        if (o.optJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    private static JSONObject map(JSONObject o, String key) throws JSONException {
        if (o.optJSONObject(key) == null) {
            o.put(key, new JSONObject());
        }
        return o.getJSONObject(key);
    }

    private static JSONObject query(String raw) throws JSONException {
        JSONObject q = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return q;
    }

    private static void check(boolean ok, int code, String message) throws Fail {
        if (!ok) {
            throw new Fail(code, message);
        }
    }

    private static class Fail extends Exception {
        private final int mCode;

        Fail(int code, String message) {
            super(message);
            mCode = code;
        }
    }
}
