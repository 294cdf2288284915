/*
 * Singleton that holds one pending app transaction and the browser window class that asked for it.
 * setAppTransaction stores the transaction and clears the requester, a prepare method records the
 * requester and prepares, and sendTransaction or cancelTransaction finishes the flow, notifies
 * that window and clears both fields; prepare needs a transaction set first.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.app.AppMemoryVault;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.desktop.windows.DAppBrowserWindow;
import com.evrevia.desktop.windows.ServicesBrowserWindow;

public class AppTransactionBridge {
    private static AppTransactionBridge mInstance;
    private final EvreviaBridge mBridge;
    private AppTransaction mAppTransaction;
    private Class<?> mRequester;

    /**
     * Only the first call's bridge is kept; later arguments are ignored.
     */
    public static synchronized AppTransactionBridge getInstance(EvreviaBridge evreviaBridge) {
        if (mInstance == null) {
            mInstance = new AppTransactionBridge(evreviaBridge);
        }
        return mInstance;
    }

    private AppTransactionBridge(EvreviaBridge evreviaBridge) {
        mBridge = evreviaBridge;
    }

    public synchronized void setAppTransaction(AppTransaction appTransaction) {
        mAppTransaction = appTransaction;
        mRequester = null;
    }

    public AppResult prepareDAppTransaction() {
        return prepare(DAppBrowserWindow.class);
    }

    public AppResult prepareServiceTransaction() {
        return prepare(ServicesBrowserWindow.class);
    }

    private synchronized AppResult prepare(Class<?> requester) {
        mRequester = requester;
        return mAppTransaction.prepareTransaction();
    }

    public synchronized void sendTransaction() {
        // Copying to locals before clearing lets the background send keep this transaction even if
        // a new one is set meanwhile.
        AppTransaction appTransaction = mAppTransaction;
        Class<?> requester = mRequester;
        setAppTransaction(null);
        // After sending, the decrypter element is removed from the memory vault and the page gets
        // a sendTransaction callback; the services window always gets the result, the DApp window
        // a confirm on success or a cancel on failure, and no requester means no window call.
        new Thread(() -> {
            AppResult<String> result = appTransaction.sendTransaction(AppMemoryVault.getInstance().getDECrypterElement());
            AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
            mBridge.executeCallback("sendTransaction", result);
            if (requester == ServicesBrowserWindow.class) {
                ServicesBrowserWindow.getInstance().confirmTransaction(result);
            } else if (requester == DAppBrowserWindow.class && result.isSuccess()) {
                DAppBrowserWindow.getInstance().confirmTransaction(result.getResult());
            } else if (requester == DAppBrowserWindow.class) {
                DAppBrowserWindow.getInstance().cancelTransaction();
            }
        }).start();
    }

    public synchronized void cancelTransaction() {
        if (mRequester == DAppBrowserWindow.class) {
            DAppBrowserWindow.getInstance().cancelTransaction();
        } else if (mRequester == ServicesBrowserWindow.class) {
            ServicesBrowserWindow.getInstance().cancelTransaction();
        }
        setAppTransaction(null);
    }
}
