/*
 * Stores and reads Offer objects in the offers table, turning them into column values with
 * getContentValues and back with Offer.fromCursor. Rows are keyed by object_id together with lang,
 * and the language filters match lang as a prefix. Most methods open a database through the
 * inherited helper and close it before returning. The overloads that take an SQLiteDatabase use
 * the caller's handle and leave it open, so they can be chained inside callInTransaction, which
 * commits only when the callable returns normally.
 */
package ch.draveren.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ch.draveren.domain.Offer;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class OffersDAO extends DatabaseHelper {

	public OffersDAO(Context context) {
		super(context);
	}

	/**
	 * Create an offer.
	 */
	public long create(Offer offer) {
		SQLiteDatabase db = this.getWritableDatabase();

		// insert returns the new row's _id, or -1 when the insert fails.
		long result = db.insert("offers", null, offer.getContentValues());

		db.close();
		return result;
	}

	/**
	 * Uses the caller's open database and does not close it.
	 */
	public long create(SQLiteDatabase db, Offer offer) {
		return db.insert("offers", null, offer.getContentValues());
	}

	/**
	 * Update an offer by id and lang.
	 */
	public long update(Offer offer) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Returns the number of rows changed; 0 means no row has this object id and language.
		long result = db.update("offers", offer.getContentValues(),
				"object_id = ? AND lang = ?", new String[] {
				offer.getId(), offer.getLang() });

		db.close();
		return result;
	}

	public long update(SQLiteDatabase db, Offer offer) {
		return db.update("offers", offer.getContentValues(),
				"object_id = ? AND lang = ?", new String[] {
				offer.getId(), offer.getLang() });
	}

	/**
	 * Delete the offers with the given object id
	 * 
	 * @param id
	 *            object id of the offers to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(String id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Matches the object id in every language, so all language versions are removed; true when
		// at least one row went.
		boolean result = db.delete("offers", "object_id = ?",
				new String[] { id }) > 0;

		db.close();

		return result;
	}

	public boolean delete(String id, String lang) {
		SQLiteDatabase db = this.getWritableDatabase();

		boolean result = db.delete("offers", "object_id = ? AND lang = ?", new String[] { id, lang }) > 0;

		db.close();

		return result;
	}

	public boolean delete(SQLiteDatabase db, String id, String lang) {
		return db.delete("offers", "object_id = ? AND lang = ?", new String[] { id, lang }) > 0;
	}

	/**
	 * delete all
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();

		// A null where clause deletes every row of the table.
		db.delete("offers", null, null);

		db.close();

	}

	/**
	 * Return the list of all offers in the database for the given language
	 * 
	 * @return all offers of the language
	 */
	public List<Offer> getAll(String lang) {
		List<Offer> offers = new LinkedList<Offer>();

		SQLiteDatabase db = this.getReadableDatabase();

		// lang + "%" makes a prefix match: "de" selects lang values starting with de, and a null
		// lang becomes the literal pattern "null%".
		Cursor cursor = db.query("offers", null, "lang LIKE  ?",
				new String[] { lang + "%" }, null, null, null);

		// moveToFirst is false on an empty result, so the loop is skipped and an empty list is
		// returned.
		if (cursor.moveToFirst()) {
			do {
				Offer objFromCursor = Offer.fromCursor(cursor);

				offers.add(objFromCursor);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return offers;
	}

	/**
	 * Return the offer that matches the given rowId
	 * 
	 * @param rowId
	 *            id of the offer to retrieve
	 * @return matching offer, or null when no row has that id
	 */
	public Offer fetch(long rowId) throws SQLException,
			IllegalArgumentException, ParseException {

		SQLiteDatabase db = this.getReadableDatabase();

		// rowId is the autoincrement _id, not the object id.
		Cursor cursor = db.query(true, "offers", null, "_id = "
				+ rowId, null, null, null, null, null);

		Offer objFromCursor = null;
		if (cursor != null && cursor.moveToFirst()) {
			objFromCursor = Offer.fromCursor(cursor);
		}

		cursor.close();
		db.close();
		return objFromCursor;
	}

	/**
	 * Returns offer found using the given reference id and language, or null.
	 */
	public Offer getByIdAndLang(SQLiteDatabase db, String id, String lang) {
		Offer result = null;

		Cursor cursor = db.query(true, "offers", null,
				"object_id = ? AND lang = ?", new String[] { id,
						lang }, null, null, null, null);

		// The count check keeps fromCursor off an empty cursor; when several rows match, only the
		// first is used.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = Offer.fromCursor(cursor);
		}

		// Only the cursor is closed; the database belongs to the caller.
		cursor.close();

		return result;
	}

	/**
	 * Matches the object id in any language and returns the first row the query yields, or null.
	 */
	public Offer getById(String id) throws SQLException,
			IllegalArgumentException, ParseException {
		Offer result = null;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(true, "offers", null,
				"object_id = ?", new String[] { id },
				null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = Offer.fromCursor(cursor);
		}

		cursor.close();
		db.close();

		return result;
	}

	public int getCount() {
		String countQuery = "SELECT  * FROM offers";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	public List<Offer> getBySearchString(String search, String lang) {
		List<Offer> offerList = new LinkedList<Offer>();
		StringBuilder searchStrBuilder = new StringBuilder();
		List<String> selectionArgs = new LinkedList<String>();
		// The lang prefix is the first argument because it fills the first placeholder; word
		// arguments follow in the order their placeholders are appended.
		selectionArgs.add(lang + "%");

		if (!TextUtils.isEmpty(search)) {
			
			// Splits on runs of whitespace; a leading space yields an empty first word, whose
			// pattern %% matches every row.
			String[] splited = search.split("\\s+");
			
			// every word must appear in title, summary or text
			for ( int i = 0;i < splited.length;i++) {
				// Wrapping in % turns each word into a substring match; % or _ typed by the user
				// act as LIKE wildcards too.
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

		if (!TextUtils.isEmpty(searchStr)) {
			searchStr = " AND (" + searchStr + ")";
		}

		SQLiteDatabase db = this.getReadableDatabase();

		// For search "back pain" and lang "de", the selection is lang LIKE ? followed by two
		// bracketed OR groups joined with AND, with seven arguments: de%, then %back% three times,
		// then %pain% three times.
		Cursor cursor = db.query("offers", null, "lang LIKE  ? " + searchStr,
				selectionArgs.toArray(new String[selectionArgs.size()]), null,
				null, null);

		if (cursor.moveToFirst()) {
			do {
				Offer offer = Offer.fromCursor(cursor);

				offerList.add(offer);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return offerList;
	}

	public List<Offer> getByCategory(String category, String lang) {
		List<Offer> offersList = new LinkedList<Offer>();

		SQLiteDatabase db = this.getReadableDatabase();

		// category must match exactly, while lang is again a prefix match.
		Cursor cursor = db.query("offers", null, "lang LIKE ? AND category = ?",
				new String[] { lang + "%", category }, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				Offer offer = Offer.fromCursor(cursor);
				offersList.add(offer);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return offersList;
	}

	/**
	 * Runs the callable inside a transaction on a writable database and closes
	 * the database afterwards.
	 * 
	 * @param callable
	 */
	public void callInTransaction(HealthTipsDAO.Callable callable) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.beginTransaction();
			// If call throws, setTransactionSuccessful is skipped, so endTransaction rolls back
			// every write made through db, and the exception propagates after the database is
			// closed.
			callable.call(db);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
