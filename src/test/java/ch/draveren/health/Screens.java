/*
 * Gives the Home and Health tests short steps that act on the app's views and then advance
 * Robolectric's paused main looper, plus readers for the latest dialog and for the intents the
 * activity started. Every step that taps ends in settle, so a test can check the next screen right
 * after it.
 */
package ch.draveren.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.AppTest;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the tests of the Home and Health screens. */
abstract class Screens extends AppTest {

    /** Lets screen change animations and posted work finish. */
    protected void settle() {
        // One second of looper time runs every task posted for that span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Taps a row of the list with the given id. */
    protected void row(int listId, int position) {
        shadowOf((ListView) view(listId)).performItemClick(position);
        settle();
    }

    /** Taps an entry of a quick action block (a LinearLayout of rows and lines). */
    protected void action(int layoutId, int index) {
        ((ViewGroup) view(layoutId)).getChildAt(index).performClick();
        settle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected AlertDialog dialog() {
        // Only the most recent dialog is returned, so once a second dialog opens the first cannot
        // be reached here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the latest dialog. */
    protected void press(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    protected Intent started() {
        // Each call takes the next intent from Robolectric's queue of started activities, so
        // consecutive calls give successive intents, and null once the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The intent inside the chooser started last. */
    protected Intent chosen() {
        // The chooser carries the real intent in EXTRA_INTENT.
        return started().getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
