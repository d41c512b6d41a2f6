/*
 * Stands in as a native ad provider: it reports itself unavailable, attaches no view and gives
 * AdType.NONE as its type.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpNativeAdHelper extends InlineAdHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }
    
    @Override
    protected final boolean attachView(Activity activity, View inlineAdView) {
        return false;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    /**
     * Both arguments are ignored; false signals that nothing was placed in the parent view.
     */
    @Override
    public final boolean attachToGroup(Activity activity, ViewGroup parentView, int adSize) {
        return false;
    }
}
