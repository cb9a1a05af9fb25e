/*
 * Runs each request in turn on the IntentService worker thread: fetches the map AudioCacheService
 * holds for the filename, has AudioCacheMap.writeTo serialize its items under the map's lock, and
 * reports the outcome through a local broadcast that only this app's receivers get.
 */
package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the
 * app's files directory, in the foreground, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called once per service instance, before any request is handled, so writes run with a
		// notification on the "audio_cache" channel.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// When nothing is registered under the name, nothing is written and ERROR goes out, as for
		// a failed write.
		if (cacheMap != null) {
			try {
				cacheMap.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all the request's extras, so receivers can tell from FILENAME which save
		// finished.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
