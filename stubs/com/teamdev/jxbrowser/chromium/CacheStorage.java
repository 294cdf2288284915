// Stand-in for JxBrowser's CacheStorage.
package com.teamdev.jxbrowser.chromium;

public class CacheStorage {
    public void clearCache() { }
}
