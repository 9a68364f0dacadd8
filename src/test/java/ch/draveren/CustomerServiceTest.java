/*
 * Drives the customer service tab through its menu rows, the agency list, the map and the search,
 * and the agency detail screen. Each check looks at which fragment ends on top of the back stack
 * and which intents the app starts. The agency data comes from the server started in AppTest,
 * whose feed holds two agencies. Dialogs are confirmed through ShadowDialog, and started
 * activities are taken one by one from the app's shadow in start order.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.fragment.health.LocationFragment;
import ch.draveren.fragment.service.AgencyDetailsFragment;
import ch.draveren.fragment.service.AgencyFragment;
import ch.draveren.fragment.service.ChangeAddressFragment;
import ch.draveren.fragment.service.CustomerServiceFragment;
import ch.draveren.fragment.service.FeedbackFragment;
import ch.draveren.fragment.service.GetConsultationFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The customer service menu, the agencies and "my agency". */
public class CustomerServiceTest extends AppTest {

    static void clickRow(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter for that position.
        // Rows off screen can be clicked this way too, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Confirms the latest dialog with its positive button. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The intent inside the chooser the app started last. */
    private Intent chosen() {
        // Mail and share actions start a chooser; the intent the user would pick sits in its
        // EXTRA_INTENT extra.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens row 0 (list), 1 (map) or 2 (search) of the agency menu from the Customer service tab. */
    private void openAgencies(int row) {
        touchTab(2);
        clickRow(view(R.id.serviceListView), 0);
        ((LinearLayout) view(R.id.quickActions)).getChildAt(2 * row).performClick();
        idle();
    }

    private ListView loadedList(int id) throws Exception {
        // Agencies load in the background, so the test polls until the fragment has a view and its
        // list has an adapter.
        waitFor(() -> current().getView() != null && ((ListView) view(id)).getAdapter() != null);
        return view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void menuOpensItsScreens() {
        Class<?>[] screens = { AgencyFragment.class, GetConsultationFragment.class, ChangeAddressFragment.class,
                FeedbackFragment.class };
        // Each round returns to the tab first, so every row is clicked from a fresh menu. The
        // specify container is expected to be invisible while no agency has been chosen in this
        // test.
        for (int i = 0; i < screens.length; i++) {
            touchTab(2);
            assertTrue(current() instanceof CustomerServiceFragment);
            assertEquals(View.INVISIBLE, view(R.id.specify_container).getVisibility());
            clickRow(view(R.id.serviceListView), i);
            assertEquals(screens[i], current().getClass());
        }
        // The find_agency button on the menu leads to the same agency screen as the first row.
        touchTab(2);
        view(R.id.find_agency).performClick();
        assertTrue(current() instanceof AgencyFragment);
    }

    @Test
    public void myAgencyIsStoredReportedAndShownInTheMenu() throws Exception {
        // Clearing the log first means the later contains check only sees requests made by this
        // test.
        server.clearLog();
        openAgencies(0);
        clickRow(loadedList(R.id.hcListView), 0);
        assertEquals("Agency Basel", text(R.id.hcSubTitle));
        // The first tap on the detail screen stores the agency, relabels the button and reports
        // the choice to the server.
        view(R.id.specify_my_agency).performClick();
        assertEquals(app.getString(R.string.Find_new_agency), text(R.id.specify_my_agency));
        SharedPreferences agency = app.getSharedPreferences("my_agency", Context.MODE_PRIVATE);
        assertEquals("303", agency.getString("id", ""));
        assertEquals("basel@agencies.example", agency.getString("email", ""));
        // The report carries the device's phone id and the agency id, which matches the id stored
        // in the preferences.
        String report = "/swissclick/default_agency.php?phone_id=" + Draveren.getPhoneId() + "&agency_id=303";
        // The report is sent in the background, so the test waits until it appears in the server
        // log.
        waitFor(() -> server.log().contains(report));
        // A second tap looks for another agency.
        view(R.id.specify_my_agency).performClick();
        assertTrue(current() instanceof AgencyFragment);

        // Back on the menu, the stored agency fills the specify container and the find button's
        // label changes.
        touchTab(2);
        assertEquals(View.VISIBLE, view(R.id.specify_container).getVisibility());
        assertEquals("Agency Basel", text(R.id.my_agency_info));
        assertEquals(app.getString(R.string.Find_new_agency), text(R.id.find_agency));
        view(R.id.my_agency_tel).performClick();
        // Calling asks for confirmation first; only the positive button starts the call intent.
        confirm();
        assertEquals("tel:+41 61 000 30 21", shadowOf(app).getNextStartedActivity().getDataString());
        view(R.id.my_agency_mail).performClick();
        assertEquals("basel@agencies.example", chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        view(R.id.specify).performClick();
        assertTrue(current() instanceof AgencyDetailsFragment);
        assertEquals("Agency Basel", text(R.id.hcSubTitle));
    }

    @Test
    public void agencyDetailsCallMailMapConsultationAndShare() throws Exception {
        openAgencies(0);
        ListView list = loadedList(R.id.hcListView);
        // The feed has two agencies, and row 1 is the second of them.
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 1);
        assertEquals("Agency Lausanne", text(R.id.hcSubTitle));
        assertEquals("Agency Lausanne\nAvenue de la Gare 12\n1003 Lausanne", text(R.id.address));
        assertEquals("+41 21 000 30 32", text(R.id.fax));
        // The opening hours are checked with contains because the field holds more than this one
        // line.
        assertTrue(text(R.id.openingHours).contains("Tue and Thu 09:00-17:00"));
        // This agency is not the stored one, so the button offers to set it.
        assertEquals(app.getString(R.string.svc_set_my_agency), text(R.id.specify_my_agency));

        view(R.id.phone).performClick();
        confirm();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+41 21 000 30 31", call.getDataString());
        view(R.id.email).performClick();
        assertEquals("lausanne@agencies.example", chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Share menu: mail, share text, address book.
        String[] actions = { Intent.ACTION_SEND, Intent.ACTION_SEND, Intent.ACTION_INSERT };
        // Items 0 and 1 open a chooser and are unwrapped through EXTRA_INTENT; item 2 starts the
        // contacts insert intent directly.
        for (int i = 0; i < 3; i++) {
            view(R.id.hcShareBtn).performClick();
            idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            Intent inner = i < 2 ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
            assertEquals(actions[i], inner.getAction());
            if (i == 1)
                assertEquals("Agency Lausanne\nAvenue de la Gare 12\n1003 Lausanne", inner.getStringExtra(Intent.EXTRA_TEXT));
            if (i == 2)
                assertEquals("Agency Lausanne", inner.getStringExtra(ContactsContract.Intents.Insert.NAME));
        }

        view(R.id.open_map).performClick();
        assertTrue(current() instanceof LocationFragment);
        // The map screen receives the agency's coordinates and name as its arguments.
        assertEquals(46.517, current().getArguments().getDouble("lat"), 1e-9);
        assertEquals("Agency Lausanne", current().getArguments().getString("title"));
        // Going back returns to the detail screen, so its consultation button can be clicked.
        app.onBackPressed();
        view(R.id.get_consultation).performClick();
        assertTrue(current() instanceof GetConsultationFragment);
    }

    @Test
    public void mapAndSearchOpenAgencyDetails() throws Exception {
        openAgencies(1);
        // The map lives in a framework MapFragment, so it is looked up through the activity's
        // framework fragment manager, not the support one.
        GoogleMap map = ((MapFragment) app.getFragmentManager().findFragmentById(R.id.mapf)).getMap();
        // The markers appear only after the agencies have loaded, in feed order.
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("Agency Basel", map.getMarkers().get(0).getTitle());
        // Tapping the info window of the second marker opens that agency's details.
        map.performInfoWindowClick(map.getMarkers().get(1));
        assertEquals("Agency Lausanne", text(R.id.hcSubTitle));

        openAgencies(2);
        ListView list = loadedList(R.id.healthCentersListView);
        assertEquals(2, list.getAdapter().getCount());
        EditText search = view(R.id.searchCenter);
        assertEquals(app.getString(R.string.Find_agency), search.getHint().toString());
        // The filter runs on Enter and ignores case: the upper-case text still matches exactly one
        // of the two rows.
        search.setText("LAUS");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The list is looked up again after the search before its rows are counted.
        list = view(R.id.healthCentersListView);
        assertEquals(1, list.getAdapter().getCount());
        clickRow(list, 0);
        assertEquals("Agency Lausanne", text(R.id.hcSubTitle));
    }
}
