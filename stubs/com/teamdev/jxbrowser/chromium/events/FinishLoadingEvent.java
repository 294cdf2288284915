// Stand-in for JxBrowser's FinishLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class FinishLoadingEvent extends FrameLoadEvent {
    public FinishLoadingEvent(Browser browser) { super(browser); }
}
