/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no package registry serves. It
 * loads without a network: a request for an ad unit gives a test ad (non-personalized when the
 * request's AdMob extras say "npa" = "1"), no ad unit fails as an invalid request. show() opens
 * AdActivity with the ad; closing that activity closes the ad. Listener calls come on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private String loadedAdText;
    String shownAdText;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
                boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
                loadedAdText = nonPersonalized ? "Test ad (non-personalized)" : "Test ad";
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loadedAdText != null;
    }

    /** Shows the loaded ad once; without one it does nothing. */
    public void show() {
        if (loadedAdText == null) {
            return;
        }
        shownAdText = loadedAdText;
        loadedAdText = null;
        AdActivity.showing = this;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        adListener.onAdOpened();
    }

    void onClosed() {
        adListener.onAdClosed();
    }
}
