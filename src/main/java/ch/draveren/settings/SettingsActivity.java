/*
 * Loads the app's preference screen straight into this activity through the older
 * PreferenceActivity call. The annotation only silences the deprecation warning for that call.
 */
package ch.draveren.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ch.draveren.R;

/**
 * Settings screen for devices before API 11, which have no preference fragments.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
