package com.mivorio.dev413647.app993486;

/**
 * Gets the result of a tag lookup (AssetTask, ItemTask) on the main thread; null when the
 * track's tags could not be read.
 */
public interface TrackInfoCallback {
	/**
	 * Unlike OnlineInfoTask's listener, a failed lookup gives null here, not TrackInfo.empty().
	 */
	void onTrackInfo(TrackInfo info);
}
