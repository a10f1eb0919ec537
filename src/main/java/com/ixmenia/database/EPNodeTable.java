/*
 * Checks for and creates the EPNode SQLite table, whose rows hold an order ID, a time string and
 * order text under an autoincrementing NodeID. Both methods get the database from
 * AreaDatabase.instance and then call its close. createTable issues a plain CREATE TABLE that
 * throws if the table exists, so tableExists has to return false first.
 */
package com.ixmenia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbetec.data.AreaDatabase;

public class EPNodeTable {
	public static boolean tableExists() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		int rowCount = 0;

		Cursor cursor = db.rawQuery("SELECT COUNT(*) AS RowCount FROM sqlite_master where type='table' and name='EPNode'", null);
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
		
		sb.append("CREATE TABLE EPNode(");
		sb.append("NodeID integer primary key autoincrement, ");
		sb.append("OrderID integer, ");
		sb.append("OrderTime varchar(30), ");
		sb.append("OrderContext varchar(1000)");
		sb.append(")");
				
		db.execSQL(sb.toString());
		AreaDatabase.instance.close();
	}
}
