/*
 * Hosts an embedded Chromium page for decentralized apps inside a Swing frame and connects page
 * scripts to the wallet. A script resource is injected into every page, and the page reaches this
 * window through a `window.EvreviaBridgeDesktop` property. Requests arrive in `runFunction`, are
 * parsed by `DAppBrowser.Request`, and are either answered at once or routed through one of three
 * modal dialogs (connect, sign, select account). Send-transaction requests go to the main
 * application window, which finishes them later through `confirmTransaction` or
 * `cancelTransaction`. Replies go back to the page through `sendDataToWebView`, and `showWindow`
 * refreshes the account list and theme on the Swing event thread before showing the frame.
 */
package com.evrevia.desktop.windows;

import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.DAppBrowser;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.util.Trace;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.utils.ColorsList;
import com.evrevia.desktop.utils.UiUtils;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.ContextMenuHandler;
import com.teamdev.jxbrowser.chromium.ContextMenuParams;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Single frame that both renders pages and serves as the `DAppBridge` that `DAppBrowser` answers
 * through; it also listens to the mouse wheel so scrolling counts as user activity.
 */
public class DAppBrowserWindow extends JFrame implements DAppBrowser.DAppBridge, MouseWheelListener {
    private final EvreviaBridge mBridge;
    private final AppTransactionBridge mAppTransactionBridge;
    private final Browser mBrowser;
    private final DAppBrowser mDAppBrowser;
    /**
     * Wallet account currently exposed to pages; set from the first account by `updateAccounts` or
     * by a click in the select-account dialog, and read by `checkPassword` to find the wallet
     * whose password is checked.
     */
    private WalletAccount mAccount;
    /**
     * Coin accounts of the DAPP service type shown in the select-account dialog; the four arrays
     * below are sized from this list and indexed the same way, so they must be rebuilt whenever it
     * is replaced.
     */
    private List<CoinAccount> mAccounts;
    /**
     * Latest request received from the page; each new call to `handleRunFunction` overwrites it,
     * and the dialog buttons (connect, cancel, OK) act on whatever request is stored here when
     * they are pressed.
     */
    private DAppBrowser.Request mRequest;
    /**
     * Page URL captured when the latest request arrived; `authorized()` grants access to this URL
     * rather than to whatever page is loaded when the user clicks Connect.
     */
    private String mCurrentUrl;

    private ImageIcon mEvreviaLogo;
    /**
     * Send-transaction request waiting for the main window to finish; while it is non-null, any
     * further send request is rejected, and it is cleared when confirmed, cancelled, or when
     * preparation fails.
     */
    private DAppBrowser.Request mPendingRequest;

    /**
     * Lazily created single instance returned by `getInstance`.
     */
    private static DAppBrowserWindow mDAppBrowserWindow;

    private JPanel mTopBar;
    private JButton mTopBarSelectAccount, mTopBarBackButton, mTopBarForwardButton, mTopBarHomeButton,
            mTopBarReloadStop;
    private JTextPane mTopBarUrlText;
    /**
     * Icons swapped on the reload/stop button as page loading starts and ends; both stay null
     * until `paintTheme` loads them.
     */
    private ImageIcon mReloadIcon, mStopIcon;

    private JDialog mSelectAccountsDialog;
    /**
     * One clickable row per entry of `mAccounts`, holding that account's name, balance and symbol
     * labels.
     */
    private JPanel[] mSelAccountsPanel;
    private JLabel[] mSelAccDialogNameLabel;
    private JLabel[] mSelAccDialogBalanceLabel;
    private JLabel[] mSelAccDialogSymbolLabel;

    private JDialog mAuthorizeDialog;
    private JLabel mAuthorizeDialogHeader;
    private JLabel mAuthorizeDialogIcon;
    private JLabel mAuthorizeDialogTitle;
    private JLabel mAuthorizeDialogSubtitle;
    private JLabel mAuthorizeDialogDescription;
    private JButton mAuthorizeDialogCancelButton;
    private JButton mAuthorizeDialogConnectButton;

    private JDialog mSignDialog;
    private JLabel mSignDialogPasswordLabel;
    private JLabel mSignDialogSignTitle;
    private JLabel mSignDialogErrorLabel;
    private JTextArea mSignDialogSignMessage;
    private JPasswordField mSignDialogPasswordText;
    private JButton mSignDialogCancelButton;
    private JButton mSignDialogOkButton;

    /**
     * Creates the window on the first call and returns the same object afterwards; the method is
     * synchronized so two concurrent first calls cannot build two browsers.
     */
    public synchronized static DAppBrowserWindow getInstance() {
        if (mDAppBrowserWindow == null) {
            mDAppBrowserWindow = new DAppBrowserWindow();
        }
        return mDAppBrowserWindow;
    }

