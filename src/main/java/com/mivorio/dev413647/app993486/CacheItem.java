package com.mivorio.dev413647.app993486;

/**
 * SKELETON written by the lead to fix the shared names; the cache issue replaces the bodies.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public boolean saved;
	public String filename;
	public Status state = Status.NONE;

	public static CacheItem empty() { return new CacheItem(); }
}
