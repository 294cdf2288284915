package com.evrevia.desktop.dialogs;

import com.evrevia.app.SeedInfo;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class RecoveryPhraseDialog extends JDialog {
    public RecoveryPhraseDialog(String walletId) {
        new AuthorizeDialogSDK(walletId, new AuthorizeDialogSDK.AuthorizeCallback() {
            @Override
            public void onAuthorized(DECrypterElement deCrypterElement) {
                WalletApplicationBridge bridge = WalletApplicationBridge.getInstance(EvreviaBridge.getInstance());
                bridge.setActiveDecrypterElement(deCrypterElement);
                showPhrase(bridge.getRecoveryPhraseInfo(walletId));
            }

            @Override
            public void onCancel() {
            }
        }).setDescriptiveText("Enter your password to see the recovery phrase");
    }

    private void showPhrase(SeedInfo seedInfo) {
        setLayout(new MigLayout("wrap 1, insets 15, fillx"));
        add(new JLabel("Recovery phrase"));
        JTextArea phrase = new JTextArea(reveal(seedInfo.getSeed()), 5, 36);
        phrase.setName("phrase");
        phrase.setEditable(false);
        phrase.setLineWrap(true);
        phrase.setWrapStyleWord(true);
        add(new JScrollPane(phrase), "growx");
        String passphrase = reveal(seedInfo.getSeedPassphrase());
        if (!passphrase.isEmpty()) {
            add(new JLabel("Passphrase"));
            JTextField passphraseField = new JTextField(passphrase);
            passphraseField.setName("passphrase");
            passphraseField.setEditable(false);
            add(passphraseField, "growx");
        }
        JButton okButton = new JButton("OK");
        okButton.setName("ok");
        okButton.addActionListener(e -> dispose());
        add(okButton, "align right");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Recovery Phrase");
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private static String reveal(SecureString secret) {
        if (secret == null) {
            return "";
        }
        String text = secret.toUnsecureString();
        secret.destroy();
        return text;
    }
}
