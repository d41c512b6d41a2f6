package com.garrilia.mp3.lagu.sunda.offline;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences fragment whose overridden a() is empty, so it adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
	}
}
