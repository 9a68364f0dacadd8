/*
 * Base for the advantage tests, with helpers that tap list rows and quick-action children, open
 * the exercise menu, wait for spinners and lists filled in the background, and read the location
 * handed to the current map page. Each tap helper idles after clicking, so the fragment change it
 * starts has run before the next view lookup.
 */
package ch.draveren.advantage;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import ch.draveren.AppTest;
import ch.draveren.R;

import java.lang.reflect.Method;

/** Taps through the DRAVEREN advantage tab as a user does. */
abstract class AdvantageBase extends AppTest {

    /** Taps row pos of the list view with the given id on the current screen. */
    protected void row(int listId, int pos) {
        ListView list = view(listId);
        // performItemClick needs a row view; one is built from the adapter, with pos serving as
        // both the position and the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    /** Taps child index of the quick-action layout with the given id (rows and lines alternate). */
    protected void quick(int layoutId, int index) {
        ((ViewGroup) view(layoutId)).getChildAt(index).performClick();
        idle();
    }

    /** Advantage tab -> Fitness -> Exercise. */
    protected void openExercise() {
        touchTab(1);
        row(R.id.advantagesListView, 2);
        // Child 2 is the second row of the quick actions, since divider lines sit at the odd
        // indexes.
        quick(R.id.fitnessQuickActions, 2);
    }

    /** Waits until the form's two spinners got their lists. */
    protected void waitForSpinners(int first, int second) throws Exception {
        waitFor(() -> ((Spinner) view(first)).getAdapter() != null && ((Spinner) view(second)).getAdapter() != null);
    }

    /** Waits until the list view with the given id on the current screen got its rows. */
    protected ListView waitForList(int listId) throws Exception {
        // The fragment's view is checked first, so the list is looked up only once the current
        // screen has a view.
        waitFor(() -> current().getView() != null && ((ListView) view(listId)).getAdapter() != null);
        return view(listId);
    }

    /** What the map page of the current LocationFragment gets from its "android" JS interface. */
    protected String mapLocation() throws Exception {
        Object js = shadowOf((WebView) view(R.id.webView)).getJavascriptInterface("android");
        // The interface object's method is reached by reflection and made accessible, so it can be
        // invoked even when its class is not public.
        Method get = js.getClass().getMethod("getObjectLocation");
        get.setAccessible(true);
        return (String) get.invoke(js);
    }
}
