/*
 * Singleton that the page's JavaScript calls into and that pushes data back into the embedded
 * browser. Converters turn wallet objects into JSONObjects, all through fill, which logs any
 * JSONException and returns whatever was put so far; resultToJSON picks a converter by runtime
 * type, appResultToJSON wraps it with success and error fields, and executeCallback sends that
 * under a method name through sendDataToJS, which does nothing until setBrowser has been called.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.app.AppAddressBook;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.desktop.windows.DAppBrowserWindow;
import com.evrevia.desktop.windows.ServicesBrowserWindow;
import com.evrevia.sponsor.Sponsors;
import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.Desktop;
import java.net.URI;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvreviaBridge {
    private static final Logger log = LoggerFactory.getLogger(EvreviaBridge.class);
    /**
     * Collects stream items into one JSONArray by appending each with put.
     */
    public static final Collector jsonArrayCollector = Collector.of(
            JSONArray::new,
            JSONArray::put,
            JSONArray::put
    );
    private static final EvreviaBridge mInstance = new EvreviaBridge();
    private Browser mBrowser;

    /**
     * Lets the lambdas passed to fill throw the checked JSONException, which standard functional
     * interfaces cannot.
     */
    private interface JsonFiller {
        void fill(JSONObject json) throws JSONException;
    }

    public static EvreviaBridge getInstance() {
        return mInstance;
    }

    public void setBrowser(Browser browser) {
        mBrowser = browser;
    }

    public void openDAppBrowser() {
        DAppBrowserWindow.getInstance().showWindow();
    }

    public void openServicesBrowser(String url, String title) {
        ServicesBrowserWindow.getInstance().showWindow(url, title);
    }

    /**
     * Callers never see the exception; a failure mid-chain keeps the keys put before it, so the
     * output may lack later fields.
     */
    private static JSONObject fill(JSONObject json, JsonFiller filler) {
        try {
            filler.fill(json);
        } catch (JSONException e) {
            log.error("error building JSON", e);
        }
        return json;
    }

    public JSONObject coinTypeToJSON(CoinType type) {
        // org.json drops a key put with a null value, so "parent" is absent, not null, for a type
        // that is not a subtype.
        return fill(new JSONObject(), j -> j.put("type", type.getId()).put("symbol", type.getSymbol())
                .put("name", type.getName()).put("icon", type.getIcon()).put("subtype", type.isSubType())
                .put("parent", type.isSubType() ? type.getParentType().getId() : null));
    }

    public JSONObject accountToJSON(WalletAccount account) {
        return accountToJSON(account, account.getCoinType());
    }

    /**
     * The type may differ from the account's own coin type; the receive address is added on top of
     * CoinAccount's JSON.
     */
    public JSONObject accountToJSON(WalletAccount account, CoinType type) {
        return fill(new CoinAccount(account, type).toJSON(),
                j -> j.put("receiveAddress", account.getReceiveAddress().getAddress()));
    }

    public JSONObject accountStatusToJSON(WalletAccount account) {
        return fill(new JSONObject(), j -> j.put("id", account.getId()).put("coinType", account.getCoinType().getId())
                .put("isConnected", account.isConnected()).put("isLoading", account.isLoading())
                .put("blockHeight", account.getLastBlockSeenHeight()));
    }

    public JSONObject transactionToJson(AbstractWallet account, CoinType type, AbstractTransaction tx) {
        // A null type falls back to the transaction's own type; a null token drops the "token"
        // key.
        return fill(new JSONObject(), j -> j.put("hash", tx.getHashAsString()).put("accountId", account.getId())
                .put("coinType", (type != null ? type : tx.getType()).getId()).put("from", tx.getFrom())
                .put("to", tx.getTo()).put("value", tx.getValue().toPlainString())
                .put("fee", tx.getFee().toPlainString()).put("height", tx.getHeight())
                .put("time", tx.getTime()).put("token", tx.getToken()));
    }

    public JSONObject unspentOutputToJSON(UnspentOutput output, WalletAccount account) {
        return fill(new JSONObject(), j -> j.put("id", output.getId()).put("txHash", output.getTxHash())
                .put("index", output.getIndex()).put("value", output.getValue().toPlainString())
                .put("address", output.getAddress().getAddress())
                .put("label", WalletConfig.getInstance().getOutputLabel(account, output))
                .put("doNotSpend", WalletConfig.getInstance().isDoNotSpend(account, output)));
    }

    public JSONObject appAddressToJSON(AppAddressBook.AppAddress address) {
        return fill(new JSONObject(), j -> j.put("type", address.getType().getId())
                .put("address", address.getAddress()).put("name", address.getName()));
    }

    public JSONObject walletToJSON(Wallet wallet) {
        return fill(new JSONObject(), j -> j.put("id", wallet.getId()).put("name", wallet.getName())
                .put("selected", wallet == WalletApplication.factory().getWallet()));
    }

    /**
     * Null becomes JSONObject.NULL so the "result" key survives put; collections convert item by
     * item, recursively; known wallet types get their converter; anything else, such as a String
     * or number, is returned as is for org.json to store.
     */
    private Object resultToJSON(Object result) throws JSONException {
        if (result == null) {
            return JSONObject.NULL;
        } else if (result instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) result) {
                array.put(resultToJSON(item));
            }
            return array;
        } else if (result instanceof CoinType) {
            return coinTypeToJSON((CoinType) result);
        } else if (result instanceof WalletAccount) {
            return accountToJSON((WalletAccount) result);
        } else if (result instanceof Wallet) {
            return walletToJSON((Wallet) result);
        } else if (result instanceof AppAddressBook.AppAddress) {
            return appAddressToJSON((AppAddressBook.AppAddress) result);
        } else if (result instanceof Sponsors.Sponsor) {
            return ((Sponsors.Sponsor) result).toJSON();
        } else if (result instanceof AppTransaction) {
            return WalletApplicationBridge.getInstance(this).appTransactionToJson((AppTransaction) result);
        }
        return result;
    }

    private JSONObject appResultToJSON(AppResult result) {
        // requireNonNullElse keeps errorCode and errorMessage present as JSON null, so a success
        // with no error reads "errorCode": null rather than losing the key.
        return fill(new JSONObject(), j -> j.put("success", result.isSuccess())
                .put("result", resultToJSON(result.getResult()))
                .put("errorCode", Objects.requireNonNullElse(result.getErrorCode(), JSONObject.NULL))
                .put("errorMessage", Objects.requireNonNullElse(result.getErrorMessage(), JSONObject.NULL)));
    }

    public String appResultToString(AppResult result) {
        return appResultToJSON(result).toString();
    }

    public void sendDataToJS(JSONObject data) {
        if (mBrowser != null) {
            // The JSON is passed as a quoted string literal, so the page receives text to parse:
            // {"a":1} becomes _dataFromEvrevia("{\"a\":1}"). The leading check skips the call when
            // the page has not defined window.EvreviaApp.
            mBrowser.executeJavaScript("window.EvreviaApp && window.EvreviaApp._dataFromEvrevia("
                    + JSONObject.quote(data.toString()) + ")");
        }
    }

    public void executeCallback(String method, AppResult result) {
        // The page gets an object with "method" and a "result" holding success, result, errorCode
        // and errorMessage.
        sendDataToJS(fill(new JSONObject(), j -> j.put("method", method).put("result", appResultToJSON(result))));
    }

    public void openUrlInBrowser(String url) {
        // Any failure, such as a malformed URI or no desktop browsing support, is only logged.
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            log.error("cannot open " + url, e);
        }
    }
}
