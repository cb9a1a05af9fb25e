package com.mivorio.dev413647.app993486;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track shipped as an asset.
 */
public class AssetTask extends BlinkTask<AssetFileDescriptor> {
	private final TrackInfoCallback callback;

	public AssetTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		try (AssetFileDescriptor asset = assets[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return readTags(retriever);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
