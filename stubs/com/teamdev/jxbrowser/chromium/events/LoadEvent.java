// Stand-in for JxBrowser's LoadEvent.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class LoadEvent {
    private final Browser mBrowser;

    public LoadEvent(Browser browser) { mBrowser = browser; }

    public Browser getBrowser() { return mBrowser; }
}
