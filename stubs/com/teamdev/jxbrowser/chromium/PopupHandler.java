// Stand-in for JxBrowser's PopupHandler.
package com.teamdev.jxbrowser.chromium;

public interface PopupHandler {
    PopupContainer handlePopup(PopupParams params);
}
