// Stands in for the native ad builder of the maker's in-house ad library (not served):
// no ad ever loads, the container is left as it is.
package com.dallavan.core.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdBuilder {

    public NativeAdBuilder(Context context) {
    }

    public NativeAdBuilder setContainer(FrameLayout container) {
        return this;
    }

    public NativeAdBuilder setLayout(int layoutRes) {
        return this;
    }

    public NativeAdBuilder setAdUnitId(String adUnitId) {
        return this;
    }

    public NativeAdBuilder build() {
        return this;
    }

    public void load() {
    }
}
