/*
 * Supplies storage paths and manages a thumbnails directory under the app's external cache, which
 * getThumbnailCacheDir creates on demand.
 */
package com.lge.lib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {


	public static void clearThumbnailCacheDir(Context context) {
		File dir = new File(StorageUtil.getThumbnailCacheDir(context));
		File[] files = dir != null ? dir.listFiles() : new File[0];
		// listFiles() returns null when the directory is missing or unreadable
		if (files == null)
			files = new File[0];
		// Only direct entries are removed; File.delete fails on a subdirectory that still has
		// contents, leaving it in place.
		for (File file : files)
			file.delete();
	}


	public static String getExternalSDPath() {
		// Returns a fixed path without checking that anything is mounted there.
		return "/storage/external_SD";
	}

	public static String getExternalStoragePath() {
		String rval = null;

		File dir = Environment.getExternalStorageDirectory();
		if (dir != null)
			rval = dir.getPath();

		return rval;
	}


	public static String getThumbnailCacheDir(Context context) {
		String dir = context.getExternalCacheDir() + "/thumbnails";
		if (!FileUtil.exist(dir))
			FileUtil.mkdir(dir);
		return dir;
	}


}
