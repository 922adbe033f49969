package com.DalvoVan.Helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.DalvoVan.Models.SourceType;

/**
 * Creates and migrates the SQLite schema behind the app: urls, keywords tied to a url through
 * urlID, rankings tied to a keyword through kwID, and a name/value settings table. getHelper hands
 * out one shared instance, created lazily under the class lock from the first Context it receives.
 * A fresh install gets the version 7 schema directly from onCreate. An existing database instead
 * goes through onUpgrade, which applies the single-step migrations from its old version upward in
 * order, so each step relies on the ones before it having run.
 */
class DalvoVanDatabaseHelper extends SQLiteOpenHelper {
	private static DalvoVanDatabaseHelper instance;

	public static synchronized DalvoVanDatabaseHelper getHelper(Context context) {
		if (instance == null)
			instance = new DalvoVanDatabaseHelper(context);
		return instance;
	}

	private static final String DATABASE_NAME = "DalvoVan.db";
	/**
	 * onCreate builds the latest schema directly, so a schema change belongs both in onCreate and
	 * in a new upgrade step keyed by the previous version number.
	 */
	private static final int DATABASE_VERSION = 7;

	public DalvoVanDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;

		sql = "CREATE TABLE IF NOT EXISTS urls (ID INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, country TEXT, is_expanded INTEGER DEFAULT 1);";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS keywords (ID INTEGER PRIMARY KEY AUTOINCREMENT, urlID INTEGER NOT NULL, keyword TEXT NOT NULL, checkedGoogleOn INTEGER DEFAULT -1);";
		db.execSQL(sql);

		// Rows inserted without source_type are counted as SourceType.REAL (1).
		sql = "CREATE TABLE IF NOT EXISTS rankings (kwID INTEGER, searchEngine TEXT, rank INTEGER, foundURL TEXT, date INTEGER, source_type INTEGER DEFAULT " + SourceType.REAL + ");";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS settings (name text, value text);";
		db.execSQL(sql);

		sql = "CREATE INDEX keywords_urlID ON keywords(urlID);";
		db.execSQL(sql);

		sql = "CREATE INDEX rankings_by_kw ON rankings(kwID);";
		db.execSQL(sql);

		sql = "CREATE INDEX rankings_by_kw_se_date ON rankings(kwID, searchEngine, date);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// i is the version being left. Upgrading from 4 to 7 runs cases 4, 5 and 6, which means
		// upgrade4_5, upgrade5_6 and upgrade6_7 in that order.
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
				case 1:
					upgrade1_2(db);
					break;

				case 2:
					upgrade2_3(db);
					break;

				case 3:
					upgrade3_4(db);
					break;

				case 4:
					upgrade4_5(db);
					break;

				case 5:
					upgrade5_6(db);
					break;

				case 6:
					upgrade6_7(db);
					break;
			}
		}
	}

	private void upgrade1_2(SQLiteDatabase db) {
		String sql;
		sql = "CREATE TABLE IF NOT EXISTS settings (name text, value text);";
		db.execSQL(sql);
	}

	private void upgrade2_3(SQLiteDatabase db) {
		String sql;
		// Existing URL rows receive 1 through the default, matching the column that onCreate
		// declares.
		sql = "ALTER TABLE urls ADD COLUMN is_expanded INTEGER DEFAULT 1";
		db.execSQL(sql);
	}

	private void upgrade3_4(SQLiteDatabase db) {
		String sql;
		sql = "CREATE INDEX rankings_by_kw_se_date ON rankings(kwID, searchEngine, date);";
		db.execSQL(sql);
	}

	private void upgrade4_5(SQLiteDatabase db) {
		String sql = "ALTER TABLE rankings ADD COLUMN source_type INTEGER NOT NULL DEFAULT " + SourceType.REAL + ";";
		db.execSQL(sql);
	}

	private void upgrade5_6(SQLiteDatabase db) {
		// Rebuilds keywords through a temporary copy, so the new checkedGoogleOn column is filled
		// from existing ranking data rather than from a constant.
		db.execSQL("BEGIN TRANSACTION;");
		db.execSQL("CREATE TEMPORARY TABLE keywords_backup(ID INTEGER PRIMARY KEY AUTOINCREMENT, urlID INTEGER NOT NULL, keyword TEXT NOT NULL);");
		db.execSQL("INSERT INTO keywords_backup SELECT ID, urlID, keyword FROM keywords;");
		db.execSQL("DROP TABLE keywords;");

		db.execSQL("CREATE TABLE keywords(ID INTEGER PRIMARY KEY AUTOINCREMENT, urlID INTEGER NOT NULL, keyword TEXT NOT NULL, checkedGoogleOn INTEGER DEFAULT -1);");
		// checkedGoogleOn becomes the newest ranking date for each keyword. For example, a keyword
		// ranked on dates 100 and 250 gets 250. The LEFT JOIN keeps keywords that have no
		// rankings; for those, MAX is null and IFNULL gives -1. Grouping by k.ID yields one row
		// per keyword and keeps its ID, so rankings.kwID still points at it.
		db.execSQL("INSERT INTO keywords (ID, urlID, keyword, checkedGoogleOn) " +
				"SELECT k.ID, k.urlID, k.keyword, IFNULL(MAX(r.date), -1) FROM keywords_backup AS k " +
				"LEFT JOIN rankings AS r ON r.kwID = k.ID " +
				"GROUP BY k.ID;");
		db.execSQL("DROP TABLE keywords_backup;");
		db.execSQL("COMMIT;");
	}

	private void upgrade6_7(SQLiteDatabase db) {
		// Rows written before this step have a null foundURL.
		String sql = "ALTER TABLE rankings ADD COLUMN foundURL TEXT;";
		db.execSQL(sql);
	}
}
