/*
 * Holds the SQL for five tables and, as an SQLiteOpenHelper, runs it when the database file is
 * first created. When the stored schema version is lower than DATABASE_VERSION, onUpgrade drops
 * all five tables and calls onCreate again, so every stored row is lost. The DAO classes in this
 * package extend it, so they all open the same named file with the same schema.
 */
package ch.draveren.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates the app's SQLite database and recreates it on version upgrades.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Log tag for the upgrade warning.
	 */
	private static final String TAG = "DRAVEREN";

	/**
	 * File name handed to SQLiteOpenHelper; every subclass opens this one file.
	 */
	private static final String DATABASE_NAME = "draveren_db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older file,
	 * for example stored 11 against 12, which wipes all tables.
	 */
	private static final int DATABASE_VERSION = 12;

	/**
	 * Database creation sql statement
	 */
	private static final String CREATE_NOTES = "create table notes (_id integer primary key autoincrement, "
			+ "title text not null,"
			+ "body text not null, "
			+ "created_on text not null);";

	/**
	 * The column named text is written in square brackets, SQLite's identifier quoting; the search
	 * queries in the DAOs refer to it as text.
	 */
	private static final String CREATE_HEALTH_TIPS = "CREATE TABLE health_tips (_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "object_id TEXT  NULL,"
			+ "lang TEXT  NULL,"
			+ "category TEXT  NULL,"
			+ "title TEXT  NULL,"
			+ "summary TEXT  NULL,"
			+ "[text] TEXT  NULL,"
			+ "pageUrl TEXT  NULL,"
			+ "createdOn TEXT  NULL,"
			+ "image TEXT  NULL,"
			+ "image_detail TEXT  NULL);";

	/**
	 * Its first eleven columns repeat those of health_tips, followed by eight location and contact
	 * columns.
	 */
	private static final String CREATE_OFFERS = "CREATE TABLE offers ("
			+ "_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "object_id TEXT  NULL,"
			+ "lang TEXT  NULL,"
			+ "category TEXT  NULL,"
			+ "title TEXT  NULL,"
			+ "summary TEXT  NULL,"
			+ "[text] TEXT  NULL,"
			+ "pageUrl TEXT  NULL,"
			+ "createdOn TEXT  NULL,"
			+ "image TEXT  NULL,"
			+ "image_detail TEXT  NULL,"
			+ "plz TEXT  NULL,"
			+ "ort TEXT  NULL,"
			+ "kantonId TEXT  NULL,"
			+ "latitude TEXT  NULL,"
			+ "longitude TEXT  NULL,"
			+ "email TEXT  NULL,"
			+ "link TEXT  NULL,"
			+ "name TEXT  NULL"
			+");";

	private static final String CREATE_PICK_LIST = "CREATE TABLE pick_list ("
			+ "_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "object_id TEXT  NULL,"
			+ "type TEXT  NULL"
			+");";

	/**
	 * Unlike the other tables, type here is an INTEGER column.
	 */
	private static final String CREATE_HEALTH_CENTERS = "CREATE TABLE health_centers ("
			+ "_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "object_id TEXT  NULL,"
			+ "type INTEGER  NULL,"
			+ "telephone TEXT  NULL,"
			+ "fax TEXT  NULL,"
			+ "email TEXT  NULL,"
			+ "link TEXT  NULL,"
			+ "name TEXT  NULL,"
			+ "name2 TEXT  NULL,"
			+ "openHours TEXT  NULL,"
			+ "medicalOffer TEXT  NULL,"
			+ "therapeuticOffer TEXT  NULL,"
			+ "strasse TEXT  NULL,"
			+ "plz TEXT  NULL,"
			+ "ort TEXT  NULL,"
			+ "kantonId TEXT  NULL,"
			+ "latitude TEXT  NULL,"
			+ "longitude TEXT  NULL,"
			+ "contact_vorname TEXT  NULL,"
			+ "contact_name TEXT  NULL,"
			+ "contact_function TEXT  NULL"
			+");";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called only when the file does not yet exist, and again from onUpgrade; a table added
		// here also needs a DROP line in onUpgrade.
		db.execSQL(CREATE_NOTES);

		db.execSQL(CREATE_HEALTH_TIPS);
		db.execSQL(CREATE_OFFERS);
		db.execSQL(CREATE_PICK_LIST);
		db.execSQL(CREATE_HEALTH_CENTERS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion
						+ ", which will destroy all old data");

		// IF EXISTS keeps the drops from failing when the old file lacks one of the tables; with
		// no foreign keys between tables, the order does not matter.
		db.execSQL("DROP TABLE IF EXISTS notes;");
		db.execSQL("DROP TABLE IF EXISTS health_tips;");
		db.execSQL("DROP TABLE IF EXISTS offers;");
		db.execSQL("DROP TABLE IF EXISTS pick_list;");
		db.execSQL("DROP TABLE IF EXISTS health_centers;");
		// Recreates all tables empty at the new version.
		onCreate(db);
	}
}
