package com.mivorio.dev413647.app993486;

import android.os.Environment;

/**
 * Settings of the audio download cache. Its files live on external storage (see
 * AudioCacheMap.getDirectory), so the cache is available while that storage is mounted.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isCacheAvailable() {
		// Only a read-write mount counts. A read-only mount leaves the cache unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads are started again when a screen finds them. */
	public static boolean isAutoDownloadEnabled() {
		// Always true.
		return true;
	}
}
