package com.mivorio.dev413647.app993486;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache: one CacheItem per source URI, whose files live in one directory on external
 * storage. Each change of status is told to statusListener. AudioCacheSaver and AudioCacheLoader
 * write it to, and read it from, a file.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onFileDeleted(String uri, String path, boolean deleteResult);
	}

	/** Stands for "no cache yet". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	CacheDeleteListener deleteListener;
	StatusListener statusListener;

	/**
	 * Guarded by this map's lock; readFrom replaces the whole map object.
	 */
	private HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Callers must hold the lock. Looking up an untracked uri here starts tracking it.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	/** Tracks the uri if it is not yet, and tells statusListener when the status changes. */
	public synchronized void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = itemFor(uri);
		if (item.state != status) {
			item.state = status;
			// The listener runs while this map's lock is held, so it must not wait on a thread
			// that needs the map.
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setSaved(String uri, boolean saved) {
		itemFor(uri).saved = saved;
	}

	public synchronized void setProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
	}

	public synchronized void setPath(String uri, String path) {
		itemFor(uri).filename = path;
	}

	public synchronized CacheItem.Status getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.Status.NONE;
	}

	/** A saved file with a path. */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.saved && item.filename != null && item.filename.length() > 0;
	}

	/** "" when the uri has no path. */
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.filename != null ? item.filename : "";
	}

	/** A copy, so a caller reads the item as it was when asked. */
	public synchronized CacheItem getItem(String uri) {
		// An untracked uri yields CacheItem.empty() and, unlike the setters, is not added.
		CacheItem copy = CacheItem.empty();
		CacheItem item = items.get(uri);
		if (item != null) {
			copy.saved = item.saved;
			copy.filename = item.filename;
			copy.state = item.state;
			copy.progress = item.progress;
		}
		return copy;
	}

	public String getDirectory() {
		// For example: <external
		// storage>/Android/data/com.mivorio.dev413647.app993486/cache/audio.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/** A path in getDirectory() named after the uri that neither a file nor another item has. */
	public synchronized String createFilePath(String uri) {
		String name = URLUtil.guessFileName(uri, null, null);
		File file = new File(getDirectory(), name);
		// If "song.mp3" is taken, "1_song.mp3", then "2_song.mp3" and so on are tried. Nothing is
		// created or reserved, so two calls before setPath can return the same path.
		for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++)
			file = new File(getDirectory(), n + "_" + name);
		return file.getPath();
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.filename))
				return true;
		}
		return false;
	}

	/** The other map's items are added to this one, replacing those of the same uri. */
	public void mergeFrom(AudioCacheMap other) {
		HashMap<String, CacheItem> otherItems;
		// The two locks are never held together, so merging two maps into each other at once
		// cannot deadlock. The CacheItem objects end up shared by both maps, not copied.
		synchronized (other) {
			otherItems = new HashMap<>(other.items);
		}
		synchronized (this) {
			// statusListener is not told of statuses that arrive by merging.
			items.putAll(otherItems);
		}
	}

	synchronized void writeTo(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// Only the items are written; neither listener is.
			out.writeObject(items);
		}
	}

	@SuppressWarnings("unchecked")
	synchronized void readFrom(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// items is replaced only if the whole read succeeds; otherwise the old items stay.
			items = (HashMap<String, CacheItem>) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}
}
