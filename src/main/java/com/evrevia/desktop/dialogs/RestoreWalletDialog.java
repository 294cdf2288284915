/*
 * Takes a typed recovery phrase and optional passphrase, checks the phrase through the wallet
 * bridge, and on success stores both and answers restoreWallet with success; Cancel or closing
 * answers with failure.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class RestoreWalletDialog extends JDialog {
    private final JTextArea mPhrase;
    private final JPasswordField mPassphrase = new JPasswordField(20);
    private final JLabel mError = new JLabel();

    public RestoreWalletDialog() {
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(new JLabel("Recovery phrase"), "span 2");
        mPhrase = AuthorizeDialogSDK.addPhrase(this, "", true);
        AuthorizeDialogSDK.addField(this, "Passphrase (optional)", "passphrase", mPassphrase);
        AuthorizeDialogSDK.open(this, "Restore Wallet", mError,
                () -> AuthorizeDialogSDK.answer("restoreWallet", false), this::restore);
    }

    private void restore() {
        // Trims and collapses whitespace runs, so "  one\n  two " becomes "one two" before
        // checking.
        String phrase = mPhrase.getText().trim().replaceAll("\\s+", " ");
        AppResult check = AuthorizeDialogSDK.walletBridge().checkMnemonic(phrase);
        // A rejected phrase shows the checker's message and keeps the dialog open.
        if (check.isFailure()) {
            mError.setText(check.getErrorMessage());
            mError.setVisible(true);
            pack();
            return;
        }
        AuthorizeDialogSDK.walletBridge().setSeed(new SecureString(phrase));
        // No typed passphrase gives an empty string.
        AuthorizeDialogSDK.walletBridge().setSeedPassphrase(new String(mPassphrase.getPassword()));
        dispose();
        AuthorizeDialogSDK.answer("restoreWallet", true);
    }
}
