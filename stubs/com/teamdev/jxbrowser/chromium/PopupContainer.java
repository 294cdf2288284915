// Stand-in for JxBrowser's PopupContainer.
package com.teamdev.jxbrowser.chromium;

public interface PopupContainer {
}
