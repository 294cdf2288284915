// Stand-in for JxBrowser: loads nothing, keeps the scripts sent, runs page calls Name.method(args).
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Browser {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\);?");
    private final JSObject mWindow = new JSObject();
    private final List<String> mScripts = new CopyOnWriteArrayList<>();
    private final List<String> mHistory = new ArrayList<>();
    private final List<LoadListener> mLoadListeners = new ArrayList<>();
    private final List<ScriptContextListener> mScriptListeners = new ArrayList<>();
    private String mUrl = "about:blank";
    private int mIndex = -1;
    private boolean mDisposed;

    public BrowserContext getContext() {
        return new BrowserContext();
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public String getURL() {
        return mUrl;
    }

    public String getTitle() {
        // Here the title is the URL; JxBrowser gives the loaded page's title.
        return mUrl;
    }

    public List<String> getScripts() {
        return mScripts;
    }

    public void addLoadListener(LoadListener listener) {
        mLoadListeners.add(listener);
    }

    public void addScriptContextListener(ScriptContextListener listener) {
        mScriptListeners.add(listener);
    }

    public void setPopupHandler(PopupHandler handler) {
    }

    public void setContextMenuHandler(ContextMenuHandler handler) {
    }

    public WebStorage getSessionWebStorage() {
        return new WebStorage();
    }

    public CacheStorage getCacheStorage() {
        return new CacheStorage();
    }

    public void loadURL(String url) {
        mHistory.subList(mIndex + 1, mHistory.size()).clear();
        mHistory.add(url);
        go(mIndex + 1);
    }

    public void goBack() {
        go(mIndex - 1);
    }

    public void goForward() {
        go(mIndex + 1);
    }

    public void reload() {
        go(mIndex);
    }

    public void stop() {
    }

    public void dispose() {
        mDisposed = true;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    private void go(int index) {
        if (index < 0 || index >= mHistory.size()) {
            return;
        }
        mIndex = index;
        mUrl = mHistory.get(index);
        mLoadListeners.forEach(listener -> listener.onStartLoadingFrame(new StartLoadingEvent(mUrl)));
        mLoadListeners.forEach(listener -> listener.onProvisionalLoadingFrame(new ProvisionalLoadingEvent()));
        mScriptListeners.forEach(listener -> listener.onScriptContextCreated(new ScriptContextEvent(this)));
        mLoadListeners.forEach(listener -> listener.onDocumentLoadedInMainFrame(new LoadEvent()));
        mLoadListeners.forEach(listener -> listener.onFinishLoadingFrame(new FinishLoadingEvent()));
    }

    public void executeJavaScript(String script) {
        // Unlike JxBrowser, nothing runs here; the script is only listed.
        mScripts.add(script);
    }

    public JSValue executeJavaScriptAndReturnValue(String script) {
        if (script.equals("window")) {
            return new JSValue(mWindow);
        }
        // The method is matched by name and argument count only, arguments convert only to int,
        // String or boolean, and a failure is returned as the value rather than thrown.
        Matcher call = CALL.matcher(script.trim());
        Object target = call.matches() ? mWindow.getProperty(call.group(1)) : null;
        if (target == null) {
            return new JSValue(null);
        }
        try {
            JSONArray args = new JSONArray("[" + call.group(3) + "]");
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(call.group(2)) && types.length == args.length()) {
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = args.isNull(i) ? null : types[i] == int.class ? (Object) args.getInt(i)
                                : types[i] == String.class ? args.getString(i) : (Object) args.getBoolean(i);
                    }
                    return new JSValue(method.invoke(target, values));
                }
            }
            return new JSValue("No method " + call.group(2));
        } catch (Exception e) {
            return new JSValue(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
