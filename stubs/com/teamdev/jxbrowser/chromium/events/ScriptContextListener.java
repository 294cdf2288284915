// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium.events;

public interface ScriptContextListener {
    default void onScriptContextCreated(ScriptContextEvent event) {
    }
}
