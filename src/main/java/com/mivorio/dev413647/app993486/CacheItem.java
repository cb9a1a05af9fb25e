package com.mivorio.dev413647.app993486;

import java.io.Serializable;

/**
 * One file of the audio cache, kept by AudioCacheMap under its source URI: its status, whether
 * it is saved on disk, the path of that file and the playback position.
 */
public class CacheItem implements Serializable {
	/**
	 * Kept at 1L, because changing it makes items serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public boolean saved;
	public String filename;
	public Status state = Status.NONE;
	public int progress;

	public static CacheItem empty() { return new CacheItem(); }
}
