/*
 * Hosts a single window with an embedded Chromium browser through which web pages request wallet
 * actions. When a script context is created, the window object is exposed to the page and an SDK
 * script is injected. The page then calls runFunction with JSON, which is parsed into a
 * DAppBrowser.Request and routed by the interaction it needs. The window is passed as the
 * DAppBridge when requests are resolved or rejected, and sendDataToWebView is its way of posting
 * JSON back into the page. Most wallet-touching cases show an authorization dialog, load FIO keys,
 * act, and then remove the keys; transaction approval instead hands off to the main window and
 * waits in mPendingRequest for confirmTransaction or cancelTransaction.
 */
package com.evrevia.desktop.windows;

import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.CoinSettings;
import com.evrevia.app.DAppBrowser;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.util.Trace;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.CoinEntity;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.dialogs.AuthorizeDialogSDK;
import com.evrevia.desktop.utils.UiUtils;
import com.google.common.collect.Lists;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class ServicesBrowserWindow extends JFrame implements DAppBrowser.DAppBridge, MouseWheelListener {
    private final EvreviaBridge mBridge;
    private final AppTransactionBridge mAppTransactionBridge;
    private final Browser mBrowser;
    private final DAppBrowser mDAppBrowser;
    /**
     * The most recently parsed request, overwritten on every runFunction call.
     */
    private DAppBrowser.Request mRequest;
    private ImageIcon mEvreviaLogo;
    /**
     * The approve request waiting for the main window's send outcome; while it is non-null,
     * further approve requests are refused.
     */
    private DAppBrowser.Request mPendingRequest;
    /**
     * Singleton reference, cleared in windowClosed so the next getInstance builds a fresh window
     * and Browser.
     */
    private static ServicesBrowserWindow mServicesBrowserWindow;

    private JPanel mTopBar;
    private JButton mTopBarBackButton;

    /**
     * Creates the window lazily on about:blank with an empty title and leaves it hidden;
     * showWindow then loads the real page and makes it visible.
     */
    public static synchronized ServicesBrowserWindow getInstance() {
        if (mServicesBrowserWindow == null) {
            mServicesBrowserWindow = new ServicesBrowserWindow("about:blank", "");
        }
        return mServicesBrowserWindow;
    }

    private ServicesBrowserWindow(String url, String title) {
        setTitle(title);
        mDAppBrowser = DAppBrowser.getInstance();
        mBridge = EvreviaBridge.getInstance();
        mAppTransactionBridge = AppTransactionBridge.getInstance(mBridge);

        // Closing disposes the frame, which fires windowClosed, where the browser and the
        // singleton are released.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(800, 900);
        setLocationRelativeTo(null);
        setVisible(false);
        setResizable(false);

        // Wheel events over the frame reset the idle timer through mouseWheelMoved.
        addMouseWheelListener(this);
        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        // If the logo resource is absent, the frame keeps the default icon and mEvreviaLogo stays
        // null.
        if(imageIconUrl != null) {
            mEvreviaLogo = new ImageIcon(imageIconUrl);
            setIconImage(mEvreviaLogo.getImage());
        }

        mBrowser = new Browser();
        BrowserView browserView = new BrowserView(mBrowser);
        browserView.setSize(800, 800);
        // Once the view is added to BorderLayout.CENTER, the layout manager sets its real bounds
        // from the 800x900 frame minus the top bar.
        browserView.setBounds(0, 50, 800, 850);
        // Tells the main side the services browser is loaded; showWindow sends the same callback
        // each time it shows a page.
        mBridge.executeCallback("servicesBrowserLoaded", new AppResult(true));

        initializeTopBar();
        placeComponentsTopBar();

        add(mTopBar, BorderLayout.NORTH);
        add(browserView, BorderLayout.CENTER);

        addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent windowEvent) {}

            @Override
            public void windowClosing(WindowEvent windowEvent) {
                Trace.v("windowClosing");
                mBrowser.getSessionWebStorage().clear();
                mBrowser.getCacheStorage().clearCache();
            }

            @Override
            public void windowClosed(WindowEvent windowEvent) {
                Trace.v("windowClosed");
                // The singleton is cleared before disposal so a later getInstance never returns a
                // window whose browser is gone.
                mServicesBrowserWindow = null;
                mBrowser.dispose();
            }

            @Override
            public void windowIconified(WindowEvent windowEvent) {}

            @Override
            public void windowDeiconified(WindowEvent windowEvent) {}

            @Override
            public void windowActivated(WindowEvent windowEvent) {}

            @Override
            public void windowDeactivated(WindowEvent windowEvent) {}
        });

        // The SDK text is built once per window. If reading fails, the stack trace is printed and
        // this stays empty, because it is only assigned after the whole file has been read, so an
        // empty script is injected.
        String EVREVIA_JS_SDK = "";
        try {
            StringBuilder sb = new StringBuilder();

            // Written ahead of the SDK body so the global is already defined when the SDK code
            // runs.
            sb.append("window.WEB3_WS_PROVIDER_URL = 'wss://mainnet.infura.io/ws/v3/YOUR_INFURA_PROJECT_ID';\n");

            // Read from the classpath root as UTF-8; a missing resource makes the reader fail
            // inside this try.
            InputStream is = getClass().getClassLoader().getResourceAsStream("evrevia-sdk.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8) );
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            EVREVIA_JS_SDK = sb.toString();

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copied into an effectively final local so the anonymous listener can capture it.
        final String finalEVREVIA_JS_SDK = EVREVIA_JS_SDK;
        mBrowser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                Browser browser = event.getBrowser();
                // Get the JavaScript object from the browser's Frame:
                JSValue window = browser.executeJavaScriptAndReturnValue("window");
                // Expose this window to the page as 'EvreviaBridgeDesktop'
                window.asObject().setProperty("EvreviaBridgeDesktop", ServicesBrowserWindow.this);
                Trace.v("INJECT");
                // Execute JavaScript
                browser.executeJavaScript(finalEVREVIA_JS_SDK);
            }
        });

        // Popups do not open new windows; their URL replaces the current page here, and returning
        // null means no popup browser is created.
        mBrowser.setPopupHandler(popupParams -> {
            mBrowser.loadURL(popupParams.getURL());
            return null;
        });

        // Clicks inside the page reset the idle timer, matching the wheel handling on the frame.
        browserView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                mBridge.executeCallback("resetIdleTimer", new AppResult(true));
            }
        });

        // Loaded last so the script-context listener is already registered when the first page
        // creates its context.
        mBrowser.loadURL(url);
    }

    /**
     * Any wheel movement counts as user activity and resets the idle timer.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        mBridge.executeCallback("resetIdleTimer", new AppResult(true));
    }

    private void initializeTopBar() {
        mTopBar = new JPanel();
        // In BorderLayout.NORTH the bar is stretched to the frame width, so this width does not
        // decide its final size.
        mTopBar.setSize(1200, 40);
        // MigLayout constraints: insets of 2, 5, 2, 5 (top, left, bottom, right), nogrid to place
        // components in a flow, and fillx to span the width.
        mTopBar.setLayout(new MigLayout("insets 2 5 2 5, nogrid, fillx"));
    }

    private void placeComponentsTopBar() {
        mTopBarBackButton = new JButton();
        mTopBarBackButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        mTopBarBackButton.setContentAreaFilled(false);
        // On any of the three listed entry pages, the back button closes the whole window after
        // clearing storage; on any other page it steps back in browser history.
        mTopBarBackButton.addActionListener(actionEvent -> {
            String currentUrl = mBrowser.getURL();
            if(
                currentUrl.equals("https://services.wallet-app.example/fio/home") ||
                currentUrl.equals("https://services.wallet-app.example/fio") ||
                currentUrl.equals("https://services.wallet-app.example/fio/create?returnUrl=%2Ffio%2Fhome")
            ) {
                mBrowser.getSessionWebStorage().clear();
                mBrowser.getCacheStorage().clearCache();
                // Disposing fires windowClosed, which clears the singleton and disposes the
                // browser.
                mServicesBrowserWindow.dispose();
            }
            else {
                mBrowser.goBack();
            }
        });

        URL backIconUrl = UiUtils.getUIResource(this, "ui/static/images/back-black.png");
        if(backIconUrl != null) {
            // Scaled to 25x25 to match the button's cell constraints below.
            final ImageIcon backIcon = resizeIcon(
            new ImageIcon(backIconUrl),
            25, 25
            );
            mTopBarBackButton.setIcon(backIcon);
        }

        mTopBar.setBackground(Color.WHITE);
        // No gap, with width and height fixed at 25 and the height capped at 25 so the bar stays
        // slim.
        mTopBar.add(mTopBarBackButton,"gap 0, w 25, h 25, hmax 25");
    }

    /**
     * Entry point the page's script calls with a JSON string describing the requested function.
     */
    public void runFunction(String fnData) {
        Trace.v(fnData);
        handleRunFunction(fnData);
    }

    private void handleRunFunction(String fnData) {
        String currentUrl = mBrowser.getURL();
        Trace.v(fnData);

        // The current URL is passed along with the JSON; if parsing fails the method returns and
        // the page receives no response.
        AppResult<DAppBrowser.Request> result = DAppBrowser.Request.fromJSON(currentUrl, fnData);
        if(result.isFailure()) {
            return;
        }
        final DAppBrowser.Request request = result.getResult();
        mRequest = request;

        // The interaction type decides whether the request is handled directly, needs an
        // authorization dialog, or hands off to the main window.
        switch (mDAppBrowser.getUserInteraction(request)) {
            case NONE:
                // Handled entirely by DAppBrowser with no dialog.
                mDAppBrowser.handleRequest(this, request);
                break;
            case VIEW_SETTINGS:
                // Uses the request's "title" field, or keeps the current title when it is absent,
                // and resolves with null.
                setTitle(request.data.optString("title", getTitle()));
                request.resolve(this, null);
                break;
            case ADD_COIN:
                // If the coin already has a wallet account, it is answered at once; otherwise the
                // user authorizes and the coin is added as a one-item list.
                AppResult<CoinEntity> appResult = mDAppBrowser.addCoin(request);
                if(appResult.isSuccess()) {
                    final CoinEntity coinEntity = appResult.getResult();
                    if(!coinEntity.getWalletAccount().isPresent()) {
                        AuthorizeDialogSDK authorizeDialogSDK = new AuthorizeDialogSDK(
                        WalletApplication.factory().getWallet().getId(),
                        new AuthorizeDialogSDK.AuthorizeCallback() {
                            @Override
                            public void onAuthorized(DECrypterElement deCrypterElement) {
                                ArrayList<CoinSettings> coins = Lists.newArrayList(
                                    new CoinSettings(appResult.getResult())
                                );
                                AppResult<List<WalletAccount>> newCoins = WalletApplication.factory().addCoins(coins, deCrypterElement);
                                if(newCoins.isSuccess()) {
                                    // The main side is notified of the new coin before the page
                                    // receives the account.
                                    mBridge.executeCallback("addCoinFromServiceBrowser", new AppResult(true));
                                    // Only one coin was submitted, so the first returned account
                                    // is the one answered.
                                    request.resolve(ServicesBrowserWindow.this, new CoinAccount(newCoins.getResult().get(0), coinEntity.getCoinType()).toJSON());
                                }
                                else {
                                    request.reject(ServicesBrowserWindow.this, "Something has gone wrong, please try again.");
                                }

                                // The authorization dialog may take focus, so the browser window
                                // is brought forward again afterwards.
                                mServicesBrowserWindow.toFront();
                            }

                            @Override
                            public void onCancel() {
                                // Cancellation resolves, rather than rejects, with the text "User
                                // Cancelled".
                                request.resolve(ServicesBrowserWindow.this, "User Cancelled");
                                mServicesBrowserWindow.toFront();
                            }
                        });
                        authorizeDialogSDK.setDescriptiveText("Add Coin");
                    }
                    else {
                        request.resolve(this, new CoinAccount(coinEntity.getWalletAccount().get(), coinEntity.getCoinType()).toJSON());
                    }
                }
                else {
                    // A failed addCoin rejects the request with the exception it carries.
                    request.reject(this, appResult.getAppException());
                }
                break;
            case ADD_ADDRESSES_ON_FIO:
                // Keys are loaded onto the SDK by the FIO address, used by
                // handleAddAddressesOnFio, then removed, so they are present only for that call.
                AuthorizeDialogSDK authorizeDialogSDK = new AuthorizeDialogSDK(
                    WalletApplication.factory().getWallet().getId(),
                    new AuthorizeDialogSDK.AuthorizeCallback() {
                        @Override
                        public void onAuthorized(DECrypterElement deCrypterElement) {
                            mServicesBrowserWindow.toFront();
                            String fioAddressFromSdk = mDAppBrowser.getFioAddressFromRequest(request);
                            // The same identifier and the same boolean flag are passed to
                            // removeFioWalletKeyFromSdk afterwards; this case uses false, while
                            // the later cases key by public key and use true.
                            AppResult setFioSdkKeys = WalletApplication.factory().setFioWalletKeysOnSdk(fioAddressFromSdk, deCrypterElement, false);
                            if(setFioSdkKeys.isSuccess()) {
                                mDAppBrowser.handleAddAddressesOnFio(ServicesBrowserWindow.this, deCrypterElement, request);
                                WalletApplication.factory().removeFioWalletKeyFromSdk(fioAddressFromSdk, false);
                            }
                            else {
                                mServicesBrowserWindow.toFront();
                                request.resolve(ServicesBrowserWindow.this,"No accounts match to satisfy this request");
                            }
                        }

                        @Override
                        public void onCancel() {
                            request.resolve(ServicesBrowserWindow.this, "User Cancelled");
                            mServicesBrowserWindow.toFront();
                        }
                    }
                );
                authorizeDialogSDK.setDescriptiveText("Manage Addresses Request");
                break;
            case GET_FIO_REQUESTS:
                // Follows the same authorize, set keys, handle, remove keys sequence, keyed by the
                // request's public key.
                final AuthorizeDialogSDK getFioRequestsDialog = new AuthorizeDialogSDK(
                        WalletApplication.factory().getWallet().getId(),
                        new AuthorizeDialogSDK.AuthorizeCallback() {

                            @Override
                            public void onAuthorized(DECrypterElement deCrypterElement) {
                                mServicesBrowserWindow.toFront();
                                String fioPubKey = mDAppBrowser.getFioPubKeyFromRequest(request);
                                AppResult setFioSdkKeys = WalletApplication.factory().setFioWalletKeysOnSdk(fioPubKey, deCrypterElement, true);
                                if(setFioSdkKeys.isSuccess()) {
                                    mDAppBrowser.handleGetFioRequests(ServicesBrowserWindow.this, deCrypterElement, request);
                                    WalletApplication.factory().removeFioWalletKeyFromSdk(fioPubKey, true);
                                }
                                else {
                                    request.resolve(ServicesBrowserWindow.this,"No accounts match to satisfy this request");
                                }
                            }

                            @Override
                            public void onCancel() {
                                request.resolve(ServicesBrowserWindow.this, "User Cancelled");
                                mServicesBrowserWindow.toFront();
                            }
                        }
                );
                getFioRequestsDialog.setDescriptiveText("Get FIO Requests");
                break;
            case APPROVE_FIO_REQUEST:
                // Converts the request to an AppTransaction and prepares it on the bridge. On
                // success, the main window shows the send prompt and the result arrives later
                // through confirmTransaction or cancelTransaction.
                if(mPendingRequest == null) {
                    AppResult<AppTransaction> appTransactionResult = mDAppBrowser.getAppTransactionFromFioRequest(request);
                    if(appTransactionResult.isSuccess()) {
                        // Set before preparing so the failure branch can answer through the field
                        // and clear it; a value left behind would block every later approval.
                        mPendingRequest = request;
                        mAppTransactionBridge.setAppTransaction(appTransactionResult.getResult());
                        AppResult prepareTransactionAppResult = mAppTransactionBridge.prepareServiceTransaction();
                        if(prepareTransactionAppResult.isSuccess()) {
                            // Callbacks run in order: choose the sending wallet, open the prompt,
                            // then pass the prepared data; this window then moves behind the main
                            // window.
                            mBridge.executeCallback("goToSenderServiceTransactionWallet", appTransactionResult);
                            mBridge.executeCallback("openServiceSendPrompt", new AppResult<>(true));
                            mBridge.executeCallback("prepareTransaction", prepareTransactionAppResult);
                            toBack();
                            AppWindow.getInstance().toFront();
                        }
                        else {
                            if(mPendingRequest != null) {
                                mPendingRequest.resolve(this, prepareTransactionAppResult.getErrorMessage());
                                mPendingRequest = null;
                            }
                        }
                    }
                    else {
                        // A failed conversion is answered with the failed result object itself.
                        request.resolve(this, appTransactionResult);
                    }
                }
                else {
                    // A second approval while one is pending gets this message; the pending one is
                    // left untouched.
                    request.resolve(this, "Only one Approve Request at a time");
                }
                break;

            case REJECT_FIO_REQUEST:
                // Same authorize, set keys, handle, remove keys sequence as the other public-key
                // cases, ending in handleRejectFioRequest.
                final AuthorizeDialogSDK rejectFioRequestDialog = new AuthorizeDialogSDK(
                        WalletApplication.factory().getWallet().getId(),
                        new AuthorizeDialogSDK.AuthorizeCallback() {

                            @Override
                            public void onAuthorized(DECrypterElement deCrypterElement) {
                                mServicesBrowserWindow.toFront();
                                String fioPubKey = mDAppBrowser.getFioPubKeyFromRequest(request);
                                AppResult setFioSdkKeys = WalletApplication.factory().setFioWalletKeysOnSdk(fioPubKey, deCrypterElement, true);
                                if(setFioSdkKeys.isSuccess()) {
                                    mDAppBrowser.handleRejectFioRequest(ServicesBrowserWindow.this, deCrypterElement, request);
                                    WalletApplication.factory().removeFioWalletKeyFromSdk(fioPubKey, true);
                                }
                                else {
                                    request.resolve(ServicesBrowserWindow.this,"No accounts match to satisfy this request");
                                }
                            }

                            @Override
                            public void onCancel() {
                                request.resolve(ServicesBrowserWindow.this, "User Cancelled");
                                mServicesBrowserWindow.toFront();
                            }
                        }
                );
                rejectFioRequestDialog.setDescriptiveText("Reject FIO Request");

                break;

            case REQUEST_FUNDS:
                // Same sequence again, ending in handleRequestFunds.
                final AuthorizeDialogSDK requestFundsDialog = new AuthorizeDialogSDK(
                        WalletApplication.factory().getWallet().getId(),
                        new AuthorizeDialogSDK.AuthorizeCallback() {

                            @Override
                            public void onAuthorized(DECrypterElement deCrypterElement) {
                                mServicesBrowserWindow.toFront();
                                String fioPubKey = mDAppBrowser.getFioPubKeyFromRequest(request);
                                AppResult setFioSdkKeys = WalletApplication.factory().setFioWalletKeysOnSdk(fioPubKey, deCrypterElement, true);
                                if(setFioSdkKeys.isSuccess()) {
                                    mDAppBrowser.handleRequestFunds(ServicesBrowserWindow.this, deCrypterElement, request);
                                    WalletApplication.factory().removeFioWalletKeyFromSdk(fioPubKey, true);
                                }
                                else {
                                    mServicesBrowserWindow.toFront();
                                    request.resolve(ServicesBrowserWindow.this,"No accounts match to satisfy this request");
                                }
                            }

                            @Override
                            public void onCancel() {
                                request.resolve(ServicesBrowserWindow.this, "User Cancelled");
                                mServicesBrowserWindow.toFront();
                            }
                        }
                );
                requestFundsDialog.setDescriptiveText("Request Funds");
                break;
            case GET_COIN_ACCOUNTS_FOR_FIO_REQUEST:
                // Needs no dialog; DAppBrowser answers the request directly.
                mDAppBrowser.getCoinAccountsForFioRequest(this, request);
                break;
        }
    }

    /**
     * Called with the main window's send outcome: the pending request gets "Success" or the error
     * message, then it is cleared so another approval can start. It does nothing when no approval
     * is pending.
     */
    public void confirmTransaction(AppResult transactionAppResult) {
        if(mPendingRequest != null) {
            if(transactionAppResult.isSuccess()) {
                mPendingRequest.resolve(this, "Success");
            }
            else {
                mPendingRequest.resolve(this, transactionAppResult.getErrorMessage());
            }

            mPendingRequest = null;
            toFront();
        }
    }

    /**
     * Answers the pending approval with "User Cancelled" and clears it; it does nothing when none
     * is pending.
     */
    public void cancelTransaction() {
        if(mPendingRequest != null) {
            mPendingRequest.resolve(this, "User Cancelled");
            mPendingRequest = null;
            toFront();
        }
    }

    @Override
    public void sendDataToWebView(JSONObject data) {
        // Escape backslashes and single quotes so the JSON text survives the single-quoted JS literal
        String arg = data.toString().replace("\\", "\\\\").replace("'", "\\'");
        Trace.v(arg);
        // The guard turns the call into a no-op when the SDK has not defined window.Evrevia. For
        // example, {"a":"it's"} is sent as '{"a":"it\'s"}'.
        String eval = "window.Evrevia && window.Evrevia._responseFromEvrevia('" + arg + "')";
        mBrowser.executeJavaScript(eval);
    }

    /**
     * Reuses the existing browser instead of creating one; loading, titling, showing and notifying
     * all run on the event dispatch thread.
     */
    public void showWindow(String url, String title) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mBrowser.loadURL(url);
                ServicesBrowserWindow.this.setTitle(title);
                ServicesBrowserWindow.this.setVisible(true);
                mBridge.executeCallback("servicesBrowserLoaded", new AppResult(true));
            }
        });
    }

    private ImageIcon resizeIcon(ImageIcon imageIcon, int w, int h) {
        Image image = imageIcon.getImage();
        // SCALE_SMOOTH favours quality over speed, and the result is wrapped in a new ImageIcon at
        // the requested size.
        Image newimg = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        return new ImageIcon(newimg);
    }
}
