// Stand-in for JxBrowser's JSObject: a property map.
package com.teamdev.jxbrowser.chromium;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JSObject {
    private final Map<String, Object> mProperties = Collections.synchronizedMap(new HashMap<>());

    public void setProperty(String name, Object value) { mProperties.put(name, value); }

    public Object getProperty(String name) { return mProperties.get(name); }
}
