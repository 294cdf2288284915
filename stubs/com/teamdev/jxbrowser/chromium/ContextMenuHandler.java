// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public interface ContextMenuHandler {
    void showContextMenu(ContextMenuParams params);
}
