/*
 * Drives the fitness centre, dance instructor and therapist search forms through their screens,
 * against a stub server whose request log is emptied before every test. Each search test fills
 * fields and spinners, presses search, then checks the exact request logged, the result list, the
 * detail screen and the JSON handed to the map screen. The helpers type into fields, read text
 * from screens and from list rows, pick spinner entries by label, and wait for the dialog that
 * replaces the loading dialog. Two further tests cover the month-keyed list cache and leaving the
 * forms while their lists are still loading.
 */
package ch.draveren.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.fragment.advantage.DanceInstructorDetailsFragment;
import ch.draveren.fragment.advantage.FitnessCentersDetailsFragment;
import ch.draveren.fragment.advantage.FitnessCentersFormFragment;
import ch.draveren.fragment.advantage.RelaxationFragment;
import ch.draveren.fragment.advantage.TherapistDetailsFragment;
import ch.draveren.fragment.health.LocationFragment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The fitness centre, dance instructor and therapist searches. */
public class SearchFormsTest extends AdvantageBase {

    /**
     * Zero-based month (January is 0, December 11) used as the cache file suffix, so in March the
     * method list is read from "methods_2.xml". It is computed once, when the test instance is
     * created.
     */
    private final int month = Calendar.getInstance().get(Calendar.MONTH);

