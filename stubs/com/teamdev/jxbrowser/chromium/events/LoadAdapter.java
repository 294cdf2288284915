// Stand-in for JxBrowser's LoadAdapter.
package com.teamdev.jxbrowser.chromium.events;

public class LoadAdapter implements LoadListener {
    public void onStartLoadingFrame(StartLoadingEvent event) { }

    public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) { }

    public void onFinishLoadingFrame(FinishLoadingEvent event) { }

    public void onFailLoadingFrame(FailLoadingEvent event) { }

    public void onDocumentLoadedInFrame(FrameLoadEvent event) { }

    public void onDocumentLoadedInMainFrame(LoadEvent event) { }
}
