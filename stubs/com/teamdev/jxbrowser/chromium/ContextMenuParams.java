// Stand-in for JxBrowser's ContextMenuParams.
package com.teamdev.jxbrowser.chromium;

import java.awt.Point;

public class ContextMenuParams {
    private final Browser mBrowser;
    private final String mPageUrl;
    private final Point mLocation;

    public ContextMenuParams(Browser browser, String pageUrl, Point location) {
        mBrowser = browser;
        mPageUrl = pageUrl;
        mLocation = location;
    }

    public Browser getBrowser() { return mBrowser; }

    public String getPageURL() { return mPageUrl; }

    public Point getLocation() { return mLocation; }
}
