// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium.events;

public class StartLoadingEvent extends FrameLoadEvent {
    private final String mUrl;

    public StartLoadingEvent(String url) {
        mUrl = url;
    }

    public String getValidatedURL() {
        return mUrl;
    }
}
