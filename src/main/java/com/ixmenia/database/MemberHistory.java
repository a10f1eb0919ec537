/*
 * Records history entries, each with type, action, member, category, detail, keyword and a
 * timestamp, in the MemberHistory SQLite table and reads them back newest first. save deletes a
 * matching earlier row and then inserts a fresh one, so a repeated entry moves to the highest id.
 * queryByActionAndTypes lists rows for one action and a set of types, either as whole rows or as
 * distinct category and keyword combinations. Every method gets the database from
 * AreaDatabase.instance and calls its close before returning.
 */
package com.ixmenia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbetec.data.AreaDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemberHistory {
	public int id = 0;
	public int type = 0;
	public int action = 0;
	public int memberId = 0;
	/**
	 * No column stores priority, and this class neither reads nor writes it, so it stays -1 here.
	 */
	public float priority = -1;
	public int categoryId = 0;
	public String categoryName = null;
	public String fullCategoryIds = null;
	public String fullCategoryName = null;
	public int detailId = 0;
	public String keyword = null;
	public String date = null;
	
	public static boolean tableExists() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		int rowCount = 0;

		Cursor cursor = db.rawQuery("SELECT COUNT(*) AS RowCount FROM sqlite_master where type='table' and name='MemberHistory'", null);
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
		
		sb.append("CREATE TABLE MemberHistory(");
		sb.append("id integer primary key autoincrement, ");
		sb.append("type integer, ");
		sb.append("action integer, ");
		sb.append("member_id integer, ");
		sb.append("category_id integer, ");
		sb.append("category_name nvarchar(255), ");
		sb.append("full_category_ids varchar(255), ");
		sb.append("full_category_name nvarchar(255), ");
		sb.append("detail_id integer, ");
		sb.append("keyword nvarchar(255), ");
		sb.append("date varchar(255)");
		sb.append(")");
		
		db.execSQL(sb.toString());
		AreaDatabase.instance.close();
	}
	
	/**
	 * Removes every row. AUTOINCREMENT keeps its counter in sqlite_sequence, so later ids continue
	 * after the old maximum instead of restarting at 1.
	 */
	public static void deleteAll() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		db.execSQL("DELETE FROM MemberHistory");
		AreaDatabase.instance.close();
	}
	
	/**
	 * types is placed verbatim inside IN (...), so it must be a comma-separated list of integers.
	 * For example, limit 10, action 2, types "1,3" and isSearch false give SELECT DISTINCT ...
	 * WHERE action=2 AND type IN (1,3) ORDER BY id DESC LIMIT 0,10. When no row matches, the
	 * result is null, not an empty list.
	 */
	public static List<MemberHistory> queryByActionAndTypes(int limit, int action, String types, boolean isSearch) {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		List<MemberHistory> list = null;
		String query = "";
		
		// Search mode returns whole rows. The other mode uses DISTINCT over seven columns, which
		// merges rows that differ only in id, member, detail or date.
		if(isSearch) query = String.format(Locale.US, "SELECT * FROM MemberHistory WHERE action=%d AND type IN (%s) ORDER BY id DESC", action, types);
		else query = String.format(Locale.US, "SELECT DISTINCT type, action, category_id, category_name, full_category_ids, full_category_name, keyword FROM MemberHistory WHERE action=%d AND type IN (%s) ORDER BY id DESC", action, types);
		
		// A limit of 0 or below adds no LIMIT clause. Locale.US keeps the formatted numbers as
		// plain ASCII digits in the SQL.
		if(limit > 0) query += String.format(Locale.US, " LIMIT 0,%d", limit);
		
		Cursor cursor = db.rawQuery(query, null);
		while(cursor.moveToNext()) {
			if(list == null) list = new ArrayList<MemberHistory>();
			MemberHistory mh = new MemberHistory();
			
			// The DISTINCT query does not select id, member_id, detail_id or date, so these are
			// read only in search mode and are otherwise set to 0 or null.
			mh.id = (isSearch) ? cursor.getInt(cursor.getColumnIndex("id")) : 0;
			mh.type = cursor.getInt(cursor.getColumnIndex("type"));
			mh.action = cursor.getInt(cursor.getColumnIndex("action"));
			mh.memberId = (isSearch) ?cursor.getInt(cursor.getColumnIndex("member_id")) : 0;
			mh.categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
			mh.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
			mh.fullCategoryIds = cursor.getString(cursor.getColumnIndex("full_category_ids"));
			mh.fullCategoryName = cursor.getString(cursor.getColumnIndex("full_category_name"));
			mh.detailId = (isSearch) ? cursor.getInt(cursor.getColumnIndex("detail_id")) : 0;
			mh.keyword = cursor.getString(cursor.getColumnIndex("keyword"));
			mh.date = (isSearch) ? cursor.getString(cursor.getColumnIndex("date")) : null;
			
			list.add(mh);
		}
		cursor.close();
		AreaDatabase.instance.close();
		
		return list;
	}

	public boolean save() {
		boolean result = false;
		// The timestamp is formatted in the default time zone and locale when the row is written,
		// not taken from any field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = sdf.format(new Date());
		
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		// Finds an earlier row that is equal on type, action, member, category, detail and
		// keyword. The category names and the date play no part in the match.
		Cursor cursor = db.query(
				"MemberHistory",
				null,
				"type=? AND action=? AND member_id=? AND category_id=? AND detail_id=? AND keyword=?",
				new String[] {
						String.valueOf(this.type),
						String.valueOf(this.action),
						String.valueOf(this.memberId),
						String.valueOf(this.categoryId),
						String.valueOf(this.detailId),
						this.keyword
				},
				null,
				null,
				null
		);
		
		int beforeId = 0;
		// Only the first match is used. Since each save removes its predecessor, at most one match
		// exists as long as every write goes through this method.
		if(cursor.moveToNext()) {
			beforeId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		
		// An identical earlier entry is replaced by the new one
		if(beforeId > 0) db.delete("MemberHistory", "id=?", new String[] { String.valueOf(beforeId) });
		
		// The 1 is only an initial capacity, and the map grows to the ten values put below. id is
		// omitted, so SQLite assigns a new, higher id that places this entry first under ORDER BY
		// id DESC.
		ContentValues values = new ContentValues(1);
		
		values.put("type", this.type);
		values.put("action", this.action);
		values.put("member_id", this.memberId);
		values.put("category_id", this.categoryId);
		values.put("category_name", this.categoryName);
		values.put("full_category_ids", this.fullCategoryIds);
		values.put("full_category_name", this.fullCategoryName);
		values.put("detail_id", this.detailId);
		values.put("keyword", this.keyword);
		values.put("date", currentDate);
		
		// insert returns -1 on failure, so any other value counts as saved. The delete above runs
		// outside any transaction and stays in effect even if this insert fails.
		if(db.insert("MemberHistory", null, values) >= 0) result = true;
		else result = false;
		
		AreaDatabase.instance.close();
		
		return result;
	}
}
