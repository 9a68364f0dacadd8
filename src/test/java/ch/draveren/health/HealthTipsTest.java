/*
 * Drives the health tips screens of the running app through Robolectric against the local HTTP
 * server at HOST. The Health tab's first row opens the tips menu. The menu's rows open category
 * lists, the search field opens result lists, a list row opens the tip preview, and its read
 * button opens the details page. shownTitles reads back the titles the list adapter renders, and
 * search and back advance the main looper so each step sees the finished screen. The last two
 * tests change the stored tips, the stored tips version or the default locale and rebuild or
 * revisit screens to check syncing and language.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.db.HealthCentersDAO;
import ch.draveren.db.HealthTipsDAO;
import ch.draveren.db.PickListDAO;
import ch.draveren.domain.HealthTip;
import ch.draveren.fragment.health.HealthtipsFragment;
import ch.draveren.fragment.health.TipDetailsFragment;
import ch.draveren.fragment.health.TipPreviewFragment;

import com.facebook.android.Facebook;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Health tips, tip preview and details. */
public class HealthTipsTest extends Screens {

    /**
     * Base of the page and image URLs the app is expected to build; 8765 is
     * InsurerServer.DEFAULT_PORT, the port HomeTest and Sante24FormTest restart the shared server
     * on.
     */
    private static final String HOST = "http://localhost:8765/";

    /** Health tab -> health tips menu. */
    private void openTips() {
        touchTab(0);
        row(R.id.healthListView, 0);
    }

    /**
     * Returns the titles in adapter order, which the tests compare against newest-first lists; it
     * first waits for the list to get an adapter and settles once more.
     */
    private List<String> shownTitles() throws Exception {
        waitFor(() -> ((ListView) view(R.id.healthTipsListView)).getAdapter() != null);
        settle();
        ListView list = view(R.id.healthTipsListView);
        List<String> titles = new ArrayList<>();
        // getView with a null convertView inflates a fresh row for every position, so rows outside
        // the visible area are read too and the result does not depend on the screen height.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tip_title)).getText().toString());
        return titles;
    }

    private void search(String query) {
        EditText field = view(R.id.searchTips);
        field.setText(query);
        // Only an ACTION_DOWN of Enter is sent, so the test relies on the key-down alone starting
        // the search; settle then lets the result list or the no-data dialog appear.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private void back() {
        // Goes back through the activity as the back key would, and settles so the tips menu is
        // current again before the next row tap.
        app.onBackPressed();
        settle();
    }

    @Test
    public void categoriesListTheTipsOfTheLanguageNewestFirst() throws Exception {
        openTips();
        // Row 0 of the menu lists all categories; the expected order is newest first over the four
        // English tips.
        row(R.id.healthTipsMenuView, 0);
        assertEquals(Arrays.asList("Stretch after running", "Short breaks at the desk", "Walks with the whole family",
                "Take the stairs"), shownTitles());
        back();
        // Rows 1 to 3 are single categories, and each expected list keeps the row-0 order, so the
        // newest-first sort also holds within a category.
        row(R.id.healthTipsMenuView, 1);
        assertEquals(Arrays.asList("Stretch after running", "Take the stairs"), shownTitles());
        back();
        row(R.id.healthTipsMenuView, 2);
        assertEquals(Arrays.asList("Walks with the whole family"), shownTitles());
        back();
        row(R.id.healthTipsMenuView, 3);
        assertEquals(Arrays.asList("Short breaks at the desk"), shownTitles());
        // Stored in both languages, shown in the current one.
        assertEquals(8, new HealthTipsDAO(app).getCount());
    }

    @Test
    public void searchListsMatchesAndNothingFoundGoesBack() throws Exception {
        openTips();
        // One word that occurs in a single title.
        search("stairs");
        assertEquals(Arrays.asList("Take the stairs"), shownTitles());
        back();
        // A query without a match opens no list; the no_data dialog appears instead, and its
        // neutral button must leave the tips menu (HealthtipsFragment) current.
        search("yoga");
        waitFor(() -> dialog() != null && app.getString(R.string.no_data).equals(message()));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(current() instanceof HealthtipsFragment);
    }

