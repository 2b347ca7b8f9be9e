// Stands in for the banner ad builder of the maker's in-house ad library (not served):
// no ad ever loads, the container is left as it is.
package com.dallavan.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdBannerBuilder {

    public AdBannerBuilder(Context context, FrameLayout container) {
    }

    public static AdBannerBuilder create(Context context, FrameLayout container) {
        return new AdBannerBuilder(context, container);
    }

    public AdBannerBuilder setAdUnitId(String adUnitId) {
        return this;
    }

    public AdBannerBuilder setAdSize(AdSize adSize) {
        return this;
    }

    public AdBannerBuilder build() {
        return this;
    }

    public void load() {
    }
}
