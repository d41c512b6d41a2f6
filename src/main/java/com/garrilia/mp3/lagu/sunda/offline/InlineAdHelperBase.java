package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad shown inside a screen's layout (banner, inline, native or reward). A helper that has no ad
 * refuses: attachToGroup returns false and leaves the group as it was.
 */
abstract class InlineAdHelperBase {
    /** The ad size of a content ad, a banner across the screen. */
    static final int SIZE_BANNER = 0;

    protected abstract boolean isAvailable();

    protected abstract boolean attachView(Activity activity, View view);

    protected abstract int getAdType();

    /** Adds the ad to parentView; false when no ad was attached. */
    public abstract boolean attachToGroup(Activity activity, ViewGroup parentView, int adSize);
}
