// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public class WebStorage {
    public void clear() {
    }
}
