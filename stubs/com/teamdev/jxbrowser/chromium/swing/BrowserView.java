// Stand-in for JxBrowser: shows the URL and the scripts sent, and runs a typed page call.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Unlike JxBrowser's view, which renders the page, this panel shows only the URL, the scripts sent
 * and results of typed calls.
 */
public class BrowserView extends JPanel {
    private final Browser mBrowser;
    private int mShown;

    public BrowserView(Browser browser) {
        super(new BorderLayout());
        mBrowser = browser;
        JLabel url = new JLabel();
        JTextArea scripts = new JTextArea();
        JTextField call = new JTextField();
        JLabel result = new JLabel(" ");
        call.addActionListener(e -> result.setText(browser.executeJavaScriptAndReturnValue(call.getText()).toString()));
        new Timer(500, e -> {
            url.setText(browser.getURL());
            Object[] sent = browser.getScripts().toArray();
            while (mShown < sent.length) {
                scripts.append(sent[mShown++] + "\n");
            }
        }).start();
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(call, BorderLayout.NORTH);
        bottom.add(result, BorderLayout.SOUTH);
        add(url, BorderLayout.NORTH);
        add(new JScrollPane(scripts), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    public Browser getBrowser() {
        return mBrowser;
    }
}
