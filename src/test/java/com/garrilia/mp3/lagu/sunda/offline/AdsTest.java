/*
 * Robolectric tests of the ad helpers and how they work with audio playback. Showing an
 * interstitial starts the audio service with PAUSE_IF_PLAYING. A paused-state broadcast received
 * while the ad is up is recorded, and closing the ad starts PLAY_IF_PAUSED with that item. The
 * tests also check ad personalization by consent, the ad shown when home opens an audio screen,
 * and that the no-op helpers refuse. Started services and activities are drawn in turn from the
 * shadow application's queues, so the order of the getNext calls matters.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Shared by the action, extra and class names checked below.
     */
    private static final String PREFIX = "com.garrilia.mp3.lagu.sunda.offline.";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Records started services and activities; each getNext call removes one and gives null once
     * none are left.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Initializes and shows the chosen interstitial; returns the opened ad screen. */
    private ActivityController<AdActivity> showInterstitial(InterstitialHelperBase helper) {
        assertTrue(helper.initialize(activity));
        // Runs the queued main-thread work, so loading has finished before show is asserted to
        // succeed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.show(activity));
        // Before the ad appears, show asks the audio service to pause.
        assertEquals(PREFIX + "audio.action.PAUSE_IF_PLAYING", app.getNextStartedService().getAction());
        return Robolectric.buildActivity(AdActivity.class, app.getNextStartedActivity()).setup();
    }

    private static String adText(ActivityController<AdActivity> ad) {
        // The test ad screen's first content child is a TextView whose text shows whether the ad
        // is personalized.
        ViewGroup content = ad.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void contentAdLayoutStaysEmptyAsTheInlineHelpersRefuse() {
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        AppInitializer.initContentAds(activity, layout);
        for (InlineAdHelperBase helper : new InlineAdHelperBase[] {new NoOpBannerAdHelper(),
                new NoOpInlineAdHelper(), new NoOpNativeAdHelper(), new NoOpRewardAdHelper()}) {
            // Each inline helper must refuse to attach, leaving the layout that initContentAds was
            // given without children.
            assertFalse(helper.attachToGroup(activity, layout, InlineAdHelperBase.SIZE_BANNER));
        }
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void interstitialPausesPlayingAudioWhileItShowsAndResumesItAfter() {
        InterstitialHelperBase helper = AdManager.getInterstitialHelper();
        ActivityController<AdActivity> ad = showInterstitial(helper);
        assertEquals("Test ad (non-personalized)", adText(ad));

        Bundle pausedItem = new Bundle();
        // Delivered synchronously, so the helper has recorded the paused item before the next
        // assertion.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", "Paused").putExtra(PREFIX + "extra.AUDIO_ITEM", pausedItem));
        // Recording the pause starts no service by itself.
        assertNull(app.getNextStartedService());

        ad.get().finish();
        // Destroying the ad screen triggers the resume, and it must carry the very same Bundle
        // object that was recorded.
        ad.destroy();
        Intent resume = app.getNextStartedService();
        assertEquals(PREFIX + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertSame(pausedItem, resume.getParcelableExtra(PREFIX + "extra.AUDIO_ITEM"));
        // After being shown, the helper no longer counts an ad as loaded.
        assertFalse(helper.isLoaded());
    }

    @Test
    public void openingAnAudioScreenFromHomeShowsTheInterstitialLoadedOnceHomeSettled() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advances the clock past the home screen's delayed ad load, so an ad is ready when the
        // list item is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndromoActivity.AD_LOAD_DELAY_MILLIS));
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 1, 1);
        assertEquals(PREFIX + "audio.action.PAUSE_IF_PLAYING", app.getNextStartedService().getAction());
        // The newest start comes first: the ad, over the screen just opened.
        assertEquals("Test ad (non-personalized)", adText(Robolectric.buildActivity(AdActivity.class, app.getNextStartedActivity()).setup()));
        // After the ad, the next started activity is the audio screen itself.
        assertEquals(PREFIX + "Audio592770", app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withConsentTheAdIsPersonalizedAndNothingPausedIsNotResumed() {
        // commit writes synchronously, so the consent is stored before the ad is requested.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("personalized_ads_consent", true).commit();
        ActivityController<AdActivity> ad = showInterstitial(AdManager.getInterstitialHelper());
        assertEquals("Test ad", adText(ad));
        ad.get().finish();
        ad.destroy();
        // No paused item was broadcast, so closing the ad starts nothing.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void aFailedLoadDropsTheAdAndTheOtherInterstitialHelpersRefuse() {
        AdMobInterstitialHelper admob = new AdMobInterstitialHelper("");
        assertTrue(admob.initialize(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the load has ended without an ad, and show returns false.
        assertNull(admob.interstitialAd);
        assertFalse(admob.show(activity));
        for (InterstitialHelperBase helper : new InterstitialHelperBase[] {new NoOpInterstitialHelper(),
                new EmptyInterstitialHelper(), new StubInterstitialHelper()}) {
            // With ||, the assertion fails if any of the three calls returns true.
            assertFalse(helper.initialize(activity) || helper.show(activity) || helper.isLoaded());
        }
        // None of these helpers started an ad screen.
        assertNull(app.getNextStartedActivity());
    }
}
