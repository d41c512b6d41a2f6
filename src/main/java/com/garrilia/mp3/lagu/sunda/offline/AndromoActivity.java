package com.garrilia.mp3.lagu.sunda.offline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * Base of the app's screens. A screen supplies its content view, whether it has a toolbar, its
 * parent screens and its analytics names; the base sets up the window and toolbar, shows the up
 * arrow when a parent can be reached, takes "up" back to that parent and asks the screen to load
 * its ads once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // Time after onCreate at which onDelayedAdLoad runs.
    static final long AD_LOAD_DELAY_MILLIS = 1000L;

    protected Toolbar toolbar;

    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Kind of screen, as analytics names it, e.g. "Audio". */
    protected abstract String getActivityTypeForAnalytics();

    /** Title of this screen, as analytics names it. */
    protected abstract String getActivityTitleForAnalytics();

    /** A detail screen goes back to where it was opened from instead of to its parent. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate before any view is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the status bar itself; otherwise the theme's colorPrimaryDark is used. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one may go up to, first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /** Whether "up" can reach a parent screen, so the toolbar shows the up arrow. */
    protected abstract boolean isParentReachable();

    /**
     * Called with the colours taken from the toolbar's artwork. The base has no artwork, so it
     * never calls this; a screen that has some calls it.
     */
    protected void onToolbarSwatchReady(int vibrantRGB, int lightVibrantRGB) {
    }

    /**
     * Runs once, AD_LOAD_DELAY_MILLIS after onCreate: loads an interstitial when none is loaded;
     * screens attach their own ads here too.
     */
    public void onDelayedAdLoad() {
        InterstitialHelperBase interstitial = AdManager.getInterstitialHelper();
        if (!interstitial.isLoaded())
            interstitial.initialize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once the screen has inflated its own items. With
     * addAbout the base adds the item that opens the About screen.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAbout) {
        if (addAbout)
            inflater.inflate(R.menu.andromo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isDetailActivity()) {
                    finish();
                    return true;
                }
                if (isParentReachable()) {
                    Intent parentIntent = new Intent().setClassName(this, findParentClassName());
                    parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(parentIntent);
                    finish();
                    return true;
                }
                break;
            case R.id.about:
                startActivity(new Intent().setClassName(this, getPackageName() + ".AndromoAboutActivity"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of getParentClassNamesArray() that the manifest declares, or null. */
    String findParentClassName() {
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
        }
        return null;
    }

    /**
     * Answers isParentReachable for one screen class and keeps the answer, so the manifest is read
     * once per class. Screens of the "material" style go up with the toolbar's up arrow; no other
     * style does.
     */
    static class ParentReachability {
        private Boolean reachable;

        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null)
                reachable = "material".equals(navigationStyle) && activity.findParentClassName() != null;
            return reachable;
        }
    }
}
