/*
 * Stands in as an interstitial provider that is never available: each query returns false, the
 * type is AdType.NONE and release is empty.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;

public final class StubInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }
    
    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
    
    /**
     * Returns false without touching the activity, so a caller's show request always ends as not
     * shown.
     */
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
