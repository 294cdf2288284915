// Stand-in for JxBrowser's ScriptContextAdapter.
package com.teamdev.jxbrowser.chromium.events;

public class ScriptContextAdapter implements ScriptContextListener {
    public void onScriptContextCreated(ScriptContextEvent event) { }
}
