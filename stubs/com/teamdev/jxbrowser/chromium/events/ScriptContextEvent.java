// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ScriptContextEvent {
    private final Browser mBrowser;

    public ScriptContextEvent(Browser browser) {
        mBrowser = browser;
    }

    public Browser getBrowser() {
        return mBrowser;
    }
}
