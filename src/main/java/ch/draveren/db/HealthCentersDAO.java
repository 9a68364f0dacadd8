package ch.draveren.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ch.draveren.domain.HealthCenter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each method opens the database itself and most close it before returning. Returned HealthCenter
 * objects therefore hold no open cursor or connection.
 */
public class HealthCentersDAO extends DatabaseHelper {

	public HealthCentersDAO(Context context) {
		super(context);
	}

	/**
	 * Create a health center
	 */
	public long create(HealthCenter healthCenter) {
		SQLiteDatabase db = this.getWritableDatabase();

		long result = db.insert("health_centers", null,
				healthCenter.getContentValues());

		db.close();
		return result;
	}

	/**
	 * Delete the health center with the given object id
	 * 
	 * @param id
	 *            object id of the health center to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(String id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// This matches object_id, not the _id primary key. Every row with that object id is
		// removed, and true means at least one row went.
		boolean result = db.delete("health_centers", "object_id = ?",
				new String[] { id }) > 0;

		db.close();

		return result;
	}

	/**
	 * delete all
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete("health_centers", null, null);

		db.close();

	}

	/**
	 * Return the list of all health_centers in the database
	 * 
	 * @return all health centers
	 */
	public List<HealthCenter> fetchAll() throws IllegalArgumentException,
			ParseException {
		List<HealthCenter> healthCenters = new ArrayList<HealthCenter>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("health_centers", null, null, null, null, null,
				null);

		// moveToFirst returns false on an empty result, so an empty table yields an empty list
		// instead of a read from a missing row.
		if (cursor.moveToFirst()) {
			do {
				HealthCenter objFromCursor = HealthCenter
						.fromCursor(cursor);

				healthCenters.add(objFromCursor);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return healthCenters;
	}

	/**
	 * Return the health center that matches the given rowId
	 * 
	 * @param rowId
	 *            id of the health center to retrieve
	 * @return matching health center, or null when no row has that id
	 */
	public HealthCenter fetch(long rowId) throws SQLException,
			IllegalArgumentException, ParseException {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(true, "health_centers", null, "_id = ?",
				new String[] { Long.toString(rowId) }, null, null, null, null);
		HealthCenter objFromCursor = null;
		if (cursor.moveToFirst()) {
			objFromCursor = HealthCenter.fromCursor(cursor);
		}

		cursor.close();
		db.close();
		return objFromCursor;
	}

	/**
	 * Returns health center found using the given reference id, or null.
	 */
	public HealthCenter getByReference(String id) throws SQLException {
		HealthCenter result = null;

		// A null id returns null without opening the database, because binding a null selection
		// argument throws.
		if (id != null) {
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor cursor = db.query(true, "health_centers",
					null, "object_id = ?",
					new String[] { id }, null, null, null, null);

			// The count check keeps fromCursor off an empty cursor, so an unknown object id
			// gives null.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = HealthCenter.fromCursor(cursor);
			}

			cursor.close();
			db.close();
		}
		return result;
	}

	public int getCount() {
		// The count comes from fetching every row and asking the cursor for its size.
		String countQuery = "SELECT  * FROM health_centers";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Update the health center with the object id of the given one
	 * 
	 * @param healthCenter
	 *            health center holding the new values
	 * @return number of rows updated
	 */
	public long update(HealthCenter healthCenter) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The row is found by object_id through getId(), not by _id. If no stored row has that id,
		// 0 is returned and nothing is inserted.
		long result = db.update("health_centers",
				healthCenter.getContentValues(), "object_id = ?",
				new String[] { healthCenter.getId() });

		db.close();
		return result;
	}

}
