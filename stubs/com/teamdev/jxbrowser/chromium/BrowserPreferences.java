// Stand-in for JxBrowser's BrowserPreferences.
package com.teamdev.jxbrowser.chromium;

public class BrowserPreferences {
    public static void setChromiumSwitches(String... switches) { }
}
