package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences fragment whose onCreatePreferences is empty, so it adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
