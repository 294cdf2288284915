package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;

public class UnlockWalletDialog {
    public UnlockWalletDialog(String walletId, Boolean isChangeAuthentication) {
        EvreviaBridge bridge = EvreviaBridge.getInstance();
        boolean changing = Boolean.TRUE.equals(isChangeAuthentication);
        new AuthorizeDialogSDK(walletId, new AuthorizeDialogSDK.AuthorizeCallback() {
            @Override
            public void onAuthorized(DECrypterElement deCrypterElement) {
                WalletApplicationBridge.getInstance(bridge).setActiveDecrypterElement(deCrypterElement);
                if (changing) {
                    new PasswordDialog(true);
                } else {
                    bridge.executeCallback("unlockWallet", new AppResult(true));
                }
            }

            @Override
            public void onCancel() {
                bridge.executeCallback("unlockWallet", new AppResult(false));
            }
        }).setDescriptiveText(changing ? "Enter your current password" : "Unlock your wallet");
    }
}
