// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium.events;

public class ProvisionalLoadingEvent extends FrameLoadEvent {
}