    @Test
    public void searchNeedsEveryWordInTitleSummaryOrText() throws Exception {
        openTips();
        // Upper case still matches, and the second word keeps the same single tip, so each word
        // may be found in a different field of the tip.
        search("STAIRS heart");
        assertEquals(Arrays.asList("Take the stairs"), shownTitles());
        HealthTipsDAO dao = new HealthTipsDAO(app);
        // stairs and running each match a tip, but no tip holds both, so the result is empty.
        assertEquals(0, dao.getBySearchString("stairs running", "en").size());
        // Leading spaces are ignored; 3 is the number of English tips that contain minutes.
        assertEquals(3, dao.getBySearchString("  minutes", "en").size());
        // Search is per language: the German word finds tip 101 with de and nothing with en, since
        // each tip is stored once per language under the same id.
        assertEquals("101", dao.getBySearchString("Treppe", "de").get(0).getId());
        assertEquals(0, dao.getBySearchString("Treppe", "en").size());
        // getByCategory filters by language as well; Active has two German tips.
        assertEquals(2, dao.getByCategory("Active", "de").size());
    }

    @Test
    public void previewShowsTheTipAndSavesMailsSharesTweetsAndReadsMore() throws Exception {
        openTips();
        row(R.id.healthTipsMenuView, 0);
        // Called only to wait until the category list is filled before its first row is tapped.
        shownTitles();
        row(R.id.healthTipsListView, 0);
        assertTrue(current() instanceof TipPreviewFragment);
        // The preview gets the tip as the serializable argument "tip"; the test reads that object
        // to compare summary, text and image path.
        HealthTip tip = (HealthTip) current().getArguments().getSerializable("tip");
        // The list row has put the image into the cache.
        File cached = Draveren.fileCache.getFile(tip.getImage(), "tips");
        // Waits until the cached file holds more than 1024 bytes, so the image has been written
        // and not only created; the mail step attaches this file.
        waitFor(() -> cached.length() > 1024);
        // tipTitle is the screen header with the menu name in front; tip_preview_title is the
        // tip's own title.
        assertEquals("Health tips: Stretch after running", text(R.id.tipTitle));
        assertEquals("Stretch after running", text(R.id.tip_preview_title));
        // Summary and text are put into WebViews with loadDataWithBaseURL, so the last loaded data
        // must equal the stored tip fields unchanged.
        assertEquals(tip.getSummary(), shadowOf((WebView) view(R.id.tip_preview_summary)).getLastLoadDataWithBaseURL().data);
        assertEquals(tip.getText(), shadowOf((WebView) view(R.id.tip_preview_text)).getLastLoadDataWithBaseURL().data);
        // 320 is the width InsurerServer.png gives images whose path contains _detail (others are
        // 120), so this proves the big view shows the detail image.
        waitFor(() -> ((ImageView) view(R.id.tip_image_big)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view(R.id.tip_image_big)).getDrawable()).getBitmap().getWidth() == 320);

        // Saving must confirm with the tip_saved toast and add a pick list row with object_id 104
        // and type tip.
        click(R.id.saveTipBtn);
        assertEquals(app.getString(R.string.tip_saved), ShadowToast.getTextOfLatestToast());
        Cursor picked = new PickListDAO(app).fetchAll();
        assertTrue(picked.moveToFirst());
        assertEquals("104", picked.getString(picked.getColumnIndexOrThrow("object_id")));
        assertEquals("tip", picked.getString(picked.getColumnIndexOrThrow("type")));
        picked.close();

        // Mailing goes through a chooser; the inner send intent carries the title as subject, the
        // cached image as stream and a text ending in the tip's English page URL.
        click(R.id.sendTipBtn);
        Intent mail = chosen();
        assertEquals("Stretch after running", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(cached), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(HOST + "pages/tips/104_en.html"));

        // Cleared first so that index 0 is the post made by this click.
        Facebook.getPosts().clear();
        click(R.id.shareTipBtn);
        Bundle post = Facebook.getPosts().get(0);
        // The message joins title, summary and text with blank lines; picture and link are the
        // server's image and page paths for tip 104.
        assertEquals("Stretch after running\n\n" + tip.getSummary() + "\n\n" + tip.getText(), post.getString("message"));
        assertEquals(HOST + "images/tips/104.png", post.getString("picture"));
        assertEquals(HOST + "pages/tips/104_en.html", post.getString("link"));

        click(R.id.tweetTipBtn);
        // The tweet URL carries the title and page URL with spaces left as they are, exactly as in
        // this string.
        assertEquals("https://twitter.com/intent/tweet?text=Stretch after running&url=" + HOST + "pages/tips/104_en.html",
                started().getDataString());

