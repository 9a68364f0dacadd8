/*
 * Walks the notes screens of the profile tab: an empty list, adding and editing notes through the
 * editor screen, deleting through the list's context menu, and the header count that follows each
 * change. A separate test draws the lined note editor into a bitmap and checks its ruled lines
 * pixel by pixel. The helpers read list rows by building fresh row views from the adapter, and
 * they wait for the list to be current and filled before each check.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.fragment.profile.EditNoteFragment;
import ch.draveren.fragment.profile.NotesListFragment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The notes list, add, edit, delete and the lined editor. */
public class NotesTest extends AppTest {

    /**
     * Longer than the title column, so the list shows only its first 50 characters while the
     * editor later shows the whole text.
     */
    private static final String LONG = "Ask the doctor about the knee exercises and the next check-up date.";

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Waits until the notes list is the current screen, has its view, and its adapter holds at
     * least one row. It would time out on an empty list, so the empty cases wait on no_notes_text
     * instead.
     */
    private ListView notes() throws Exception {
        waitFor(() -> current() instanceof NotesListFragment && current().getView() != null
                && ((ListView) view(R.id.notesListView)).getAdapter().getCount() > 0);
        return view(R.id.notesListView);
    }

    /**
     * Asks the adapter for a new row view instead of reading the on-screen children, so it works
     * even when rows are not laid out.
     */
    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Types the note as a user does, after the screen change has played. */
    private void writeNote(String body) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) view(R.id.note)).setText(body);
        view(R.id.saveBtn).performClick();
        idle();
    }

    @Test
    public void addEditAndDeleteANote() throws Exception {
        touchTab(3);
        // Row 2 of the profile menu opens the notes list. With no notes stored, it shows the empty
        // text.
        CustomerServiceTest.clickRow(view(R.id.profileListView), 2);
        waitFor(() -> view(R.id.no_notes_text).getVisibility() == View.VISIBLE);

        view(R.id.addNewNoteBtn).performClick();
        assertTrue(current() instanceof EditNoteFragment);
        writeNote(LONG);
        ListView list = notes();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(LONG.substring(0, 50), rowText(list, 0, R.id.title));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), rowText(list, 0, R.id.createdOn));
        // Once there is at least one note, the header shows the count in parentheses, for example
        // " (1)" here and " (2)" after the second save.
        assertEquals(app.getString(R.string.My_Notes) + " (1)", text(R.id.header));

        view(R.id.addNewNoteBtn).performClick();
        writeNote("Buy plasters");
        list = notes();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.My_Notes) + " (2)", text(R.id.header));

        // The list still draws its rows while it slides away from an opened note, and after Back.
        CustomerServiceTest.clickRow(list, 1);
        assertEquals("Buy plasters", rowText(list, 1, R.id.title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.onBackPressed();
        list = notes();

        // Editing opens the whole text and keeps the note's place.
        CustomerServiceTest.clickRow(list, 0);
        // The editor receives the full text, not the 50-character title shown in the list.
        assertEquals(LONG, text(R.id.note));
        writeNote("Knee exercises done");
        list = notes();
        assertEquals("Knee exercises done", rowText(list, 0, R.id.title));
        assertEquals("Buy plasters", rowText(list, 1, R.id.title));

        idle();
        // A long press on the first visible row opens a context menu dialog, and its item 0
        // deletes that note. The count is then polled because the list refreshes only after the
        // deletion finishes.
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> ((ListView) view(R.id.notesListView)).getAdapter().getCount() == 1);
        assertEquals("Buy plasters", rowText(list, 0, R.id.title));
        assertEquals(app.getString(R.string.My_Notes) + " (1)", text(R.id.header));

        // Deleting the last note leaves the plain header beside the empty text.
        idle();
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> view(R.id.no_notes_text).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.My_Notes), text(R.id.header));
    }

    /**
     * Native graphics mode makes the canvas actually write pixels into the bitmap, which the
     * checks below read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorRulesEveryLine() {
        app.tabManager.navigateTo(EditNoteFragment.class, "edit_note", null);
        EditNoteFragment.LinedEditText note = view(R.id.note);
        note.setText("one\ntwo\nthree");
        // An exact 480 by 400 measure and layout give the editor real line bounds before it is
        // drawn.
        note.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        note.layout(0, 0, 480, 400);
        Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
        note.draw(new Canvas(bitmap));
        // A dark green rule one pixel below each baseline, nothing just above it (right of the text).
        int green = Color.green(app.getResources().getColor(R.color.dark_green));
        Rect line = new Rect();
        for (int i = 0; i < 3; i++) {
            // getLineBounds returns the baseline y of line i and fills line with its rectangle.
            // Adding 1 gives the row just below the baseline, and x is sampled 5 pixels from the
            // right edge, past the short words.
            int y = note.getLineBounds(i, line) + 1;
            int rule = bitmap.getPixel(line.right - 5, y);
            // The rule pixel must be visible, carry exactly dark_green's green channel, and have
            // less blue than green.
            assertTrue(Color.alpha(rule) > 0 && Color.green(rule) == green && Color.blue(rule) < green);
            // The bitmap starts fully transparent, so 0 four pixels above the rule means nothing
            // was drawn there.
            assertEquals(0, bitmap.getPixel(line.right - 5, y - 4));
        }
    }
}
