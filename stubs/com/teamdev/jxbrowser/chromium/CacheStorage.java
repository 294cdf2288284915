// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public class CacheStorage {
    public void clearCache() {
    }
}
