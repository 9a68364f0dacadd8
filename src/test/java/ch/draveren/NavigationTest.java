/*
 * Drives the app's tab navigation through its tab manager and checks the back stack, the Back key
 * and a menu's Home button, plus two lifecycle effects: a progress dialog that survives activity
 * recreation and a location screen that releases its listener on Back. Every test except the
 * rotation test works on the shared activity held in app. The rotation test builds its own
 * activity so that it has a controller it can recreate.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import ch.draveren.fragment.HomeFragment;
import ch.draveren.fragment.advantage.DraverenAdvantageFragment;
import ch.draveren.fragment.health.FirstAidFragment;
import ch.draveren.fragment.health.HealthFragment;
import ch.draveren.fragment.health.LocationFragment;
import ch.draveren.fragment.profile.MyProfileFragment;
import ch.draveren.helper.DownloadProgressDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Tabs, Back and the Home buttons. */
public class NavigationTest extends AppTest {

    @Test
    public void tabResetsTheStackAndBackStepsBack() {
        touchTab(0);
        assertTrue(current() instanceof HealthFragment);
        app.tabManager.navigateTo(FirstAidFragment.class, "first_aid", null);
        // Health on top of Home gives two entries, and pushing the first aid screen makes three:
        // Home, Health and first aid.
        assertEquals(3, app.tabManager.backStack.size());

        // Another tab resets the stack to Home and that tab.
        touchTab(3);
        // Touching tab 3 drops everything above Home and pushes the profile menu, so the stack
        // falls from 3 entries to 2.
        assertEquals(2, app.tabManager.backStack.size());
        assertTrue(current() instanceof MyProfileFragment);

        // Back pops the profile menu, leaving Home as the only entry.
        app.onBackPressed();
        assertTrue(current() instanceof HomeFragment);
        assertEquals(1, app.tabManager.backStack.size());
    }

    @Test
    public void homeButtonOfAMenuGoesBack() {
        touchTab(1);
        assertTrue(current() instanceof DraverenAdvantageFragment);
        view(R.id.homeBtn).performClick();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void aLoadingDialogOutlivesARotation() {
        // recreate() needs an ActivityController, so this test builds a separate activity. Five
        // seconds of main-looper time let its start-up posts run before the dialog is shown.
        ActivityController<Draveren> controller = Robolectric.buildActivity(Draveren.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DownloadProgressDialog loading = new DownloadProgressDialog("Loading data", "");
        loading.show(controller.get().getSupportFragmentManager(), "loading_dialog");
        idle();
        // recreate() destroys and rebuilds the activity as a rotation does. The dialog must
        // therefore be looked up through the new activity's fragment manager, under the same tag
        // it was shown with.
        controller.recreate();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("loading_dialog");
        assertEquals("Loading data", shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString());
        // The loader that showed it dismisses it when its data arrives.
        loading.dismiss();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("loading_dialog"));
    }

    @Test
    public void backFromAScreenThatUsesLocationEndsItsUpdates() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        app.tabManager.navigateTo(LocationFragment.class, "location", null);
        // While the screen is shown, exactly one update listener is registered with the shadow
        // location manager. Back must remove it, leaving the list empty.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        app.onBackPressed();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
