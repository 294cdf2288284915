package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.util.Trace;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.CoinEntity;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import static com.evrevia.app.DAppBrowser.RequestUserInteraction.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DAppBrowser {
    private static final Logger log = LoggerFactory.getLogger(DAppBrowser.class);
    private static DAppBrowser sInstance;

    private final Set<String> mWeb3Hosts = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> mSdkHosts = Collections.synchronizedSet(new HashSet<>());
    private final ServerClientController mServers =
            new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);
    private WalletAccount mWeb3Account;

    public interface DAppBridge {
        void sendDataToWebView(JSONObject data);
    }

    public enum RequestUserInteraction {
        NONE, AUTHORIZE_SDK, AUTHORIZE_WEB3, SIGN, SEND_TRANSACTION, VIEW_SETTINGS, ADD_COIN, ADD_ADDRESSES_ON_FIO,
        GET_FIO_REQUESTS, APPROVE_FIO_REQUEST, REJECT_FIO_REQUEST, REQUEST_FUNDS, GET_COIN_ACCOUNTS_FOR_FIO_REQUEST
    }

    public static class Request {
        public final JSONObject data;
        private final String mMethod;
        private final String mUrl;

        private Request(String url, JSONObject data, String method) {
            this.data = data;
            mUrl = url;
            mMethod = method;
        }

        public static AppResult<Request> fromJSON(String url, String json) {
            try {
                JSONObject data = new JSONObject(json);
                String method = data.optString("method");
                if (method.isEmpty()) {
                    return new AppResult<>(new AppException("No method in " + json, "INVALID_REQUEST"));
                }
                return new AppResult<>(new Request(url, data, method));
            } catch (Exception e) {
                return new AppResult<>(new AppException("Not JSON: " + json, "PARSE_ERROR"));
            }
        }

        public void resolve(DAppBridge bridge, @Nullable Object result) {
            send(bridge, "result", result == null ? JSONObject.NULL : result);
        }

        public void reject(DAppBridge bridge, Object error) {
            rejectWith(bridge, 4000, error instanceof Exception ? ((Exception) error).getMessage() : String.valueOf(error));
        }

        public void rejectUnauthorizedResponse(DAppBridge bridge) {
            rejectWith(bridge, 4001, "User rejected the request");
        }

        public void rejectParseErrorResponse(DAppBridge bridge) {
            rejectWith(bridge, -32700, "Parse error");
        }

        private void rejectWith(DAppBridge bridge, int code, String message) {
            send(bridge, "error", new JSONObject(Map.of("code", code, "message", String.valueOf(message))));
        }

        private void send(DAppBridge bridge, String key, Object value) {
            try {
                bridge.sendDataToWebView(new JSONObject().put("id", data.opt("id")).put(key, value));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject paramObject() {
            JSONObject params = data.optJSONObject("params");
            if (params == null && data.optJSONArray("params") != null) {
                params = data.optJSONArray("params").optJSONObject(0);
            }
            return params == null ? new JSONObject() : params;
        }

        private String param(String key) {
            return data.has(key) ? data.optString(key) : paramObject().optString(key);
        }
    }

    public static synchronized DAppBrowser getInstance() {
        if (sInstance == null) {
            sInstance = new DAppBrowser();
        }
        return sInstance;
    }

    private static String host(String url) {
        try {
            return new URI(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    public RequestUserInteraction getUserInteraction(Request request) {
        return switch (request.mMethod) {
            case "eth_requestAccounts", "eth_accounts" -> mWeb3Hosts.contains(host(request.mUrl)) ? NONE : AUTHORIZE_WEB3;
            case "getAccounts" -> mSdkHosts.contains(host(request.mUrl)) ? NONE : AUTHORIZE_SDK;
            case "personal_sign", "eth_sign" -> SIGN;
            case "eth_sendTransaction" -> SEND_TRANSACTION;
            case "viewSettings" -> VIEW_SETTINGS;
            case "addCoin" -> ADD_COIN;
            case "addAddressesOnFio" -> ADD_ADDRESSES_ON_FIO;
            case "getFioRequests" -> GET_FIO_REQUESTS;
            case "approveFioRequest" -> APPROVE_FIO_REQUEST;
            case "rejectFioRequest" -> REJECT_FIO_REQUEST;
            case "requestFunds" -> REQUEST_FUNDS;
            case "getCoinAccountsForFioRequest" -> GET_COIN_ACCOUNTS_FOR_FIO_REQUEST;
            default -> NONE;
        };
    }

    public void authorizeWeb3Host(String url) {
        mWeb3Hosts.add(host(url));
    }

    public void authorizeSdkHost(String url) {
        mSdkHosts.add(host(url));
    }

    public void setWeb3Account(DAppBridge bridge, String url, WalletAccount account, boolean notify) {
        mWeb3Account = account;
        if (notify && mWeb3Hosts.contains(host(url))) {
            bridge.sendDataToWebView(new JSONObject(Map.of("event", "accountsChanged", "result", web3Accounts())));
        }
    }

    private JSONArray web3Accounts() {
        JSONArray accounts = new JSONArray();
        return mWeb3Account == null ? accounts : accounts.put(mWeb3Account.getZeroAddress().getAddress());
    }

    public void handleRequest(DAppBridge bridge, Request request) {
        Trace.v("handleRequest " + request.mMethod);
        switch (request.mMethod) {
            case "eth_requestAccounts":
            case "eth_accounts":
            case "getAccounts":
                if (getUserInteraction(request) != NONE) {
                    request.rejectUnauthorizedResponse(bridge);
                } else if (request.mMethod.equals("getAccounts")) {
                    JSONArray accounts = new JSONArray();
                    for (CoinAccount account : WalletApplication.factory().getWallet().getCoinAccounts(ServiceSpec.ServiceType.DAPP)) {
                        accounts.put(account.toJSON());
                    }
                    request.resolve(bridge, accounts);
                } else {
                    request.resolve(bridge, web3Accounts());
                }
                break;
            case "eth_chainId":
                request.resolve(bridge, "0x1");
                break;
            case "net_version":
                request.resolve(bridge, "1");
                break;
            default:
                request.reject(bridge, "Unsupported method " + request.mMethod);
        }
    }

    private static byte[] messageBytes(Request request) {
        JSONArray params = request.data.optJSONArray("params");
        String message = params == null ? null : params.optString(request.mMethod.equals("eth_sign") ? 1 : 0, null);
        if (message == null) {
            return null;
        }
        return message.matches("0x([0-9a-fA-F]{2})*") ? Numeric.hexStringToByteArray(message) : message.getBytes(UTF_8);
    }

    public AppResult<String> getMessageToSign(Request request) {
        byte[] bytes = messageBytes(request);
        if (bytes == null) {
            return new AppResult<>(new AppException("No message to sign", "INVALID_REQUEST"));
        }
        try {
            return new AppResult<>(UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
        } catch (CharacterCodingException e) {
            return new AppResult<>(Numeric.toHexString(bytes));
        }
    }

    public void handleWeb3SignRequest(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        byte[] bytes = messageBytes(request);
        if (bytes == null || !(mWeb3Account instanceof EthFamilyWallet)) {
            request.rejectParseErrorResponse(bridge);
            return;
        }
        try {
            Sign.SignatureData signature = Sign.signPrefixedMessage(bytes, ((EthFamilyWallet) mWeb3Account).getKeyPair(decrypter));
            request.resolve(bridge, Numeric.toHexString(signature.getR()) + Numeric.toHexStringNoPrefix(signature.getS())
                    + Numeric.toHexStringNoPrefix(signature.getV()));
        } catch (Exception e) {
            log.error("Signing failed", e);
            request.reject(bridge, e);
        }
    }

    public AppResult<AppTransaction> getAppTransaction(Request request) {
        JSONObject tx = request.paramObject();
        if (mWeb3Account == null || !mWeb3Account.getZeroAddress().getAddress().equalsIgnoreCase(tx.optString("from"))) {
            return new AppResult<>(new AppException("The transaction is not from the account", "INVALID_FROM"));
        }
        try {
            CoinType type = mWeb3Account.getCoinType();
            String value = tx.optString("value", "0x0"), gas = tx.optString("gas", null);
            return new AppResult<>(new AppTransaction.Builder()
                    .setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER)
                    .setAccountFrom(mWeb3Account)
                    .setCoinTypeFrom(type)
                    .setCoinTypeTo(type)
                    .setReceiverAddress(type.newAddress(tx.optString("to")))
                    .setSendValue(new Value(type, Numeric.toBigInt(value)))
                    .setData(tx.optString("data", null))
                    .setGasLimit(gas == null ? null : Numeric.toBigInt(gas))
                    .build());
        } catch (Exception e) {
            return new AppResult<>(e);
        }
    }

    public void handleSendTransactionRequest(DAppBridge bridge, String txId, Request request) {
        request.resolve(bridge, txId);
    }

    public AppResult<CoinEntity> addCoin(Request request) {
        String id = request.param("coinType");
        CoinType type = CoinID.typeFromId(id);
        if (type == null) {
            return new AppResult<>(new AppException("Unknown coin type " + id, "UNKNOWN_COIN"));
        }
        return new AppResult<>(new CoinEntity(type, WalletApplication.factory().getWalletAccounts().stream()
                .filter(account -> account.getCoinType(type.getId()) != null).findFirst()));
    }

    public String getFioAddressFromRequest(Request request) {
        return request.param("fioAddress");
    }

    public String getFioPubKeyFromRequest(Request request) {
        return request.param("fioPublicKey");
    }

    private List<CoinAccount> coinAccounts(String symbol) {
        List<CoinAccount> accounts = new ArrayList<>();
        for (WalletAccount account : WalletApplication.factory().getWalletAccounts()) {
            List<CoinType> types = new ArrayList<>(account.availableSubTypesOrdered());
            types.add(0, account.getCoinType());
            for (CoinType type : types) {
                if (type.getSymbol().equalsIgnoreCase(symbol)) {
                    accounts.add(new CoinAccount(account, type));
                }
            }
        }
        return accounts;
    }

    private void fioCall(DAppBridge bridge, Request request, String path, @Nullable Callable<JSONObject> body) {
        try {
            String actor = WalletApplication.factory().getFioSdkPublicKey();
            if (actor == null) {
                throw new AppException("No FIO key set", "NO_FIO_KEY");
            }
            String reply = body == null ? mServers.get(path + URLEncoder.encode(actor, UTF_8))
                    : mServers.post(path, body.call().put("actor", actor).toString());
            request.resolve(bridge, reply.trim().startsWith("[") ? new JSONArray(reply) : new JSONObject(reply));
        } catch (Exception e) {
            log.error("FIO request {} failed: {}", path, e.getMessage());
            request.reject(bridge, e);
        }
    }

    public void handleAddAddressesOnFio(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        fioCall(bridge, request, "/fio/addresses", () -> {
            JSONArray coins = request.paramObject().optJSONArray("coins"), addresses = new JSONArray();
            for (int i = 0; coins != null && i < coins.length(); i++) {
                for (WalletAccount account : WalletApplication.factory().getWalletAccounts()) {
                    CoinType type = account.getCoinType(coins.optString(i));
                    if (type != null) {
                        CoinType chain = type.isSubType() ? type.getParentType() : type;
                        addresses.put(new JSONObject().put("chain_code", chain.getSymbol()).put("token_code", type.getSymbol())
                                .put("public_address", account.getZeroAddress().getAddress()));
                        break;
                    }
                }
            }
            if (addresses.length() == 0) {
                throw new AppException("No accounts match to satisfy this request", "NO_ACCOUNTS");
            }
            return new JSONObject().put("fio_address", getFioAddressFromRequest(request)).put("public_addresses", addresses);
        });
    }

    public void handleGetFioRequests(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        fioCall(bridge, request, "/fio/requests?fio_public_key=", null);
    }

    public void handleRejectFioRequest(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        fioCall(bridge, request, "/fio/reject",
                () -> new JSONObject().put("fio_request_id", request.paramObject().opt("fio_request_id")));
    }

    public void handleRequestFunds(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        fioCall(bridge, request, "/fio/request", () -> {
            JSONObject body = new JSONObject(request.paramObject().toString());
            if (!body.has("payee_public_address")) {
                List<CoinAccount> accounts = coinAccounts(body.optString("token_code"));
                if (accounts.isEmpty()) {
                    throw new AppException("No account for " + body.optString("token_code"), "NO_ACCOUNTS");
                }
                body.put("payee_public_address", accounts.get(0).getWalletAccount().getReceiveAddress().getAddress());
            }
            return body;
        });
    }

    public AppResult<AppTransaction> getAppTransactionFromFioRequest(Request request) {
        JSONObject fioRequest = request.paramObject();
        List<CoinAccount> accounts = coinAccounts(fioRequest.optString("token_code"));
        if (accounts.isEmpty()) {
            return new AppResult<>(new AppException("No account for " + fioRequest.optString("token_code"), "NO_ACCOUNTS"));
        }
        try {
            CoinType type = accounts.get(0).getCoinType();
            return new AppResult<>(new AppTransaction.Builder()
                    .setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER)
                    .setAccountFrom(accounts.get(0).getWalletAccount())
                    .setCoinTypeFrom(type)
                    .setCoinTypeTo(type)
                    .setReceiverAddress(type.newAddress(fioRequest.optString("payee_public_address")))
                    .setSendValue(type.value(fioRequest.optString("amount")))
                    .build());
        } catch (Exception e) {
            return new AppResult<>(e);
        }
    }

    public void getCoinAccountsForFioRequest(DAppBridge bridge, Request request) {
        JSONArray accounts = new JSONArray();
        for (CoinAccount account : coinAccounts(request.paramObject().optString("token_code"))) {
            accounts.put(account.toJSON());
        }
        request.resolve(bridge, accounts);
    }
}
