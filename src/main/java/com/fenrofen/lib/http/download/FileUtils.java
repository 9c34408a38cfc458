/*
 * Queries Android storage state and free space, and picks a directory with room for a given byte
 * count. The size methods multiply the free block count by the block size; getStoragePath(long,
 * Context) tries external storage first, then the app's internal files directory.
 */
package com.fenrofen.lib.http.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class FileUtils {

	// must be greater than minSDK or do a runtime check
	public static long getAvailableExternalMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// From API 18 the long getters are used; before that the int results are widened before
		// multiplying, so the product cannot overflow int.
		long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : (long) stat.getBlockSize();
		long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong()
				: (long) stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = (long) stat.getBlockSize();
		long availableBlocks = (long) stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExternalStorageAvailable() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * Returns null when neither location has room. A fileLength of -1, which HttpDownload passes
	 * when the server sends no length, always satisfies both comparisons because free space cannot
	 * be negative.
	 */
	public static String getStoragePath(long fileLength, Context context) {
		if (isExternalStorageAvailable() && getAvailableExternalMemorySize() >= fileLength) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else if (FileUtils.getAvailableInternalMemorySize() >= fileLength) {
			return context.getFilesDir().getAbsolutePath();
		}
		return null;
	}
}
