// Stand-in for JxBrowser's ProvisionalLoadingEvent.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ProvisionalLoadingEvent extends FrameLoadEvent {
    public ProvisionalLoadingEvent(Browser browser) { super(browser); }
}
