/*
 * Stand-in for the Google Mobile Ads SDK's AdActivity, which no package registry serves: it shows
 * the interstitial that InterstitialAd.show() opened, as plain text, and reports the ad closed when
 * the user leaves it.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public final class AdActivity extends Activity {
    static InterstitialAd showing;

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing;
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.YELLOW);
        view.setText(ad.shownAdText);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            showing = null;
            ad.onClosed();
        }
    }
}
