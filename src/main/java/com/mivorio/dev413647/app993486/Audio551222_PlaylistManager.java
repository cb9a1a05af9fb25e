/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each result through local broadcasts. A load reads a file through
 * Playlist.Loader and checks its age. An expand builds a new playlist from the static current
 * playlist plus four string-array resources, and can save it afterwards. A save writes the current
 * playlist, so a load or expand must set it first. Every status change goes both to a volatile
 * field and to private SharedPreferences, so static helpers can read it without a service
 * instance. Cancel intents are caught in onStartCommand on the main thread.
 */
package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551222_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app993486.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app993486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app993486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app993486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app993486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app993486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS = "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance, which is destroyed when its queue empties. It
	 * is set only after a successful load or expand and is read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the builder of the expand in progress so a cancel from the main thread can reach it.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * Holds the loader of the current load, or of the current save after savePlaylist replaces it,
	 * so cancel and onDestroy can flag it.
	 */
	private volatile Playlist.Loader loader;

	public Audio551222_PlaylistManager() {
		super("Audio551222_PlaylistManager");
	}

	/**
	 * Shared start of the action and broadcast strings above, so a receiver can match every
	 * broadcast of this service by prefix; the extra keys do not use it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app993486.Audio551222.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio551222_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Creates an intent that, when started will load the Playlist having the
	 * specified filename.
	 * 
	 * @param context
	 *            - the application context.
	 * @param filename
	 *            - the name of the file from which the Playlist should be
	 *            loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio551222_PlaylistManager.ACTION_LOAD, null,
				context, Audio551222_PlaylistManager.class);
		intent.putExtra(
				Audio551222_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started this way is
		// kept however old the file is.
		intent.putExtra(Audio551222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0l);
		return intent;
	}

	/**
	 * Returns true if the currently loaded Playlist is being expanded, false
	 * otherwise.
	 * 
	 * @return whether the currently loaded Playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so a status left by an instance whose process died
		// mid-expand still reads as EXPANDING.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the currently loaded Playlist is being either loaded or
	 * expanded, false otherwise.
	 * 
	 * @return whether the currently loaded Playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the currently loaded Playlist is being either saved or
	 * expanded, false otherwise.
	 * 
	 * @return whether the currently loaded Playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on cancel, load error, stale data or a missing file, and sets a matching status
	 * each time; only a fresh playlist is returned and passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// Loading was cancelled or failed.
					setStatus(PlaylistStatus.ERROR_LOADING); // the caller reports a cancellation instead
					return playlist;
				}
					
				long age = now - loader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// The playlist is older than the specified max age.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is fresh.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Let the audio service know about the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio551222_PlaylistManager.PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio551222_PlaylistManager.PREFS_KEY_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(
							Audio551222_PlaylistManager.PREFS_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here before any intent is handled, since every result is sent through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// During a save the loader field holds the saving loader, so it is left alone so the write
		// is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio551222_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio551222_PlaylistManager.EXTRA_FILENAME);
				// The maximum cached Playlist age in milliseconds. Default is 1
				// day.
				final long maxAgeMillis = intent
						.getLongExtra(
								Audio551222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								24 * 60 * 60 * 1000);
				// A null or empty name fails at once; broadcastError adds no filename extra when
				// it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Try to get the playlist from the cache.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked even when a playlist was loaded, and wins: the playlist
				// is dropped and CANCELLED_LOADING replaces the ERROR_LOADING that loadPlaylist
				// set for a cancelled loader.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander
								.isCancelled())) {
					// The service is dying, or the user requested cancelation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// We loaded a Playlist. Save it in the PlaylistManager and
					// broadcast that it's loaded.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(Audio551222_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so receivers that read
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(playlist);
						broadcast
								.putExtra(
										Audio551222_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcast
								.putExtra(
										Audio551222_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast
							.setAction(Audio551222_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart, since all three end here.
					broadcast
							.putExtra(
									Audio551222_PlaylistManager.EXTRA_STATUS,
									status.name());
					broadcast
							.putExtra(
									Audio551222_PlaylistManager.EXTRA_FILENAME,
									filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (Audio551222_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				// Expansion needs a current playlist; without one it ends as ERROR_EXPANDING with
				// neither filename nor id in the error broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				// Get the file, title, description and track type resource IDs.
				Playlist playlist = null;
				final Playlist tempPlaylist = Audio551222_PlaylistManager
						.getCurrentPlaylist();
				String id = null;
				if (tempPlaylist != null) {
					id = tempPlaylist.id;
					// Each of the four extras must name a string-array resource; a missing one
					// leaves 0, and getStringArray throws Resources.NotFoundException for it.
					final int tracksId = intent
							.getIntExtra(
									Audio551222_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					final int titlesId = intent
							.getIntExtra(
									Audio551222_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					final int descriptionsId = intent
							.getIntExtra(
									Audio551222_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int typesId = intent
							.getIntExtra(
									Audio551222_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					final String filename = intent.getStringExtra(Audio551222_PlaylistManager.EXTRA_FILENAME);
					// Only an empty name disables saving here; with a null name and the flag set,
					// savePlaylist is still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(
									Audio551222_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// The cancelled flag is never reset in this class, so after a cancel every
					// later expand handled by the same instance is refused.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.Builder(
									tempPlaylist.id, tempPlaylist.name);
							if (this.expander != null) {
								String[] tracks = resources
										.getStringArray(tracksId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] types = resources
										.getStringArray(typesId);
								Playlist.Builder builder = this.expander;
								// The metadata fields are copied from the source playlist so the
								// expanded one keeps them.
								builder.mdPlaylistId = tempPlaylist.mdPlaylistId;
								builder.mdSavedAt = tempPlaylist.mdSavedAt;
								builder.mdSavedToDev = tempPlaylist.mdSavedToDev;
								builder.mdSource = tempPlaylist.mdSource;
								playlist = builder
										.addTracks(tracks, titles,
												descriptions, types)
										.build();
							}
						}
					}

					// A cancel that arrives while the builder runs discards its result, even if
					// build returned a playlist.
					if (this.expander != null && expander.isCancelled()) {
						// The service is dying, or the user requested cancelation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						// We loaded a Playlist. Save it in the PlaylistManager
						// and broadcast that it's loaded.
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the audio service the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(Audio551222_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast
									.putExtra(
											Audio551222_PlaylistManager.EXTRA_PLAYLIST_ID,
											playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so
						// EXPANDED does not stay persisted, and it replaces the loader field.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// We tried to expand a playlist, but failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio551222_PlaylistManager.ACTION_SAVE
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(Audio551222_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio551222_PlaylistManager.currentPlaylist, filename);
			} else if (Audio551222_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why cancel is handled here and
	 * not in onHandleIntent, where it would wait behind the running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// See if the intent is a request to cancel loading/expanding.
		if (intent != null
				&& Audio551222_PlaylistManager.ACTION_CANCEL
						.equals(intent.getAction())) {
			// Seen by the worker thread through the volatile field after its current step.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super below, so it is queued and later ignored
			// by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called from both the save action and the expand path, so it sets SAVING itself.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// If the playlist is null or the filename is missing, just bail.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Save the playlist using the current caching mechanism.
		setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist, and the field now points at it, so onDestroy can tell a
		// save from a load by the status.
		loader = new Playlist.Loader(playlist);
		boolean saved = true;
		if (loader != null) {
			try {
				// Only an IOException counts as a failure; any other exception escapes to
				// onHandleIntent.
				loader.save(this, filename);
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}
		}
		// Set the status and broadcast the result.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(Audio551222_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio551222_PlaylistManager.EXTRA_FILENAME,
					filename);
			// The broadcast carries the filename but no playlist id.
			broadcastManager.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field, which broadcasts read, and the preferences, which the static helpers
	 * read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				Audio551222_PlaylistManager.PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio551222_PlaylistManager.PREFS_KEY_STATUS,
						status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio551222_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so each caller sets the error status before calling
		// this.
		broadcast.putExtra(Audio551222_PlaylistManager.EXTRA_STATUS,
				status.name());
		// The filename and id extras are added only when non-null, so receivers must allow for
		// either being absent.
		if (filename != null)
			broadcast.putExtra(Audio551222_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcast.putExtra(
					Audio551222_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
