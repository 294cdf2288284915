// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext {
    public SpellCheckerService getSpellCheckerService() {
        return new SpellCheckerService();
    }
}
