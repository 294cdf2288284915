// Stand-in for JxBrowser's LoadListener.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener {
    void onStartLoadingFrame(StartLoadingEvent event);

    void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);

    void onFinishLoadingFrame(FinishLoadingEvent event);

    void onFailLoadingFrame(FailLoadingEvent event);

    void onDocumentLoadedInFrame(FrameLoadEvent event);

    void onDocumentLoadedInMainFrame(LoadEvent event);
}
