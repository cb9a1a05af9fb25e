package com.mivorio.dev413647.app993486;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: one lookup runs off the main thread and its result is handed
 * over on the main thread, unless the task was cancelled.
 */
public abstract class BlinkTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

	/** The tags the retriever holds, once its data source is set. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// A tag the file lacks comes back null. The retriever stays the caller's to release.
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
