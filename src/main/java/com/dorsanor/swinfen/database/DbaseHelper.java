/*
 * Creates and versions the local SQLite database "swinfen", which holds a cases table and an
 * attachments table whose columns besides the ids are all text. Inserting a case that matches an
 * existing one on all six of patient, location, country, age, age_unit and sex deletes the old row
 * and inserts a new one with a fresh _id.
 */
package com.dorsanor.swinfen.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "swinfen";
	private static final int DATABASE_VERSION = 2;
	
	// Database creation sql statement
	private static final String CREATE_TABLE_CASES = "create table cases ("
			+ "_id integer primary key autoincrement, "
			+ "patient text, " + "location text, " + "country text, "
			+ "age text, " + "age_unit text, " + "sex text, "
			+ "referral_msg text, " + "email text, " + "timestamp text,"
			+ "UNIQUE(patient,location,country,age,age_unit,sex) ON CONFLICT REPLACE);";

	/**
	 * A later row with an existing path replaces the earlier one, so each path appears at most
	 * once.
	 */
	private static final String CREATE_TABLE_ATTACHMENTS = "create table attachments ("
			+ "_id integer primary key autoincrement, "
			+ "case_id text, "
			+ "path text, "
			+ "description text, "
			+ "is_uploaded text,"
			+ "UNIQUE(path) ON CONFLICT REPLACE);";

	public DbaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_CASES);
		database.execSQL(CREATE_TABLE_ATTACHMENTS);
	}

	// Method is called during an upgrade of the database,
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Any version change, for example from 1 to 2, drops both tables and recreates them empty,
		// so all stored cases and attachments are lost.
		Log.w(DbaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS cases");
		database.execSQL("DROP TABLE IF EXISTS attachments");
		onCreate(database);
	}

}
