// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public interface PopupContainer {
}
