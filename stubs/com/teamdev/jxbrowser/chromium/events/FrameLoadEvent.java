// Stand-in for JxBrowser: only main frames.
package com.teamdev.jxbrowser.chromium.events;

public class FrameLoadEvent extends LoadEvent {
    public boolean isMainFrame() {
        return true;
    }
}
