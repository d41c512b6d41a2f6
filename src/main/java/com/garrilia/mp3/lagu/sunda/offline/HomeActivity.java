package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped. It is the parent the
 * audio screens name in R.array.activity_000_classes, and its menu opens the About screen. Opening
 * an audio screen shows a loaded interstitial over it.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_layout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return null;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        String screen = getResources().getStringArray(R.array.home_screen_classes)[position];
        startActivity(new Intent().setClassName(this, screen));
        // A loaded interstitial shows over the screen just opened.
        AdManager.getInterstitialHelper().show(this);
    }
}
