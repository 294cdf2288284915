// Stand-in for JxBrowser's PopupParams.
package com.teamdev.jxbrowser.chromium;

public class PopupParams {
    private final String mUrl;

    public PopupParams(String url) { mUrl = url; }

    public String getURL() { return mUrl; }
}
