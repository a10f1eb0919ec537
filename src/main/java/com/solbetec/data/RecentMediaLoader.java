/*
 * Queries a MediaStore content URI through a CursorLoader and groups the returned files by folder.
 * load starts the loader with id 0, and onCreateLoader builds the query from the constructor's
 * uri, selection and arguments. onLoadFinished turns each row into a MediaFile and adds it to its
 * folder, found or created by MediaFolder.findOrCreate, and to a combined recent folder. The
 * folder list goes to the Callback, after which the loader is destroyed.
 */
package com.solbetec.data;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.solbetec.media2.MediaFile;
import com.solbetec.media2.MediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentMediaLoader {
    
    public interface Callback {
        void onLoaded(List<MediaFolder> folders);
    }
    
    /**
     * The index comments only document order; rows are read by column name with
     * getColumnIndexOrThrow.
     */
    private String[] projection = new String[] {
        /*0*/MediaStore.MediaColumns._ID,
        /*1*/MediaStore.MediaColumns.DATA,
        /*2*/MediaStore.MediaColumns.DATE_ADDED,
        /*3*/MediaStore.MediaColumns.DISPLAY_NAME,
        /*4*/MediaStore.MediaColumns.SIZE,
        /*5*/MediaStore.MediaColumns.MIME_TYPE,
        /*6*/MediaStore.MediaColumns.WIDTH,
        /*7*/MediaStore.MediaColumns.HEIGHT,
        /*8*/MediaStore.MediaColumns.DURATION,
    };
    private Activity activity;
    private String selection;
    private String[] selectionArgs;
    private Uri uri;
    
    /**
     * 构造
     */
    public RecentMediaLoader(Activity activitiy, String selection, String[] selectionArgs, Uri uri) {
        this.activity = activitiy;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.uri = uri;
    }
    
    /**
     * 加载媒体
     */
    public void load(final Callback callback) {
        activity.getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            /**
             * 加载完成
             */
            private void onCursorLoaded(Loader<Cursor> loader, Cursor c) {
                List<MediaFolder> folders = new ArrayList<MediaFolder>();
                try {
                    // mf collects the newest files across all folders; the same MediaFile objects
                    // are also added to their own folders.
                    MediaFolder mf = new MediaFolder();
                    
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                            // continue in a do-while jumps to the moveToNext condition, so rows
                            // with no path or a missing file are skipped without ending the loop.
                            if (TextUtils.isEmpty(filePath)) continue;
                            
                            File file = new File(filePath);
                            if (!file.exists()) continue;
                                                        
                            String fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                            String mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                            if (mimeType == null) mimeType = "";
                            long fileSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                            int width = 0;
                            int height = 0;
                            int duration = 0;
                            int loaderId = loader.getId();
                            // 3: 音频无宽高
                            if (loaderId != 3) {
                                width = c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
                                height = c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));
                            }
                            // 1: 图片无时长
                            if (loaderId != 1) {
                                // DURATION is in milliseconds; integer division gives whole
                                // seconds, so 125400 becomes 125.
                                duration = (c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION))) / 1000;
                            }
                            // Maps to 1 for image, 2 for video, 3 for audio and 0 otherwise. A
                            // null MIME type maps to 0.
                            int contentType = 0;
                            if (mimeType.startsWith("image/")) {
                                contentType = 1;
                            } else if (mimeType.startsWith("video/")) {
                                contentType = 2;
                            } else if (mimeType.startsWith("audio/")) {
                                contentType = 3;
                            }
                            
                            MediaFile mediaFile = new MediaFile(fileName, filePath, null, null, (byte)contentType, fileSize, duration, width, height);
                            MediaFolder mffo = MediaFolder.findOrCreate(filePath, folders);
                            mffo.files.add(mediaFile);
                            // Rows arrive newest _ID first, so the recent folder keeps the first
                            // 100 files that passed the checks.
                            if (mf.files.size() < 100) {
                                mf.files.add(mediaFile);
                            }
                        } while (c.moveToNext());
                        if (mf.files.size() > 0) {
                            // The recent folder goes to the front of the list only when it has
                            // files; a cursor with no usable rows gives an empty list.
                            folders.add(0, mf);
                            mf.name = "最近使用";
                        }
                        c.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception discards partial results, so the callback receives an empty
                    // list.
                    folders.clear();
                }
                callback.onLoaded(folders);
                // Destroying loader 0 makes the next load() create a new loader and run a fresh
                // query; initLoader would otherwise reuse the existing loader and its last cursor.
                activity.getLoaderManager().destroyLoader(0);
            }
            
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Sorting by _ID descending puts the most recently inserted media first.
                return new CursorLoader(activity, uri, projection, selection, selectionArgs, MediaStore.MediaColumns._ID + " DESC");
            }
            
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                onCursorLoaded(loader, c);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {}
        });
    }
}
