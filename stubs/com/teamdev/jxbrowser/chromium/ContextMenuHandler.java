// Stand-in for JxBrowser's ContextMenuHandler.
package com.teamdev.jxbrowser.chromium;

public interface ContextMenuHandler {
    void showContextMenu(ContextMenuParams params);
}
