/*
 * Keeps picked items as rows of object id and type in the pick_list table, and reads them back
 * joined with the matching health tips and offers. create and delete each open a writable database
 * and close it before returning. fetchAll leaves its database open because the returned Cursor
 * still reads from it.
 */
package ch.draveren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PickListDAO extends DatabaseHelper {

	private static final String DATABASE_TABLE = "pick_list";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_OBJECT_ID = "object_id";
	public static final String KEY_TYPE = "type";

	public PickListDAO(Context context) {
		super(context);
	}

	public long create(String objectId, String type) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OBJECT_ID, objectId);
		initialValues.put(KEY_TYPE, type);
		// SQLite returns the new row id, or -1 if the insert is rejected.
		long tmp = db.insert(DATABASE_TABLE, null, initialValues);
		db.close();
		return tmp;
	}

	public boolean delete(long rowId) {
		SQLiteDatabase db = getWritableDatabase();
		// True only when at least one row matched the id, so an unknown id gives false.
		boolean tmp = db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
		db.close();
		return tmp;
	}

	public Cursor fetchAll() {
		SQLiteDatabase db = getReadableDatabase();

		// A picked id found in neither table yields no row, and UNION drops rows that are
		// identical in every column.
		String query = "SELECT pick_list._id as id, pick_list.type as type, health_tips._id as orig_id, health_tips.object_id as object_id, "
				+ "health_tips.title as title, health_tips.summary as summary, health_tips.image as image, health_tips.lang as lang "
				+ "FROM health_tips INNER JOIN pick_list ON health_tips.object_id = pick_list.object_id "
				+ "union "
				+ " SELECT pick_list._id as id, pick_list.type as type, offers._id as orig_id, offers.object_id as object_id, "
				+ "offers.title  as title, offers.summary as summary, offers.image as image, offers.lang as lang "
				+ "FROM offers INNER JOIN pick_list ON offers.object_id = pick_list.object_id";

		return db.rawQuery(query, null);
	}
}
