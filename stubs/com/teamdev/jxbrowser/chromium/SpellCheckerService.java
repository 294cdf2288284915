// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public class SpellCheckerService {
    public void setEnabled(boolean enabled) {
    }
}
