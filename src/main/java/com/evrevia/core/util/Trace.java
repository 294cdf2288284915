/*
 * Logs messages at info level under a tag set by init; before init is called, v() drops messages.
 */
package com.evrevia.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trace {
    private static final Logger log = LoggerFactory.getLogger(Trace.class);
    private static volatile String mTag;

    public static void init(String tag) {
        mTag = tag;
    }

    public static void v(String message) {
        String tag = mTag;
        if (tag != null) {
            log.info("{}: {}", tag, message);
        }
    }
}
