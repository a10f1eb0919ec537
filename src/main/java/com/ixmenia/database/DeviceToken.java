/*
 * Stores a user ID with a device token string in the DeviceToken SQLite table. Callers check
 * tableExists and call createTable before load or save. Each method gets the database from
 * AreaDatabase.instance and calls close on that instance before returning, so no connection state
 * is kept between calls.
 */
package com.ixmenia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbetec.data.AreaDatabase;

public class DeviceToken {
	public long userId = 0;
	public String deviceToken = null;
	
	public static boolean tableExists() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		int rowCount = 0;

		// COUNT(*) always yields one row, and a nonzero count means sqlite_master lists a table
		// whose name matches this one exactly.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) AS RowCount FROM sqlite_master where type='table' and name='DeviceToken'", null);
		while(cursor.moveToNext()) {
			rowCount = cursor.getInt(0);
		}
		cursor.close();
		AreaDatabase.instance.close();
		
		return (rowCount != 0);
	}
	
	public static void createTable() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE DeviceToken(");
		sb.append("UserID integer, ");
		sb.append("AndroidDeviceToken varchar(100)");
		sb.append(")");
				
		db.execSQL(sb.toString());
		AreaDatabase.instance.close();
	}
	
	/**
	 * Returns the first row the unordered query yields, or null when the table is empty.
	 */
	public static DeviceToken load() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		DeviceToken result = null;
		
		Cursor cursor =  db.query(
				"DeviceToken",
				null,
				null,
				null,
				null,
				null,
				null
		);
		
		if(cursor.moveToNext()) {
			result = new DeviceToken();
			result.userId = cursor.getLong(cursor.getColumnIndex("UserID"));
			result.deviceToken = cursor.getString(cursor.getColumnIndex("AndroidDeviceToken"));
		}
		cursor.close();
		AreaDatabase.instance.close();
		
		return result;
	}
	
	/**
	 * Adds a new row on every call rather than updating one. insert returns -1 on failure and the
	 * new row ID otherwise.
	 */
	public boolean save() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		ContentValues values = new ContentValues(1);
		long result = 0;
		
		values.put("UserID", userId);
		values.put("AndroidDeviceToken", deviceToken);
		result = db.insert("DeviceToken", null, values);
		
		AreaDatabase.instance.close();
		
		return (result >= 0);
	}
}
