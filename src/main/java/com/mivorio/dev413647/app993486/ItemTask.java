/*
 * Reads one track's artist, album and year tags off the main thread and hands them to the callback
 * on the main thread.
 */
package com.mivorio.dev413647.app993486;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its location: a file path or a URL.
 */
public class ItemTask extends BlinkTask<String> {
	private final TrackInfoCallback callback;

	public ItemTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... locations) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			String location = locations[0];
			// A location containing "://" is opened as a URL with no extra headers; anything else
			// is opened as a file path.
			if (location.contains("://")) {
				retriever.setDataSource(location, new HashMap<String, String>());
			} else {
				retriever.setDataSource(location);
			}
			return readTags(retriever);
		} catch (Exception e) {
			// Any failure, such as an unreadable source, gives the callback null instead of tags.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
