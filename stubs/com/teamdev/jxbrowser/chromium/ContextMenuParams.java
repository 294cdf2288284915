// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

import java.awt.Point;

public interface ContextMenuParams {
    Browser getBrowser();

    String getPageURL();

    Point getLocation();
}
