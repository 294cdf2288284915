// Stand-in for JxBrowser's Browser: renders nothing; keeps history and scripts; runs page calls Name.method(args).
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
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Browser {
    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*", Pattern.DOTALL);
    private final BrowserContext mContext = new BrowserContext();
    private final JSObject mWindow = new JSObject();
    private final List<String> mScripts = new CopyOnWriteArrayList<>();
    private final List<String> mHistory = new ArrayList<>();
    private final List<LoadListener> mLoadListeners = new CopyOnWriteArrayList<>();
    private final List<ScriptContextListener> mScriptListeners = new CopyOnWriteArrayList<>();
    private Runnable mChangeListener = () -> { };
    private String mUrl = "about:blank";
    private int mIndex = -1;
    private int mLoads;
    private boolean mStarting;

    public BrowserContext getContext() { return mContext; }

    public void setZoomEnabled(boolean enabled) { }

    public String getURL() { return mUrl; }

    public String getTitle() { return mUrl; }

    public List<String> getScripts() { return mScripts; }

    public void setChangeListener(Runnable listener) { mChangeListener = listener; }

    public void addLoadListener(LoadListener listener) { mLoadListeners.add(listener); }

    public void addScriptContextListener(ScriptContextListener listener) { mScriptListeners.add(listener); }

    public void setPopupHandler(PopupHandler handler) { }

    public void setContextMenuHandler(ContextMenuHandler handler) { }

    public WebStorage getSessionWebStorage() { return new WebStorage(); }

    public CacheStorage getCacheStorage() { return new CacheStorage(); }

    public void loadURL(String url) {
        int index = mStarting ? mIndex : mIndex + 1;
        mHistory.subList(index, mHistory.size()).clear();
        mHistory.add(url);
        go(index);
    }

    public void goBack() { go(mIndex - 1); }

    public void goForward() { go(mIndex + 1); }

    public void reload() { go(mIndex); }

    public void stop() { }

    private void go(int index) {
        if (index < 0 || index >= mHistory.size()) {
            return;
        }
        String url = mUrl = mHistory.get(mIndex = index);
        int load = ++mLoads;
        mChangeListener.run();
        mStarting = true;
        boolean loading = tell(mLoadListeners, l -> l.onStartLoadingFrame(new StartLoadingEvent(this, url)), load);
        mStarting = false;
        if (loading && tell(mLoadListeners, l -> l.onProvisionalLoadingFrame(new ProvisionalLoadingEvent(this)), load)
                && tell(mScriptListeners, l -> l.onScriptContextCreated(new ScriptContextEvent(this)), load)
                && tell(mLoadListeners, l -> l.onDocumentLoadedInMainFrame(new LoadEvent(this)), load)) {
            tell(mLoadListeners, l -> l.onFinishLoadingFrame(new FinishLoadingEvent(this)), load);
        }
    }

    private <T> boolean tell(List<T> listeners, Consumer<T> event, int load) {
        for (T listener : listeners) {
            if (load != mLoads) {
                return false;
            }
            event.accept(listener);
        }
        return load == mLoads;
    }

    public void executeJavaScript(String script) {
        mScripts.add(script);
        mChangeListener.run();
        executeJavaScriptAndReturnValue(script);
    }

    public JSValue executeJavaScriptAndReturnValue(String script) {
        if (script.equals("window")) {
            return new JSValue(mWindow);
        }
        Matcher call = CALL.matcher(script);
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
                        Class<?> t = types[i];
                        values[i] = args.isNull(i) ? null : t == String.class ? args.getString(i)
                                : t == int.class || t == Integer.class ? (Object) args.getInt(i)
                                : t == boolean.class || t == Boolean.class ? (Object) args.getBoolean(i) : args.get(i);
                    }
                    method.setAccessible(true);
                    return new JSValue(method.invoke(target, values));
                }
            }
            return new JSValue("No method " + call.group(2));
        } catch (Exception e) {
            return new JSValue(String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e));
        }
    }
}
