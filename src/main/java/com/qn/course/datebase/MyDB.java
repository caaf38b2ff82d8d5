/*
 * Opens course.db at version 1 through SQLiteOpenHelper, which runs onCreate to build the course
 * table only when the file does not exist yet. Every column but _id is TEXT, so whoever reads a
 * row parses numbers and flags from strings.
 */
package com.qn.course.datebase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: one table of courses, read by SystemService. Flags are "1" or "0",
 * times "H:mm", period "0", "11", "22", "12" or "21", submitDate "yyyy-M-d".
 */
public class MyDB extends SQLiteOpenHelper {

	public MyDB(Context context) {
		super(context, "course.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE course (_id INTEGER PRIMARY KEY AUTOINCREMENT, week TEXT, whichLesson TEXT, "
				+ "cName TEXT, address TEXT, period TEXT, startTime TEXT, endTime TEXT, remindTime TEXT, "
				+ "isRemind TEXT, isRemindByVibrato TEXT, isRemindByRing TEXT, teacher TEXT, submitDate TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor queryAllCourses() {
		// Passes no selection and no ordering, so every row and column comes back in whatever
		// order SQLite returns them.
		return getReadableDatabase().query("course", null, null, null, null, null, null);
	}
}
