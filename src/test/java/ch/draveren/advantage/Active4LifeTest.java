/*
 * Drives the active4life part of the advantage tab against the offers feed: categories, filtered
 * and sorted lists, search, and the offer page with its save, mail, share and tweet buttons. It
 * also checks how the offers table is synced by feed version. Other tests cover the wake lock held
 * while offers load, recreating the screen, leaving the app mid-load, and OffersLoader delivering
 * its held offers again. The helpers openCategories, shownTitles and stored read the screen or
 * OffersDAO so that each test can assert on titles and ids.
 */
package ch.draveren.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.db.OffersDAO;
import ch.draveren.db.PickListDAO;
import ch.draveren.domain.Offer;
import ch.draveren.fragment.advantage.Active4LifeDetailsFragment;
import ch.draveren.task.OffersLoader;

import com.facebook.android.Facebook;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The active4life categories, search, sorted list and the offer page. */
public class Active4LifeTest extends AdvantageBase {

    /** Advantage tab -> active4life -> button; waits for the categories drawn from the feed. */
    private ViewGroup openCategories() throws Exception {
        touchTab(1);
        // Row 3 of the advantage menu is active4life.
        row(R.id.advantagesListView, 3);
        view(R.id.active4lifeBtn).performClick();
        // The category rows are built only after the feed has loaded, so the test waits for the
        // first child.
        waitFor(() -> ((ViewGroup) view(R.id.categories)).getChildCount() > 0);
        return view(R.id.categories);
    }

