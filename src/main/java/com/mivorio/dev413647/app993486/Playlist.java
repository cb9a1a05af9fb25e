package com.mivorio.dev413647.app993486;

import android.content.Context;

/**
 * SKELETON written by the lead to fix the shared names; the playlist issue replaces the bodies.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistSource { AUTOMATIC }
	public enum AdvanceReason { MANUAL }

	public String id;
	public String name;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/** Same list (same id/name), null-safe. */
	public boolean matches(Playlist other) { return false; }
	/** Same tracks. */
	public boolean isSameContent(Playlist other) { return false; }
	/** Same tracks in the same order. */
	public boolean isSameOrder(Playlist other) { return false; }
	public static boolean isUpToDate() { return true; }

	public int size() { return 0; }
	/** Null for an invalid index. */
	public AudioItem getItem(int index) { return null; }
	/** -1 = none. */
	public int getCurrentIndex() { return -1; }
	public AudioItem getCurrentItem() { return null; }
	public void setCurrentIndex(int index) { }
	public boolean isValidIndex(int index) { return false; }
	public boolean isCurrentIndex(int index) { return false; }
	public String getUri(int index) { return null; }
	public int indexOf(AudioItem item) { return -1; }
	public int indexOf(String uri) { return -1; }
	public AudioItem previous() { return null; }
	public AudioItem next(AdvanceReason reason) { return null; }
	public void shuffle() { }

	public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) { return false; }

	public static class Builder {
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		public Builder(Context context) { }
		public Builder addTracks(Context context, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId, int typesArrayResId) { return this; }
		public Playlist build() { return new Playlist(); }
	}
}
