// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener {
    default void onStartLoadingFrame(StartLoadingEvent event) {
    }

    default void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
    }

    default void onFinishLoadingFrame(FinishLoadingEvent event) {
    }

    default void onFailLoadingFrame(FailLoadingEvent event) {
    }

    default void onDocumentLoadedInFrame(FrameLoadEvent event) {
    }

    default void onDocumentLoadedInMainFrame(LoadEvent event) {
    }
}
