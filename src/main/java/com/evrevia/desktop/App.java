/*
 * Starts the desktop wallet. main calls init, which builds per-user data and cache folders and
 * writes them, the build number and a version/platform identifier into AppConfig's static fields,
 * then sets a Chromium switch, the browser data directory and the native look and feel. Next,
 * initializeApplicationComponents turns tracing on, and finally the main window is built and shown
 * on the Swing event thread. createBrowser is a separate factory for embedded browsers with spell
 * checking and zoom turned off.
 */
package com.evrevia.desktop;

import com.evrevia.app.AppConfig;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.util.Trace;
import com.evrevia.desktop.windows.AppWindow;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.SpellCheckerService;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

public class App {
    /**
     * Mutable flag; tracing is enabled only when this and AppConfig.DEVELOP are both true.
     */
    public static boolean DEBUG                 = false;
    public static boolean LOCAL_UI              = false;
    public static boolean EMULATE_BROADCAST_TRANSACTION =  false;
    public static final String NAME             = "Evrevia";
    public static final String CODENAME         = "CNM";
    /**
     * Feeds both AppConfig.ClientVersion and the middle part of AppConfig.ClientVersionAndId.
     */
    public static int APP_BUILD_NUMBER          = 23;
    public static String APP_VERSION            = "v1.3.1";
    /**
     * JSON array text listing releases newest first, each object holding a version and a text
     * array of lines. Every inner quote must stay escaped, and entries need commas between them
     * but none after the last, or the text stops being valid JSON.
     */
    public static String APP_WHATS_NEW          =
            "[" +
                "{" +
                    "\"version\" : \"1.3.1\" ," +
                    " \"text\" : [" +
                        "\"Bug fixes\" " +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.3.0\" ," +
                    " \"text\" : [" +
                        "\"Secure Dialogs\", " +
                        "\"DApp Browser\", " +
                        "\"FIO Integration (Token Support, Requests, Data, Addresses)\" , " +
                        "\"New Service: Bidali\", " +
                        "\"UI improvements and bug fixes\", " +
                        "\"Monero (XMR) hard fork support\", " +
                        "\"Zcash (ZEC) hard fork support\" " +
                    "]" +
                "},"+
                "{" +
                    "\"version\" : \"1.2.4\" ," +
                    " \"text\" : [" +
                        "\"UI improvements & bug fixes\" " +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.2.3\" ," +
                    " \"text\" : [" +
                        "\"New Exchange: CoinSwitch\", " +
                        "\"Notification Banners\" , " +
                        "\"What's New text in the 'About' prompt\" , " +
                        "\"UI improvements & bug fixes\" " +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.2.2\" ," +
                    " \"text\" : [" +
                        "\"UI improvements\"" +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.2.1\" ," +
                    " \"text\" : [" +
                        "\"Sweep Bitcoin based blockchains\" , " +
                        "\"Filter Transactions\"" +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.2.0\" ," +
                    " \"text\" : [" +
                        "\"Support for Multiple Wallets from different seed phrases\", " +
                        "\"Performance and other improvements\"" +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.1.1\" ," +
                    " \"text\" : [" +
                        "\"UTXO control (Labels/Output selection)\", " +
                        "\"Support for Unstoppable Domains\"" +
                    "]" +
                "}," +
                "{" +
                    "\"version\" : \"1.1.0\" ," +
                    " \"text\" : [" +
                        "\"Added coins: Monero, Ripple\", " +
                        "\"Manually add ERC20 tokens\"" +
                    "]" +
                "}" +
            "]";

    /**
     * Must run before anything reads the AppConfig paths or creates a Browser, because it sets
     * those fields, the Chromium switch and the browser data directory.
     */
    public static void init() {
        AppDirs appDirs = AppDirsFactory.getInstance();
        // With null version and author, the folders depend only on NAME and the platform's usual
        // per-user locations.
        String appRootFolder = appDirs.getUserDataDir(NAME, null, null);
        String appCacheFolder = appDirs.getUserCacheDir(NAME, null, null);

        // The three *OldUri values and the two directories below all sit under the same data root;
        // only CacheDir uses the separate cache folder.
        AppConfig.WalletFileOldUri = new File(
                appRootFolder, "wallet").toURI();

        // The cache path is nested inside wallet_db, so File.separator joins the two levels,
        // giving wallet_db/cache on Unix-like systems.
        AppConfig.TXCacheFolderOldUri = new File(
                appRootFolder, "wallet_db" + File.separator + "cache").toURI();

        AppConfig.WalletDBOldUri = new File(
                appRootFolder, "wallet_db").toURI();

        AppConfig.WalletsDir =  new File(
                appRootFolder, "wallets");

        AppConfig.WalletsDBDir =  new File(
                appRootFolder, "db");

        AppConfig.CacheDir = new File(appCacheFolder);

        AppConfig.ClientVersion = APP_BUILD_NUMBER;
        // With the values above on macOS this is "v1.3.1_23_macos"; any system that is neither
        // Windows nor macOS is labelled "linux".
        AppConfig.ClientVersionAndId = APP_VERSION + "_" + APP_BUILD_NUMBER + "_" + (GenericUtils.isWindows() ? "windows" : GenericUtils.isMacOsX() ? "macos" : "linux");

        AppConfig.LoadWalletAsync = false;

        // Chromium switches are read when the engine starts, so this must precede the first
        // Browser construction.
        BrowserPreferences.setChromiumSwitches("--disable-google-traffic");

        // Set custom Chromium data directory
        System.setProperty("jxbrowser.chromium.dir", new File(appRootFolder, "jxBrowser").getAbsolutePath());

        // A failure here is only printed; the app continues with Swing's default look and feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void initializeApplicationComponents() {
        // With the default DEBUG of false, Trace.init is skipped regardless of AppConfig.DEVELOP.
        if (DEBUG && AppConfig.DEVELOP) {
            Trace.init(CODENAME);
        }
    }

    public static void main(String[] args) {
        init();
        initializeApplicationComponents();
        // The main window is created and shown on the event dispatch thread, as Swing components
        // require, after configuration is complete.
        SwingUtilities.invokeLater(() -> AppWindow.getInstance().setVisible(true));
    }

    /**
     * Each call builds a new Browser with spell checking turned off through its context and page
     * zoom turned off.
     */
    public static Browser createBrowser() {
        Browser browser = new Browser();
        SpellCheckerService spellChecker = browser.getContext().getSpellCheckerService();
        spellChecker.setEnabled(false);
        browser.setZoomEnabled(false);
        return browser;
    }
}
