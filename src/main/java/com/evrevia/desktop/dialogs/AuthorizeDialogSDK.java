/*
 * Asks for a wallet's password, checks it against the wallet, and hands the resulting decrypter
 * element to a callback; it also holds static helpers the other dialogs share. Those helpers add
 * labelled fields and phrase areas, and open finishes any dialog the same way: a hidden red error
 * label, Cancel and OK buttons, closing routed to the cancel action, then pack and show. Because
 * open shows the dialog, it must be called after all fixed content is added.
 */
package com.evrevia.desktop.dialogs;

import com.evrevia.app.AppResult;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AuthorizeDialogSDK extends JDialog {
    private final Wallet mWallet;
    private final AuthorizeCallback mCallback;
    private final JLabel mDescription = new JLabel();
    private final JPasswordField mPassword = new JPasswordField(20);
    private final JLabel mError = new JLabel("Wrong Password");

    /**
     * onCancel runs when the dialog is closed or cancelled; by default it does nothing.
     */
    public interface AuthorizeCallback {
        void onAuthorized(DECrypterElement deCrypterElement);

        default void onCancel() {
        }
    }

    public AuthorizeDialogSDK(String walletId, AuthorizeCallback callback) {
        mWallet = WalletApplication.factory().getWallet(walletId);
        mCallback = callback;
        setLayout(new MigLayout("wrap 2, insets 15, fillx"));
        add(mDescription, "span 2, wrap 20");
        addField(this, "Password", "password", mPassword);
        open(this, "Enter Password", mError, mCallback::onCancel, this::checkPassword);
    }

    /**
     * Repacks because the dialog is already showing when this is called after the constructor.
     */
    public void setDescriptiveText(String text) {
        mDescription.setText(text);
        pack();
    }

    /**
     * On success the dialog is disposed before the callback, which then owns the element; dispose
     * fires windowClosed, not windowClosing, so onCancel does not run. A wrong password destroys
     * the element and leaves the dialog open for another try.
     */
    private void checkPassword() {
        DECrypterElement deCrypterElement = mWallet.getDECrypterElement()
                .setPassword(new SecureString(mPassword.getPassword()));
        if (mWallet.checkDecrypter(deCrypterElement).isSuccess()) {
            dispose();
            mCallback.onAuthorized(deCrypterElement);
        } else {
            deCrypterElement.destroy();
            mError.setVisible(true);
        }
    }

    static WalletApplicationBridge walletBridge() {
        return WalletApplicationBridge.getInstance(EvreviaBridge.getInstance());
    }

    static void answer(String method, boolean success) {
        EvreviaBridge.getInstance().executeCallback(method, new AppResult(success));
    }

    static JTextField addField(JDialog dialog, String label, String name, JTextField field) {
        dialog.add(new JLabel(label));
        field.setName(name);
        dialog.add(field, "growx");
        return field;
    }

    static JTextArea addPhrase(JDialog dialog, String text, boolean editable) {
        // Five rows by 36 columns, wrapping at word boundaries inside a scroll pane.
        JTextArea phrase = new JTextArea(text, 5, 36);
        phrase.setName("phrase");
        phrase.setEditable(editable);
        phrase.setLineWrap(true);
        phrase.setWrapStyleWord(true);
        dialog.add(new JScrollPane(phrase), "span 2, growx");
        return phrase;
    }

    static void open(JDialog dialog, String title, JLabel error, Runnable cancel, Runnable ok) {
        error.setName("error");
        error.setForeground(Color.RED);
        error.setVisible(false);
        dialog.add(error, "span 2, align center");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setName("cancel");
        // Cancel fires the same WINDOW_CLOSING event as the title-bar close, so both run cancel
        // once and then dispose through DISPOSE_ON_CLOSE.
        cancelButton.addActionListener(e -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        dialog.add(cancelButton);
        JButton okButton = new JButton("OK");
        okButton.setName("ok");
        // OK does not close the dialog; each ok action disposes it itself once it accepts the
        // input.
        okButton.addActionListener(e -> ok.run());
        dialog.add(okButton, "align right");
        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel.run();
            }
        });
        dialog.setTitle(title);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
}
