/*
 * Opens the password dialog for a wallet and makes the accepted element active, then either
 * answers unlockWallet with success or, when changing authentication, goes on to the new-password
 * dialog.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.core.crypto.DECrypterElement;

public class UnlockWalletDialog {
    public UnlockWalletDialog(String walletId, Boolean isChangeAuthentication) {
        boolean changing = Boolean.TRUE.equals(isChangeAuthentication);
        new AuthorizeDialogSDK(walletId, new AuthorizeDialogSDK.AuthorizeCallback() {
            @Override
            public void onAuthorized(DECrypterElement deCrypterElement) {
                AuthorizeDialogSDK.walletBridge().setActiveDecrypterElement(deCrypterElement);
                if (changing) {
                    // In change mode unlockWallet gets no answer; PasswordDialog answers
                    // setWalletAuthentication instead.
                    new PasswordDialog(true);
                } else {
                    AuthorizeDialogSDK.answer("unlockWallet", true);
                }
            }

            @Override
            public void onCancel() {
                AuthorizeDialogSDK.answer("unlockWallet", false);
            }
        }).setDescriptiveText(changing ? "Enter your current password" : "Unlock your wallet");
    }
}
