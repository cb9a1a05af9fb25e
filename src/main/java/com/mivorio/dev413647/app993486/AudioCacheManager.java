package com.mivorio.dev413647.app993486;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the screens bound to it: the status of each cached file, and
 * its downloads.
 */
public interface AudioCacheManager {
	void setCurrentFile(String filename);

	/**
	 * Status, progress and saved flag are each set for one file URI per call.
	 */
	void setStatus(String fileUri, CacheItem.Status status);

	void setProgress(String fileUri, int progress);

	void setSaved(String fileUri, boolean saved);

	/**
	 * startDownload takes a URL, while the other per-file methods take a URI.
	 */
	boolean startDownload(String fileUrl);

	void cancelDownload(String fileUri);

	boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String fileUri);

	boolean isTracked(String fileUri);

	boolean isCached(String fileUri);

	String getFilePath(String fileUri);
}
