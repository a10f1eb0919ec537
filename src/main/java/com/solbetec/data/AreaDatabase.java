/*
 * Provides one SQLite connection to an area database that ships as a raw resource. The constructor
 * copies the resource into the app's files directory on first use. getDatabase opens that copy
 * lazily in read-write mode and reuses it, and close releases it so the next getDatabase opens it
 * again. The static instance field is the shared object through which other code reaches the
 * database.
 */
package com.solbetec.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 行政区域数据库 
 */
public class AreaDatabase {
    
    private String dbPath = null;
    private SQLiteDatabase database = null;
        
    /**
     * 构造 解压数据库文件
     */
    public AreaDatabase(String dbName, int resId, Context context) {
        dbPath = context.getFilesDir().getAbsolutePath() + "/" + dbName;
        // The copy happens only when the file is absent, so an existing copy is never replaced by
        // the resource.
        if (!(new File(dbPath).exists())) {
            InputStream is = null;
            OutputStream fos = null;
            try {
                is = context.getResources().openRawResource(resId);
                fos = new FileOutputStream(dbPath);
                byte[] buffer = new byte[1024];   
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                // A failed copy deletes the partial file, so the next construction finds no file
                // and copies again.
                new File(dbPath).delete();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
    
    /**
     * 数据库
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }
    
    /**
     * 关闭数据库
     */
    public void close() {
        // Resetting database to null lets getDatabase reopen the file after a close; calling close
        // when nothing is open does nothing.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }
    
    /**
     * 全局静态引用
     */
    public static AreaDatabase instance = null;
}
