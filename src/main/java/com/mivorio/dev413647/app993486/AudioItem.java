package com.mivorio.dev413647.app993486;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SKELETON written by the lead to fix the shared names; the playlist issue replaces the bodies.
 */
public class AudioItem implements Parcelable {
	/** The kind of a track, read from its type string. */
	public enum Type {
		ASSET, DOWNLOAD, STREAM, PLAYLIST;
		public boolean isLiveStream() { return this == STREAM; }
	}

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

	public static AudioItem empty() { return new AudioItem(); }
	public boolean isDownloadable() { return false; }
	public boolean isAsset() { return false; }
	public boolean hasLink() { return false; }
	public boolean matches(AudioItem other) { return false; }
	public static boolean isSame(AudioItem a, AudioItem b) { return false; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }
	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