    private String label(ViewGroup rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.title)).getText().toString();
    }

    private List<String> shownTitles() {
        ListView list = view(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * Scans the stored English offers for the id and returns null when none matches.
     */
    private Offer stored(String id) {
        for (Offer o : new OffersDAO(app).getAll("en"))
            if (o.getId().equals(id))
                return o;
        return null;
    }

    @Test
    public void categoryListOpensTheOfferPageWithSaveMailShareAndTweet() throws Exception {
        ViewGroup rows = openCategories();
        // "Show all", then the English categories with lines between the rows.
        assertEquals(7, rows.getChildCount());
        assertEquals("Show all offers", label(rows, 0));
        List<String> categories = Arrays.asList(label(rows, 2), label(rows, 4), label(rows, 6));
        assertTrue(categories.containsAll(Arrays.asList("Fitness", "Wellness", "Nutrition")));

        // A category's child index is 2 + 2 × its position in the list; for example, position 1
        // gives child 4.
        rows.getChildAt(2 + 2 * categories.indexOf("Fitness")).performClick();
        waitForList(R.id.listView);
        assertEquals(Arrays.asList("Yoga trial month", "20% off a yearly gym membership"), shownTitles());

        row(R.id.listView, 0);
        assertTrue(current() instanceof Active4LifeDetailsFragment);
        // The page URL combines the server host, offer id 204 and the "_en" language suffix.
        String page = "http://localhost:8765/pages/offers/204_en.html";
        assertEquals(page, shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());

        view(R.id.saveBtn).performClick();
        assertEquals(app.getString(R.string.offer_saved), ShadowToast.getTextOfLatestToast());
        Cursor saved = new PickListDAO(app).fetchAll();
        // moveToFirst must succeed, so at least one pick-list row exists after the save.
        assertTrue(saved.moveToFirst());
        assertEquals("offer", saved.getString(saved.getColumnIndex("type")));
        assertEquals("204", saved.getString(saved.getColumnIndex("object_id")));
        saved.close();

        view(R.id.sendBtn).performClick();
        // The send intent arrives wrapped in another intent, so the mail itself is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Yoga trial month", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(page));

        // Stored posts are cleared first, so index 0 is the post from this share.
        Facebook.getPosts().clear();
        view(R.id.shareBtn).performClick();
        Bundle post = Facebook.getPosts().get(0);
        assertEquals(page, post.getString("link"));
        assertEquals("http://localhost:8765/images/offers/204.png", post.getString("picture"));
        assertTrue(post.getString("message").startsWith("Yoga trial month\n\n"));

        view(R.id.tweetBtn).performClick();
        // The tweet is a plain view intent whose data carries the offer title as text and the page
        // as url.
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=Yoga trial month&url=" + page, tweet.getDataString());
    }

    @Test
    public void listSortsByDistanceAToZAndDate() throws Exception {
        // The phone is in Bern: Bern, Luzern, Basel, Zürich.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same location is simulated on every provider, so whichever one the list queries
        // reports it.
        for (String provider : manager.getAllProviders()) {
            Location bern = new Location(provider);
            bern.setLatitude(46.948);
            bern.setLongitude(7.4474);
            shadowOf(manager).simulateLocation(bern);
        }
        openCategories().getChildAt(0).performClick();
        waitForList(R.id.listView);
        List<String> nearest = Arrays.asList("Spa day for two", "Yoga trial month", "Healthy cooking class", "20% off a yearly gym membership");
        assertEquals(nearest, shownTitles());
        ListView list = view(R.id.listView);
        // The nearest offer sits at the phone's location, so its distance prints as 0.00 Km, with
        // two decimals.
        assertEquals("0.00 Km", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance)).getText().toString());

        view(R.id.az).performClick();
        assertEquals(Arrays.asList("20% off a yearly gym membership", "Healthy cooking class", "Spa day for two", "Yoga trial month"), shownTitles());
        view(R.id.cat).performClick();
        // Ordering by category also unchecks az, so only one sort button is on at a time.
        assertEquals(Arrays.asList("Yoga trial month", "Healthy cooking class", "Spa day for two", "20% off a yearly gym membership"), shownTitles());
        assertFalse(((ToggleButton) view(R.id.az)).isChecked());
        // km brings back the distance order seen first.
        view(R.id.km).performClick();
        assertEquals(nearest, shownTitles());
    }

    @Test
    public void searchNeedsEveryWordInTheCurrentLanguage() throws Exception {
        openCategories();
        EditText search = view(R.id.searchOffers);
        search.setText("day two");
        // The Enter key starts the search; only the offer containing both "day" and "two" is
        // listed.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForList(R.id.listView);
        assertEquals(Arrays.asList("Spa day for two"), shownTitles());

        OffersDAO dao = new OffersDAO(app);
        // Both words must match within one English offer; only offer 203 does.
        List<Offer> found = dao.getBySearchString("members CHF", "en");
        assertEquals(1, found.size());
        assertEquals("203", found.get(0).getId());
        assertEquals("Yoga-Probemonat", dao.getBySearchString("yoga", "de").get(0).getTitle());
        // The German category name finds nothing in English rows but one offer in German rows, so
        // lookups are limited to the language passed.
        assertEquals(0, dao.getByCategory("Ernährung", "en").size());
        assertEquals(1, dao.getByCategory("Ernährung", "de").size());
    }

    @Test
    public void feedIsStoredWithItsTimesAndSyncedByVersion() throws Exception {
        openCategories();
        OffersDAO dao = new OffersDAO(app);
        // The English list shows 4 offers while the table holds 8 rows, so rows of other languages
        // are stored too.
        assertEquals(8, dao.getCount());
        assertEquals("5", app.getSharedPreferences("versions", Context.MODE_PRIVATE).getString("offers_version", ""));
        // Afternoon times come back as stored.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        assertEquals(iso.parse("2024-03-15T14:00:00"), stored("202").getCreatedOn());
        // An unknown id yields null rather than an exception.
        assertNull(dao.fetch(999));

        // Stored as of version 4: offer 205 (deleted in version 5) is still there, 201 changed locally.
        Offer gone = stored("204");
        // A copy of offer 204 is stored under id 205, so a row exists that the version 5 feed
        // deletes.
        gone.setId("205");
        dao.create(gone);
        Offer local = stored("201");
        local.setTitle("Local title");
        dao.update(local);
        // Lowering the stored version to 4 makes the next open sync from version 4.
        app.getSharedPreferences("versions", Context.MODE_PRIVATE).edit().putString("offers_version", "4").commit();

        openCategories();
        // The sync removes 205 but leaves 201 with its local title, and then raises the stored
        // version to 5.
        assertNull(stored("205"));
        assertEquals("Local title", stored("201").getTitle());
        assertEquals("5", app.getSharedPreferences("versions", Context.MODE_PRIVATE).getString("offers_version", ""));
    }

    @Test
    public void leavingBeforeTheOffersArriveReleasesTheWakeLockAndSortWaits() throws Exception {
        touchTab(1);
        row(R.id.advantagesListView, 3);
        view(R.id.active4lifeBtn).performClick();
        // The wake lock is taken as soon as the button starts the load.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Back before the offers arrive.
        app.onBackPressed();
        // Going back before delivery must release the lock.
        assertFalse(lock.isHeld());

        // A sort tapped before the list got its offers.
        openCategories().getChildAt(0).performClick();
        // az is tapped before the list has its offers; once they arrive, all four must still be
        // listed.
        view(R.id.az).performClick();
        waitForList(R.id.listView);
        assertEquals(4, shownTitles().size());
    }

    @Test
    public void rotatingTheLoadedCategoriesLeavesNoWakeLockHeld() throws Exception {
        openCategories();
        // recreate rebuilds the activity as a rotation would, and idle lets the new instance
        // settle before the lock is checked.
        app.recreate();
        idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingTheAppWhileOffersLoadAndComingBack() throws Exception {
        // This test builds its own activity so it can drive the lifecycle through the controller;
        // app is replaced so the helpers act on it.
        ActivityController<Draveren> controller = Robolectric.buildActivity(Draveren.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app = controller.get();
        touchTab(1);
        row(R.id.advantagesListView, 3);
        view(R.id.active4lifeBtn).performClick();
        // Running one task lets the load start without its result being delivered.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Home while the offers load, back once they are there.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The loading dialog going away shows that the load finished while the activity was
        // stopped.
        waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("loading_dialog") == null);
        controller.start().resume();
        // After resuming, the categories are drawn from the result delivered while stopped: the
        // same 7 children as when the screen is opened normally.
        assertEquals(7, ((ViewGroup) view(R.id.categories)).getChildCount());
    }

    @Test
    public void loaderWithoutDialogDeliversItsOffersAgainWhenRestarted() throws Exception {
        List<List<Offer>> delivered = new ArrayList<>();
        // The loader is used on its own, without a fragment or dialog, with empty arguments and
        // listener id 0.
        OffersLoader loader = new OffersLoader(app);
        loader.setArguments(new Bundle());
        loader.registerListener(0, (l, data) -> delivered.add(data));
        loader.startLoading();
        waitFor(() -> delivered.size() == 1);
        // Started again with the offers it holds.
        loader.stopLoading();
        loader.startLoading();
        // The second delivery happens inside startLoading itself, with no wait: the loader hands
        // back the 4 English offers it already holds.
        assertEquals(2, delivered.size());
        assertEquals(4, delivered.get(1).size());
    }
}