    @Before
    public void clearServerLog() {
        // Without this, requests from earlier tests would stay in the log and the whole-log
        // comparisons below would fail.
        server.clearLog();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String rowText(ListView list, int pos, int id) {
        // Asks the adapter for a fresh row with no view to recycle, so a row's bound text can be
        // read even if the list never laid it out on screen.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Compares every adapter item with the label and selects the matching index; if a label occurs
     * twice, the last one wins. If no item matches, the selection does not change and the
     * assertion fails with the missing label.
     */
    private void select(int spinnerId, String item) {
        Spinner spinner = view(spinnerId);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).equals(item))
                spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem());
    }

    /** Waits for the dialog that follows the loading dialog. */
    private AlertDialog waitForDialog() throws Exception {
        // A ProgressDialog is itself an AlertDialog, so the loading dialog has to be excluded
        // explicitly; otherwise this would return as soon as loading starts.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> log() {
        return server.log();
    }

    @Test
    public void fitnessCentreSearchListsCountDetailsAndMap() throws Exception {
        openExercise();
        quick(R.id.exerciseQuickActions, 2);
        type(R.id.surnameEditText, "fit");
        view(R.id.searchBtn).performClick();
        ListView list = waitForList(R.id.listView);
        // The log prints as a list, so "[...]" with one entry means exactly one request was made,
        // and only the filled-in field was sent.
        assertEquals("[/swissclick/fitnesscenter_search.php?name=fit]", log().toString());
        // The header count matches the number of hits the stub returns.
        assertEquals("Fitness centres (2)", text(R.id.header));
        assertEquals("Aare Fit Bern", rowText(list, 1, R.id.name));
        assertEquals("3011 Bern", rowText(list, 1, R.id.ort));

        // Position 1 is the second row, the same one whose texts were checked above.
        row(R.id.listView, 1);
        assertTrue(current() instanceof FitnessCentersDetailsFragment);
        assertEquals("Aare Fit Bern", text(R.id.name));
        assertEquals("Marktgasse 20\n3011 Bern", text(R.id.address));
        assertEquals("Fitness & Wellness", text(R.id.type));

        view(R.id.open_map).performClick();
        assertTrue(current() instanceof LocationFragment);
        assertEquals("Aare Fit Bern", text(R.id.title));
        // For the map, the two address lines are joined with a space instead of the newline used
        // on the details screen.
        assertEquals("{\"address\":\"Marktgasse 20 3011 Bern\",\"title\":\"Aare Fit Bern\"}", mapLocation());
    }

    @Test
    public void nothingFoundShowsNoDataDialogThatGoesBackToTheForm() throws Exception {
        openExercise();
        quick(R.id.exerciseQuickActions, 2);
        type(R.id.surnameEditText, "fit");
        // The post code field also takes a town name, which is sent as plz_or_ort.
        type(R.id.postCodeEditText, "Genève");
        view(R.id.searchBtn).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals("[/swissclick/fitnesscenter_search.php?name=fit&plz_or_ort=Genève]", log().toString());
        assertEquals(app.getString(R.string.no_data), shadowOf(dialog).getMessage().toString());
        // The neutral button closes the dialog; idle() lets the queued navigation run before the
        // screen is checked.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(current() instanceof FitnessCentersFormFragment);
    }

    @Test
    public void danceSearchWithCantonAndSchoolListsDetailsAndMap() throws Exception {
        openExercise();
        quick(R.id.exerciseQuickActions, 4);
        // Both spinners are filled asynchronously, so selecting before they are loaded would find
        // no entries.
        waitForSpinners(R.id.canton, R.id.danceSchool);
        Spinner canton = view(R.id.canton);
        // Three cantons plus the "-" placeholder at position 0, which stands for no choice.
        assertEquals(4, canton.getAdapter().getCount());
        assertEquals("-", canton.getAdapter().getItem(0));
        assertEquals("Basel-Stadt", canton.getAdapter().getItem(1));
        type(R.id.postCodeEditText, "8008");
        select(R.id.canton, "Zürich");
        select(R.id.danceSchool, "Tanzschule Limmat");
        view(R.id.searchBtn).performClick();
        ListView list = waitForList(R.id.listView);
        // All three filled fields are sent in form order; the empty name field adds no parameter.
        assertEquals("[/swissclick/tanzlehrer_search.php?plz_or_ort=8008&kanton=Zürich&tanzschule=Tanzschule Limmat]", log().toString());
        assertEquals("Dance instructors (2)", text(R.id.header));
        assertEquals("Marco Rossi", rowText(list, 1, R.id.name));

        row(R.id.listView, 1);
        assertTrue(current() instanceof DanceInstructorDetailsFragment);
        assertEquals("Marco Rossi", text(R.id.name));
        assertEquals("Tanzschule Limmat", text(R.id.school));
        assertEquals("Seefeldstrasse 12\n8008 Zürich", text(R.id.address));
        view(R.id.open_map).performClick();
        assertEquals("{\"address\":\"Seefeldstrasse 12 8008 Zürich\",\"title\":\"Marco Rossi\"}", mapLocation());
    }

    @Test
    public void therapistSearchByMethodListsDetailsWithMethodNamesAndMap() throws Exception {
        // Tab 1, advantages row 2, fitness action 4, relaxation action 2 leads to the therapist
        // form.
        touchTab(1);
        row(R.id.advantagesListView, 2);
        quick(R.id.fitnessQuickActions, 4);
        quick(R.id.relaxationQuickActions, 2);
        waitForSpinners(R.id.canton, R.id.method);
        // Four methods plus the placeholder.
        assertEquals(5, ((Spinner) view(R.id.method)).getAdapter().getCount());
        type(R.id.firstNameEditText, "eva");
        select(R.id.method, "Reflexology");
        view(R.id.searchBtn).performClick();
        ListView list = waitForList(R.id.therapistsListView);
        // The method is sent as its numeric id, not as the label that was selected.
        assertEquals("[/swissclick/therapeuten_search.php?vorname=eva&method=2]", log().toString());
        assertEquals("Therapists (1)", text(R.id.header));
        // The list shows the surname first, while the details below show the first name first.
        assertEquals("Brunner Eva", rowText(list, 0, R.id.name));

        row(R.id.therapistsListView, 0);
        assertTrue(current() instanceof TherapistDetailsFragment);
        assertEquals("Eva Brunner", text(R.id.name));
        assertEquals("Praxis Brunner\nBahnhofstrasse 5\n8001 Zürich", text(R.id.address));
        // Each method name is followed by a newline, including the last one.
        assertEquals("Classical massage\nReflexology\n", text(R.id.methods));
        view(R.id.open_map).performClick();
        assertEquals("{\"address\":\"Bahnhofstrasse 5 8001 Zürich\",\"title\":\"Eva Brunner\"}", mapLocation());
    }

    private void cache(String file, String xml) {
        // Writes the XML as UTF-8 into the same file cache that the forms read their spinner lists
        // from.
        Draveren.fileCache.saveStreamToFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), file);
    }

    @Test
    public void listsAreCachedPerMonthInTheAppsOwnCacheDir() throws Exception {
        // Each test starts with an empty cache inside its own app data dir.
        assertTrue(Draveren.fileCache.getFile("methods_" + month + ".xml").getPath().startsWith(app.getCacheDir().getPath()));
        // A fresh cache has no canton list for this month, so the form must download it.
        assertFalse(Draveren.fileCache.fileExists("cantons_" + month + ".xml"));
        // This month's method list is cached (only the app's language is shown), last month's canton list is not used.
        cache("methods_" + month + ".xml", "<data><methode_list><methode id=\"7\"><name lang=\"de\">Tanztherapie</name>"
                + "<name lang=\"en\">Dance therapy</name></methode></methode_list></data>");
        // (month + 11) % 12 is the previous month and wraps at the start of the year: in January
        // (0) it gives 11, in March (2) it gives 1. The form must ignore this stale file.
        cache("cantons_" + (month + 11) % 12 + ".xml", "<data><kanton_list><kanton name=\"Jura\"/></kanton_list></data>");

        touchTab(1);
        row(R.id.advantagesListView, 2);
        quick(R.id.fitnessQuickActions, 4);
        quick(R.id.relaxationQuickActions, 2);
        waitForSpinners(R.id.canton, R.id.method);
        Spinner method = view(R.id.method);
        // Two entries (placeholder plus the cached method) instead of the server's five, which
        // proves the cached file was used. Only the English name is listed; the German one is
        // skipped.
        assertEquals(2, method.getAdapter().getCount());
        assertEquals("Dance therapy", method.getAdapter().getItem(1));
        // "Basel-Stadt" is from the server's list, not "Jura" from the stale file.
        assertEquals("Basel-Stadt", ((Spinner) view(R.id.canton)).getAdapter().getItem(1));
        // The downloaded canton list is now this month's cache file.
        String cached = new String(Files.readAllBytes(Draveren.fileCache.getFile("cantons_" + month + ".xml").toPath()), StandardCharsets.UTF_8);
        // The downloaded canton list now sits in this month's file, so a later opening in the same
        // month would read it from the cache.
        assertTrue(cached.contains("<kanton name=\"Luzern\"/>"));

        method.setSelection(1);
        view(R.id.searchBtn).performClick();
        // Waiting for the dialog that follows loading ensures the search request has completed
        // before the log is read.
        waitForDialog();
        // The cached method id 7 is sent, showing that the selection maps back to ids taken from
        // the cached file.
        assertEquals("[/swissclick/therapeuten_search.php?method=7]", log().toString());
    }

    @Test
    public void leavingTheFormsBeforeTheirListsArrive() throws Exception {
        // The quick actions are clicked on their child views directly so that back can be pressed
        // at once, while the lists of both forms are still loading.
        openExercise();
        ((ViewGroup) view(R.id.exerciseQuickActions)).getChildAt(4).performClick();
        app.onBackPressed();
        app.onBackPressed();
        quick(R.id.fitnessQuickActions, 4);
        ((ViewGroup) view(R.id.relaxationQuickActions)).getChildAt(2).performClick();
        app.onBackPressed();
        // The tasks run one after another: once this one ran, theirs have posted their results.
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in submission order, so once this
        // countdown has run, the form tasks queued earlier have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers the results those tasks posted to the main thread; the relaxation screen must
        // still be current, so late results neither move nor break the screen the user went back
        // to.
        idle();
        assertTrue(current() instanceof RelaxationFragment);
    }
}
