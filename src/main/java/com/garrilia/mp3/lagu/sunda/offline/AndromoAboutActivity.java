/*
 * Builds a static information screen. On Lollipop and later it first tints the status bar with the
 * theme's resolved colorPrimaryDark, then inflates the layout, installs the toolbar as the action
 * bar, fills the text views from formatted string resources and sets which sections are shown or
 * hidden. Every view lookup is null-checked, so a layout without a given view just skips that
 * section. The up arrow closes the screen.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int colorPrimaryDark;
		// setStatusBarColor exists only from API 21, and it has an effect only once
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added to the window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			colorPrimaryDark = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
			window.setStatusBarColor(colorPrimaryDark);
		}

		// Must run before any findViewById call below, or those lookups return null and every
		// section is skipped.
		setContentView(R.layout.about_layout);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			// Only logged; if getSupportActionBar then returns null, the title and up-arrow setup
			// below is skipped.
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		// Configure the ActionBar and set its title
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Shown with the up arrow, and the last call sets the title "About <app name>".
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.invalidateOptionsMenu();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Display the app version
		TextView appVersion = (TextView) findViewById(R.id.app_version);
		if (appVersion != null) {
			String version = VersionUtils.getVersionName(this);
			// Html.fromHtml makes any markup in the string resource render as styled text instead
			// of showing as literal tags.
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
		}

		// Developed by
		TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			// The developer name is wrapped in bold tags before formatting, so after fromHtml only
			// the name appears bold.
			appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		// Build version and number
		TextView view = (TextView) findViewById(R.id.build_version);
		if (view != null) {
			// Plain getString with no HTML parsing, so the fixed build string is shown exactly as
			// given.
			view.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		// Copyright
		view = (TextView) findViewById(R.id.copyright);
		if (view != null) {
			final String year = "2019";
			view.setText(getString(R.string.about_dialog_copyright, year));
		}

		// Notify user about anonymous usage analytics
		View section = findViewById(R.id.analytics_notice);
		if (section != null) {
			// Checked once at creation, so changing the analytics setting while this screen is
			// open does not update the notice.
			section.setVisibility(AnalyticsUtils.isEnabled() ? View.VISIBLE : View.GONE);
		}

		// Separator bar
		section = findViewById(R.id.about_separator);
		if (section != null) {
			section.setVisibility(View.VISIBLE);
		}

		// "About Andromo" button
		section = findViewById(R.id.about_andromo);
		if (section != null) {
			// The three branding sections and the custom text below are always hidden, whatever
			// the layout sets by default.
			section.setVisibility(View.GONE);
		}

		// Andromo Logo
		section = findViewById(R.id.andromo_logo);
		if (section != null) {
			section.setVisibility(View.GONE);
		}

		// Andromo Banner
		section = findViewById(R.id.andromo_banner);
		if (section != null) {
			section.setVisibility(View.GONE);
		}

		// Custom Text
		view = (TextView) findViewById(R.id.custom_text);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
		// screen, and the result of super is still returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		String activityName = "About ";
		activityName += getString(R.string.app_name);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
