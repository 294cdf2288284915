// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium.events;

public class ScriptContextAdapter implements ScriptContextListener {
}
