// Stand-in for JxBrowser's SpellCheckerService.
package com.teamdev.jxbrowser.chromium;

public class SpellCheckerService {
    public void setEnabled(boolean enabled) { }
}
