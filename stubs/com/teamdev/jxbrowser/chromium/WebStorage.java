// Stand-in for JxBrowser's WebStorage.
package com.teamdev.jxbrowser.chromium;

public class WebStorage {
    public void clear() { }
}
