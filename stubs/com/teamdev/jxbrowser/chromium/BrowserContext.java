// Stand-in for JxBrowser's BrowserContext.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext {
    private final SpellCheckerService mSpellChecker = new SpellCheckerService();

    public SpellCheckerService getSpellCheckerService() { return mSpellChecker; }
}
