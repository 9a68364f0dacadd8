package ch.draveren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Simple notes database access helper class. Defines the basic CRUD operations
 * for notes, and gives the ability to list all notes as well as
 * retrieve or modify a specific note.
 */
public class NotesDAO extends DatabaseHelper {

	private static final String DATABASE_TABLE = "notes";

	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_CREATED_ON = "created_on";
	public static final String KEY_ROWID = "_id";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public NotesDAO(Context context) {
		super(context);
	}

	/**
	 * Create a new note using the title and body provided. If the note is
	 * successfully created return the new rowId for that note, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param title
	 *            the title of the note
	 * @param body
	 *            the body of the note
	 * @return rowId or -1 if failed
	 */
	public long createNote(String title, String body, String dateCreatedStr) {
		// insert returns -1 on failure. Since title, body and created_on are declared not null,
		// passing null for any of them yields -1.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_CREATED_ON, dateCreatedStr);

		long result = db.insert(DATABASE_TABLE, null, initialValues);
		db.close();
		return result;
	}

	/**
	 * Delete the note with the given rowId
	 * 
	 * @param rowId
	 *            id of note to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNote(long rowId) {
		SQLiteDatabase db = getWritableDatabase();

		// rowId is a long, so the concatenated selection holds only a number. true means a row
		// with that _id existed.
		boolean result = db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId,
				null) > 0;

		db.close();

		return result;
	}

	/**
	 * delete all
	 */
	public void deleteAllNote() {
		SQLiteDatabase db = getWritableDatabase();

		db.delete(DATABASE_TABLE, null, null);

		db.close();

	}

	/**
	 * Return a Cursor over the list of all notes in the database
	 * 
	 * @return Cursor over all notes
	 */
	public Cursor fetchAllNotes() {
		// The returned cursor stays open together with its database. The caller must close the
		// cursor when done.
		SQLiteDatabase db = getReadableDatabase();
		return db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_CREATED_ON }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the note that matches the given rowId
	 * 
	 * @param rowId
	 *            id of note to retrieve
	 * @return Cursor positioned to matching note, if found
	 */
	public Cursor fetchNote(long rowId) throws SQLException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_CREATED_ON }, KEY_ROWID
				+ "=" + rowId, null, null, null, null, null);
		// On an unknown rowId the cursor is empty and moveToFirst returns false. Callers must
		// check before reading columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the note by the given param
	 * 
	 * @param rowId
	 *            id of note to update
	 * @param title
	 *            value to set note title to
	 * @param body
	 *            value to set note body to
	 * @return true if the note was successfully updated, false otherwise
	 */
	public boolean updateNote(long rowId, String title, String body,
			String dateCreatedStr) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_BODY, body);
		args.put(KEY_CREATED_ON, dateCreatedStr);

		// created_on is overwritten with the given string as well, so callers must pass the
		// original date to keep it.
		boolean result = db.update(DATABASE_TABLE, args, KEY_ROWID + "="
				+ rowId, null) > 0;

		db.close();
		return result;
	}

}
