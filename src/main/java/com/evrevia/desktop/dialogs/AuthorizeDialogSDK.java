package com.evrevia.desktop.dialogs;

import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.utils.UiUtils;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

public class AuthorizeDialogSDK extends JDialog {
    private final Wallet mWallet;
    private final AuthorizeCallback mCallback;
    private final JLabel mDescription = new JLabel("Enter your wallet password");
    private final JPasswordField mPassword = new JPasswordField(20);
    private final JLabel mError = new JLabel("Wrong Password");

    public interface AuthorizeCallback {
        void onAuthorized(DECrypterElement deCrypterElement);

        void onCancel();
    }

    public AuthorizeDialogSDK(String walletId, AuthorizeCallback callback) {
        mWallet = WalletApplication.factory().getWallet(walletId);
        mCallback = callback;
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(mDescription, "span 2, wrap 20");
        add(new JLabel("Password"));
        mPassword.setName("password");
        add(mPassword, "growx");
        open(this, "Enter Password", mError, mCallback::onCancel, this::checkPassword);
    }

    public void setDescriptiveText(String text) {
        mDescription.setText(text);
        pack();
    }

    private void checkPassword() {
        DECrypterElement deCrypterElement = mWallet.getDECrypterElement()
                .setPassword(new SecureString(mPassword.getPassword()));
        if (mWallet.checkDecrypter(deCrypterElement).isSuccess()) {
            dispose();
            mCallback.onAuthorized(deCrypterElement);
        } else {
            deCrypterElement.destroy();
            mPassword.setText("");
            mError.setVisible(true);
        }
    }

    static void open(JDialog dialog, String title, JLabel error, Runnable cancel, Runnable ok) {
        error.setName("error");
        error.setForeground(Color.RED);
        error.setVisible(false);
        dialog.add(error, "span 2, align center");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setName("cancel");
        cancelButton.addActionListener(e -> {
            dialog.dispose();
            cancel.run();
        });
        dialog.add(cancelButton);
        JButton okButton = new JButton("OK");
        okButton.setName("ok");
        okButton.addActionListener(e -> ok.run());
        dialog.add(okButton, "align right");
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel.run();
            }
        });
        dialog.setTitle(title);
        URL imageIconUrl = UiUtils.getUIResource(dialog, "ui/static/images/logo.png");
        if (imageIconUrl != null) {
            dialog.setIconImage(new ImageIcon(imageIconUrl).getImage());
        }
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
}
