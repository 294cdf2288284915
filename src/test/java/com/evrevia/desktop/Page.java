/*
 * Base for the window tests. A one-time setup starts the test servers, takes the main window's
 * Browser as page, restores the sample phrase as a wallet with password PW and adds bitcoin.main
 * and ethereum.main accounts, keeping their ids in static fields that every subclass test uses.
 * The app answers by scripting calls into a browser, which that browser lists. await picks a reply
 * out of that list by method, event or id, polling through until, and removes it so it answers
 * only once. The Swing helpers find windows and fields by component name or button text and drive
 * them on the event thread.
 */
package com.evrevia.desktop;

import com.evrevia.TestEnv;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;
import com.evrevia.desktop.windows.AppWindow;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

public abstract class Page {
    static final String PW = "pw";
    static WalletApplicationBridge w;
    static Browser page;
    static String walletId, btc, eth;

    @BeforeClass
    public static void openWithTheSampleWallet() throws Exception {
        TestEnv.startServers();
        page = browser(AppWindow.getInstance());
        w = WalletApplicationBridge.getInstance(EvreviaBridge.getInstance());
        w.setSeed(new SecureString(TestEnv.SAMPLE_PHRASE));
        w.setActiveDecrypterElement(pw());
        // restoreWallet uses the seed and decrypter set just above, and the new wallet's id
        // becomes walletId.
        walletId = new JSONObject(w.restoreWallet()).getJSONObject("result").getString("id");
        w.addCoins("[{\"coinType\":\"bitcoin.main\"},{\"coinType\":\"ethereum.main\"}]");
        JSONArray accounts = r("addCoins").getJSONArray("result");
        // Index 0 is taken as the bitcoin account and index 1 as ethereum, matching the order of
        // the coins requested.
        btc = accounts.getJSONObject(0).getString("accountId");
        eth = accounts.getJSONObject(1).getString("accountId");
        // Two newBalance messages are taken off the list here, so tests start without them.
        await(page, "newBalance");
        await(page, "newBalance");
    }

    @Before
    public void clearPage() {
        // Empties the page's script list before every test, so a leftover reply can't satisfy a
        // later await.
        page.getScripts().clear();
    }

    static DECrypterElement pw() {
        return new DECrypterElement(new SecureString(PW));
    }

    static Browser browser(Container window) {
        return ((BrowserView) find(window, BrowserView.class::isInstance)).getBrowser();
    }

    static <T> T until(Callable<T> found) throws Exception {
        // Polls every 50 ms for up to 15000 ms and returns the first non-null value. An exception
        // from found ends the wait at once, and a timeout throws AssertionError.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = found.call();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    // takes the page's first message of that method, event or request id off its list
    static JSONObject await(Browser browser, Object key) throws Exception {
        return until(() -> {
            for (String script : browser.getScripts()) {
                // For window.EvreviaX('{"id":3}'), the text between the first ( and the final
                // character is wrapped in brackets and parsed as an array whose first element must
                // be a JSON string. A window.Evrevia script that doesn't fit this form makes await
                // throw instead of waiting.
                String arg = "[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]";
                JSONObject data = script.startsWith("window.Evrevia") ? new JSONObject(new JSONArray(arg).getString(0)) : null;
                // contains compares with equals, so an Integer key such as 3 matches a numeric id,
                // and a String key matches a method or event name.
                if (data != null && Arrays.asList(data.opt("method"), data.opt("id"), data.opt("event")).contains(key)) {
                    // Removal makes each message answer a single await; the setup's two newBalance
                    // messages, for example, need two awaits.
                    browser.getScripts().remove(script);
                    return data;
                }
            }
            return null;
        });
    }

    static JSONObject r(String method) throws Exception {
        return await(page, method).getJSONObject("result");
    }

    static void ok(String method) throws Exception {
        assertTrue(r(method).getBoolean("success"));
    }

    static String send() throws Exception {
        // Every send first unlocks with PW, then returns the result of the page's sendTransaction
        // reply.
        unlock();
        page.executeJavaScriptAndReturnValue("AppTransactionBridge.sendTransaction()");
        return r("sendTransaction").getString("result");
    }

    static Component find(Container container, Predicate<Component> wanted) {
        for (Component c : container.getComponents()) {
            // Depth-first: a component is tested before its children, and the first match in
            // component order wins; the result is null when nothing matches.
            Component found = wanted.test(c) ? c : c instanceof Container ? find((Container) c, wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Predicate<Component> named(String name) {
        // The match is exact, case included, so dialog("OK") and dialog("ok") look for different
        // buttons.
        return c -> name.equals(c.getName()) || c instanceof AbstractButton && name.equals(((AbstractButton) c).getText());
    }

    static Window shown(String name) throws Exception {
        // Waits for the first showing window that contains a component matching name.
        return until(() -> Arrays.stream(Window.getWindows()).filter(window -> window.isShowing()
                && find(window, named(name)) != null).findFirst().orElse(null));
    }

    // fields: name, text, ...; a null name is the password field
    static void dialog(String button, String... fields) throws Exception {
        // The window is located by its button. The fields are then filled and the button clicked
        // inside one invokeAndWait, so both happen on the event thread in that order.
        Window dialog = shown(button);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < fields.length; i += 2) {
                ((JTextComponent) find(dialog, fields[i] == null ? JPasswordField.class::isInstance : named(fields[i]))).setText(fields[i + 1]);
            }
            ((AbstractButton) find(dialog, named(button))).doClick();
        });
    }

    static void unlock() throws Exception {
        // Opens the unlock dialog for the sample wallet, enters PW and expects unlockWallet to
        // report success.
        w.requestUnlockWalletDialog(walletId, false);
        dialog("ok", "password", PW);
        ok("unlockWallet");
    }
}
