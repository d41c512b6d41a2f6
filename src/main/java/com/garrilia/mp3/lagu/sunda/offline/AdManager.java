package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;

/**
 * Chooses the ad helpers when the application starts.
 */
final class AdManager {
    private static InlineAdHelperBase inlineAdHelper;
    private static InterstitialHelperBase interstitialHelper;

    private AdManager() {
    }

    /** AdMob interstitials when an ad unit is set in ads.xml; no inline ad network is built in. */
    static void initialize() {
        Context context = AndromoApplication.getContext();
        String unitId = context.getString(R.string.admob_interstitial_unit_id);
        interstitialHelper = unitId.isEmpty() ? new NoOpInterstitialHelper() : new AdMobInterstitialHelper(unitId);
        inlineAdHelper = new NoOpInlineAdHelper();
    }

    static InlineAdHelperBase getInlineAdHelper() {
        return inlineAdHelper;
    }

    static InterstitialHelperBase getInterstitialHelper() {
        return interstitialHelper;
    }
}
