package com.mivorio.dev413647.app993486;

/**
 * Told of each change of a cached file's status.
 */
interface StatusListener {
	/**
	 * Receives the file's URI and its new status, once per change.
	 */
	void onStatusChanged(String uri, CacheItem.Status status);
}
