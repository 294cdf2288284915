/*
 * Shows a newly generated recovery phrase read-only; OK stores it as the seed and answers
 * createWallet with success, while Cancel or closing answers with failure.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.core.SecureString;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class CreateWalletDialog extends JDialog {
    private final JTextArea mPhrase;

    public CreateWalletDialog() {
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(new JLabel("Keep this recovery phrase safe: it restores your wallet."), "span 2");
        mPhrase = AuthorizeDialogSDK.addPhrase(this, AuthorizeDialogSDK.walletBridge().createRecoveryPhrase(), false);
        AuthorizeDialogSDK.open(this, "Create Wallet", new JLabel(),
                () -> AuthorizeDialogSDK.answer("createWallet", false), this::confirm);
    }

    /**
     * The seed is set before answering, so the success callback follows the store.
     */
    private void confirm() {
        AuthorizeDialogSDK.walletBridge().setSeed(new SecureString(mPhrase.getText()));
        dispose();
        AuthorizeDialogSDK.answer("createWallet", true);
    }
}
