/*
 * Builds the single main window around the embedded browser. It registers the browser with
 * EvreviaBridge, exposes the three bridge objects as properties of the page's window on every new
 * script context, and then loads ui/index.html, so page scripts can call the Java bridges by name.
 */
package com.evrevia.desktop.windows;

import com.evrevia.desktop.App;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;
import com.evrevia.desktop.utils.UiUtils;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class AppWindow extends JFrame {
    private static AppWindow mAppWindow;

    public static synchronized AppWindow getInstance() {
        if (mAppWindow == null) {
            mAppWindow = new AppWindow();
        }
        return mAppWindow;
    }

    private AppWindow() {
        setTitle(App.NAME + " " + App.APP_VERSION);
        // Closing this window exits the application.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(null);

        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        if (imageIconUrl != null) {
            setIconImage(new ImageIcon(imageIconUrl).getImage());
        }

        EvreviaBridge bridge = EvreviaBridge.getInstance();
        Browser browser = App.createBrowser();
        bridge.setBrowser(browser);
        add(new BrowserView(browser));

        // The listener is added before loadURL so the first page already gets the bridges; it runs
        // again for each new script context, since properties set on an old context do not carry
        // over.
        browser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                JSObject window = event.getBrowser().executeJavaScriptAndReturnValue("window").asObject();
                window.setProperty("EvreviaBridge", bridge);
                window.setProperty("WalletApplicationBridge", WalletApplicationBridge.getInstance(bridge));
                window.setProperty("AppTransactionBridge", AppTransactionBridge.getInstance(bridge));
            }
        });

        URL page = UiUtils.getUIResource(this, "ui/index.html");
        // A missing page leaves the browser empty.
        if (page != null) {
            browser.loadURL(page.toString());
        }
    }
}