    /**
     * Builds the frame hidden, wires the browser, the dialogs and the listeners, then starts
     * loading the home page, so a page may already be loaded before `showWindow` is first called.
     */
    private DAppBrowserWindow() {
        setTitle("Evrevia DApp Browser");
        mDAppBrowser = DAppBrowser.getInstance();
        mBridge = EvreviaBridge.getInstance();
        mAppTransactionBridge = AppTransactionBridge.getInstance(mBridge);
        // Starts empty, so the first `placeComponentsSelectAccountDialog` call adds no rows; rows
        // appear once `updateAccounts` sees the wallet's accounts.
        mAccounts = new ArrayList<>();

        // Closing only hides the frame, which keeps the singleton and its browser alive for the
        // next `showWindow`.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(null);
        setVisible(false);

        // Wheel events over the frame reach `mouseWheelMoved`, which resets the wallet's idle
        // timer.
        addMouseWheelListener(this);

        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        if (imageIconUrl != null) {
            mEvreviaLogo = new ImageIcon(imageIconUrl);
            setIconImage(mEvreviaLogo.getImage());
        }


        // The browser view takes the center of the border layout, under the top bar placed in the
        // north; the size and bounds calls below are overridden by the layout manager once the
        // frame is laid out.
        mBrowser = new Browser();
        BrowserView browserView = new BrowserView(mBrowser);
        browserView.setSize(1200, 700);
        browserView.setBounds(0, 40, 1200, 750);

        initializeTopBar();
        placeComponentsTopBar();
        add(mTopBar, BorderLayout.NORTH);

        add(browserView, BorderLayout.CENTER);

        initializeSelectAccountDialog();
        placeComponentsSelectAccountDialog();

        initializeSignDialog();
        placeComponentsSignDialog();

        initializeAuthorizeDialog();
        placeComponentsAuthorizeDialog();

        // Only window closing does real work: it sends the browser back to the home page and wipes
        // the sign dialog's password field.
        addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {

            }

            @Override
            public void windowClosing(WindowEvent e) {
                Trace.v("windowClosing");
                clear();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                Trace.v("windowClosed");
            }

            @Override
            public void windowIconified(WindowEvent e) {

            }

            @Override
            public void windowDeiconified(WindowEvent e) {

            }

            @Override
            public void windowActivated(WindowEvent e) {

            }

            @Override
            public void windowDeactivated(WindowEvent e) {

            }
        });

        // Builds the injected script as one line that sets `window.WEB3_WS_PROVIDER_URL`, followed
        // by the contents of the `evrevia-sdk.js` class-path resource. If reading throws,
        // including when the resource is missing and the stream is null, the stack trace is
        // printed and this variable keeps its initial value, because it is only assigned after the
        // whole file has been read.
        String EVREVIA_JS_SDK = "";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("window.WEB3_WS_PROVIDER_URL = 'wss://mainnet.infura.io/ws/v3/YOUR_INFURA_PROJECT_ID';\n");
            InputStream is = getClass().getClassLoader()
                    .getResourceAsStream("evrevia-sdk.js");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str).append('\n');
            }
            EVREVIA_JS_SDK = sb.toString();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Copied into a final local so the anonymous listeners below can capture it.
        final String finalEVREVIA_JS_SDK = EVREVIA_JS_SDK;
        // Runs for each new JavaScript context: it first publishes this window as
        // `window.EvreviaBridgeDesktop`, so SDK code can call `runFunction`, and then executes the
        // SDK text. The same text is also run from several load events below, so it can execute
        // more than once for one page.
        mBrowser.addScriptContextListener(new ScriptContextAdapter(){
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                Browser browser = event.getBrowser();
                JSValue window = browser.executeJavaScriptAndReturnValue("window");
                window.asObject().setProperty("EvreviaBridgeDesktop", DAppBrowserWindow.this);
                Trace.v("INJECT");
                browser.executeJavaScript(finalEVREVIA_JS_SDK);
            }
        });

        // Keeps the reload/stop button and the URL bar in step with main-frame loading, and
        // re-runs the SDK script at each loading stage.
        mBrowser.addLoadListener(new LoadAdapter() {
            @Override
            public void onStartLoadingFrame(StartLoadingEvent event) {
                if (event.isMainFrame()) {
                    if (event.getValidatedURL().contains("http") && !event.getValidatedURL().contains("https")) {
                        String newUrl = event.getValidatedURL().replaceFirst("http","https");
                        mBrowser.loadURL(newUrl);
                    } else {
                        mTopBarReloadStop.setIcon(mStopIcon);
                        setReloadStopAction(e -> mBrowser.stop());
                        mTopBarUrlText.setText(event.getValidatedURL());
                        mBrowser.executeJavaScript(finalEVREVIA_JS_SDK);
                    }
                }
            }

            // Once a main-frame load is committed, the button goes back to Reload; the SDK is
            // injected for frames of every kind.
            @Override
            public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
                if (event.isMainFrame()) {
                    mTopBarReloadStop.setIcon(mReloadIcon);
                    setReloadStopAction(e -> mBrowser.reload());
                }
                mBrowser.executeJavaScript(finalEVREVIA_JS_SDK);
            }

            // Main-frame loading has finished, so the button reverts to Reload and the SDK is
            // injected once more.
            @Override
            public void onFinishLoadingFrame(FinishLoadingEvent event) {
                if (event.isMainFrame()) {
                    mTopBarReloadStop.setIcon(mReloadIcon);
                    setReloadStopAction(e -> mBrowser.reload());

                    mBrowser.executeJavaScript(finalEVREVIA_JS_SDK);
                }
            }

            @Override
            public void onFailLoadingFrame(FailLoadingEvent event) {
            }

            // Both document-loaded events run the SDK again, the first for any frame and the
            // second for the main frame.
            @Override
            public void onDocumentLoadedInFrame(FrameLoadEvent event) {
                mBrowser.executeJavaScript(finalEVREVIA_JS_SDK);
            }

            @Override
            public void onDocumentLoadedInMainFrame(LoadEvent event) {
                mBrowser.executeJavaScript(finalEVREVIA_JS_SDK);
            }
        });

        // A popup request navigates the main browser to the popup's URL, and no container is
        // returned for the popup.
        mBrowser.setPopupHandler(new PopupHandler() {
            @Override
            public PopupContainer handlePopup(PopupParams popupParams) {
                mBrowser.loadURL(popupParams.getURL());
                return null;
            }
        });

        // Clicks in the page are forwarded to the wallet as `resetIdleTimer` callbacks so browsing
        // counts as activity.
        browserView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mBridge.executeCallback("resetIdleTimer", new AppResult<>(true));
            }
        });

        // Replaces the browser's default context menu with the Home / Copy Link / Reload menu
        // defined at the end of this class.
        mBrowser.setContextMenuHandler(new MyContextMenuHandler(browserView));

        // The same home URL is used by the home button, the context menu and `clear()`.
        mBrowser.loadURL("https://www.stateofthedapps.com");
    }

    /**
     * Same idle-timer reset as a mouse click, triggered by scrolling over the frame.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        mBridge.executeCallback("resetIdleTimer", new AppResult<>(true));
    }

    // Replaces any previous action of the reload/stop button with the given one
    private void setReloadStopAction(ActionListener action) {
        // Removes every listener, including the reload listener added in `placeComponentsTopBar`,
        // so exactly one action stays bound after each call.
        for (ActionListener listener : mTopBarReloadStop.getActionListeners()) {
            mTopBarReloadStop.removeActionListener(listener);
        }
        mTopBarReloadStop.addActionListener(action);
    }

    private void initializeTopBar() {
        mTopBar = new JPanel();
        mTopBar.setSize(1200, 40);
        // `nogrid` with `fillx` lays the buttons out in one row, while the URL field's `growx`
        // takes the remaining width.
        mTopBar.setLayout(new MigLayout("insets 2 5 2 5, nogrid, fillx"));
    }

    private void initializeSelectAccountDialog() {
        mSelectAccountsDialog = new JDialog();
        mSelectAccountsDialog.setTitle("Select Account");
        if (mEvreviaLogo != null) {
            mSelectAccountsDialog.setIconImage(mEvreviaLogo.getImage());
        }
        mSelectAccountsDialog.setLayout(new MigLayout("wrap 1, insets 10, fillx"));
        mSelectAccountsDialog.setSize(350, 300);
        // Application-modal, so the rest of the app is blocked while an account is being chosen.
        mSelectAccountsDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        mSelectAccountsDialog.setLocationRelativeTo(null);
        mSelectAccountsDialog.setVisible(false);
    }

    private void initializeSignDialog() {
        mSignDialog = new JDialog();
        mSignDialog.setTitle("Signature Request");
        if (mEvreviaLogo != null) {
            mSignDialog.setIconImage(mEvreviaLogo.getImage());
        }
        mSignDialog.setLayout(new MigLayout("wrap 2, insets 15"));
        mSignDialog.setSize(350, 320);
        mSignDialog.setMinimumSize(new Dimension(350, 320));
        mSignDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        mSignDialog.setLocationRelativeTo(null);
        mSignDialog.setVisible(false);
        // Closing the sign dialog with the window's close button counts as a cancel and rejects
        // the request. The OK path hides the dialog with `setVisible(false)`, which does not fire
        // `windowClosing`, so the request gets only one reply.
        mSignDialog.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {

            }

            @Override
            public void windowClosing(WindowEvent e) {
                cancelSign();
            }

            @Override
            public void windowClosed(WindowEvent e) {

            }

            @Override
            public void windowIconified(WindowEvent e) {

            }

            @Override
            public void windowDeiconified(WindowEvent e) {

            }

            @Override
            public void windowActivated(WindowEvent e) {

            }

            @Override
            public void windowDeactivated(WindowEvent e) {

            }
        });
    }

    private void initializeAuthorizeDialog() {
        mAuthorizeDialog = new JDialog();
        mAuthorizeDialog.setTitle("Evrevia DApp Browser");
        if (mEvreviaLogo != null) {
            mAuthorizeDialog.setIconImage(mEvreviaLogo.getImage());
        }
        mAuthorizeDialog.setLayout(new MigLayout("wrap 2, insets 15"));
        mAuthorizeDialog.setSize(350, 350);
        mAuthorizeDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        mAuthorizeDialog.setLocationRelativeTo(null);
        mAuthorizeDialog.setVisible(false);
        // Closing this dialog with the window's close button rejects the request as unauthorized;
        // Connect hides it without going through this listener.
        mAuthorizeDialog.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {

            }

            @Override
            public void windowClosing(WindowEvent e) {
                cancelAuthorization();
            }

            @Override
            public void windowClosed(WindowEvent e) {

            }

            @Override
            public void windowIconified(WindowEvent e) {

            }

            @Override
            public void windowDeiconified(WindowEvent e) {

            }

            @Override
            public void windowActivated(WindowEvent e) {

            }

            @Override
            public void windowDeactivated(WindowEvent e) {

            }
        });
    }

    /**
     * Builds the top bar: back, forward, reload/stop, home, URL field and account picker, in that
     * order. The buttons start without icons, which `addIconsTopBar` adds later. `HAND_CURSOR` is
     * the constant this class inherits from `Frame`.
     */
    private void placeComponentsTopBar() {

        mTopBarBackButton = new JButton();
        mTopBarBackButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mTopBarBackButton.setContentAreaFilled(false);
        mTopBarBackButton.addActionListener(e -> mBrowser.goBack());
        mTopBar.add(mTopBarBackButton, "gap 0, w 23, h 23, hmax 23");

        mTopBarForwardButton = new JButton();
        mTopBarForwardButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mTopBarForwardButton.setContentAreaFilled(false);
        mTopBarForwardButton.addActionListener(e -> mBrowser.goForward());
        mTopBar.add(mTopBarForwardButton, "gap 0, w 23, h 23, hmax 23");

        mTopBarReloadStop = new JButton();
        mTopBarReloadStop.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mTopBarReloadStop.setContentAreaFilled(false);
        // Initial reload action; the load listener later swaps it between reload and stop through
        // `setReloadStopAction`.
        mTopBarReloadStop.addActionListener(e -> mBrowser.reload());
        mTopBar.add(mTopBarReloadStop, "gap 0, w 23, h 23, hmax 23");

        mTopBarHomeButton = new JButton();
        mTopBarHomeButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mTopBarHomeButton.setContentAreaFilled(false);
        mTopBarHomeButton.addActionListener(e -> mBrowser.loadURL("https://www.stateofthedapps.com"));
        mTopBar.add(mTopBarHomeButton, "gap 0, w 23, h 23, hmax 23");

        mTopBarUrlText = new JTextPane();
        mTopBarUrlText.setText(mBrowser.getURL());
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The URL field's maximum width is the screen width minus 400 pixels (80 + 170 + 150), for
        // example 1520 on a 1920-pixel screen.
        int width = (int) (screenSize.getWidth() - 80.0 - 170.0 - 150.0);
        mTopBarUrlText.setMaximumSize(new Dimension(width, 30));
        mTopBarUrlText.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        StyledDocument doc = mTopBarUrlText.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        // Centers the text that is in the document now; the paragraph attribute stays on that
        // paragraph as its text is replaced.
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        // Enter in the focused URL field loads the typed text exactly as entered, with no scheme
        // added; a plain-http result is then upgraded by the load listener.
        int condition = JComponent.WHEN_FOCUSED;
        InputMap iMap = mTopBarUrlText.getInputMap(condition);
        ActionMap aMap = mTopBarUrlText.getActionMap();

        String enter = "enter";
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enter);
        aMap.put(enter, new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                mBrowser.loadURL(mTopBarUrlText.getText());
            }
        });

        JScrollPane scrollPaneForUrlBar = new JScrollPane(mTopBarUrlText);
        scrollPaneForUrlBar.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPaneForUrlBar.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        mTopBar.add(scrollPaneForUrlBar, "gapbefore 10, gapafter 10, growx, h 25");

        mTopBarSelectAccount = new JButton();
        mTopBarSelectAccount.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mTopBarSelectAccount.setContentAreaFilled(false);
        // The account dialog is modal, so this call blocks until an account is picked or the
        // dialog is closed.
        mTopBarSelectAccount.addActionListener(e -> mSelectAccountsDialog.setVisible(true));
        mTopBar.add(mTopBarSelectAccount, "w 23, h 23, hmax 23");
    }

    /**
     * Creates one row per account in `mAccounts` and adds it to the dialog, refilling the four
     * parallel arrays; `removeComponentsSelectAccountDialog` must run first whenever rows already
     * exist, or old rows stay in the dialog.
     */
    private void placeComponentsSelectAccountDialog() {
        mSelAccDialogNameLabel = new JLabel[mAccounts.size()];
        mSelAccDialogBalanceLabel = new JLabel[mAccounts.size()];
        mSelAccDialogSymbolLabel = new JLabel[mAccounts.size()];
        mSelAccountsPanel = new JPanel[mAccounts.size()];
        for (int i = 0; i < mAccounts.size(); ++i) {
            CoinAccount coinAccount = mAccounts.get(i);
            // Final copy of the index so the hover handlers can capture it for highlighting.
            final int finalI = i;
            mSelAccountsPanel[i] = new JPanel(new MigLayout("wrap 2, fillx"));
            mSelAccountsPanel[i].setBackground(null);
            mSelAccountsPanel[i].setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
            mSelAccountsPanel[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Each row's click handler captures its own `CoinAccount`, so a later change
                    // to `mAccounts` does not change which account the row selects.
                    selectAccount(coinAccount);
                }

                @Override
                public void mouseEntered(MouseEvent me) {
                    onHoverSelectAccount(finalI, true);
                }

                @Override
                public void mouseExited(MouseEvent me) {
                    onHoverSelectAccount(finalI, false);
                }
            });

            mSelectAccountsDialog.add(mSelAccountsPanel[i], "growx");
            mSelAccDialogNameLabel[i] = new JLabel(coinAccount.getName());
            mSelAccountsPanel[i].add(mSelAccDialogNameLabel[i], "align left");
            // The balance text is formatted by `GenericUtils.formatFiatValue` with the arguments 5
            // and 0.
            String balanceFormatted = GenericUtils.formatFiatValue(coinAccount.getBalance(), 5, 0);
            mSelAccDialogBalanceLabel[i] = new JLabel(balanceFormatted, JLabel.RIGHT);
            mSelAccountsPanel[i].add(mSelAccDialogBalanceLabel[i], "split 2, align right, growx");
            mSelAccDialogSymbolLabel[i] = new JLabel(coinAccount.getSymbol(), JLabel.CENTER);
            mSelAccountsPanel[i].add(mSelAccDialogSymbolLabel[i], "align right");
        }
    }

    private void placeComponentsSignDialog() {
        mSignDialogSignTitle = new JLabel("You are signing the following message:");
        mSignDialog.add(mSignDialogSignTitle, "span 2, wrap 40");
        mSignDialogSignMessage = new JTextArea();
        mSignDialogSignMessage.setLineWrap(true);
        mSignDialogSignMessage.setEditable(false);
        mSignDialogSignMessage.setBackground(null);
        mSignDialog.add(mSignDialogSignMessage, "span 2, growx, wrap 40");

        mSignDialogPasswordLabel = new JLabel("Password");
        mSignDialog.add(mSignDialogPasswordLabel);
        mSignDialogPasswordText = new JPasswordField(20);
        mSignDialogPasswordText.setBorder(null);
        // Any insert or removal in the password field clears the red border and the "Wrong
        // Password" label left by a failed check.
        mSignDialogPasswordText.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                mSignDialogPasswordText.setBorder(null);
                mSignDialogErrorLabel.setVisible(false);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                mSignDialogPasswordText.setBorder(null);
                mSignDialogErrorLabel.setVisible(false);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        mSignDialog.add(mSignDialogPasswordText, "growx, push");

        mSignDialogErrorLabel = new JLabel("Wrong Password");
        mSignDialogErrorLabel.setForeground(Color.red);
        mSignDialogErrorLabel.setVisible(false);
        mSignDialog.add(mSignDialogErrorLabel, "span 2, align center");

        mSignDialogCancelButton = new JButton("Cancel");
        mSignDialogCancelButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mSignDialogCancelButton.addActionListener(e -> cancelSign());
        mSignDialog.add(mSignDialogCancelButton);

        mSignDialogOkButton = new JButton("OK");
        mSignDialogOkButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        // OK checks the password; Enter triggers the same action because the button is the
        // dialog's default.
        mSignDialogOkButton.addActionListener(e -> checkPassword());
        mSignDialog.add(mSignDialogOkButton, "align right");
        mSignDialog.getRootPane().setDefaultButton(mSignDialogOkButton);

    }

    private void placeComponentsAuthorizeDialog() {
        mAuthorizeDialogHeader = new JLabel("Connect Request", JLabel.CENTER);
        mAuthorizeDialogHeader.setFont(new Font(mAuthorizeDialogHeader.getFont().getName(), Font.BOLD, 16));
        mAuthorizeDialog.add(mAuthorizeDialogHeader, "align center, span 2, wrap 40");

        mAuthorizeDialogIcon = new JLabel();
        mAuthorizeDialog.add(mAuthorizeDialogIcon, "align center, span 2, wrap 20");
        mAuthorizeDialogTitle = new JLabel();
        mAuthorizeDialogTitle.setFont(new Font(mAuthorizeDialogHeader.getFont().getName(), Font.BOLD, 14));
        // The page title goes here and the host goes in the subtitle below; `handleRunFunction`
        // fills both each time the dialog is shown.
        mAuthorizeDialog.add(mAuthorizeDialogTitle, "align center, span 2 2, wrap 20");
        mAuthorizeDialogSubtitle = new JLabel("DApp Browser");
        mAuthorizeDialogSubtitle.setBackground(null);
        mAuthorizeDialog.add(mAuthorizeDialogSubtitle, "align center, span 2, wrap 40");
        mAuthorizeDialogDescription = new JLabel("<html>By clicking connect, you allow this dapp to view your public address.</html>");
        mAuthorizeDialog.add(mAuthorizeDialogDescription, "align center, span 2 2, push");

        mAuthorizeDialogCancelButton = new JButton("Cancel");
        mAuthorizeDialogCancelButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mAuthorizeDialogCancelButton.addActionListener(e -> cancelAuthorization());
        mAuthorizeDialog.add(mAuthorizeDialogCancelButton, "align left");
        mAuthorizeDialogConnectButton = new JButton("Connect");
        mAuthorizeDialogConnectButton.setCursor(Cursor.getPredefinedCursor(HAND_CURSOR));
        mAuthorizeDialogConnectButton.addActionListener(e -> authorized());
        mAuthorizeDialog.add(mAuthorizeDialogConnectButton, "align right");
    }

    /**
     * Walks the current `mAccounts` size, which must still match the row array, so this has to run
     * before `mAccounts` is replaced.
     */
    private void removeComponentsSelectAccountDialog() {
        for (int i = 0; i < mAccounts.size(); ++i) {
            mSelectAccountsDialog.remove(mSelAccountsPanel[i]);
        }
    }

    /**
     * Wraps the typed characters in a `SecureString` and sets them on the wallet's decrypter
     * element. Only if `checkDecrypter` succeeds is the element passed on to sign the stored
     * request; then the field is emptied and the dialog hidden. Otherwise the field gets a red
     * border and the error label is shown.
     */
    private void checkPassword() {
        Wallet wallet = mAccount.getWallet();
        SecureString password = new SecureString(mSignDialogPasswordText.getPassword());
        DECrypterElement deCrypterElement = wallet.getDECrypterElement().setPassword(password);
        // Check if the password is valid
        if (wallet.checkDecrypter(deCrypterElement).isSuccess()) {
            authorizeSign(deCrypterElement);
            mSignDialogPasswordText.setText("");
            mSignDialogErrorLabel.setVisible(false);
            mSignDialog.setVisible(false);
        } else {
            mSignDialogPasswordText.setBorder(new LineBorder(Color.RED));
            mSignDialogErrorLabel.setVisible(true);
        }
    }

    /**
     * `DAppBrowser` signs `mRequest` with the unlocked decrypter and sends the result to the page
     * through this bridge.
     */
    private void authorizeSign(DECrypterElement deCrypterElement) {
        mDAppBrowser.handleWeb3SignRequest(this, deCrypterElement, mRequest);
    }

    /**
     * Hides the dialog and rejects the stored request with "User Cancelled"; used by the Cancel
     * button and by closing the window.
     */
    private void cancelSign() {
        mSignDialog.setVisible(false);
        mRequest.reject(this, "User Cancelled");
    }

    /**
     * Grants the URL captured with the request either SDK or web3 access, depending on the
     * request's interaction type. The same request is then run through `handleRequest` again, now
     * as an authorized host, before the dialog closes.
     */
    private void authorized() {
        if (mDAppBrowser.getUserInteraction(mRequest) == DAppBrowser.RequestUserInteraction.AUTHORIZE_SDK) {
            mDAppBrowser.authorizeSdkHost(mCurrentUrl);
        } else {
            mDAppBrowser.authorizeWeb3Host(mCurrentUrl);
        }
        mDAppBrowser.handleRequest(this, mRequest);
        mAuthorizeDialog.setVisible(false);
    }

    /**
     * Sends the unauthorized rejection for the stored request and hides the connect dialog.
     */
    private void cancelAuthorization() {
        mRequest.rejectUnauthorizedResponse(this);
        mAuthorizeDialog.setVisible(false);
    }

    /**
     * Makes the clicked account the exposed one and reports it to `DAppBrowser` for the currently
     * loaded URL with the flag set to true; `updateAccounts` uses false for its automatic choice.
     */
    private void selectAccount(CoinAccount coinAccount) {
        mAccount = coinAccount.getWalletAccount();
        mDAppBrowser.setWeb3Account(this, mBrowser.getURL(), mAccount, true);
        mSelectAccountsDialog.setVisible(false);
    }

    /**
     * Entry point reached from page script through the `EvreviaBridgeDesktop` property; `fnData`
     * is the raw JSON text of the request.
     */
    public void runFunction(String fnData) {
        Trace.v(fnData);
        handleRunFunction(fnData);
    }

    /**
     * Dispatches one page request according to what `DAppBrowser` says the user must do. Requests
     * that need no interaction are answered at once; authorization and signing open a modal dialog
     * whose buttons reply later; send-transaction requests are passed to the main application
     * window.
     */
    private void handleRunFunction(String fnData) {
        String currentUrl = mBrowser.getURL();
        mCurrentUrl = currentUrl;
        Trace.v(fnData);
        // The request is parsed together with the current URL; if parsing fails, the method
        // returns without sending any reply to the page.
        AppResult<DAppBrowser.Request> result = DAppBrowser.Request.fromJSON(currentUrl, fnData);
        if (result.isFailure()) {
            return;
        }
        DAppBrowser.Request request = result.getResult();
        // Stored before the switch so the dialog handlers and `authorized()` can reach the same
        // request later.
        mRequest = request;
        switch (mDAppBrowser.getUserInteraction(request)) {
            case NONE:  // No need to show UI.
                mDAppBrowser.handleRequest(DAppBrowserWindow.this, request);
                break;
            case AUTHORIZE_SDK:
            case AUTHORIZE_WEB3:
                String icon = null;
                try {
                    // Reads "icon" from the top level of the request data if present, otherwise
                    // from its "params" object; a missing "params" throws and leaves the icon
                    // null.
                    icon = request.data.has("icon")
                            ? request.data.optString("icon", null)
                            : request.data.getJSONObject("params").optString("icon", null);
                } catch (Exception e) {
                    // Ignore, icon field is optional
                }

                if (icon != null) {
                    try {
                        // Downloads the icon with a blank `User-Agent` header. `ImageIO.read`
                        // returns null for content it cannot decode, which is turned into an
                        // `IOException` so that case also hides the icon label.
                        URL url = new URL(icon);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "");
                        BufferedImage img = ImageIO.read(connection.getInputStream());
                        if (img == null) {
                            throw new IOException("Not an image: " + icon);
                        }
                        mAuthorizeDialogIcon.setVisible(true);
                        mAuthorizeDialogIcon.setIcon(new ImageIcon(img));
                    } catch (IOException e) {
                        mAuthorizeDialogIcon.setVisible(false);
                        e.printStackTrace();
                    }
                } else {
                    mAuthorizeDialogIcon.setVisible(false);
                }
                // The page title is wrapped in HTML so a long title can wrap inside the label.
                mAuthorizeDialogTitle.setText("<html>" + mBrowser.getTitle() + "</html>");
                try {
                    URI uri = new URI(currentUrl);
                    String domain = uri.getHost();
                    mAuthorizeDialogSubtitle.setText(domain);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    mAuthorizeDialogSubtitle.setText("");
                }

                mAuthorizeDialog.setVisible(true);
                break;
            // If a message can be extracted from the request, it is shown for the user to read
            // before signing; otherwise the request gets a parse-error rejection right away.
            case SIGN:
                AppResult<String> signResult = mDAppBrowser.getMessageToSign(request);
                if (signResult.isSuccess()) {
                    mSignDialogSignMessage.setText(signResult.getResult());
                    mSignDialog.setVisible(true);
                } else {
                    mRequest.rejectParseErrorResponse(this);
                }
                break;
            // Only one send can be in flight: the request is stored as pending, the transaction is
            // handed to `AppTransactionBridge`, and if preparation succeeds three callbacks in
            // order select the sending wallet, open the send prompt and pass the prepared
            // transaction. This frame then goes behind the main window.
            case SEND_TRANSACTION:
                if (mPendingRequest == null) {
                    AppResult<AppTransaction> appTransactionResult = mDAppBrowser.getAppTransaction(request);
                    if (appTransactionResult.isSuccess()) {
                        // Set before preparing, so the failure branch below can reject this same
                        // request.
                        mPendingRequest = request;
                        mAppTransactionBridge.setAppTransaction(appTransactionResult.getResult());
                        AppResult prepareTransactionAppResult = mAppTransactionBridge.prepareDAppTransaction();
                        if (prepareTransactionAppResult.isSuccess()) {
                            mBridge.executeCallback("goToSenderDAppTransactionWallet", appTransactionResult);
                            mBridge.executeCallback("openDAppSendPrompt", new AppResult<>(true));
                            mBridge.executeCallback("prepareTransaction", prepareTransactionAppResult);
                            toBack();
                            AppWindow.getInstance().toFront();
                        } else {
                            // If preparation failed, the pending request is rejected with the
                            // preparation error and cleared so a new send can start.
                            if (mPendingRequest != null) {
                                mPendingRequest.reject(this, prepareTransactionAppResult.getErrorMessage());
                                mPendingRequest = null;
                            }
                        }
                    } else {
                        request.rejectParseErrorResponse(this);
                    }
                } else {
                    // A second send while one is pending is rejected immediately, and the first
                    // stays pending.
                    request.reject(this, "Only one Sign Transaction a time");
                }
                break;
        }
    }

    /**
     * Called once the main window has sent the pending transaction; the transaction id is returned
     * to the page, the slot is cleared and this frame is brought back to the front. Without a
     * pending request it does nothing.
     */
    public void confirmTransaction(String txId) {
        if (mPendingRequest != null) {
            mDAppBrowser.handleSendTransactionRequest(this, txId, mPendingRequest);
            mPendingRequest = null;
            toFront();
        }
    }

    /**
     * Counterpart of `confirmTransaction` for a send the user cancelled in the main window; the
     * page receives "User Cancelled".
     */
    public void cancelTransaction() {
        if (mPendingRequest != null) {
            mPendingRequest.reject(this, "User Cancelled");
            mPendingRequest = null;
            toFront();
        }
    }

    /**
     * Delivers a reply by evaluating a call to `window.Evrevia._responseFromEvrevia` with the JSON
     * text as its single string argument; the `&&` guard skips the call on pages where
     * `window.Evrevia` does not exist.
     */
    @Override
    public void sendDataToWebView(JSONObject data) {
        // Pass the JSON text as a properly escaped JavaScript string literal
        String arg = JSONObject.quote(data.toString());
        Trace.v(arg);
        String eval = "window.Evrevia && window.Evrevia._responseFromEvrevia(" + arg + ")";
        mBrowser.executeJavaScript(eval);
    }

    /**
     * Loads the top-bar images from UI resources and scales each one to 23x23; any image whose
     * resource is missing is skipped, and its button keeps its previous icon.
     */
    private void addIconsTopBar() {
        URL backIconUrl = UiUtils.getUIResource(this, "ui/static/images/back-black.png");
        URL forwardIconUrl = UiUtils.getUIResource(this, "ui/static/images/forward-black.png");
        URL reloadIconUrl = UiUtils.getUIResource(this, "ui/static/images/reload-black.png");
        URL stopIconUrl = UiUtils.getUIResource(this, "ui/static/images/stop-black.png");
        URL homeIconUrl = UiUtils.getUIResource(this, "ui/static/images/home-black.png");
        URL ethereumIconUrl = UiUtils.getUIResource(this, "ui/static/assets/ethereum.png");

        if (backIconUrl != null) {
            ImageIcon backIcon = resizeIcon(new ImageIcon(backIconUrl), 23, 23);
            mTopBarBackButton.setIcon(backIcon);
        }
        if (forwardIconUrl != null) {
            ImageIcon forwardIcon = resizeIcon(new ImageIcon(forwardIconUrl), 23, 23);
            mTopBarForwardButton.setIcon(forwardIcon);
        }
        if (reloadIconUrl != null) {
            mReloadIcon = resizeIcon(new ImageIcon(reloadIconUrl), 23, 23);
            mTopBarReloadStop.setIcon(mReloadIcon);
        }
        // The stop icon is only stored here; the load listener puts it on the reload/stop button
        // when a main-frame load starts.
        if (stopIconUrl != null) {
            mStopIcon = resizeIcon(new ImageIcon(stopIconUrl), 23, 23);
        }
        if (homeIconUrl != null) {
            ImageIcon homeIcon = resizeIcon(new ImageIcon(homeIconUrl), 23, 23);
            mTopBarHomeButton.setIcon(homeIcon);
        }
        if (ethereumIconUrl != null) {
            ImageIcon ethereumIcon = resizeIcon(new ImageIcon(ethereumIconUrl), 23, 23);
            mTopBarSelectAccount.setIcon(ethereumIcon);
        }
    }

    /**
     * Returns a new icon scaled smoothly to w by h; the original icon is not modified.
     */
    private ImageIcon resizeIcon(ImageIcon imageIcon, int w, int h) {
        Image image = imageIcon.getImage();
        Image newimg = image.getScaledInstance(w, h,  Image.SCALE_SMOOTH);
        return new ImageIcon(newimg);
    }

    /**
     * Applies the light colors to the top bar and the account rows and reloads the top-bar icons;
     * it has to run after `updateAccounts`, because it colors the rows that `updateAccounts`
     * creates.
     */
    private void paintTheme() {
        addIconsTopBar();
        mTopBar.setBackground(Color.WHITE);
        mTopBarUrlText.setBackground(ColorsList.lightThemeLightGray);
        mTopBarUrlText.setForeground(Color.BLACK);

        mSelectAccountsDialog.getContentPane().setBackground(Color.WHITE);
        for (int i = 0; i < mAccounts.size(); ++i) {
            mSelAccDialogNameLabel[i].setForeground(Color.BLACK);
            mSelAccDialogBalanceLabel[i].setForeground(Color.BLACK);
            mSelAccDialogSymbolLabel[i].setForeground(ColorsList.lightThemeDarkGray);
        }
    }

    /**
     * Highlights the hovered account row and restores the inherited background when the pointer
     * leaves it.
     */
    private void onHoverSelectAccount(int row, boolean isEntered) {
        if (isEntered) {
            mSelAccountsPanel[row].setBackground(ColorsList.lightThemeLightGray);
        } else {
            mSelAccountsPanel[row].setBackground(null);
        }
    }

    /**
     * Rebuilds the account rows only when the wallet's DAPP accounts differ from `mAccounts` in
     * count or in the id at any position. When they differ, the first account becomes the exposed
     * one and is reported with the flag false.
     */
    private void updateAccounts() {
        List<CoinAccount> coinAccounts = WalletApplication.factory().getWallet().getCoinAccounts(ServiceSpec.ServiceType.DAPP);
        // Counts differ, for example 3 versus 4, so the lists are unequal; with equal counts the
        // ids are compared in order.
        boolean accountsAreSame = coinAccounts.size() == mAccounts.size();
        if (coinAccounts.size() == mAccounts.size()) {
            for (int i = 0; i < mAccounts.size(); ++i) {
                if (!coinAccounts.get(i).getId().equals(mAccounts.get(i).getId())) {
                    accountsAreSame = false;
                    break;
                }
            }
        }
        // Returning early keeps the rows and any account the user picked by hand.
        if (accountsAreSame) {
            return;
        } else {
            // The old rows are removed while `mAccounts` still describes them.
            removeComponentsSelectAccountDialog();

            mAccounts = coinAccounts;
            if (mAccounts.size() > 0) {
                // After any change to the list the first account is chosen by default; an empty
                // list leaves `mAccount` as it was.
                mAccount = mAccounts.get(0).getWalletAccount();
                mDAppBrowser.setWeb3Account(this, mBrowser.getURL(), mAccount, false);
            }

            // More than five accounts make the dialog 600 pixels tall instead of 300, for example
            // with 6 accounts, and it is re-centered after resizing.
            if (mAccounts.size() > 5) {
                mSelectAccountsDialog.setSize(350, 600);
                mSelectAccountsDialog.setLocationRelativeTo(null);
            } else {
                mSelectAccountsDialog.setSize(350, 300);
                mSelectAccountsDialog.setLocationRelativeTo(null);
            }

            placeComponentsSelectAccountDialog();
        }
    }

    /**
     * Queued on the Swing event thread so the account refresh, theming and display happen in that
     * order without racing other UI work; the last step tells the wallet the browser is open
     * through the `dappBrowserLoaded` callback.
     */
    public void showWindow() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateAccounts();
                paintTheme();
                setVisible(true);
                mTopBarUrlText.requestFocus();
                mBridge.executeCallback("dappBrowserLoaded", new AppResult<>(true));
            }
        });
    }

    /**
     * Run when the frame is closed: it goes back to the home page and clears any password still
     * typed in the sign dialog.
     */
    private void clear() {
        mBrowser.loadURL("https://www.stateofthedapps.com");
        mSignDialogPasswordText.setText("");
    }

    /**
     * Builds a small Swing popup menu for right-clicks in the page, shown over the browser view
     * that was passed in.
     */
    private static class MyContextMenuHandler implements ContextMenuHandler {
        private final JComponent component;

        private MyContextMenuHandler(JComponent parentComponent) {
            this.component = parentComponent;
        }

        /**
         * A new menu is built for every right-click. "Copy Link" is added only when the page URL
         * is not empty, and it copies that page URL. The menu is shown later on the Swing event
         * thread at the click position, relative to the browser view.
         */
        public void showContextMenu(final ContextMenuParams params) {
            final JPopupMenu popupMenu = new JPopupMenu();
            final Browser browser = params.getBrowser();

            popupMenu.add(createMenuItem("Home", new Runnable() {
                @Override
                public void run() {
                    browser.loadURL("https://www.stateofthedapps.com");
                }
            }));

            // Both the check and the copy use the page URL of the params.
            if (!params.getPageURL().isEmpty()) {
                popupMenu.add(createMenuItem("Copy Link", new Runnable() {
                    @Override
                    public void run() {
                        String linkURL = params.getPageURL();
                        StringSelection selection = new StringSelection(linkURL);
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents(selection, selection);
                    }
                }));
            }

            popupMenu.add(createMenuItem("Reload", new Runnable() {
                @Override
                public void run() {
                    browser.reload();
                }
            }));

            // The location is read now so the queued Runnable can show the menu at that point.
            final Point location = params.getLocation();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    popupMenu.show(component, location.x, location.y);
                }
            });
        }

        /**
         * Wraps a Runnable as a menu item's action listener so every entry can be declared inline.
         */
        private static JMenuItem createMenuItem(String title, final Runnable action) {
            JMenuItem menuItem = new JMenuItem(title);
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    action.run();
                }
            });
            return menuItem;
        }
    }
}
