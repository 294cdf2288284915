// Stand-in for JxBrowser's FailLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class FailLoadingEvent extends FrameLoadEvent {
    public FailLoadingEvent(Browser browser) { super(browser); }
}
