/*
 * Wraps a Google Mobile Ads interstitial for the shared helper base. initialize creates the ad for
 * the stored unit ID, attaches a listener and starts an asynchronous load. show displays a loaded
 * ad after asking AudioService to pause playback. The close callback asks the service to resume
 * the item recorded in pausedAudioItem. show sets the inherited fields activeContext,
 * audioServiceExists and awaitingAudioPause, and onAdClosed reads and clears them. After a close
 * or a failed load the ad reference is null, so initialize must run again before show can succeed.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * A null value means no ad is held. Load failure, close, release and reset all set it back to
     * null, which makes isLoaded false.
     */
    InterstitialAd interstitialAd;
    private String unitId;
    
    public AdMobInterstitialHelper(String baseUnitId) {
        unitId = baseUnitId;
    }
    
    /**
     * Returns the builder untouched when it is null or the list is empty; otherwise each ID is
     * added in list order. A null list throws when the builder is non-null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDeviceIds) {
        if (builder != null && !testDeviceIds.isEmpty()) {
            for (int i = 0; i < testDeviceIds.size(); i++) {
                String id = testDeviceIds.get(i);
                builder.addTestDevice(id);
            }
        }
        
        return builder;
    }
    
    /**
     * A new request is built for every load, so a change in consent takes effect on the next
     * initialize.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
        List<String> testDeviceIds = "".isEmpty()?new ArrayList<String>():Arrays.asList("".split("\\s*,\\s*"));
        builder = addTestDevices(builder, testDeviceIds);
        // Without consent, ask for non-personalized ads
        if (!AppInitializer.hasPersonalizedAdsConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }
    
    @Override
    protected final boolean isAvailable() {
        return true;
    }
    
    @Override
    protected final boolean initialize(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            new StringBuilder("initializeInterstitial: AdMob unitID - ").append(this.unitId);
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(unitId);
            if (interstitialAd == null) {
                return false;
            } else {
                if (!interstitialAd.isLoaded()) {
                    AdRequest request = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdLoaded() {
                            if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId)) {
                                ;
                            }
        
                        }
        
                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId)) {
                                ;
                            }
        
                            // Dropping the failed ad makes show return false until initialize
                            // builds a new one; the base is then notified.
                            interstitialAd = null;
                            onInterstitialFailed();
                        }
        
                        @Override
                        public final void onAdClosed() {
                            interstitialAd = null;
                            // The context is the one show stored. It is non-null only while an ad
                            // that show started is on screen.
                            Context context = activeContext;
                            if (context != null && audioServiceExists) {
                                unregisterAudioReceiver();
                                // pausedAudioItem is non-null only if something was recorded as
                                // paused while the ad was up, so only that case sends
                                // PLAY_IF_PAUSED with the item and then clears it.
                                if (pausedAudioItem != null) {
                                    Intent startIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    startIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUDIO_ITEM", pausedAudioItem);
                                    context.startService(startIntent);
                                    pausedAudioItem = null;
                                } else {
                                    // No item was paused, so the flag set in show is cleared here
                                    // instead.
                                    awaitingAudioPause = false;
                                }
                            }

                            // Cleared before onInterstitialClosed, so the base sees no active
                            // context when it reacts to the close.
                            activeContext = null;
                            onInterstitialClosed();
                        }
        
                        @Override
                        public final void onAdOpened() {
                            if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId)) {
                                ;
                            }
        
                        }
                    });
                    // The load finishes later; its result arrives only through the listener above,
                    // so isLoaded stays false until onAdLoaded has fired.
                    interstitialAd.loadAd(request);
                }
        
                return true;
            }
        }
    }
    
    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean show(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(this.unitId);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            activeContext = activity;
            registerAudioReceiver();
            awaitingAudioPause = true;
            // Pausing is requested before the ad is shown, so audio does not play over the
            // interstitial.
            Intent startIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // startService returns null when no matching service exists, which sets the flag to
            // false.
            audioServiceExists = activity.startService(startIntent) != null;
            new StringBuilder("Audio service exists: ").append(audioServiceExists);
            // With no service, the listening state set just above is undone, and onAdClosed will
            // then skip the resume step.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                activeContext = null;
                awaitingAudioPause = false;
                unregisterAudioReceiver();
            }
            interstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void release() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
