/*
 * Tests the health centre screens: the list sorted by distance from a faked location or by town
 * without one, the map with its markers and camera framing, the name search, and the same list
 * reused for agencies. It also covers the details screen (call, mail, link, set as my centre,
 * share menu), the location page that receives the centre through a JavaScript interface, and the
 * version-based sync of the local centre database. The helpers fake the last known location on
 * every provider, wait until a list has its adapter, read the centre passed in the current
 * screen's arguments, and read the map screen's private marker list by reflection.
 */
package ch.draveren.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.db.HealthCentersDAO;
import ch.draveren.domain.HealthCenter;
import ch.draveren.fragment.health.HealthCenterDetailsFragment;
import ch.draveren.fragment.health.HealthCentersListFragment;
import ch.draveren.fragment.health.HealthCentersMapFragment;
import ch.draveren.fragment.health.LocationFragment;
import ch.draveren.fragment.service.AgencyDetailsFragment;
import ch.draveren.task.HealthCentersLoader;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Health centres, centre details and the location screen. */
public class HealthCentresTest extends Screens {

    /** Health menu -> health centres -> entry (0 list, 2 map, 4 search). */
    private void openCentres(int entry) {
        touchTab(0);
        row(R.id.healthListView, 2);
        // Entry is the quick action position, per the comment above.
        action(R.id.quickActions, entry);
    }

    private void locateAt(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same location, so the result does not depend on which provider
        // the app asks.
        for (String provider : lm.getAllProviders()) {
            Location here = new Location(provider);
            here.setLatitude(lat);
            here.setLongitude(lon);
            shadowOf(lm).setLastKnownLocation(provider, here);
        }
    }

    private ListView list(int id) throws Exception {
        waitFor(() -> ((ListView) view(id)).getAdapter() != null);
        // settle() lets the rows be bound after the adapter arrives, before the caller reads them.
        settle();
        return view(id);
    }

    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private HealthCenter shownCentre() {
        // The details screens receive the centre as a serializable under the "healthCenter" key.
        return (HealthCenter) current().getArguments().getSerializable("healthCenter");
    }

    private GoogleMap map() {
        MapFragment fragment = (MapFragment) app.getFragmentManager().findFragmentById(R.id.mapf);
        // Returns null while the map fragment is not attached, so the waitFor conditions stay
        // false instead of throwing.
        return fragment == null ? null : fragment.getMap();
    }

    /** How many markers the map screen frames with its camera. */
    private int framed() throws Exception {
        // Reflection on the private "markers" field; renaming that field breaks this helper.
        Field markers = HealthCentersMapFragment.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return ((List<?>) markers.get(current())).size();
    }

    @Test
    public void listIsSortedByDistanceAndOpensCentreDetails() throws Exception {
        locateAt(47.37, 8.54);
        openCentres(0);
        // At these coordinates the Zürich centre comes before the Bern one.
        ListView list = list(R.id.hcListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Health Centre Zürich Stadelhofen", rowText(list, 0, R.id.title));
        // Distances are shown with a " Km" suffix.
        assertTrue(rowText(list, 0, R.id.distance).endsWith(" Km"));
        assertEquals("Health Centre Bern Station", rowText(list, 1, R.id.title));
        row(R.id.hcListView, 1);
        assertTrue(current() instanceof HealthCenterDetailsFragment);
        assertEquals("302", shownCentre().getId());
    }

    @Test
    public void mapShowsMarkersSwitchesToTheListAndOpensDetails() throws Exception {
        touchTab(0);
        row(R.id.healthListView, 2);
        // Switched before the centres arrive, the screen shows them when they come.
        ((ViewGroup) view(R.id.quickActions)).getChildAt(2).performClick();
        view(R.id.listBtn).performClick();
        view(R.id.mapBtn).performClick();
        assertTrue(current() instanceof HealthCentersMapFragment);
        waitFor(() -> map() != null && map().getMarkers().size() == 2);
        assertEquals("Health Centre Zürich Stadelhofen", map().getMarkers().get(0).getTitle());

        click(R.id.listBtn);
        assertEquals(2, list(R.id.healthCentersListView).getAdapter().getCount());
        click(R.id.mapBtn);
        assertEquals(2, map().getMarkers().size());
        // Both markers are included in the camera framing.
        assertEquals(2, framed());

        // Clicking a marker's info window opens the details of that centre.
        map().performInfoWindowClick(map().getMarkers().get(1));
        settle();
        assertTrue(current() instanceof HealthCenterDetailsFragment);
        assertEquals("Health Centre Bern Station", shownCentre().getName());

        // Back on the map, and the map opened anew.
        app.onBackPressed();
        settle();
        assertTrue(current() instanceof HealthCentersMapFragment);
        waitFor(() -> map() != null && map().getMarkers().size() == 2);
        app.onBackPressed();
        settle();
        action(R.id.quickActions, 2);
        waitFor(() -> map() != null && map().getMarkers().size() == 2);
        EditText search = view(R.id.searchCenter);
        // "BERN" matches "Bern", so the search ignores case; afterwards the camera frames only the
        // one match.
        search.setText("BERN");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, framed());
    }

