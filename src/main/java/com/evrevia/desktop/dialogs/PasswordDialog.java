package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;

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
        mIsChangeAuthentication = Boolean.TRUE.equals(isChangeAuthentication);
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(new JLabel("New password"));
        mPassword.setName("password");
        add(mPassword, "growx");
        add(new JLabel("Repeat password"));
        mPassword2.setName("password2");
        add(mPassword2, "growx");
        AuthorizeDialogSDK.open(this, mIsChangeAuthentication ? "Change Password" : "Set Password", mError,
                () -> EvreviaBridge.getInstance().executeCallback("setWalletAuthentication", new AppResult(false)),
                this::setPassword);
    }

    private void setPassword() {
        char[] password = mPassword.getPassword();
        char[] password2 = mPassword2.getPassword();
        boolean same = Arrays.equals(password, password2);
        Arrays.fill(password2, '\0');
        if (password.length == 0 || !same) {
            mError.setText(password.length == 0 ? "Enter a password" : "The passwords do not match");
            Arrays.fill(password, '\0');
            mError.setVisible(true);
            pack();
            return;
        }
        DECrypterElement deCrypterElement = new DECrypterElement(new SecureString(password));
        WalletApplicationBridge bridge = WalletApplicationBridge.getInstance(EvreviaBridge.getInstance());
        if (mIsChangeAuthentication) {
            bridge.setNewDecrypterElement(deCrypterElement);
        } else {
            bridge.setActiveDecrypterElement(deCrypterElement);
        }
        dispose();
        EvreviaBridge.getInstance().executeCallback("setWalletAuthentication", new AppResult(true));
    }
}
