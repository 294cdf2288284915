/*
 * Drives the DApp and services browser windows end to end. The class setup, which JUnit runs after
 * Page's own, asks the main page to open both windows and keeps each window's Browser in dapp and
 * services. Each test sends a JSON request through a window's runFunction and answers any Swing
 * dialog it raises by button and field names. It then waits for the reply the window scripts back
 * into its browser, matched by request id. Tests share the sample wallet, the btc account and the
 * password PW from Page, and several also check the message the main page receives.
 */
package com.evrevia.desktop;

import com.evrevia.desktop.windows.DAppBrowserWindow;
import com.evrevia.desktop.windows.ServicesBrowserWindow;
import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowserWindowsTest extends Page {
    private static final String ADDRESS = "0x9858effd232b4033e47d90003d41ec34ecaeda94";
    private static Browser dapp, services;

    @BeforeClass
    public static void openTheBrowserWindows() throws Exception {
        page.executeJavaScriptAndReturnValue("EvreviaBridge.openDAppBrowser()");
        page.executeJavaScriptAndReturnValue("EvreviaBridge.openServicesBrowser(\"https://fio.example/\", \"FIO\")");
        // Waits until the main page has been sent a message whose event or method is
        // dappBrowserLoaded, before the windows are searched for their browsers.
        await(page, "dappBrowserLoaded");
        // browser() returns the Browser of the first BrowserView found inside the window, so the
        // window must already hold its view.
        dapp = browser(DAppBrowserWindow.getInstance());
        services = browser(ServicesBrowserWindow.getInstance());
    }

    // a thread of its own: the dialogs are modal
    private static void dapp(int id, String method, Object param) throws Exception {
        // Builds {"id":id,"method":method,"params":[param]}, and the reply is later matched by
        // this id. The thread is never joined, so the caller first answers the dialog and then
        // awaits that reply.
        String request = new JSONObject().put("id", id).put("method", method).put("params", new JSONArray().put(param)).toString();
        new Thread(() -> DAppBrowserWindow.getInstance().runFunction(request)).start();
    }

    // the FIO requests name the sample phrase's FIO key
    private static String authorized(int id, String method, JSONObject params) throws Exception {
        // Unlike dapp, this runs the request on the calling thread. It adds the key to the
        // caller's own params object, since JSONObject.put changes and returns that same object.
        // It answers the password dialog with PW and returns the reply's result as text, whether
        // that is an object, an array or a string; requestFunds, for example, gets
        // {"fio_request_id":2}.
        ServicesBrowserWindow.getInstance().runFunction(new JSONObject().put("id", id).put("method", method)
                .put("params", params.put("fioPublicKey", "FIO87wawwaniQzqWPmNaCqGkiUNmCAhq9PiGUVNKKjRMTYgoBfKYa")).toString());
        dialog("ok", "password", PW);
        return await(services, id).get("result").toString();
    }

    @Test
    public void dappConnectAndSelectAccount() throws Exception {
        // The icon URL points at the servers named by the evrevia.servers property and is sent as
        // a top-level field beside id and method, not inside params.
        String icon = System.getProperty("evrevia.servers") + "/coins/bitcoin.main/height";
        new Thread(() -> DAppBrowserWindow.getInstance().runFunction("{\"id\": 1, \"method\": \"eth_requestAccounts\", \"icon\": \"" + icon + "\"}")).start();
        // Cancelling the connect dialog must produce a reply whose error code is 4001.
        dialog("Cancel");
        assertEquals(4001, await(dapp, 1).getJSONObject("error").getInt("code"));
        dapp(2, "eth_requestAccounts", null);
        dialog("Connect");
        assertTrue(await(dapp, 2).getString("result").contains(ADDRESS));
        // The Select Account dialog must be open by now; get() throws NoSuchElementException if no
        // window has that title.
        Window select = Arrays.stream(Window.getWindows())
                .filter(d -> d instanceof Dialog && "Select Account".equals(((Dialog) d).getTitle())).findFirst().get();
        // The account row is taken to be the first JPanel, in depth-first order, that has a mouse
        // listener. A single MOUSE_CLICKED at 0,0 is dispatched to it on the Swing event thread.
        Component account = find(select, c -> c instanceof JPanel && c.getMouseListeners().length > 0);
        SwingUtilities.invokeAndWait(() -> account.dispatchEvent(new MouseEvent(account, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        // Choosing the account must push an accountsChanged event, matched here by its event name,
        // that holds the sample address.
        assertTrue(await(dapp, "accountsChanged").getString("result").contains(ADDRESS));
    }

    @Test
    public void dappPersonalSign() throws Exception {
        dapp(3, "personal_sign", "0x68656c6c6f");
        // The null field name makes dialog fill whichever password field the OK dialog has.
        dialog("OK", null, PW);
        assertEquals("0x22f6b9cd7ff4f321e11181c4fe64adeea9469908fb514fbb6001fe022002dfda"
                + "1f4ec9ea436bad14a7823806487d3aeb39b22e2556590922d6a8308971a17e991c", await(dapp, 3).getString("result"));
    }

    @Test
    public void dappSendTransaction() throws Exception {
        dapp(4, "eth_sendTransaction", new JSONObject().put("from", ADDRESS)
                .put("to", "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25").put("value", "0x2386f26fc10000"));
        // The send prompt is reported to the main page. send() then unlocks and sends, and its
        // transaction result must equal what the DApp receives for id 4.
        ok("openDAppSendPrompt");
        assertEquals(send(), await(dapp, 4).getString("result"));
    }

    @Test
    public void bothPagesGetTheSdkLineByLine() throws Exception {
        String sdk = new String(getClass().getResourceAsStream("/evrevia-sdk.js").readAllBytes(), StandardCharsets.UTF_8);
        // Both windows must have been given a script ending with the whole bundled evrevia-sdk.js
        // text.
        for (Browser browser : Arrays.asList(dapp, services)) {
            assertTrue(browser.getScripts().stream().anyMatch(script -> script.endsWith(sdk)));
        }
    }

    @Test
    public void closedServicesWindowDisposesItsBrowser() throws Exception {
        // Closes the window on the event thread, then polls for up to 15 s until its browser
        // reports disposed. Reopening the window and fetching services again keeps later tests off
        // the disposed browser.
        SwingUtilities.invokeAndWait(ServicesBrowserWindow.getInstance()::dispose);
        until(() -> services.isDisposed() ? true : null);
        page.executeJavaScriptAndReturnValue("EvreviaBridge.openServicesBrowser(\"https://fio.example/\", \"FIO\")");
        services = browser(ServicesBrowserWindow.getInstance());
    }

    @Test
    public void servicesViewSettings() throws Exception {
        ServicesBrowserWindow.getInstance().runFunction("{\"id\": 5, \"method\": \"viewSettings\", \"title\": \"Settings\"}");
        // isNull is true for an explicit JSON null result as well as for a missing one.
        assertTrue(await(services, 5).isNull("result"));
        assertEquals("Settings", ServicesBrowserWindow.getInstance().getTitle());
    }

    @Test
    public void servicesAddCoin() throws Exception {
        assertTrue(authorized(6, "addCoin", new JSONObject().put("coinType", "bitcoin.test")).contains("bitcoin.test"));
        // Adding the coin from the services window must also report addCoinFromServiceBrowser
        // success to the main page.
        ok("addCoinFromServiceBrowser");
    }

    @Test
    public void addAddressesOnFioAndAccountsRegisteredOnFio() throws Exception {
        String mapped = authorized(7, "addAddressesOnFio", new JSONObject().put("fioAddress", "evrevia@sample")
                .put("coins", new JSONArray().put("bitcoin.main")));
        assertTrue(mapped.contains("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA"));
        // The main page gets the answer as an isCoinOnFioRegistered message. Each coin must be
        // flagged registered exactly when its id is the btc account, the bitcoin.main coin mapped
        // above.
        w.getAccountsRegisteredOnFioAddress();
        JSONArray coins = r("isCoinOnFioRegistered").getJSONArray("result");
        for (int i = 0; i < coins.length(); i++) {
            assertEquals(coins.getJSONObject(i).getString("id").equals(btc), coins.getJSONObject(i).getBoolean("isRegisteredOnFio"));
        }
    }

    @Test
    public void getAndRejectFioRequests() throws Exception {
        // Takes the first pending request, which must come from payee@sample, and sends that same
        // object back as the reject params.
        JSONObject pending = new JSONArray(authorized(8, "getFioRequests", new JSONObject())).getJSONObject(0);
        assertEquals("payee@sample", pending.getString("payee_fio_address"));
        assertTrue(authorized(9, "rejectFioRequest", pending).contains("\"status\":\"rejected\""));
    }

    @Test
    public void approveFioRequest() throws Exception {
        // Sent without authorized, so no password dialog is answered here; the payment is
        // confirmed through the send prompt and send(), which unlocks with PW and whose own result
        // is ignored.
        ServicesBrowserWindow.getInstance().runFunction("{\"id\": 10, \"method\": \"approveFioRequest\", \"params\": "
                + "{\"token_code\": \"BTC\", \"amount\": \"0.001\", \"payee_public_address\": \"1EBuf21icKTE5m3HWVndKx2bTxvqrWCqV6\"}}");
        ok("openServiceSendPrompt");
        send();
        assertEquals("Success", await(services, 10).getString("result"));
    }

    @Test
    public void requestFunds() throws Exception {
        String request = authorized(11, "requestFunds", new JSONObject().put("payer_fio_address", "payee@sample")
                .put("payee_fio_address", "evrevia@sample").put("amount", "0.01").put("token_code", "BTC"));
        assertEquals("{\"fio_request_id\":2}", request);
    }
}
