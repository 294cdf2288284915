/*
 * Shows a wallet's recovery phrase and optional passphrase, but only after the password dialog
 * accepts the wallet's password. That dialog runs first; on success its element becomes active and
 * this dialog is built and shown, while cancelling means it is never shown.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.SeedInfo;
import com.evrevia.core.SecureString;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class RecoveryPhraseDialog extends JDialog {
    public RecoveryPhraseDialog(String walletId) {
        new AuthorizeDialogSDK(walletId, deCrypterElement -> {
            AuthorizeDialogSDK.walletBridge().setActiveDecrypterElement(deCrypterElement);
            showPhrase(AuthorizeDialogSDK.walletBridge().getRecoveryPhraseInfo(walletId));
        }).setDescriptiveText("Show the recovery phrase");
    }

    private void showPhrase(SeedInfo seedInfo) {
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        AuthorizeDialogSDK.addPhrase(this, reveal(seedInfo.getSeed()), false);
        String passphrase = reveal(seedInfo.getSeedPassphrase());
        // An empty passphrase gets no field.
        if (!passphrase.isEmpty()) {
            AuthorizeDialogSDK.addField(this, "Passphrase", "passphrase", new JTextField(passphrase)).setEditable(false);
        }
        AuthorizeDialogSDK.open(this, "Recovery Phrase", new JLabel(), () -> { }, this::dispose);
    }

    /**
     * Copies the secret to a plain String, then destroys the SecureString.
     */
    private static String reveal(SecureString secret) {
        String text = secret.toUnsecureString();
        secret.destroy();
        return text;
    }
}
