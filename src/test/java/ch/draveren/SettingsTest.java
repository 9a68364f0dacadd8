/*
 * Tests that the options menu starts the settings activity and that its preference fragment holds
 * the "getLocation" check box. The box is checked by default, and unchecking it writes false to
 * the default shared preferences. A second test stores that setting as false before opening the
 * health centers list, then expects the GPS-disabled toast and a list that still fills with two
 * rows.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import ch.draveren.fragment.health.HealthCentersListFragment;
import ch.draveren.settings.SettingsActivityHC;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the "getLocation" setting. */
public class SettingsTest extends AppTest {

    @Test
    public void menuOpensSettingsWithTheLocationCheckBox() {
        // The handler must report the menu item as consumed. The activity it starts is only
        // recorded on the shadow, so the intent is read back from there.
        assertTrue(app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivityHC.class.getName(), started.getComponent().getClassName());

        // The recorded intent is replayed into a fresh activity, so the preference fragment is
        // built from what the menu actually sent.
        SettingsActivityHC settings = Robolectric.buildActivity(SettingsActivityHC.class, started).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference check = (CheckBoxPreference) fragment.findPreference("getLocation");
        assertTrue(check.isChecked());
        check.setChecked(false);
        // The default of true in getBoolean makes this assert fail if the key had never been
        // written, so it proves the check box stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("getLocation", true));
    }

    @Test
    public void aScreenThatUsesLocationToastsWhenItIsOff() throws Exception {
        // commit rather than apply, so the value is written before the list screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("getLocation", false).commit();
        android.os.Bundle args = new android.os.Bundle();
        // The list fragment takes its type filter from the "hcType" int array; here it holds the
        // single type 1.
        args.putIntArray("hcType", new int[] { 1 });
        app.tabManager.navigateTo(HealthCentersListFragment.class, "list", args);
        // The toast is shown asynchronously, so the test blocks until any toast exists before
        // comparing its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.gps_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((android.widget.ListView) view(R.id.hcListView)).getAdapter().getCount());
    }
}
