/*
 * Empties the app's cache directory, one level deep.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import java.io.File;

public class DataCleanManager {

	/** 清除本应用内部缓存 (/data/data/<package>/cache) */
	public static void cleanInternalCache(Context context) {
		File[] files = context.getCacheDir().listFiles();
		// listFiles gives null when the directory can't be listed, and then nothing is deleted.
		if (files == null)
			return;
		for (File file : files)
			file.delete();
	}
}
