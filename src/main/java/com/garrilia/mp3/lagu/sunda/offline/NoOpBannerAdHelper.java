/*
 * Stands in as a banner provider that reports itself unavailable and attaches nothing, returning
 * AdType.NONE as its type.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerAdHelper extends InlineAdHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }
    
    @Override
    protected final boolean attachView(Activity activity, View view) {
        return false;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    /**
     * Ignores the parent view and size and returns false, so nothing is ever added to the group.
     */
    @Override
    public final boolean attachToGroup(Activity activity, ViewGroup parentView, int adSize) {
        return false;
    }
}
