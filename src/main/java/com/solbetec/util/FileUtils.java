package com.solbetec.util;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.solbetec.media2.MediaFile;

import java.io.File;

/**
 * Cache and media paths, and recursive size and delete.
 */
public class FileUtils {

	/**
	 * Returns the directory subDir under the app's cache (the external cache when there is one,
	 * else the internal cache), creating it if needed. The result ends with a separator, so a
	 * file name can be appended directly: createCacheDir("/Images/", context) + "12".
	 */
	public static String createCacheDir(String subDir, Context context) {
		File root = context.getExternalCacheDir();
		if (root == null) {
			root = context.getCacheDir();
		}
		String name = subDir.replaceAll("^/+|/+$", "");
		File dir = new File(root, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * A new output file for a capture of the given kind (1 photo, 2 video, 3 audio), named by the
	 * current time in the app's pictures, movies or music directory. Returns null when the
	 * directory cannot be created.
	 */
	public static File getMediaDir(Context context, int kind) {
		String type = kind == 1 ? Environment.DIRECTORY_PICTURES
				: kind == 2 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
		File dir = context.getExternalFilesDir(type);
		if (dir == null) {
			dir = new File(context.getFilesDir(), type);
		}
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, System.currentTimeMillis() + MediaFile.extensionFor(kind));
	}

	/**
	 * Deletes the file, or the directory with everything in it.
	 */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * The total size in bytes of the file, or of every file under the directory.
	 */
	public static long getFolderSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getFolderSize(child);
		}
		return size;
	}

	public static boolean isInExternalStorage(String path) {
		return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/**
	 * The MIME type for the path's extension, e.g. "image/jpeg" for "a.jpg"; null when unknown.
	 */
	public static String getMimeType(String path) {
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
