/*
 * SQLite queue of records waiting for upload. Screens insert rows, and uploaders read them per
 * type in insert order and delete each sent row by _id. open must be called before any other
 * method. Once close has run, fetch returns null and delete returns false, so later upload loops
 * see nothing to do.
 */
package com.jalnotec.edu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue of records waiting for upload: one row each, with the columns _id, sfzmhm, msg, type
 * and photo in that order. Callers hold StudyActivity.lock_db around each call.
 */
public class RemindersDbAdapter {
	private static final String TABLE = "reminders";
	private static final String[] COLUMNS = { "_id", "sfzmhm", "msg", "type", "photo" };

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	RemindersDbAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	RemindersDbAdapter open() {
		// The insert method has no check of its own, so it only works after open has set db.
		db = helper.getWritableDatabase();
		return this;
	}

	void close() {
		helper.close();
	}

	long createReminder(String sfzmhm, String msg, String type, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put("sfzmhm", sfzmhm);
		values.put("msg", msg);
		values.put("type", type);
		values.put("photo", photo);
		// Returns the new row id, or -1 when SQLite refuses the insert.
		return db.insert(TABLE, null, values);
	}

	/** The rows of one type, oldest first; null once the queue is closed. */
	Cursor fetchAllRemindersByType(String type) {
		// After close the database is no longer open, and callers get null instead of an
		// exception.
		if (!db.isOpen())
			return null;
		// The AUTOINCREMENT _id only grows, so ordering by it returns the oldest rows first.
		return db.query(TABLE, COLUMNS, "type = ?", new String[] { type }, null, null, "_id");
	}

	boolean deleteReminderById(int id) {
		// False both when the queue is closed and when no row has that id, so a repeated delete is
		// harmless.
		return db.isOpen() && db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Schema version 1; raising it runs onUpgrade.
			super(context, "reminders.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sfzmhm TEXT, msg TEXT, type TEXT, photo BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, and with it every queued record that has not been
			// uploaded.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
