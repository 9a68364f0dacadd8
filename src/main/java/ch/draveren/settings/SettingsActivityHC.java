/*
 * Places a preference fragment as the whole content of the activity. The fragment inflates the
 * same preferences XML as the older settings activity.
 */
package ch.draveren.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import ch.draveren.R;

/**
 * Settings screen from API 11 on: the preferences are shown in a preference fragment.
 */
public class SettingsActivityHC extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every create. Using replace rather than add keeps at most one fragment in the
		// content view.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	/**
	 * Static nested, so the system can recreate it without an instance of the outer activity.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
