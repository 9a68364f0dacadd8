/*
 * Walks the health menu: each list row opens its screen and back returns to the menu, one quick
 * action opens the appointment form and another calls Santé24 after confirmation. The Santé24 page
 * loads its English asset page and offers a call and the message form. First aid lists the
 * emergency numbers, each needing confirmation before it is called, and shows two English asset
 * pages. back() presses back and then lets the navigation settle.
 */
package ch.draveren.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import ch.draveren.R;
import ch.draveren.fragment.health.AppointmentFragment;
import ch.draveren.fragment.health.EmergencyABCDFragment;
import ch.draveren.fragment.health.EmergencyNumbersFragment;
import ch.draveren.fragment.health.EmergencyQuestionsFragment;
import ch.draveren.fragment.health.FirstAidFragment;
import ch.draveren.fragment.health.HealthCentersFragment;
import ch.draveren.fragment.health.HealthtipsFragment;
import ch.draveren.fragment.health.Sante24FormFragment;
import ch.draveren.fragment.health.Sante24Fragment;

import org.junit.Test;

/** Health menu, Santé24 page and first aid. */
public class HealthMenuTest extends Screens {

    /**
     * The Santé24 number; it is also the first entry in the emergency numbers.
     */
    private static final String SANTE24 = "tel:0041444048686";

    private void back() {
        app.onBackPressed();
        settle();
    }

    private String page(int webViewId) {
        return shadowOf((WebView) view(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void healthMenuOpensItsScreensAndCallsSante24() {
        touchTab(0);
        // Screens in the same order as the menu rows 0 to 3.
        Class<?>[] screens = { HealthtipsFragment.class, Sante24Fragment.class, HealthCentersFragment.class,
                FirstAidFragment.class };
        for (int i = 0; i < screens.length; i++) {
            row(R.id.healthListView, i);
            assertEquals(screens[i], current().getClass());
            back();
        }
        action(R.id.healthQuickActions, 0);
        assertTrue(current() instanceof AppointmentFragment);
        back();
        action(R.id.healthQuickActions, 2);
        // After confirmation the number is called directly with ACTION_CALL, not only dialled.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(SANTE24, call.getDataString());
    }

    @Test
    public void sante24PageCallsAndOpensTheMessageForm() {
        touchTab(0);
        row(R.id.healthListView, 1);
        // The English page is loaded because the app runs in English.
        assertEquals("file:///android_asset/html/draveren_en.html", page(R.id.sante24WebView));
        action(R.id.sante24QuickActions, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SANTE24, started().getDataString());
        action(R.id.sante24QuickActions, 2);
        assertTrue(current() instanceof Sante24FormFragment);
    }

    @Test
    public void firstAidCallsEmergencyNumbersAfterConfirmingAndShowsItsPages() {
        touchTab(0);
        row(R.id.healthListView, 3);
        row(R.id.FirstAidMenuView, 0);
        assertTrue(current() instanceof EmergencyNumbersFragment);
        // Numbers in the order of the list rows.
        String[] numbers = { "0041444048686", "112", "117", "118", "144", "1414", "140" };
        for (int i = 0; i < numbers.length; i++) {
            row(R.id.emegencyNumbersView, i);
            assertEquals(app.getString(R.string.Did_you_really_mean_to_call_this_emergency_number), shadowOf(dialog()).getTitle());
            press(AlertDialog.BUTTON_NEGATIVE);
            // Cancelling the confirmation starts no intent.
            assertNull(started());
            row(R.id.emegencyNumbersView, i);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("tel:" + numbers[i], started().getDataString());
        }
        back();
        row(R.id.FirstAidMenuView, 1);
        assertTrue(current() instanceof EmergencyQuestionsFragment);
        // Like the Santé24 page, the first aid pages are loaded as English asset pages.
        assertEquals("file:///android_asset/html/notfalls7_en.html", page(R.id.questionsWebView));
        back();
        row(R.id.FirstAidMenuView, 2);
        assertTrue(current() instanceof EmergencyABCDFragment);
        assertEquals("file:///android_asset/html/notfallsABCD_en.html", page(R.id.abcdWebView));
    }
}
