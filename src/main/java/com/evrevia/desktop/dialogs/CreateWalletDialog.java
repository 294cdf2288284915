package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class CreateWalletDialog extends JDialog {
    private final WalletApplicationBridge mWalletBridge = WalletApplicationBridge.getInstance(EvreviaBridge.getInstance());
    private final JTextArea mPhrase = new JTextArea(mWalletBridge.createRecoveryPhrase(), 5, 36);

    public CreateWalletDialog() {
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(new JLabel("<html>Write down your recovery phrase and keep it safe:<br>"
                + "it is the only way to restore your wallet.</html>"), "span 2");
        mPhrase.setName("phrase");
        mPhrase.setEditable(false);
        mPhrase.setLineWrap(true);
        mPhrase.setWrapStyleWord(true);
        add(new JScrollPane(mPhrase), "span 2, growx");
        AuthorizeDialogSDK.open(this, "Create Wallet", new JLabel(),
                () -> EvreviaBridge.getInstance().executeCallback("createWallet", new AppResult(false)),
                this::confirm);
    }

    private void confirm() {
        mWalletBridge.setSeed(new SecureString(mPhrase.getText()));
        mPhrase.setText("");
        dispose();
        EvreviaBridge.getInstance().executeCallback("createWallet", new AppResult(true));
    }
}
