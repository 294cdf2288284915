// Stand-in for the wallet's coin index, rates, exchange, domain, sponsor and FIO servers, over a JSON ledger file.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs an HTTP server on the loopback interface whose single handler rereads the JSON ledger file
 * on each request, dispatches on method and path, and rewrites the file after a POST that
 * succeeds, so all state lives in that file between calls. Coin routes report block height and
 * address balances, where a balance is the stored balance plus the value of each listed UTXO.
 * Broadcasts decode a raw Bitcoin or Ethereum transaction, move coins between ledger addresses and
 * append a record that raises the coin's height by one; a payment to a deposit address created by
 * the shift route also credits the converted amount to the shift's withdrawal address. Rates come
 * from the ledger's prices scaled by fiat factors, and FIO routes change owners' address lists and
 * payment requests only when the body's actor equals the owner key. A null route result gives 404,
 * and any exception gives 400 with its text as a JSON string.
 */
public class WalletServers {
    private final File mFile;
    private JSONObject mLedger;

    private WalletServers(File ledger) {
        mFile = ledger;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[1]), new File(args[0]));
    }

    public static HttpServer start(int port, File ledger) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WalletServers(ledger)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 400;
        String reply;
        try {
            mLedger = new JSONObject(Files.readString(mFile.toPath()));
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                    query(exchange.getRequestURI().getQuery()), new JSONObject(body.isBlank() ? "{}" : body));
            if (exchange.getRequestMethod().equals("POST")) {
                Files.writeString(mFile.toPath(), mLedger.toString(2));
            }
            code = result == null ? 404 : 200;
            reply = String.valueOf(result);
        } catch (Exception e) {
            reply = JSONObject.quote(e.toString());
        }
        exchange.sendResponseHeaders(code, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.getBytes(UTF_8));
        }
    }

    private Object route(String method, String[] p, JSONObject q, JSONObject body) throws Exception {
        String area = p[1], op = p.length > 2 ? p[2] : "";
        JSONObject prices = mLedger.getJSONObject("prices"), fio = mLedger.getJSONObject("fio");
        JSONObject owners = fio.getJSONObject("owners"), coin = area.equals("coins")
                ? mLedger.getJSONObject("coins").getJSONObject(op) : null;
        JSONArray requests = fio.getJSONArray("requests"), registered = fio.getJSONArray("public_addresses");
        switch (method + " " + area + (area.equals("coins") ? "/" + p[3] : area.equals("domains") ? "" : "/" + op)) {
            case "GET coins/height":
                return new JSONObject().put("height", coin.getLong("height"));
            case "GET coins/address": {
                JSONObject account = map(coin.getJSONObject("addresses"), p[4]);
                JSONArray utxos = list(account, "utxos");
                BigInteger balance = units(account, "balance");
                for (int i = 0; i < utxos.length(); i++) {
                    balance = balance.add(units(utxos.getJSONObject(i), "value"));
                }
                return new JSONObject().put("balance", balance.toString()).put("nonce", account.optLong("nonce"))
                        .put("tokens", map(account, "tokens")).put("utxos", utxos)
                        .put("transactions", list(account, "transactions"));
            }
            case "POST coins/broadcast":
                String hex = body.getString("hex");
                JSONObject paid = op.startsWith("ethereum") ? broadcastEthereum(coin, hex) : broadcastBitcoin(op, coin, hex);
                JSONObject shift = map(mLedger, "shifts").optJSONObject(paid.getString("to"));
                if (shift != null) {
                    payShift(shift, paid, prices);
                }
                return new JSONObject().put("hash", paid.getString("hash"));
            case "GET domains":
                String address = mLedger.getJSONObject("domains").optString(op + ":" + q.getString("currency"), null);
                return address == null ? null : new JSONObject().put("address", address);
            case "GET rates/crypto": {
                double fiat = mLedger.getJSONObject("fiat").getDouble(q.getString("currency"));
                JSONObject reply = new JSONObject();
                for (String symbol : JSONObject.getNames(prices)) {
                    reply.put(symbol, prices.getDouble(symbol) * fiat);
                }
                return reply;
            }
            case "GET rates/local":
                return mLedger.getJSONObject("fiat");
            case "GET exchange/rate":
                return new JSONObject().put("rate", rate(prices, q.getString("from"), q.getString("to")).toPlainString());
            case "POST exchange/shift":
                String from = body.getString("from"), deposit = from.startsWith("bitcoin")
                        ? LegacyAddress.fromKey(params(from), new ECKey()).toString() : "0x" + Keys.getAddress(Keys.createEcKeyPair());
                map(mLedger, "shifts").put(deposit, body);
                return new JSONObject().put("deposit", deposit);
            case "GET sponsors/":
                return mLedger.getJSONArray("sponsors");
            case "GET fio/address":
                for (int i = 0; i < registered.length(); i++) {
                    JSONObject entry = registered.getJSONObject(i);
                    if (publicAddress(entry).equals(publicAddress(q))) {
                        return new JSONObject().put("fio_address", entry.getString("fio_address"));
                    }
                }
                return new JSONObject();
            case "GET fio/owner":
                String owner = owners.optString(q.getString("fio_address"), null);
                return owner == null ? null : new JSONObject().put("fio_public_key", owner);
            case "POST fio/addresses": {
                authorize(owners, body.getString("fio_address"), body);
                JSONArray posted = body.getJSONArray("public_addresses");
                for (int i = 0; i < posted.length(); i++) {
                    registered.put(posted.getJSONObject(i).put("fio_address", body.getString("fio_address")));
                }
                return posted;
            }
            case "GET fio/requests": {
                JSONArray reply = new JSONArray();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject r = requests.getJSONObject(i);
                    String payer = owners.optString(r.getString("payer_fio_address"));
                    if (r.getString("status").equals("pending") && payer.equals(q.getString("fio_public_key"))) {
                        reply.put(r);
                    }
                }
                return reply;
            }
            case "POST fio/reject":
                JSONObject rejected = requests.getJSONObject(body.getInt("fio_request_id") - 1);
                authorize(owners, rejected.getString("payer_fio_address"), body);
                return rejected.put("status", "rejected");
            case "POST fio/request":
                authorize(owners, body.getString("payee_fio_address"), body);
                int id = requests.length() + 1;
                requests.put(body.put("fio_request_id", id).put("status", "pending"));
                return new JSONObject().put("fio_request_id", id);
        }
        return null;
    }

    private void payShift(JSONObject shift, JSONObject paid, JSONObject prices) throws Exception {
        JSONObject coins = mLedger.getJSONObject("coins"), from = coins.getJSONObject(shift.getString("from"));
        JSONObject to = coins.getJSONObject(shift.getString("to"));
        String withdrawal = shift.getString("withdrawal"), hash = Hash.sha3(paid.getString("hash")).substring(2);
        String value = new BigDecimal(paid.getString("value")).movePointLeft(from.getInt("decimals"))
                .multiply(rate(prices, from.getString("symbol"), to.getString("symbol"))).movePointRight(to.getInt("decimals"))
                .toBigInteger().toString();
        JSONObject account = map(to.getJSONObject("addresses"), withdrawal);
        if (shift.getString("to").startsWith("bitcoin")) {
            account.append("utxos", new JSONObject().put("txHash", hash).put("index", 0).put("value", value));
        } else {
            account.put("balance", units(account, "balance").add(new BigInteger(value)).toString());
        }
        record(to, List.of(withdrawal), new JSONObject().put("hash", hash).put("from", paid.getString("to"))
                .put("to", withdrawal).put("value", value).put("fee", "0"));
    }

    private static JSONObject broadcastBitcoin(String coinId, JSONObject coin, String hex) throws Exception {
        NetworkParameters params = params(coinId);
        Transaction tx = new Transaction(params, Utils.HEX.decode(hex));
        JSONObject addresses = coin.getJSONObject("addresses");
        List<String> spent = new ArrayList<>();
        tx.getInputs().forEach(input -> spent.add(input.getOutpoint().toString()));
        Set<String> involved = new LinkedHashSet<>();
        long in = 0, out = tx.getOutputSum().value;
        for (String address : JSONObject.getNames(addresses)) {
            JSONArray utxos = addresses.getJSONObject(address).getJSONArray("utxos"), left = new JSONArray();
            for (int i = 0; i < utxos.length(); i++) {
                JSONObject utxo = utxos.getJSONObject(i);
                if (spent.remove(utxo.getString("txHash") + ":" + utxo.getLong("index"))) {
                    in += utxo.getLong("value");
                    involved.add(address);
                } else {
                    left.put(utxo);
                }
            }
            addresses.getJSONObject(address).put("utxos", left);
        }
        check(spent.isEmpty() && in >= out, "the transaction spends what is not there");
        String hash = tx.getTxId().toString(), from = involved.iterator().next(), to = null;
        for (TransactionOutput output : tx.getOutputs()) {
            String address = output.getScriptPubKey().getToAddress(params).toString();
            map(addresses, address).append("utxos", new JSONObject().put("txHash", hash).put("index", output.getIndex())
                    .put("value", String.valueOf(output.getValue().value)));
            to = to == null ? address : to;
            involved.add(address);
        }
        return record(coin, involved, new JSONObject().put("hash", hash).put("from", from).put("to", to)
                .put("value", String.valueOf(tx.getOutput(0).getValue().value)).put("fee", String.valueOf(in - out)));
    }

    private static JSONObject broadcastEthereum(JSONObject coin, String hex) throws Exception {
        SignedRawTransaction raw = (SignedRawTransaction) TransactionDecoder.decode(hex);
        JSONObject addresses = coin.getJSONObject("addresses");
        String from = raw.getFrom(), to = raw.getTo(), key = "balance", token = null;
        JSONObject sender = map(addresses, from), debit = sender;
        BigInteger fee = raw.getGasPrice().multiply(raw.getGasLimit()), value = raw.getValue();
        if (raw.getData().startsWith("a9059cbb")) {
            token = key = to;
            to = "0x" + raw.getData().substring(32, 72);
            value = new BigInteger(raw.getData().substring(72, 136), 16);
            debit = map(sender, "tokens");
        }
        sender.put("nonce", sender.optLong("nonce") + 1);
        sender.put("balance", units(sender, "balance").subtract(fee).toString());
        debit.put(key, units(debit, key).subtract(value).toString());
        check(sender.getLong("nonce") == raw.getNonce().longValue() + 1 && units(sender, "balance").signum() >= 0
                && units(debit, key).signum() >= 0, "wrong nonce or insufficient funds");
        JSONObject credit = token == null ? map(addresses, to) : map(map(addresses, to), "tokens");
        credit.put(key, units(credit, key).add(value).toString());
        return record(coin, List.of(from, to), new JSONObject().put("hash", Hash.sha3(hex)).put("from", from).put("to", to)
                .put("value", value.toString()).put("fee", fee.toString()).putOpt("token", token));
    }

    private static JSONObject record(JSONObject coin, Iterable<String> involved, JSONObject tx) throws JSONException {
        coin.put("height", coin.getLong("height") + 1);
        tx.put("height", coin.getLong("height")).put("time", System.currentTimeMillis() / 1000);
        for (String address : involved) {
            coin.getJSONObject("addresses").getJSONObject(address).append("transactions", tx);
        }
        return tx;
    }

    private static NetworkParameters params(String coinId) {
        return coinId.equals("bitcoin.test") ? TestNet3Params.get() : MainNetParams.get();
    }

    private static BigDecimal rate(JSONObject prices, String from, String to) throws JSONException {
        return BigDecimal.valueOf(prices.getDouble(from) / prices.getDouble(to));
    }

    private static void authorize(JSONObject owners, String name, JSONObject body) {
        check(body.optString("actor").equals(owners.optString(name, null)), "the actor does not own " + name);
    }

    private static String publicAddress(JSONObject o) throws JSONException {
        return o.getString("chain_code") + ":" + o.getString("token_code") + ":" + o.getString("public_address");
    }

    private static BigInteger units(JSONObject o, String key) {
        return new BigInteger(o.optString(key, "0"));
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

    private static JSONObject query(String query) throws JSONException {
        JSONObject q = new JSONObject();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv[1]);
        }
        return q;
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
