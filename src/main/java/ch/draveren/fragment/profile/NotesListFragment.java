/*
 * Lists the user's notes from a cursor delivered by a loader and shows either the list under a
 * counted header or an empty-state text; the user can also open, add or delete notes. onCreateView
 * builds the views, the DAO and an adapter with no cursor. onActivityCreated then starts loader 0,
 * whose callbacks keep the cursor field and the adapter on the same cursor. Clicks and
 * context-menu choices read rows from that cursor by list position, so those positions must match
 * the cursor's rows. A delete restarts loader 0 so the list and header show the change.
 */
package ch.draveren.fragment.profile;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.db.NotesDAO;
import ch.draveren.task.NotesLoader;

public class NotesListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView notesListView;
	private TextView header;
	private TextView noNotesText;
	private SimpleCursorAdapter adapter;
	/**
	 * Created in onCreateView, which runs before onActivityCreated starts the loader, so it
	 * already exists when onCreateLoader hands it to the loader.
	 */
	private NotesDAO notesDAO;
	/**
	 * The same cursor the adapter shows; onLoadFinished sets it, onLoaderReset clears it, and
	 * editNote and removeNote read from it.
	 */
	private Cursor cursor;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the one restarted after a delete; onCreateLoader ignores the id and the
		// args bundle.
		getLoaderManager().initLoader(0, savedInstanceState, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notes_list, container, false);

		notesDAO = new NotesDAO(getActivity());

		header = (TextView) view.findViewById(R.id.header);
		noNotesText = (TextView) view.findViewById(R.id.no_notes_text);

		notesListView = (ListView) view.findViewById(R.id.notesListView);
		// Long-pressing a row opens the notes menu handled in onContextItemSelected.
		registerForContextMenu(notesListView);

		notesListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editNote(position);
			}
		});

		String[] uiBindFrom = { "title", "created_on" };
		// The adapter starts with no cursor, and rows appear when onLoadFinished swaps one in.
		// Columns map to views by order, so title fills R.id.title and created_on fills
		// R.id.createdOn; CursorAdapter also needs an _id column in the cursor.
		adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.list_row_note, null,
				uiBindFrom, new int[] { R.id.title, R.id.createdOn }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		notesListView.setAdapter(adapter);

		// Add new note
		Button addNewNoteBtn = (Button) view.findViewById(R.id.addNewNoteBtn);
		addNewNoteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(EditNoteFragment.class, "edit_note", null);
			}
		});

		return view;
	}

	/**
	 * Moves the shared cursor to the clicked row and passes that row's id, body and creation date
	 * to the editor; the add button passes no bundle instead.
	 */
	private void editNote(int position) {
		final Cursor c = cursor;
		c.moveToPosition(position);

		Bundle b = new Bundle();
		b.putLong("_id", c.getLong(c.getColumnIndexOrThrow("_id")));
		b.putString("body", c.getString(c.getColumnIndexOrThrow("body")));
		b.putString("created_on", c.getString(c.getColumnIndexOrThrow("created_on")));
		((Draveren) getActivity()).tabManager.navigateTo(EditNoteFragment.class, "edit_note", b);
	}

	private void removeNote(int position) {
		final Cursor c = cursor;
		c.moveToPosition(position);

		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		// Deletes the row in the database only; the caller restarts the loader to refresh the
		// list.
		notesDAO.deleteNote(id);
	}

	// LoaderCallbacks methods
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new NotesLoader(getActivity().getApplicationContext(), notesDAO);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.cursor = cursor;
		if (cursor.getCount() > 0) {
			noNotesText.setVisibility(View.GONE);
			notesListView.setVisibility(View.VISIBLE);
			// With notes the header carries their count, e.g. "My Notes (3)".
			header.setText(getResources().getString(R.string.My_Notes) + " (" + cursor.getCount() + ")");
		} else {
			noNotesText.setVisibility(View.VISIBLE);
			notesListView.setVisibility(View.GONE);
			header.setText(getResources().getString(R.string.My_Notes));
		}

		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Cleared so that editNote and removeNote cannot use a cursor the loader has released.
		cursor = null;
		adapter.swapCursor(null);
	}

	// ContextMenu methods
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.notes_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The long-pressed row's list position, which matches a cursor row because the adapter
		// shows that same cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {

		case R.id.remove:
			removeNote(info.position);
			// Reloads after the delete so the list, the header count and the empty text all
			// update.
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}
		return false;
	}

}
