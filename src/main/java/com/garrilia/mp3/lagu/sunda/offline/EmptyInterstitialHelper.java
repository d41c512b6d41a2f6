/*
 * Stands in as an interstitial provider that never works: it reports itself unavailable, every
 * call fails or returns AdType.NONE, and release does nothing.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;

public final class EmptyInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }
    
    /**
     * Returns false for any activity, so callers treat setup as failed and never reach show.
     */
    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
    
    @Override
    protected final boolean show(Activity activity) {
        return false;
    }
    
    @Override
    protected final boolean isLoaded() {
        return false;
    }
    
    @Override
    protected final void release() {

    }
}
