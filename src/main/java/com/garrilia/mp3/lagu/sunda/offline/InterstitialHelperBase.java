package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A full-screen ad. While one shows, a helper asks AudioService to pause (PAUSE_IF_PLAYING) and
 * this base records the item whose PAUSED state the service then broadcasts, so the helper can ask
 * for it to play again (PLAY_IF_PAUSED) once the ad closes.
 */
abstract class InterstitialHelperBase {
    /** The context the ad was shown from, while it shows. */
    Context activeContext;
    /** Whether AudioService could be started when the ad was shown. */
    boolean audioServiceExists;
    /** Set while the PAUSED broadcast that answers PAUSE_IF_PLAYING is awaited. */
    boolean awaitingAudioPause;
    /** The AudioItem the service paused for the ad, or null when nothing was playing. */
    Parcelable pausedAudioItem;
    LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioReceiver;

    protected abstract boolean isAvailable();

    protected abstract boolean initialize(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void release();

    /** Drops a loaded ad, so the next show needs a fresh initialize; nothing to drop here. */
    protected void reset() {
    }

    /** Called when the shown ad has closed and audio has been seen to. */
    protected void onInterstitialClosed() {
    }

    /** Called when the ad failed to load and was dropped. */
    protected void onInterstitialFailed() {
    }

    /** Listens on broadcastManager for AudioService's state broadcasts. */
    final void registerAudioReceiver() {
        if (audioReceiver == null) {
            audioReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (awaitingAudioPause && AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                        pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                        awaitingAudioPause = false;
                    }
                }
            };
            broadcastManager.registerReceiver(audioReceiver, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED));
        }
    }

    final void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }
}
