package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class RestoreWalletDialog extends JDialog {
    private final JTextArea mPhrase = new JTextArea(5, 36);
    private final JPasswordField mPassphrase = new JPasswordField(20);
    private final JLabel mError = new JLabel();

    public RestoreWalletDialog() {
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(new JLabel("Recovery phrase"), "span 2");
        mPhrase.setName("phrase");
        mPhrase.setLineWrap(true);
        mPhrase.setWrapStyleWord(true);
        add(new JScrollPane(mPhrase), "span 2, growx");
        add(new JLabel("Passphrase (optional)"));
        mPassphrase.setName("passphrase");
        add(mPassphrase, "growx");
        AuthorizeDialogSDK.open(this, "Restore Wallet", mError,
                () -> EvreviaBridge.getInstance().executeCallback("restoreWallet", new AppResult(false)),
                this::restore);
    }

    private void restore() {
        WalletApplicationBridge bridge = WalletApplicationBridge.getInstance(EvreviaBridge.getInstance());
        String phrase = String.join(" ", mPhrase.getText().trim().split("\\s+"));
        AppResult check = bridge.checkMnemonic(phrase);
        if (check.isFailure()) {
            mError.setText(check.getErrorMessage());
            mError.setVisible(true);
            pack();
            return;
        }
        bridge.setSeed(new SecureString(phrase));
        bridge.setSeedPassphrase(new String(mPassphrase.getPassword()));
        mPhrase.setText("");
        mPassphrase.setText("");
        dispose();
        EvreviaBridge.getInstance().executeCallback("restoreWallet", new AppResult(true));
    }
}
