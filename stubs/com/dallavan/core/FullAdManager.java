// Stands in for the full-screen ad manager of the maker's in-house ad library (not served):
// no ad ever loads, so show() does nothing.
package com.dallavan.core;

import android.content.Context;

public class FullAdManager {

    private FullAdManager() {
    }

    public static FullAdManager with(Context context) {
        return new FullAdManager();
    }

    public FullAdManager setAutoReload(boolean autoReload) {
        return this;
    }

    public FullAdManager setAdUnitId(String adUnitId) {
        return this;
    }

    public FullAdManager setDebug(boolean debug) {
        return this;
    }

    public void load() {
    }

    public void show() {
    }
}