    @Test
    public void searchByNameAndAgencyRowsOpenAgencyDetails() throws Exception {
        openCentres(4);
        EditText search = view(R.id.searchCenter);
        // The search entry opens with the search field focused.
        assertTrue(search.hasFocus());
        // Waiting for the list first means the search filters centres that have already loaded.
        list(R.id.healthCentersListView);
        search.setText("BERN");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = view(R.id.healthCentersListView);
        assertEquals(1, list.getAdapter().getCount());
        row(R.id.healthCentersListView, 0);
        assertEquals("302", shownCentre().getId());

        // The agency screens use the same list with the agency types.
        Bundle args = new Bundle();
        // The list takes the centre types to show from "hcType"; types 2 and 3 give the two
        // agencies.
        args.putIntArray("hcType", new int[] { 2, 3 });
        app.tabManager.navigateTo(HealthCentersListFragment.class, "agencies", args);
        assertEquals(2, list(R.id.hcListView).getAdapter().getCount());
        row(R.id.hcListView, 0);
        // An agency row opens the agency details screen instead of the centre details.
        assertTrue(current() instanceof AgencyDetailsFragment);
        assertEquals(Integer.valueOf(2), shownCentre().getType());
    }

    @Test
    public void centreDetailsCallMailLinkMyCentreAndShare() throws Exception {
        openCentres(0);
        list(R.id.hcListView);
        row(R.id.hcListView, 0);
        assertEquals("Health Centre Bern Station", text(R.id.hcSubTitle));
        assertEquals("Health Centre Bern Station\nBahnhofplatz 5\n3011 Bern", text(R.id.address));
        assertTrue(text(R.id.openingHours).contains("Mon-Sun 08:00-20:00"));

        click(R.id.phone);
        // Calling asks first; positive starts the tel intent.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:+41 31 000 30 11", started().getDataString());
        click(R.id.email);
        // Mail goes through a chooser whose intent carries the address in EXTRA_EMAIL.
        assertEquals("bern@centres.example", chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(R.id.url);
        assertEquals("https://centres.example/bern-bahnhof", started().getDataString());

        server.clearLog();
        click(R.id.add_hc_text);
        SharedPreferences myHc = app.getSharedPreferences("my_hc", Context.MODE_PRIVATE);
        // The centre is saved in the preferences immediately, while the report to the server is
        // made in the background, hence the wait on the log.
        assertEquals("302", myHc.getString("id", ""));
        assertEquals("bern@centres.example", myHc.getString("email", ""));
        waitFor(() -> server.log().size() == 1);
        assertEquals("/swissclick/default_health_centre.php?phone_id=" + Draveren.getPhoneId() + "&centre_id=302", server.log().get(0));

        // The share menu: mail, share text, address book.
        ShadowDialog.reset();
        click(R.id.hcShareBtn);
        // Share menu items: 0 mail with the name as subject, 1 share of the name and address text,
        // 2 insert into the address book.
        shadowOf(dialog()).clickOnItem(0);
        settle();
        assertEquals("Health Centre Bern Station", chosen().getStringExtra(Intent.EXTRA_SUBJECT));
        click(R.id.hcShareBtn);
        shadowOf(dialog()).clickOnItem(1);
        settle();
        assertEquals("Health Centre Bern Station\nBahnhofplatz 5\n3011 Bern", chosen().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.hcShareBtn);
        shadowOf(dialog()).clickOnItem(2);
        settle();
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Health Centre Bern Station", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // Shown again, it is the user's centre.
        app.onBackPressed();
        list(R.id.hcListView);
        row(R.id.hcListView, 0);
        // Opened again for the centre now saved as the user's, the add action offers to find a new
        // centre instead.
        assertEquals(app.getString(R.string.Find_new_health_centre), text(R.id.add_hc_text));
    }

    @Test
    public void locationScreenHandsTheCentreToThePage() throws Exception {
        openCentres(0);
        list(R.id.hcListView);
        row(R.id.hcListView, 0);
        click(R.id.displayInMaps);
        assertTrue(current() instanceof LocationFragment);
        assertEquals("Health Centre Bern Station", text(R.id.title));
        WebView web = view(R.id.webView);
        // The page is loaded from the app's assets.
        assertEquals("file:///android_asset/html/location.html", shadowOf(web).getLastLoadedUrl());
        // The page reads the centre through the interface registered as "android"; its
        // getObjectLocation is called by reflection, and setAccessible allows this even if the
        // method is not public. It returns a JSON string.
        Object js = shadowOf(web).getJavascriptInterface("android");
        Method get = js.getClass().getDeclaredMethod("getObjectLocation");
        get.setAccessible(true);
        JSONObject location = new JSONObject((String) get.invoke(js));
        // The coordinates are compared with a 1e-9 tolerance.
        assertEquals(46.949, location.getDouble("lat"), 1e-9);
        assertEquals(7.439, location.getDouble("lon"), 1e-9);
        assertEquals("Health Centre Bern Station", location.getString("title"));
    }

    @Test
    public void centresSyncByVersionAndSortByTownWithoutLocation() throws Exception {
        openCentres(0);
        ListView list = list(R.id.hcListView);
        // Without a location the list is sorted by town.
        assertEquals("Health Centre Bern Station", rowText(list, 0, R.id.title));
        // Without a location, "-" is shown instead of a distance.
        assertEquals("-", rowText(list, 0, R.id.distance));
        HealthCentersDAO dao = new HealthCentersDAO(app);
        // Four entries are stored, centres and agencies, and 305 is not among them.
        assertEquals(4, dao.getCount());
        assertNull(dao.getByReference("305"));
        SharedPreferences versions = app.getSharedPreferences("versions", Context.MODE_PRIVATE);
        // The first sync stores the data version it received.
        assertEquals("5", versions.getString("hc_version", ""));

        // Only what is newer than the stored version comes: 304 is restored, 302 stays gone.
        dao.delete("302");
        HealthCenter agency = dao.getByReference("304");
        agency.setName("old");
        dao.update(agency);
        // Setting the version back to 3 makes the next load fetch only changes newer than 3: these
        // restore 304's name but do not recreate 302, so one of the two centre rows remains.
        versions.edit().putString("hc_version", "3").commit();
        app.onBackPressed();
        settle();
        action(R.id.quickActions, 0);
        assertEquals(1, list(R.id.hcListView).getAdapter().getCount());
        assertEquals("Agency Lausanne", dao.getByReference("304").getName());
        assertNull(dao.getByReference("302"));

        // Nothing newer (status 2): the stored centres are shown.
        app.onBackPressed();
        settle();
        action(R.id.quickActions, 0);
        assertEquals(1, list(R.id.hcListView).getAdapter().getCount());
        // Three entries remain after deleting 302, and no entry has id -1.
        assertEquals(3, dao.getCount());
        assertNull(dao.fetch(-1));

        // The search words are plain text.
        HealthCentersLoader loader = new HealthCentersLoader(app);
        Bundle words = new Bundle();
        words.putBoolean("search", true);
        words.putString("query", " Lausanne");
        loader.setArguments(words);
        // The leading space does not stop the match.
        assertEquals(1, loader.loadInBackground().size());
        words.putString("query", "Lausanne (");
        // An unmatched parenthesis is matched as a plain character, so the query still finds
        // exactly one entry.
        assertEquals(1, loader.loadInBackground().size());
    }
}
