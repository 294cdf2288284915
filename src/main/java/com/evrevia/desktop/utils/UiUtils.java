/*
 * Finds a UI file as a URL, from the classpath or, when App.LOCAL_UI is set, from disk relative to
 * the working directory; null when absent.
 */
package com.evrevia.desktop.utils;

import com.evrevia.desktop.App;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UiUtils {
    public static URL getUIResource(Object caller, String path) {
        if (!App.LOCAL_UI) {
            return caller.getClass().getClassLoader().getResource(path);
        }
        File file = new File(path);
        try {
            return file.exists() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
