package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files directory into a new cache map, registers it
 * with AudioCacheService.putCache under that name, then broadcasts LOADED; or FILE_NOT_FOUND, or
 * ERROR. The request's extras (FILENAME, MERGE_AND_DELETE) go with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * IntentService runs this on a worker thread, one request at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				// putCache runs only after readFrom returns without throwing, so a file that fails
				// to read never registers a map.
				AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.readFrom(file);
				AudioCacheService.putCache(filename, cacheMap);
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The action ends in the result, as in
		// "com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.LOADED".
		Intent broadcast = new Intent("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use these copied extras to tell which file was loaded and whether
		// MERGE_AND_DELETE was asked.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
