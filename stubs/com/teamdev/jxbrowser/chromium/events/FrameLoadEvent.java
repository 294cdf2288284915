// Stand-in for JxBrowser's FrameLoadEvent: the stand-in has only the main frame.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class FrameLoadEvent extends LoadEvent {
    public FrameLoadEvent(Browser browser) { super(browser); }

    public boolean isMainFrame() { return true; }
}
