// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JSObject {
    private final Map<String, Object> mProperties = new ConcurrentHashMap<>();

    public void setProperty(String name, Object value) {
        mProperties.put(name, value);
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }
}
