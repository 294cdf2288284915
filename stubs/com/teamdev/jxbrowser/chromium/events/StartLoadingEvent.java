// Stand-in for JxBrowser's StartLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class StartLoadingEvent extends FrameLoadEvent {
    private final String mUrl;

    public StartLoadingEvent(Browser browser, String url) {
        super(browser);
        mUrl = url;
    }

    public String getValidatedURL() { return mUrl; }
}
