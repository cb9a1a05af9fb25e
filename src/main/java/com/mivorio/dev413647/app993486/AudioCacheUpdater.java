package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY, saved at PATH) as saved and DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one: in its registered map if
 * there is one, else in the file read back, and writes the file. In the foreground; broadcasts
 * SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.KEY");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			// A registered map is changed in place. Without one, the file is read back, or an
			// empty map starts when no file exists yet.
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(null);
				if (file.exists())
					cacheMap.readFrom(file);
			}
			// The path, the saved flag and DOWNLOADED are set together before the single write. A
			// failed read or write leaves the result ERROR.
			cacheMap.setPath(key, intent.getStringExtra("com.mivorio.dev413647.app993486.extra.PATH"));
			cacheMap.setSaved(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.writeTo(file);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT travel back with the broadcast, whatever the
		// result.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
