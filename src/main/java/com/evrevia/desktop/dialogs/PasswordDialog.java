/*
 * Collects a new password typed twice and installs it as a decrypter element, either as the new
 * element for a password change or as the active one, answering setWalletAuthentication with the
 * outcome; Cancel or closing answers with failure.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;

import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

public class PasswordDialog extends JDialog {
    private final boolean mIsChangeAuthentication;
    private final JPasswordField mPassword = new JPasswordField(20);
    private final JPasswordField mPassword2 = new JPasswordField(20);
    private final JLabel mError = new JLabel();

    public PasswordDialog(Boolean isChangeAuthentication) {
        // A null argument counts as false, meaning set rather than change.
        mIsChangeAuthentication = Boolean.TRUE.equals(isChangeAuthentication);
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        AuthorizeDialogSDK.addField(this, "New password", "password", mPassword);
        AuthorizeDialogSDK.addField(this, "Repeat password", "password2", mPassword2);
        AuthorizeDialogSDK.open(this, mIsChangeAuthentication ? "Change Password" : "Set Password", mError,
                () -> AuthorizeDialogSDK.answer("setWalletAuthentication", false), this::setPassword);
    }

    private void setPassword() {
        char[] password = mPassword.getPassword();
        // Empty input or a mismatch, such as "abc" against "abd", shows the error and keeps the
        // dialog open.
        if (password.length == 0 || !Arrays.equals(password, mPassword2.getPassword())) {
            mError.setText("Enter the same password twice");
            mError.setVisible(true);
            // Repacks so the dialog grows to fit the now-visible error text.
            pack();
            return;
        }
        DECrypterElement deCrypterElement = new DECrypterElement(new SecureString(password));
        if (mIsChangeAuthentication) {
            AuthorizeDialogSDK.walletBridge().setNewDecrypterElement(deCrypterElement);
        } else {
            AuthorizeDialogSDK.walletBridge().setActiveDecrypterElement(deCrypterElement);
        }
        dispose();
        AuthorizeDialogSDK.answer("setWalletAuthentication", true);
    }
}
