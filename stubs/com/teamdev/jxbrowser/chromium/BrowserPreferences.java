// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public class BrowserPreferences {
    /**
     * Ignores the switches, unlike JxBrowser, which passes them to Chromium.
     */
    public static void setChromiumSwitches(String... switches) {
    }
}
