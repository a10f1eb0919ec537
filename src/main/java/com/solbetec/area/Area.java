/*
 * Reads administrative areas from the Area table of the shared AreaDatabase and turns each row
 * into an Area object. findByName and listChildren both open the database through
 * AreaDatabase.instance and run their query. They fill childCount by calling countChildren on the
 * same open connection for each result, and close the database before returning.
 * AreaDatabase.instance therefore has to be assigned before either lookup is called. A returned
 * Area carries a childCount counted with the same levelMax used in the lookup.
 */
package com.solbetec.area;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbetec.data.AreaDatabase;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 行政区域
 */
public class Area implements Serializable {
    
    public int id = 0;
    
    public int parentId = 0;
    
    public String name = null;
    
    public String abbreviation = null;
    
    public String areaCode = null;
    
    public String postCode = null;
    
    public String idCode = null;
    
    public String carCode = null;
    
    /**
     * Holds level_id narrowed to a byte; all three queries here keep only rows whose level_id is
     * at most levelMax.
     */
    public byte levelId = 0;
    
    /**
     * Not a table column: it is filled only by findByName and listChildren through countChildren,
     * so it stays 0 on an Area built any other way.
     */
    public int childCount = 0;
    
    /**
     * 计算子区域个数
     */
    public static int countChildren(SQLiteDatabase db, int parentId, int levelMax) {
        int count = 0;        
        // Uses the caller's open connection and leaves it open, so a caller can count several
        // children and close once. Only direct children with level_id up to levelMax are counted,
        // and 0 is returned when nothing matches.
        String strSQL = String.format("SELECT COUNT(*) AS RecordNum FROM Area WHERE parent_id=%d AND level_id<=%d", parentId, levelMax);
        Cursor cursor = db.rawQuery(strSQL, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }   
    
    /**
     * 模糊查找区域
     */
    public static Area findByName(String name, int parentId, byte levelMax) {
        Area area = null;
        SQLiteDatabase db = AreaDatabase.instance.getDatabase();
        // A row matches when the given name contains the first two characters of the row's name,
        // so the input "Xyabc" matches a row named "Xyz" under the same parent; only the first
        // matching row is kept.
        String strSQL = "SELECT * FROM Area WHERE parent_id=" + parentId + " AND ? LIKE '%'||substr(name,1,2)||'%' AND level_id<=" + levelMax;
        Cursor cursor = db.rawQuery(strSQL, new String[] {String.valueOf(name)});
        if (cursor.moveToNext()) {
            area = new Area();
            area.id = cursor.getInt(cursor.getColumnIndex("id"));
            area.parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
            area.name = cursor.getString(cursor.getColumnIndex("name"));
            area.abbreviation = cursor.getString(cursor.getColumnIndex("abbreviation"));
            area.areaCode = cursor.getString(cursor.getColumnIndex("area_code"));
            area.postCode = cursor.getString(cursor.getColumnIndex("post_code"));
            area.idCode = cursor.getString(cursor.getColumnIndex("id_code"));
            area.carCode = cursor.getString(cursor.getColumnIndex("car_code"));
            area.levelId = (byte)cursor.getInt(cursor.getColumnIndex("level_id"));
        }
        cursor.close();
        // childCount is counted after the cursor is closed but before the database is closed,
        // since countChildren needs the connection still open.
        if (area != null) {
            area.childCount = countChildren(db, area.id, levelMax);
        }
        AreaDatabase.instance.close();
        return area;
    }
    
    /**
     * 区域列表
     */
    public static ArrayList<Area> listChildren(int parentId, int levelMax) {
        // Stays null when no row matches, so callers get null rather than an empty list.
        ArrayList<Area> items = null;
        SQLiteDatabase db = AreaDatabase.instance.getDatabase();
        Cursor cursor = db.query("Area", null, "parent_id=? AND level_id<=?", new String[] {String.valueOf(parentId), String.valueOf(levelMax)}, null, null, null);
        while (cursor.moveToNext()) {
            if (items == null) items = new ArrayList<Area>();
            Area item = new Area();
            item.id = cursor.getInt(cursor.getColumnIndex("id"));
            item.parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.abbreviation = cursor.getString(cursor.getColumnIndex("abbreviation"));
            item.areaCode = cursor.getString(cursor.getColumnIndex("area_code"));
            item.postCode = cursor.getString(cursor.getColumnIndex("post_code"));
            item.idCode = cursor.getString(cursor.getColumnIndex("id_code"));
            item.carCode = cursor.getString(cursor.getColumnIndex("car_code"));
            item.levelId = (byte)cursor.getInt(cursor.getColumnIndex("level_id"));
            items.add(item);
        }
        cursor.close();
        // Counting runs after the list is built and the cursor closed, one COUNT query per child,
        // on the connection that is closed just below.
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Area item = items.get(i);
                item.childCount = countChildren(db, item.id, levelMax);
            }
        }
        AreaDatabase.instance.close();        
        return items;
    }
}
