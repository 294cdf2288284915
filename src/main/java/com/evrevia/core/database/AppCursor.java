/*
 * Wraps a result list; toList hands out a fresh copy on every call.
 */
package com.evrevia.core.database;

import java.util.ArrayList;
import java.util.List;

public class AppCursor<T> {
    private final List<T> mItems;

    public AppCursor(List<T> items) {
        mItems = items;
    }

    public List<T> toList() {
        return new ArrayList<>(mItems);
    }
}
