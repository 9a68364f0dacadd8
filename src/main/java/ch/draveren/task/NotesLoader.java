/*
 * Follows the AsyncTaskLoader pattern for a notes cursor. onStartLoading hands back the kept
 * cursor and starts a background query when needed. loadInBackground runs the query, and
 * deliverResult swaps the kept cursor and closes the replaced one. The single cursor field is the
 * shared state, updated in deliverResult and cleared in onReset.
 */
package ch.draveren.task;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import ch.draveren.db.NotesDAO;

/**
 * Loads the cursor over all notes from NotesDAO.fetchAllNotes on a background thread. The loader
 * owns the cursor it delivers: it closes a cursor once a newer one has been delivered, a cursor
 * that arrives after a cancel, and the last one on reset. A cursor that was closed elsewhere is
 * never delivered again; the notes are queried anew instead.
 */
public class NotesLoader extends AsyncTaskLoader<Cursor> {

    private NotesDAO notesDAO;
    /**
     * The last cursor passed to deliverResult while the loader was not reset. It is null before
     * the first load and after a reset.
     */
    private Cursor cursor;

    /**
     * @param context The application context
     * @param notesDAO The DAO whose fetchAllNotes is run on every load
     */
    public NotesLoader(Context context, NotesDAO notesDAO) {
        super(context);

        this.notesDAO = notesDAO;
    }

    /*
     * Queries the notes on a background thread
     */
    @Override
    public Cursor loadInBackground() {
        // A null from fetchAllNotes skips the count and is delivered as it is.
        Cursor result = notesDAO.fetchAllNotes();

        if (result != null) {
            // Runs the query and fills the cursor window here rather than on the main thread,
            // where the list first asks for the count.
            result.getCount();
        }

        return result;
    }

    /**
     * Called on the main thread when a load has finished, and from onStartLoading with the kept
     * cursor.
     */
    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            // Nobody will read this cursor any more.
            closeCursor(data);
            return;
        }

        // The old cursor is closed only after super.deliverResult, so the list never holds a
        // closed cursor. When onStartLoading redelivers the kept cursor, old and new are the same
        // object and nothing is closed.
        Cursor oldCursor = cursor;
        cursor = data;

        // While the loader is stopped the cursor is only kept; onStartLoading delivers it on the
        // next start.
        if (isStarted()) {
            super.deliverResult(data);
        }

        // The list has swapped to the new cursor, so the old one can be closed.
        if (oldCursor != null && oldCursor != data) {
            closeCursor(oldCursor);
        }
    }

    /**
     * Called when the loader is started
     */
    @Override
    protected void onStartLoading() {
        // A cursor closed elsewhere counts as missing, so it is not redelivered and a fresh query
        // replaces it.
        boolean usable = cursor != null && !cursor.isClosed();

        if (usable) {
            // Deliver the previously loaded notes immediately.
            deliverResult(cursor);
        }

        // The notes are loaded again if they changed, if none are kept yet, or if the kept cursor
        // was closed.
        if (takeContentChanged() || !usable) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // in case the loading is canceled
        cancelLoad();
    }

    /**
     * A cursor loaded after a cancel is never delivered, so it is closed here.
     */
    @Override
    public void onCanceled(Cursor data) {
        closeCursor(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any running load. A cursor that load still produces reaches onCanceled and is
        // closed there.
        onStopLoading();

        closeCursor(cursor);
        cursor = null;
    }

    private void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
}
