package com.mivorio.dev413647.app993486;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes. Playlist.Builder makes
 * one from a screen's four resource arrays and expands its "playlist" tracks (M3U files, from the
 * playlist's asset folder or over HTTP) into their entries; Playlist.Loader saves one to and loads
 * one from a JSON file in the app's files directory.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistSource { AUTOMATIC }
	public enum AdvanceReason { MANUAL }

	/** Set by Builder(Context): the expander reads asset M3U files through it. */
	private static Context appContext;
	/**
	 * One generator is shared by all playlists and used only by shuffle().
	 */
	private static final Random random = new Random();

	public String id;
	public String name;
	/** The asset folder of the tracks: the part of the name before '/'. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	// The props that the playlist managers carry over to the playlist they expand.
	public String artist, imageUrl, album, genre;
	public String dataPath, trackPath, descriptionPath, typePath;
	public String description, author, category, artworkUrl;
	public String mdPlaylistId, mdSource;
	public long mdSavedAt;
	public boolean mdSavedToDev;

	private final List<AudioItem> items = new ArrayList<>();
	/** The play order in SHUFFLE mode (indexes of items), made by shuffle(). */
	private int[] order;
	private int currentIndex = -1;

	/** Same list: built for the same screen key (same id and name); null-safe. */
	public boolean matches(Playlist other) {
		return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	/** Same tracks, in any order. */
	public boolean isSameContent(Playlist other) {
		// Duplicates are not counted: [a, a, b] and [a, b, b] compare as the same content.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (AudioItem item : items) {
			if (other.indexOf(item) == -1) {
				return false;
			}
		}
		return true;
	}

	/** Same tracks in the same play order (the shuffled one in SHUFFLE mode). */
	public boolean isSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// In SHUFFLE mode, playOrder() may first reshuffle either playlist when its order is
		// missing or of another size.
		int[] walk = playOrder(), otherWalk = other.playOrder();
		for (int i = 0; i < walk.length; i++) {
			if (!AudioItem.isSame(items.get(walk[i]), other.items.get(otherWalk[i]))) {
				return false;
			}
		}
		return true;
	}

	/** Playlists compare their tracks afresh on each call and cache no result, so this is always true. */
	public static boolean isUpToDate() { return true; }

	public int size() { return items.size(); }
	/** Null for an invalid index. */
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	/** -1 = none. */
	public int getCurrentIndex() { return currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }
	/**
	 * An invalid index clears the current track to -1 rather than keeping the old one.
	 */
	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	/**
	 * -1 never counts as current, so with no current track every index answers false.
	 */
	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }
	public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	/**
	 * Returns the first track that AudioItem.isSame() matches, or -1 when none does.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first track with an equal URI; a null uri finds a track whose uri is null.
	 */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The track before the current one in play order; see next(). */
	public AudioItem previous() { return advance(-1); }

	/**
	 * Makes the next track in play order current and returns it. A MANUAL advance moves on in every
	 * RepeatMode (ONE_TRACK repeats only at a track's end, in AudioService): ALL_TRACKS wraps around,
	 * the others return null past the end (the current track stays).
	 */
	public AudioItem next(AdvanceReason reason) { return advance(1); }

	/** Makes a new random play order, walked by next() and previous() in SHUFFLE mode. */
	public void shuffle() {
		// Inside-out shuffle: index i goes to a random slot j ≤ i, and the value there moves to
		// slot i. Each of 0..n-1 appears once, and n = 0 gives an empty order.
		int[] shuffled = new int[items.size()];
		for (int i = 0; i < shuffled.length; i++) {
			int j = random.nextInt(i + 1);
			shuffled[i] = shuffled[j];
			shuffled[j] = i;
		}
		order = shuffled;
	}

	private int[] playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			// SEQUENTIAL walks 0..n-1 and keeps any shuffled order for a later return to SHUFFLE.
			int[] sequence = new int[items.size()];
			for (int i = 0; i < sequence.length; i++) {
				sequence[i] = i;
			}
			return sequence;
		}
		// A size change since the last shuffle makes a new order, so the order always covers every
		// item once.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private AudioItem advance(int step) {
		int[] walk = playOrder();
		if (walk.length == 0) {
			return null;
		}
		// With no current track, next starts at the first one and previous at the last.
		int position = step > 0 ? -1 : walk.length;
		// Finds the current track's place in the walk; the start value stays when currentIndex is
		// -1.
		for (int i = 0; i < walk.length; i++) {
			if (walk[i] == currentIndex) {
				position = i;
			}
		}
		position += step;
		if (position < 0 || position >= walk.length) {
			// Past either end without ALL_TRACKS, this returns null and leaves currentIndex
			// unchanged.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return null;
			}
			// Adding the length first keeps the result non-negative, since Java's % keeps the
			// sign: -1 becomes n - 1 and n becomes 0.
			position = (position + walk.length) % walk.length;
		}
		currentIndex = walk[position];
		return items.get(currentIndex);
	}

	/** True when any track's type is "playlist", so that a manager's EXPAND has work to do. */
	public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
		for (String type : context.getResources().getStringArray(typesArrayResId)) {
			// valueOf throws IllegalArgumentException for a name that is no AudioItem.Type.
			// Locale.ROOT upper-cases "playlist" to "PLAYLIST" whatever the device language.
			if (AudioItem.Type.valueOf(type.toUpperCase(Locale.ROOT)) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only these fields are saved; the managers' props and playerState are not. A null id, name or
	 * folder leaves its key out, because org.json removes a key put with null.
	 */
	JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(item.toJson());
		}
		return new JSONObject().put("id", id).put("name", name).put("folder", folder).put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex).put("tracks", tracks);
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		// An unknown mode name throws IllegalArgumentException, not JSONException.
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		// This comes after the tracks so the index is checked against them; an index out of range
		// loads as -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Makes a Playlist: on a screen from its resource arrays (Builder(Context)), in a playlist
	 * manager from the arrays and the props of the playlist it expands (Builder(id, name)). build()
	 * replaces each "playlist" track by the entries of its M3U file; cancel() stops it.
	 */
	public static class Builder {
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		// The props that the playlist managers copy from the playlist they expand.
		public String artist, imageUrl, album, genre;
		public String dataPath, trackPath, descriptionPath, typePath;
		public String description, author, category, artworkUrl;
		public String mdPlaylistId, mdSource;
		public long mdSavedAt;
		public boolean mdSavedToDev;

		private String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These are volatile because cancel() and the state queries may run on a different thread
		 * from build().
		 */
		private volatile boolean started, finished, cancelled;

		public Builder(Context context) {
			// The context is kept in a static field, so every later Builder, Builder(id, name)
			// included, reads assets through it.
			appContext = context.getApplicationContext();
		}

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Builder addTracks(Context context, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId, int typesArrayResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayResId), res.getStringArray(titlesArrayResId),
					res.getStringArray(descriptionsArrayResId), res.getStringArray(typesArrayResId));
		}

		/** One track per entry of the four parallel arrays. */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Each array needs at least files.length entries; a shorter one throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT)), files[i], titles[i], descriptions[i]));
			}
			return this;
		}

		public void cancel() { cancelled = true; }
		public boolean isCancelled() { return cancelled; }
		/** Not built yet. */
		public boolean isPending() { return !started; }
		public boolean isRunning() { return started && !finished; }

		/** The playlist, its "playlist" tracks expanded; null when cancelled or an M3U cannot be read. */
		public Playlist build() {
			started = true;
			Playlist playlist = new Playlist();
			// Without an id, as with Builder(Context), the name serves as the id.
			playlist.id = id != null ? id : name;
			playlist.name = name;
			// Takes the text before the first '/': "News/Morning" gives "News", and a name without
			// '/' gives the whole name.
			playlist.folder = name != null ? name.split("/")[0] : null;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.artist = artist; playlist.imageUrl = imageUrl; playlist.album = album; playlist.genre = genre;
			playlist.dataPath = dataPath; playlist.trackPath = trackPath; playlist.descriptionPath = descriptionPath; playlist.typePath = typePath;
			playlist.description = description; playlist.author = author; playlist.category = category; playlist.artworkUrl = artworkUrl;
			playlist.mdPlaylistId = mdPlaylistId; playlist.mdSource = mdSource; playlist.mdSavedAt = mdSavedAt; playlist.mdSavedToDev = mdSavedToDev;
			// One unreadable M3U discards the whole playlist, including tracks already added.
			try {
				for (AudioItem track : tracks) {
					if (track.type == AudioItem.Type.PLAYLIST) {
						readM3u(track.uri, playlist);
					} else {
						playlist.items.add(track);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
			}
			finished = true;
			// Checked after the work, so a cancel at any earlier point returns null even when
			// every track was read.
			return cancelled ? null : playlist;
		}

		/**
		 * Adds the entries of an M3U file (a path in the playlist's asset folder or an http(s) URL):
		 * relative entries are assets of that folder, http(s) entries downloads, or live streams
		 * when their #EXTINF duration is -1; the #EXTINF text is the title.
		 */
		private void readM3u(String location, Playlist playlist) throws IOException {
			InputStream in;
			// Links are fetched with 15-second timeouts; other locations are asset paths under the
			// playlist's folder.
			if (AudioItem.isLink(location)) {
				URLConnection connection = new URL(location).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else if (appContext != null) {
				in = appContext.getAssets().open(playlist.folder + "/" + location);
			} else {
				throw new IOException("No context to read the asset " + location);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String title = null;
				boolean live = false;
				// A cancel stops reading between lines, and build() then returns null.
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:-1,Radio One" marks the next link entry as a live stream titled
						// "Radio One".
						live = line.startsWith("#EXTINF:-1");
						// Without a comma there is no title, and the entry's own line becomes its
						// title.
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative entries are always assets, whatever the duration says.
						AudioItem.Type type = !AudioItem.isLink(line) ? AudioItem.Type.ASSET : live ? AudioItem.Type.STREAM : AudioItem.Type.DOWNLOAD;
						playlist.items.add(new AudioItem(type, line, title != null ? title : line, null));
						// Reset so the title and live mark apply only to the entry right after
						// their #EXTINF line.
						title = null;
						live = false;
					}
				}
			}
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files directory, with the
	 * time it was saved (timestamp, epoch milliseconds). A missing file throws
	 * FileNotFoundException; a file that is not a saved playlist ends in hasError().
	 */
	public static class Loader {
		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/** Set to CANCELLED by the managers from the main thread. */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public Loader() { }

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasError() { return state == LoaderState.ERROR; }
		public boolean isPending() { return state == LoaderState.PENDING; }
		public boolean isRunning() { return state == LoaderState.RUNNING; }

		/**
		 * CANCELLED is final: a cancelled load or save runs on, but no later state replaces it.
		 */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8))) {
				// A cancel ends reading early, and the parse that follows cannot move the state
				// off CANCELLED.
				for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
			}
			try {
				json = new JSONObject(text.toString());
				// A file without savedAt ends in ERROR, like one that is not JSON.
				timestamp = json.getLong("savedAt");
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.ERROR);
			}
		}

		/** The playlist read by load(). */
		public Playlist createPlaylist(Context context) throws IOException {
			// json is null when load() never parsed a file; fromJson then throws
			// NullPointerException, which comes out as an IOException.
			try {
				return Playlist.fromJson(json);
			} catch (JSONException | RuntimeException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			// A failure throws and leaves the state RUNNING; timestamp and DONE follow only a
			// complete write.
			setState(LoaderState.RUNNING);
			long now = System.currentTimeMillis();
			String text;
			try {
				text = playlist.toJson().put("savedAt", now).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// FileOutputStream replaces any earlier file of this name.
			try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8)) {
				out.write(text);
			}
			timestamp = now;
			setState(LoaderState.DONE);
		}
	}
}
