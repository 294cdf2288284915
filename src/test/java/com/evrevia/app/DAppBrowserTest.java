/*
 * Drives the dapp browser bridge with JSON requests. The tests check which user interaction each
 * method needs before and after a host is authorised, that personal_sign signatures recover to the
 * account's address, that transaction requests are checked, and that FIO requests can be paid and
 * rejected. Every reply sent over the bridge is collected in a list, and the last one is checked
 * against the request id.
 */
package com.evrevia.app;

import com.evrevia.TestEnv;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evrevia.app.DAppBrowser.RequestUserInteraction.AUTHORIZE_SDK;
import static com.evrevia.app.DAppBrowser.RequestUserInteraction.AUTHORIZE_WEB3;
import static com.evrevia.app.DAppBrowser.RequestUserInteraction.NONE;
import static com.evrevia.app.DAppBrowser.RequestUserInteraction.SEND_TRANSACTION;
import static com.evrevia.app.DAppBrowser.RequestUserInteraction.SIGN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DAppBrowserTest {
    private static WalletApplication app;
    private static EthFamilyWallet eth;
    /**
     * getInstance returns a shared browser, so each test uses its own host to keep authorisation
     * state apart.
     */
    private final DAppBrowser browser = DAppBrowser.getInstance();
    private final List<JSONObject> sent = new ArrayList<>();
    /**
     * The bridge just records each outgoing message, so a test can inspect the reply to its last
     * request.
     */
    private final DAppBrowser.DAppBridge bridge = sent::add;

    @BeforeClass
    public static void createSampleWallet() throws Exception {
        TestEnv.startServers();
        app = WalletApplication.factory();
        app.createWallet(new SecureString(TestEnv.SAMPLE_PHRASE), null, pw(), true);
        List<WalletAccount> accounts = app.addCoins(List.of(new CoinSettings(CoinType.BITCOIN, null, null),
                new CoinSettings(CoinType.ETHEREUM, null, null)), pw()).getResult();
        // Index 1 is the Ethereum account, matching the order of the coin settings.
        eth = (EthFamilyWallet) accounts.get(1);
        ((BitcoinBaseWallet) accounts.get(0)).sync().get();
    }

    private static DECrypterElement pw() {
        return new DECrypterElement(new SecureString("pw"));
    }

    private static DAppBrowser.Request request(String url, String method, Object params) throws Exception {
        return DAppBrowser.Request.fromJSON(url, new JSONObject().put("id", 7).put("method", method)
                .put("params", params).toString()).getResult();
    }

    /**
     * Every request is sent with id 7, so a reply with any other id means it answered a different
     * request. An error reply is reduced to its numeric code.
     */
    private Object answer() throws Exception {
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals(7, last.getInt("id"));
        return last.has("error") ? last.getJSONObject("error").getInt("code") : last.get("result");
    }

    @Test
    public void requestsNeedTheUserUntilTheirHostIsAuthorised() throws Exception {
        String page = "https://dapp.example/a";
        // Text that is not JSON must fail at parsing, before any interaction is decided.
        assertTrue(DAppBrowser.Request.fromJSON(page, "not json").isFailure());
        DAppBrowser.Request accounts = request(page, "eth_requestAccounts", new JSONArray());
        assertEquals(AUTHORIZE_WEB3, browser.getUserInteraction(accounts));
        browser.handleRequest(bridge, accounts);
        // Handling the accounts request before the host is authorised answers with error code 4001
        // instead of the account list.
        assertEquals(4001, answer());
        // The SDK getAccounts call, signing and sending each need a different kind of user
        // approval on an unknown host.
        assertEquals(AUTHORIZE_SDK, browser.getUserInteraction(request(page, "getAccounts", null)));
        assertEquals(SIGN, browser.getUserInteraction(request(page, "personal_sign", null)));
        assertEquals(SEND_TRANSACTION, browser.getUserInteraction(request(page, "eth_sendTransaction", null)));

        browser.setWeb3Account(bridge, page, eth, true);
        // A different path on the same host is authorised, and page /a then needs no interaction,
        // so authorisation goes by host, not by full URL.
        browser.authorizeWeb3Host("https://dapp.example/b");
        assertEquals(NONE, browser.getUserInteraction(accounts));
        // Web3 authorisation does not cover the SDK call, which still needs AUTHORIZE_SDK.
        assertEquals(AUTHORIZE_SDK, browser.getUserInteraction(request(page, "getAccounts", null)));
        browser.handleRequest(bridge, accounts);
        // Once authorised, the accounts request answers with a one-element array holding the
        // account's zero address.
        assertEquals(new JSONArray().put(eth.getZeroAddress().getAddress()).toString(), answer().toString());
    }

    @Test
    public void signaturesAndTransactionsAreTheAccounts() throws Exception {
        String page = "https://sign.example/";
        browser.setWeb3Account(bridge, page, eth, false);
        DAppBrowser.Request sign = request(page, "personal_sign",
                new JSONArray().put(Numeric.toHexString("hello".getBytes())).put(eth.getZeroAddress().getAddress()));
        browser.handleWeb3SignRequest(bridge, pw(), sign);
        // The reply is a 65-byte signature: r in bytes 0 to 31, s in bytes 32 to 63 and v in byte
        // 64, rebuilt below in the order that SignatureData expects.
        byte[] signature = Numeric.hexStringToByteArray((String) answer());
        Sign.SignatureData data = new Sign.SignatureData(signature[64], Arrays.copyOfRange(signature, 0, 32),
                Arrays.copyOfRange(signature, 32, 64));
        // Recovers the public key from the Ethereum prefixed-message form of "hello". The derived
        // address must equal the account's address, ignoring hex case.
        String signer = "0x" + Keys.getAddress(Sign.signedPrefixedMessageToKey("hello".getBytes(), data));
        assertTrue(signer.equalsIgnoreCase(eth.getZeroAddress().getAddress()));

        JSONObject tx = new JSONObject().put("from", "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25")
                .put("to", "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25").put("value", "0x10");
        // A send request whose from is the fixed address shown, not the account's zero address,
        // must fail to become an AppTransaction.
        assertTrue(browser.getAppTransaction(request(page, "eth_sendTransaction", new JSONArray().put(tx))).isFailure());
    }

    @Test
    public void fioRequestsArePaidAndRejectedWithTheWalletsKey() throws Exception {
        String page = "https://services.example/fio";
        // Keys can be set only for a FIO name that the wallet holds; the first name is refused and
        // the second accepted.
        assertTrue(app.setFioWalletKeysOnSdk("payee@sample", pw(), false).isFailure());
        assertTrue(app.setFioWalletKeysOnSdk("evrevia@sample", pw(), false).isSuccess());
        browser.handleGetFioRequests(bridge, pw(), request(page, "getFioRequests", null));
        // The first pending request returned by the stub servers serves both to pay and to reject
        // below.
        JSONObject fioRequest = ((JSONArray) answer()).getJSONObject(0);
        AppTransaction pay = browser.getAppTransactionFromFioRequest(request(page, "approveFioRequest", fioRequest)).getResult();
        assertTrue(pay.prepareTransaction().isSuccess());
        assertTrue(pay.sendTransaction(pw()).isSuccess());
        browser.handleRejectFioRequest(bridge, pw(), request(page, "rejectFioRequest", fioRequest));
        // Rejection is signed with the wallet's key, and the reply reports the status "rejected".
        assertEquals("rejected", ((JSONObject) answer()).getString("status"));
    }
}
