/*
 * Checks for and creates the EPOrder SQLite table, which has an autoincrementing OrderID, an
 * EPTypeID, an order number string and an integer state. Each method gets the database from
 * AreaDatabase.instance and then calls its close. Because createTable runs a plain CREATE TABLE,
 * it throws if the table already exists.
 */
package com.ixmenia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbetec.data.AreaDatabase;

public class EPOrderTable {
	public static boolean tableExists() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		int rowCount = 0;

		Cursor cursor = db.rawQuery("SELECT COUNT(*) AS RowCount FROM sqlite_master where type='table' and name='EPOrder'", null);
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
		
		sb.append("CREATE TABLE EPOrder(");
		sb.append("OrderID integer primary key autoincrement, ");
		sb.append("EPTypeID integer, ");
		sb.append("OrderNum varchar(50), ");
		sb.append("State integer");
		sb.append(")");
				
		db.execSQL(sb.toString());
		AreaDatabase.instance.close();
	}
}
