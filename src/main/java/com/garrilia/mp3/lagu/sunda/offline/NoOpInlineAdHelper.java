/*
 * Stands in as an inline ad provider: it reports itself unavailable, never attaches a view and
 * gives AdType.NONE as its type.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpInlineAdHelper extends InlineAdHelperBase {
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
     * The parent view and ad size are unused; false tells the caller that no ad view was added.
     */
    @Override
    public final boolean attachToGroup(Activity activity, ViewGroup parentView, int adSize) {
        return false;
    }
}
