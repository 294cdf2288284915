// Stand-in for JxBrowser.
package com.teamdev.jxbrowser.chromium;

public class JSValue {
    private final Object mValue;

    public JSValue(Object value) {
        mValue = value;
    }

    public JSObject asObject() {
        return (JSObject) mValue;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
