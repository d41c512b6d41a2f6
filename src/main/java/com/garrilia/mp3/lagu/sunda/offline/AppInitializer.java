package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

/**
 * The ads a screen sets up: its content ad, a fresh interstitial after it comes back, and whether
 * the user consented to personalized ads (saved under "personalized_ads_consent" in the default
 * shared preferences by whatever asks for consent; without it ads are non-personalized).
 */
final class AppInitializer {
    private AppInitializer() {
    }

    /** Attaches what the chosen inline ad helper gives to the screen's content ad layout. */
    static void initContentAds(Activity activity, ViewGroup layout) {
        InlineAdHelperBase helper = AdManager.getInlineAdHelper();
        if (helper.isAvailable()) {
            helper.attachToGroup(activity, layout, InlineAdHelperBase.SIZE_BANNER);
        }
    }

    /** Drops a stale interstitial, so the next one shown is loaded afresh. */
    static void refresh() {
        AdManager.getInterstitialHelper().reset();
    }

    static boolean hasPersonalizedAdsConsent() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext()).getBoolean("personalized_ads_consent", false);
    }
}
