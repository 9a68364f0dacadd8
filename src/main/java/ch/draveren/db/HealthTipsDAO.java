package ch.draveren.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ch.draveren.domain.HealthTip;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Tips are keyed by object_id together with lang, so one object id can have one row per language.
 */
public class HealthTipsDAO extends DatabaseHelper {

	public HealthTipsDAO(Context context) {
		super(context);
	}

	/**
	 * Create a health tip
	 */
	public long create(HealthTip healthTip) {
		SQLiteDatabase db = getWritableDatabase();

		long result = db.insert("health_tips", null,
				healthTip.getContentValues());

		db.close();
		return result;
	}

	/**
	 * Create a health tip
	 */
	public long create(SQLiteDatabase db, HealthTip healthTip) {
		// This overload works on a database the caller already holds open, for example inside
		// callInTransaction. It never closes db, which stays owned by the caller.
		return db.insert("health_tips", null,
				healthTip.getContentValues());
	}

	/**
	 * Delete the health tips with the given object id
	 * 
	 * @param id
	 *            object id of the health tips to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(String id) {
		SQLiteDatabase db = this.getWritableDatabase();

		boolean result = db.delete("health_tips", "object_id = ?",
				new String[] { id }) > 0;

		db.close();

		return result;
	}

	public boolean delete(String id, String lang) {
		SQLiteDatabase db = this.getWritableDatabase();

		boolean result = db.delete("health_tips", "object_id = ? AND lang = ?", new String[] { id, lang }) > 0;

		db.close();

		return result;
	}

	/**
	 * Uses the caller's open database and leaves it open. Both object_id and lang must match
	 * exactly.
	 */
	public boolean delete(SQLiteDatabase db, String id, String lang) {
		return db.delete("health_tips", "object_id = ? AND lang = ?", new String[] { id, lang }) > 0;
	}

