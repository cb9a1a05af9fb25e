package com.mivorio.dev413647.app993486;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a Playlist: its title, description, location (uri) and kind (type), with the tags
 * that a lookup may fill in.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, read from its type string: "asset" (a file in the playlist's asset
	 * folder), "download" (an http(s) URL of a file), "stream" (an http(s) URL of a live stream),
	 * "playlist" (an M3U file, expanded by Playlist.Builder).
	 */
	public enum Type {
		ASSET, DOWNLOAD, STREAM, PLAYLIST;
		public boolean isLiveStream() { return this == STREAM; }
	}

	/**
	 * This order is shared by values(), of() and the parcel's string array. A new key has to take
	 * the same index in all three.
	 */
	private static final String[] KEYS = {"type", "uri", "title", "description", "artist", "album", "year", "genre", "performer", "composer"};

	public String title;
	public String description;
	public String uri;
	public Type type = Type.ASSET;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String performer;
	public String composer;

	public AudioItem() { }

	AudioItem(Type type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty() { return new AudioItem(); }
	public boolean isDownloadable() { return type == Type.DOWNLOAD; }
	public boolean isAsset() { return type == Type.ASSET; }
	/** The location is an http(s) URL. */
	public boolean hasLink() { return isLink(uri); }
	public static boolean isLink(String location) { return location != null && (location.startsWith("http://") || location.startsWith("https://")); }

	/** Same track: same kind, location and title. */
	public boolean matches(AudioItem other) {
		// Description and tags are not compared, so a track whose tags were looked up still
		// matches its plain copy.
		return other != null && type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
	}

	/** Null-safe matches(). */
	public static boolean isSame(AudioItem a, AudioItem b) { return a == b || (a != null && a.matches(b)); }

	private String[] values() {
		// The type is written lower-case, as in the type strings. of() upper-cases it, so
		// "Download" and "download" read alike.
		return new String[] {type.name().toLowerCase(Locale.ROOT), uri, title, description, artist, album, year, genre, performer, composer};
	}

	private static AudioItem of(String[] values) {
		// An unknown type name makes valueOf throw, and a missing type fails on toUpperCase.
		AudioItem item = new AudioItem(Type.valueOf(values[0].toUpperCase(Locale.ROOT)), values[1], values[2], values[3]);
		item.artist = values[4];
		item.album = values[5];
		item.year = values[6];
		item.genre = values[7];
		item.performer = values[8];
		item.composer = values[9];
		return item;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		String[] values = values();
		for (int i = 0; i < KEYS.length; i++) {
			json.put(KEYS[i], values[i]);
		}
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		String[] values = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// Absent keys come back null, not empty, so an unset tag stays unset across a round
			// trip.
			values[i] = json.optString(KEYS[i], null);
		}
		return of(values);
	}

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { dest.writeStringArray(values()); }
	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { return of(in.createStringArray()); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
