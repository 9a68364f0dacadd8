/*
 * Checks the launcher's first and later starts. The first test expects the splash gone, four
 * labelled tabs, the home fragment and a conditions dialog, plus a phone id that a second build of
 * the activity keeps without showing the dialog again. The second follows the splash image from
 * the logo to one of five random images and shows that back during the splash keeps the tab
 * manager from being built. The third shows that a stored language other than the current one
 * empties the health tips table and rewrites the stored language.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import ch.draveren.db.HealthTipsDAO;
import ch.draveren.fragment.HomeFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's start. */
public class StartTest extends AppTest {

    @Test
    public void splashPassesToFourTabsAndHomeWithConditionsOnce() {
        assertEquals(View.GONE, app.findViewById(R.id.splashscreen).getVisibility());
        TabWidget tabs = (TabWidget) app.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] labels = { "Health", "DRAVEREN advantage", "Customer service", "My profile" };
        for (int i = 0; i < 4; i++)
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
        assertTrue(current() instanceof HomeFragment);
        assertEquals("Competition", ((TextView) view(R.id.title)).getText().toString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.conditions_text), shadowOf(dialog).getMessage().toString());
        // The id read here is compared again after the second start; only its length is fixed by
        // the test.
        String phoneId = Draveren.getPhoneId();
        assertEquals(36, phoneId.length());

        // A second start shows no dialog and keeps the phone id.
        ShadowDialog.reset();
        // The dialog record was cleared just before, so a null afterwards proves that this second
        // start showed no dialog.
        Robolectric.buildActivity(Draveren.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(phoneId, Draveren.getPhoneId());
    }

    @Test
    public void splashShowsTheLogoThenARandomImage() {
        // A separate activity is built because the shared app has already passed its splash.
        ActivityController<Draveren> controller = Robolectric.buildActivity(Draveren.class).setup();
        Draveren second = controller.get();
        ImageView splash = (ImageView) second.findViewById(R.id.splashscreen);
        assertEquals(R.drawable.logo_big, shadowOf(splash.getDrawable()).getCreatedFromResId());
        // Two virtual seconds are enough for the logo to swap to a random image but not for the
        // tabs, hence tabManager is still null below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int shown = shadowOf(splash.getDrawable()).getCreatedFromResId();
        assertTrue(shown == R.drawable.splash1 || shown == R.drawable.splash2 || shown == R.drawable.splash3
                || shown == R.drawable.splash4 || shown == R.drawable.splash5);
        assertNull(second.tabManager);

        // Back during the splash ends the activity, and the splash does not go on to the tabs.
        second.onBackPressed();
        // The activity is destroyed before the looper runs on. Any splash step still pending then
        // gets its chance to run, and tabManager staying null shows that it did not build the
        // tabs.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(second.tabManager);
    }

    @Test
    public void languageChangeClearsStoredData() throws Exception {
        // Waits until tips are stored, so that a count of 0 after the restart proves they were
        // cleared, not merely not yet loaded.
        waitFor(() -> new HealthTipsDAO(app).getCount() > 0);
        SharedPreferences phone = app.getSharedPreferences("phone", Context.MODE_PRIVATE);
        // "de" differs from the running "en" locale, so the next start sees a language change.
        phone.edit().putString("lang", "de").commit();
        Robolectric.buildActivity(Draveren.class).setup();
        assertEquals(0, new HealthTipsDAO(app).getCount());
        // After the restart the language is back to "en" and firstStart reads false.
        assertEquals("en", phone.getString("lang", ""));
        assertFalse(phone.getBoolean("firstStart", true));
    }
}