	/**
	 * delete all
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete("health_tips", null, null);

		db.close();

	}

	/**
	 * Return the list of all health_tips in the database for the given language
	 * 
	 * @return all health tips of the language
	 */
	public List<HealthTip> getAll(String lang) {
		List<HealthTip> healthTips = new LinkedList<HealthTip>();

		SQLiteDatabase db = this.getReadableDatabase();

		// lang is matched as a prefix: "de" becomes "de%" and also matches stored values such as
		// "de_CH". An empty lang becomes "%" and matches every row with a non-null lang.
		Cursor cursor = db.query("health_tips", null, "lang LIKE  ?",
				new String[] { lang + "%" }, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				HealthTip objFromCursor = HealthTip.fromCursor(cursor);

				healthTips.add(objFromCursor);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return healthTips;
	}

	/**
	 * Return the health tip that matches the given rowId
	 * 
	 * @param rowId
	 *            id of the health tip to retrieve
	 * @return matching health tip, or null when no row has that id
	 */
	public HealthTip fetch(long rowId) throws SQLException,
			IllegalArgumentException, ParseException {

		SQLiteDatabase db = this.getReadableDatabase();

		// rowId is a long, so the concatenated text is only a number.
		Cursor mCursor = db.query(true, "health_tips", null, "_id = "
				+ rowId, null, null, null, null, null);
		HealthTip objFromCursor = null;
		if (mCursor.moveToFirst()) {
			objFromCursor = HealthTip.fromCursor(mCursor);
		}

		mCursor.close();
		db.close();
		return objFromCursor;
	}

	public int getCount() {
		String countQuery = "SELECT  * FROM health_tips";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int result = cursor.getCount();
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Returns health tip found using the given reference id and language, or
	 * null.
	 */
	public HealthTip getByIdAndLang(SQLiteDatabase db, String id, String lang) {
		// Unlike getAll, this compares lang exactly, so "de" does not find a row stored as
		// "de_CH".
		HealthTip result = null;

		Cursor cursor = db
				.query(true, "health_tips", null,
						"object_id = ? AND lang = ?", new String[] {
								id, lang }, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = HealthTip.fromCursor(cursor);
		}

		cursor.close();

		return result;
	}

	/**
	 * Update the health tip with the object id and language of the given one
	 * 
	 * @param healthTip
	 *            health tip holding the new values
	 * @return number of rows updated
	 */
	public long update(HealthTip healthTip) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Both object_id and lang must match exactly. The result is 0 when no such row exists.
		long result = db.update("health_tips", healthTip.getContentValues(),
				"object_id = ? AND lang = ?",
				new String[] { healthTip.getId(), healthTip.getLang() });

		db.close();
		return result;
	}

	/**
	 * update health tip
	 * 
	 * @param db
	 * @param healthTip
	 * @return number of rows updated
	 */
	public long update(SQLiteDatabase db, HealthTip healthTip) {
		return db.update("health_tips", healthTip.getContentValues(),
				"object_id = ? AND lang = ?",
				new String[] { healthTip.getId(), healthTip.getLang() });
	}

	public List<HealthTip> getBySearchString(String search, String lang) {
		List<HealthTip> healthTipsList = new LinkedList<HealthTip>();
		StringBuilder searchStrBuilder = new StringBuilder();
		List<String> selectionArgs = new LinkedList<String>();
		// Arguments must follow the order of the ? placeholders: the lang pattern first, then
		// three per search word.
		selectionArgs.add(lang + "%");

		if (!TextUtils.isEmpty(search)) {
			
			// Example: "back pain" gives two groups joined by AND and seven arguments: "de%", then
			// "%back%" three times, then "%pain%" three times. A leading space produces an empty
			// first word whose pattern "%%" matches any non-null value.
			String[] splited = search.split("\\s+");
			
			// every word must appear in title, summary or text
			for ( int i = 0;i < splited.length;i++) {
				String term = "%" + splited[i] + "%";
				searchStrBuilder
						.append("(title LIKE ? OR summary LIKE ? OR text LIKE ?)");
						selectionArgs.add(term);
						selectionArgs.add(term);
						selectionArgs.add(term);
						if ( i < splited.length - 1) {
							searchStrBuilder.append(" AND ");
						}
			}
		}


		String searchStr = searchStrBuilder.toString();

		// The extra clause is added only when at least one word was appended, so a null or empty
		// search returns all tips of the language.
		if (!TextUtils.isEmpty(searchStr)) {
			searchStr = " AND (" + searchStr + ")";
		}

		SQLiteDatabase db = this.getReadableDatabase();

		// SQLite's LIKE ignores case only for ASCII letters, so accented letters must match case
		// exactly.
		Cursor cursor = db.query("health_tips", null, "lang LIKE  ? " + searchStr
				, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);

		if (cursor.moveToFirst()) {
			do {
				HealthTip objFromCursor = HealthTip.fromCursor(cursor);

				healthTipsList.add(objFromCursor);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return healthTipsList;
	}

	public List<HealthTip> getByCategory(String category, String lang) {
		List<HealthTip> healthTipsList = new LinkedList<HealthTip>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("health_tips", null, "lang LIKE ? AND category = ?",
				new String[] { lang + "%", category }, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				HealthTip objFromCursor = HealthTip.fromCursor(cursor);
				healthTipsList.add(objFromCursor);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return healthTipsList;
	}

	/**
	 * Work to run on an open database, e.g. inside a transaction.
	 */
	public interface Callable {
		/**
		 * The callable gets an open database and must not close it or keep it, because
		 * callInTransaction closes it afterwards.
		 */
		void call(SQLiteDatabase db);
	}

	/**
	 * Runs the callable inside a transaction on a writable database and closes
	 * the database afterwards.
	 * 
	 * @param callable
	 */
	public void callInTransaction(Callable callable) {
		// If call throws, setTransactionSuccessful is skipped and endTransaction rolls back
		// everything the callable wrote. The database is closed in either case.
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.beginTransaction();
			callable.call(db);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

}
