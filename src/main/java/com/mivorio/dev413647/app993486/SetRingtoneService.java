package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind of sound, registers it with the media store, makes it the default sound of
 * its kind and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.mivorio.dev413647.app993486.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra the type is a ringtone; any type other than alarm or notification goes
		// to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The action stays ERROR unless every step below completes.
		String action = PREFIX + "ERROR";
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The file keeps the URI's last segment, so "sounds/bell.ogg" gives "bell.ogg". Its
			// extension gives the MIME type, which is null when unknown.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// RELATIVE_PATH is a MediaStore column only from Android 10 (API 29) on.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(sound)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			// This needs the WRITE_SETTINGS grant; without it the call throws and the broadcast is
			// ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			action = PREFIX + "RINGTONE_SET";
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent with CATEGORY_DEFAULT, so a receiver's filter must add that category to match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The track's bytes: an asset in the playlist's folder, a URL or a file. */
	private InputStream open(AudioItem item, String folder) throws java.io.IOException {
		if (item.isAsset()) {
			// An empty or null folder leaves the uri as the whole asset path.
			return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
		}
		// A URI containing "://" is opened as a URL; anything else is opened as a file path.
		return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}
}
