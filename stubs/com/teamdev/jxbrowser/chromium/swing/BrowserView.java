// Stand-in for JxBrowser's BrowserView: shows the URL and the scripts sent to the page, and runs typed page calls.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BrowserView extends JPanel {
    private final Browser mBrowser;
    private final JLabel mUrl = new JLabel();
    private final JTextArea mScripts = new JTextArea();
    private final JLabel mResult = new JLabel(" ");
    private int mShown;

    public BrowserView(Browser browser) {
        super(new BorderLayout());
        mBrowser = browser;
        JTextField call = new JTextField();
        call.addActionListener(e -> mResult.setText(browser.executeJavaScriptAndReturnValue(call.getText()).toString()));
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(call, BorderLayout.NORTH);
        bottom.add(mResult, BorderLayout.SOUTH);
        mScripts.setEditable(false);
        add(mUrl, BorderLayout.NORTH);
        add(new JScrollPane(mScripts), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        browser.setChangeListener(() -> SwingUtilities.invokeLater(this::refresh));
        refresh();
    }

    public Browser getBrowser() { return mBrowser; }

    private void refresh() {
        mUrl.setText(mBrowser.getURL());
        List<String> scripts = mBrowser.getScripts();
        while (mShown < scripts.size()) {
            String script = scripts.get(mShown++);
            mScripts.append((script.length() > 300 ? script.substring(0, 300) + "..." : script) + "\n");
        }
    }
}
