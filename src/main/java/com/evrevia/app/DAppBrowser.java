/*
 * Serves JSON calls from pages in a web view: account reads, message signing, transactions and FIO
 * calls. A call is parsed into a Request, and getUserInteraction tells the UI what approval it
 * needs. Then handleRequest or a dedicated handler replies through the DAppBridge with the call's
 * id and either a result or an error code. Host authorizations and the current web3 account live
 * in this singleton and decide which pages may read accounts. FIO calls go to the coins server,
 * with the wallet's FIO public key as the actor.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.CoinEntity;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.google.common.base.CaseFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DAppBrowser {
    private static final DAppBrowser INSTANCE = new DAppBrowser();

    /**
     * Lists the hosts allowed to read accounts through web3 or SDK calls. Authorization is per
     * host, so every page on an approved host is covered, and it lasts as long as this singleton.
     */
    private final Set<String> mWeb3Hosts = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> mSdkHosts = Collections.synchronizedSet(new HashSet<>());
    /**
     * The client for FIO calls, built with the client id present when the singleton is created.
     */
    private final ServerClientController mServers =
            new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);
    /**
     * The account whose zero address is shown to web3 pages and used for signing and transactions;
     * null until setWeb3Account runs.
     */
    private WalletAccount mWeb3Account;

    /**
     * Implemented by the web view side; every reply and event made here is handed to it as a JSON
     * object.
     */
    public interface DAppBridge {
        void sendDataToWebView(JSONObject data);
    }

    /**
     * Says what the UI must do before a request is handled; NONE means it can go straight to
     * handleRequest.
     */
    public enum RequestUserInteraction {
        NONE, AUTHORIZE_SDK, AUTHORIZE_WEB3, SIGN, SEND_TRANSACTION, VIEW_SETTINGS, ADD_COIN, ADD_ADDRESSES_ON_FIO,
        GET_FIO_REQUESTS, APPROVE_FIO_REQUEST, REJECT_FIO_REQUEST, REQUEST_FUNDS, GET_COIN_ACCOUNTS_FOR_FIO_REQUEST
    }

    /**
     * One parsed call from a page, with the page URL and method name; each reply echoes the call's
     * id.
     */
    public static class Request {
        public final JSONObject data;
        private final String mMethod;
        private final String mUrl;

        private Request(String url, JSONObject data) {
            this.data = data;
            mUrl = url;
            mMethod = data.optString("method");
        }

        /**
         * A body that is not JSON, or that has no method, is returned as a failure with code
         * PARSE_ERROR.
         */
        public static AppResult<Request> fromJSON(String url, String json) {
            try {
                Request request = new Request(url, new JSONObject(json));
                if (request.mMethod.isEmpty()) {
                    throw new JSONException("No method");
                }
                return new AppResult<>(request);
            } catch (JSONException e) {
                return new AppResult<>(new AppException("Not a request: " + json, "PARSE_ERROR"));
            }
        }

        /**
         * An AppResult is reduced to its error message, so a successful AppResult resolves to JSON
         * null. A null result also becomes JSON null, so the result key is always sent.
         */
        public void resolve(DAppBridge bridge, Object result) {
            Object value = result instanceof AppResult ? ((AppResult<?>) result).getErrorMessage() : result;
            send(bridge, "result", value == null ? JSONObject.NULL : value);
        }

        /**
         * Uses code 4000 with the exception's message, or with the value's string form when it is
         * not an exception.
         */
        public void reject(DAppBridge bridge, Object error) {
            rejectWith(bridge, 4000, error instanceof Exception ? ((Exception) error).getMessage() : error);
        }

        public void rejectUnauthorizedResponse(DAppBridge bridge) {
            rejectWith(bridge, 4001, "User rejected the request");
        }

        public void rejectParseErrorResponse(DAppBridge bridge) {
            rejectWith(bridge, -32700, "Parse error");
        }

        private void rejectWith(DAppBridge bridge, int code, Object message) {
            send(bridge, "error", new JSONObject(Map.of("code", code, "message", String.valueOf(message))));
        }

        /**
         * Builds a reply with the request's id and a single result or error key; a JSON failure is
         * rethrown unchecked.
         */
        private void send(DAppBridge bridge, String key, Object value) {
            try {
                bridge.sendDataToWebView(new JSONObject().put("id", data.opt("id")).put(key, value));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Accepts params either as an array whose first element is the object, or as an object.
         * Anything else gives an empty object, so lookups return their defaults.
         */
        private JSONObject paramObject() {
            JSONArray list = data.optJSONArray("params");
            JSONObject params = list == null ? data.optJSONObject("params") : list.optJSONObject(0);
            return params == null ? new JSONObject() : params;
        }

        /**
         * A top-level key takes precedence over the same key inside params.
         */
        private String param(String key) {
            return data.has(key) ? data.optString(key) : paramObject().optString(key);
        }
    }

    public static DAppBrowser getInstance() {
        return INSTANCE;
    }

    /**
     * URI.create throws for a URL it cannot parse; a URL with no host gives null.
     */
    private static String host(String url) {
        return URI.create(url).getHost();
    }

    /**
     * Account methods need no interaction only once the page's host is authorized for that
     * channel. Named wallet methods map to the enum by case conversion:
     * getCoinAccountsForFioRequest becomes GET_COIN_ACCOUNTS_FOR_FIO_REQUEST. The case list and
     * the enum names must therefore stay in step.
     */
    public RequestUserInteraction getUserInteraction(Request request) {
        return switch (request.mMethod) {
            case "eth_requestAccounts", "eth_accounts" -> mWeb3Hosts.contains(host(request.mUrl))
                    ? RequestUserInteraction.NONE : RequestUserInteraction.AUTHORIZE_WEB3;
            case "getAccounts" -> mSdkHosts.contains(host(request.mUrl))
                    ? RequestUserInteraction.NONE : RequestUserInteraction.AUTHORIZE_SDK;
            case "personal_sign", "eth_sign" -> RequestUserInteraction.SIGN;
            case "eth_sendTransaction" -> RequestUserInteraction.SEND_TRANSACTION;
            case "viewSettings", "addCoin", "addAddressesOnFio", "getFioRequests", "approveFioRequest", "rejectFioRequest",
                    "requestFunds", "getCoinAccountsForFioRequest" -> RequestUserInteraction.valueOf(
                    CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, request.mMethod));
            // Unknown methods need no interaction here; handleRequest rejects them later.
            default -> RequestUserInteraction.NONE;
        };
    }

    public void authorizeWeb3Host(String url) {
        mWeb3Hosts.add(host(url));
    }

    public void authorizeSdkHost(String url) {
        mSdkHosts.add(host(url));
    }

    /**
     * The account always changes. The page is told through an accountsChanged event only when
     * notify is set and its host is already web3-authorized.
     */
    public void setWeb3Account(DAppBridge bridge, String url, WalletAccount account, boolean notify) {
        mWeb3Account = account;
        if (notify && mWeb3Hosts.contains(host(url))) {
            bridge.sendDataToWebView(new JSONObject(Map.of("event", "accountsChanged", "result", web3Accounts())));
        }
    }

    /**
     * Gives an empty array when there is no account; otherwise one element, the account's zero
     * address.
     */
    private JSONArray web3Accounts() {
        JSONArray accounts = new JSONArray();
        return mWeb3Account == null ? accounts : accounts.put(mWeb3Account.getZeroAddress().getAddress());
    }

    private static JSONArray toJSON(List<CoinAccount> accounts) {
        return new JSONArray(accounts.stream().map(CoinAccount::toJSON).collect(Collectors.toList()));
    }

    /**
     * Answers calls that need no wallet secret. Account reads are checked again against host
     * authorization and refused with 4001 if it was not granted. getAccounts returns the DAPP
     * service coin accounts, while the web3 methods return the single web3 address. Chain queries
     * answer chain id 1 in hex and decimal form. Every other method is rejected with 4000,
     * including those with dedicated handlers below.
     */
    public void handleRequest(DAppBridge bridge, Request request) {
        switch (request.mMethod) {
            case "eth_requestAccounts", "eth_accounts", "getAccounts" -> {
                if (getUserInteraction(request) != RequestUserInteraction.NONE) {
                    request.rejectUnauthorizedResponse(bridge);
                } else {
                    request.resolve(bridge, request.mMethod.equals("getAccounts") ? toJSON(WalletApplication.factory()
                            .getWallet().getCoinAccounts(ServiceSpec.ServiceType.DAPP)) : web3Accounts());
                }
            }
            case "eth_chainId" -> request.resolve(bridge, "0x1");
            case "net_version" -> request.resolve(bridge, "1");
            default -> request.reject(bridge, "Unsupported method " + request.mMethod);
        }
    }

    /**
     * eth_sign carries the message as its second param, and personal_sign as its first.
     * Even-length 0x hex is decoded to bytes, so 0xabcd gives two bytes. Any other text, including
     * odd-length hex, is taken as UTF-8.
     */
    private static byte[] messageBytes(Request request) throws JSONException {
        String message = request.data.getJSONArray("params").getString(request.mMethod.equals("eth_sign") ? 1 : 0);
        return message.matches("0x([0-9a-fA-F]{2})*") ? Numeric.hexStringToByteArray(message) : message.getBytes(UTF_8);
    }

    /**
     * Shows the bytes as text when they survive a UTF-8 round trip unchanged, and otherwise as 0x
     * hex, so binary payloads are never shown as garbled text.
     */
    public AppResult<String> getMessageToSign(Request request) {
        try {
            byte[] bytes = messageBytes(request);
            String text = new String(bytes, UTF_8);
            return new AppResult<>(Arrays.equals(text.getBytes(UTF_8), bytes) ? text : Numeric.toHexString(bytes));
        } catch (JSONException e) {
            return new AppResult<>(e);
        }
    }

    /**
     * Signs with the Ethereum prefixed-message scheme, using the web3 account's key unlocked by
     * the decrypter. Returns r as 0x hex, followed by s and v without prefixes. Any failure,
     * including a missing or non-Ethereum account, rejects with 4000.
     */
    public void handleWeb3SignRequest(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        try {
            Sign.SignatureData signature = Sign.signPrefixedMessage(messageBytes(request),
                    ((EthFamilyWallet) mWeb3Account).getKeyPair(decrypter));
            request.resolve(bridge, Numeric.toHexString(signature.getR()) + Numeric.toHexStringNoPrefix(signature.getS())
                    + Numeric.toHexStringNoPrefix(signature.getV()));
        } catch (Exception e) {
            request.reject(bridge, e);
        }
    }

    /**
     * The shared start of a same-coin transfer from one account to one parsed address; callers add
     * further fields before build.
     */
    private static AppTransaction.Builder transfer(WalletAccount from, CoinType type, String to, Value amount)
            throws Exception {
        return new AppTransaction.Builder()
                .setAccountFrom(from)
                .setCoinTypeFrom(type)
                .setCoinTypeTo(type)
                .setReceiverAddress(type.newAddress(to))
                .setSendValue(amount);
    }

    /**
     * Refuses a transaction whose from field differs, ignoring case, from the web3 account's zero
     * address. value defaults to zero, and missing data and gas are passed on as null. Any error,
     * including having no web3 account, comes back as a failed result.
     */
    public AppResult<AppTransaction> getAppTransaction(Request request) {
        JSONObject tx = request.paramObject();
        try {
            if (!mWeb3Account.getZeroAddress().getAddress().equalsIgnoreCase(tx.optString("from"))) {
                throw new AppException("The transaction is not from the account", "INVALID_FROM");
            }
            CoinType type = mWeb3Account.getCoinType();
            String gas = tx.optString("gas", null);
            return new AppResult<>(transfer(mWeb3Account, type, tx.optString("to"),
                    new Value(type, Numeric.toBigInt(tx.optString("value", "0x0"))))
                    .setData(tx.optString("data", null))
                    .setGasLimit(gas == null ? null : Numeric.toBigInt(gas))
                    .build());
        } catch (Exception e) {
            return new AppResult<>(e);
        }
    }

    /**
     * Only returns the given transaction id to the page as the call's result.
     */
    public void handleSendTransactionRequest(DAppBridge bridge, String txId, Request request) {
        request.resolve(bridge, txId);
    }

    /**
     * The coin type id is read from the call or from its params. The entity gets the first wallet
     * account that already holds that type, or an empty Optional.
     */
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

    /**
     * For every account, its own coin type and its ordered subtypes are matched against
     * token_code, ignoring case. Each match becomes one CoinAccount, in account order.
     */
    private List<CoinAccount> coinAccounts(Request request) {
        String symbol = request.paramObject().optString("token_code");
        return WalletApplication.factory().getWalletAccounts().stream()
                .flatMap(account -> Stream.concat(Stream.of(account.getCoinType()), account.availableSubTypesOrdered().stream())
                        .filter(type -> type.getSymbol().equalsIgnoreCase(symbol))
                        .map(type -> new CoinAccount(account, type)))
                .collect(Collectors.toList());
    }

    /**
     * The common path for FIO calls, which needs the wallet's FIO public key as the actor. With no
     * body it GETs the path plus the actor; with a body it POSTs the body with the actor added.
     * The reply may be any JSON value and is passed to the page as is. Any failure, including a
     * missing key, rejects with 4000.
     */
    private void fioCall(DAppBridge bridge, Request request, String path, Callable<JSONObject> body) {
        try {
            String actor = WalletApplication.factory().getFioSdkPublicKey();
            if (actor == null) {
                throw new AppException("No FIO key set", "NO_FIO_KEY");
            }
            String reply = body == null ? mServers.get(path + actor)
                    : mServers.post(path, body.call().put("actor", actor).toString());
            request.resolve(bridge, new JSONTokener(reply).nextValue());
        } catch (Exception e) {
            request.reject(bridge, e);
        }
    }

    public void handleAddAddressesOnFio(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        // For each requested coin id, the first account holding that type contributes its zero
        // address; ids that no account holds are skipped. A subtype reports its parent's symbol as
        // chain_code and its own symbol as token_code.
        fioCall(bridge, request, "/fio/addresses", () -> {
            JSONArray coins = request.paramObject().getJSONArray("coins"), addresses = new JSONArray();
            for (int i = 0; i < coins.length(); i++) {
                for (WalletAccount account : WalletApplication.factory().getWalletAccounts()) {
                    CoinType type = account.getCoinType(coins.optString(i));
                    if (type != null) {
                        addresses.put(new JSONObject()
                                .put("chain_code", (type.isSubType() ? type.getParentType() : type).getSymbol())
                                .put("token_code", type.getSymbol())
                                .put("public_address", account.getZeroAddress().getAddress()));
                        break;
                    }
                }
            }
            return new JSONObject().put("fio_address", getFioAddressFromRequest(request)).put("public_addresses", addresses);
        });
    }

    public void handleGetFioRequests(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        // With no body, the actor key is appended to this path as the query value.
        fioCall(bridge, request, "/fio/requests?fio_public_key=", null);
    }

    /**
     * Only the request id is forwarded in the body; fioCall adds the actor.
     */
    public void handleRejectFioRequest(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        fioCall(bridge, request, "/fio/reject",
                () -> new JSONObject().put("fio_request_id", request.paramObject().opt("fio_request_id")));
    }

    /**
     * The page's whole params object is forwarded as the body.
     */
    public void handleRequestFunds(DAppBridge bridge, DECrypterElement decrypter, Request request) {
        fioCall(bridge, request, "/fio/request", request::paramObject);
    }

    /**
     * Pays the payee address from the first account matching token_code, with the amount parsed by
     * that coin type. When no account matches, get(0) throws and a failed result is returned.
     */
    public AppResult<AppTransaction> getAppTransactionFromFioRequest(Request request) {
        JSONObject fioRequest = request.paramObject();
        try {
            CoinAccount account = coinAccounts(request).get(0);
            return new AppResult<>(transfer(account.getWalletAccount(), account.getCoinType(),
                    fioRequest.optString("payee_public_address"), account.getCoinType().value(fioRequest.optString("amount")))
                    .build());
        } catch (Exception e) {
            return new AppResult<>(e);
        }
    }

    /**
     * Replies with the matching accounts as a JSON array, which is empty when none match.
     */
    public void getCoinAccountsForFioRequest(DAppBridge bridge, Request request) {
        request.resolve(bridge, toJSON(coinAccounts(request)));
    }
}
