package com.dorsanor.swinfen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the rows of one table of DbaseHelper's database. The fields given to the
 * constructor are the columns that fetches return.
 */
public class DBManager {

	private DbaseHelper dbHelper;
	private SQLiteDatabase database;
	private String table;
	private String[] fields;

	public DBManager(Context context, String table, String[] fields) {
		this.dbHelper = new DbaseHelper(context);
		this.table = table;
		this.fields = fields;
	}

	public DBManager open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
		database = null;
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	public Cursor fetchAllFromDB() {
		return database.query(table, fields, null, null, null, null, null);
	}

	public Cursor fetchFromDB(String column, long value) {
		return database.query(table, fields, column + " = ?",
				new String[] { String.valueOf(value) }, null, null, null);
	}

	/**
	 * Inserts one row, the values in the order of the fields, and returns its row id. A failure
	 * throws, a constraint failure as SQLiteConstraintException.
	 */
	public long insertToDB(String[] fields, String[] values) throws SQLException {
		ContentValues row = new ContentValues();
		for (int i = 0; i < fields.length; i++) {
			row.put(fields[i], values[i]);
		}
		return database.insertOrThrow(table, null, row);
	}

	public int deleteFromDB(String column, long value) {
		return database.delete(table, column + " = ?",
				new String[] { String.valueOf(value) });
	}
}
