package com.mivorio.dev413647.app993486;

/**
 * What a track-info lookup found: the tags of a file or asset (artist, album, year), or the
 * statistics of a live stream (its title, status, listeners and bitrate).
 */
public class TrackInfo {
	/**
	 * This one shared instance has writable fields, so a change to it shows in every later empty()
	 * result.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	public String artist;
	public String album;
	public String year;
	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Set within the package by OnlineInfoTask; read through getStreamTitle().
	 */
	String streamTitle = "";

	/** The one "nothing found" result; callers compare with it by identity. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The title the stream plays now; "" when none. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