        // Read more opens the details fragment, whose WebView loads the page URL for the current
        // language, en.
        click(R.id.tip_read);
        assertTrue(current() instanceof TipDetailsFragment);
        String page = shadowOf((WebView) view(R.id.tip_details_view)).getLastLoadedUrl();
        assertEquals(HOST + "pages/tips/104_en.html", page);
        // Fetches the same page over HTTP to check the server serves it; the \A delimiter makes
        // next() return the whole body.
        try (Scanner body = new Scanner(new URL(page).openStream(), "UTF-8")) {
            assertTrue(body.useDelimiter("\\A").next().contains("<h1>Stretch after running</h1>"));
        }
    }

    @Test
    public void tipsSyncOnlyWhatIsNewerThanTheStoredVersion() throws Exception {
        // Waits until the home screen shows the newest tip, after which the first sync is expected
        // to have stored its version.
        waitFor(() -> text(R.id.tip_title).length() > 0);
        SharedPreferences versions = app.getSharedPreferences("versions", Context.MODE_PRIVATE);
        // 5 is the highest item version, which the feed reports in its version element.
        assertEquals("5", versions.getString("tips_version", ""));
        HealthTipsDAO dao = new HealthTipsDAO(app);
        // 8 rows: four tips in two languages each.
        assertEquals(8, dao.getCount());

        // Versions 4 (104 modified) and 5 (105 deleted) come again; 102 is not sent.
        dao.delete("102", "en");
        SQLiteDatabase db = dao.getWritableDatabase();
        // Tip 104/en gets a local title; the resync of version 4 must restore Stretch after
        // running.
        HealthTip old = dao.getByIdAndLang(db, "104", "en");
        old.setTitle("old");
        dao.update(db, old);
        // A copy of 101/de under id 105 plays the tip deleted in version 5; the resync must remove
        // it.
        HealthTip gone = dao.getByIdAndLang(db, "101", "de");
        gone.setId("105");
        dao.create(db, gone);
        db.close();
        // With 3 stored, the next sync asks only for items above version 3, that is versions 4 and
        // 5.
        versions.edit().putString("tips_version", "3").commit();
        openTips();
        row(R.id.healthTipsMenuView, 0);
        // Walks with the whole family is missing because 102/en was deleted locally and is not
        // resent; 104's first place shows its restored title.
        assertEquals(Arrays.asList("Stretch after running", "Short breaks at the desk", "Take the stairs"), shownTitles());
        // 7 = 8 - 1 for 102/en; 105/de was added and then removed again.
        assertEquals(7, dao.getCount());
        // The stored version is raised back to the feed's 5.
        assertEquals("5", versions.getString("tips_version", ""));
        db = dao.getReadableDatabase();
        assertNull(dao.getByIdAndLang(db, "105", "de"));
        db.close();
        // An id that has no row gives null rather than throwing.
        assertNull(dao.fetch(-1));
    }

    @Test
    public void anotherLanguageShowsItsOwnTipsAndCentres() throws Exception {
        waitFor(() -> text(R.id.tip_title).length() > 0);
        // The default locale is restored in finally so the tests after this one still run in
        // English.
        Locale english = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            // The activity is rebuilt so the app starts under the German locale; five settle calls
            // give its startup five seconds of looper time.
            app = Robolectric.buildActivity(Draveren.class).setup().get();
            for (int i = 0; i < 5; i++)
                settle();
            waitFor(() -> text(R.id.tip_title).length() > 0);
            // The home screen's newest tip now shows its German title.
            assertEquals("Dehnen nach dem Laufen", text(R.id.tip_title));
            openTips();
            // Menu row 2 holds the same single tip as in English, under its German title.
            row(R.id.healthTipsMenuView, 2);
            assertEquals(Arrays.asList("Spaziergänge mit der ganzen Familie"), shownTitles());
            // The centres are stored with the texts of the language.
            touchTab(0);
            // Row 2 of the Health list and child 0 of its quick actions block lead to the centres;
            // the wait ends when all 4 are stored.
            row(R.id.healthListView, 2);
            action(R.id.quickActions, 0);
            waitFor(() -> new HealthCentersDAO(app).getCount() == 4);
            assertEquals("Gesundheitszentrum Bern Bahnhof", new HealthCentersDAO(app).getByReference("302").getName());
        } finally {
            Locale.setDefault(english);
        }
    }
}
