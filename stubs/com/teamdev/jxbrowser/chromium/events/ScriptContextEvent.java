// Stand-in for JxBrowser's ScriptContextEvent.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ScriptContextEvent {
    private final Browser mBrowser;

    public ScriptContextEvent(Browser browser) { mBrowser = browser; }

    public Browser getBrowser() { return mBrowser; }
}
