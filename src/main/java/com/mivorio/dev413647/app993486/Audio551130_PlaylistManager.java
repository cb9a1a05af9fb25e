/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request takes effect at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in lastKnownStatus and in shared preferences, so other components can
 * poll it through readStatus and the isLoading-style helpers. Results go out as local broadcasts.
 * A loaded or expanded playlist becomes the static currentPlaylist, which a later expand or save
 * works on, so an expand needs an earlier load or setCurrentPlaylist in the same process.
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

public class Audio551130_PlaylistManager extends IntentService {
  private static final String PACKAGE_NAME = "com.mivorio.dev413647.app993486";
  private static final String ACTION_LOAD = PACKAGE_NAME + ".Audio551130.PlaylistManager.action.LOAD";
  private static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio551130.PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE = PACKAGE_NAME + ".Audio551130.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio551130.PlaylistManager.action.EXPAND";

  /**
   * Intent extra keys, used both for incoming requests and for the result broadcasts.
   */
  private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_FILES = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TYPES = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file that holds the persisted status under PREF_STATUS; readStatus reads the same
   * file.
   */
  static final String PREFS_PLAYLIST_MANAGER = PACKAGE_NAME + ".Audio551130.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Result broadcasts are sent through LocalBroadcastManager, so only receivers in this app's
   * process get them.
   */
  static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio551130.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio551130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio551130.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio551130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_ERROR = PACKAGE_NAME + ".Audio551130.PlaylistManager.broadcast.ERROR";

  /**
   * Set in onCreate, which runs before any onHandleIntent call, so every broadcast below has a
   * manager.
   */
  private android.support.v4.content.LocalBroadcastManager bm;
  
  /**
   * These fields are written on the worker thread and read on the main thread by onStartCommand
   * and onDestroy, which is why they are volatile.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Builder expander;
  private volatile PlaylistStatus lastKnownStatus = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  public Audio551130_PlaylistManager() {
    super("Audio551130_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent i;

    // Targets this service explicitly, so the request is queued behind any work already running.
    i = new Intent(ACTION_LOAD, null, context, Audio551130_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
    // accepted.
    i.putExtra(EXTRA_MAX_AGE, 0L);
    return(i);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    bm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish
    if (lastKnownStatus != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // IntentService handles queued intents one after another, so a cancel sent through
      // onHandleIntent would wait until the running load or expand had finished; handling it here
      // stops the work in flight.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // The worker thread reads this flag after loading and before expanding.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Persisted first so that isLoading reports true while the file is read.
        saveStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the default of 86400000 ms (24 × 60 × 60 × 1000, one day)
        // applies.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        
        if (filename == null || "".equals(filename)) {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancellation from any source wins over whatever status loadPlaylist saved, including
          // STALE or NOT_FOUND.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent i;

                i = new Intent();
                i.setAction(ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast so receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                bm.sendBroadcast(i);
              }
            } else {
              Intent i;

              i = new Intent();
              i.setAction(ACTION_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the reason loadPlaylist stored, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              i.putExtra(EXTRA_STATUS, lastKnownStatus.name());
              i.putExtra(EXTRA_FILENAME, filename);
              bm.sendBroadcast(i);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        saveStatus(PlaylistStatus.EXPANDING);
        if (currentPlaylist == null) {
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // The id is captured now because currentPlaylist is replaced when the expansion
          // succeeds.
          final String playlistId = currentPlaylist.id;
          
          int filesId;
          int titlesId;
          int descriptionsId;
          int typesId;
          String filename;
          boolean saveAfter;
          Playlist expandedPlaylist;

          expandedPlaylist = null;
          // All four array resource ids must be supplied: a missing extra gives 0, and
          // Resources.getStringArray throws Resources.NotFoundException for an id that has no
          // resource.
          filesId = intent.getIntExtra(EXTRA_FILES, 0);
          titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
          descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
          typesId = intent.getIntExtra(EXTRA_TYPES, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty check, so saveAfter can be true. savePlaylist then
          // rejects the null name and reports ERROR_SAVING.
          saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

          if (cancelled) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
              if (expander != null) {
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;

                files = r.getStringArray(filesId);
                titles = r.getStringArray(titlesId);
                descriptions = r.getStringArray(descriptionsId);
                types = r.getStringArray(typesId);
  
                // carry the current playlist's settings over to the expander
                expander.dataPath = currentPlaylist.dataPath;
                expander.trackPath = currentPlaylist.trackPath;
                expander.descriptionPath = currentPlaylist.descriptionPath;
                expander.typePath = currentPlaylist.typePath;

                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }

          // The expander can be cancelled from the main thread while addTracks or build runs, so
          // cancellation is checked again after building.
          if (expander != null && expander.isCancelled()) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              saveStatus(PlaylistStatus.EXPANDED);
              // The audio service gets the expanded playlist; currentPlaylist is replaced by it only
              // below.
              AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
              saveStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }

            if (expandedPlaylist != null) {
              Intent i;

              i = new Intent();
              i.setAction(ACTION_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers see the expanded
              // playlist.
              currentPlaylist = expandedPlaylist;
              i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              bm.sendBroadcast(i);
            }
            
            if (saveAfter) {
              // Runs only after the expanded broadcast has been sent, so receivers get
              // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // With this status set, onDestroy leaves the saving loader running.
        saveStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        
      }  else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand()
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist pl;
    loader = new Playlist.Loader();
    pl = null;
    if (loader != null) {
      long now;
      long age;

      try {
        // The time is taken before loading, so the age is measured from when the request began.
        now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasError()) {
          saveStatus(PlaylistStatus.ERROR_LOADING); // the caller reports a cancellation instead
          return(null);
        }

        age = now - loader.timestamp;
        // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge
        // and the playlist is STALE and null is returned. A timestamp in the future gives a
        // negative age and is also treated as stale.
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          saveStatus(PlaylistStatus.STALE);
          pl = null;
        } else {
          pl = loader.createPlaylist(this);
          saveStatus(PlaylistStatus.FRESH);
          // AudioService is notified only for a fresh playlist, never for a stale one.
          AudioService.onPlaylistLoaded(pl);
        }
      } catch (FileNotFoundException e) {
        saveStatus(PlaylistStatus.NOT_FOUND);
        return(null);
      } catch (IOException e) {
        e.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_LOADING);
        return(null);
      }  
    }

    return(pl);
  }

  private void savePlaylist(Playlist pl, String filename) {
    if (pl != null && (filename != null && !"".equals(filename))) {
      saveStatus(PlaylistStatus.SAVING);
      // The saving loader replaces the loader field, which lets onDestroy see it and skip it while
      // the status is SAVING.
      loader = new Playlist.Loader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        saveStatus(PlaylistStatus.SAVED);

        Intent i;
        i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        bm.sendBroadcast(i);

        return;
      } catch (IOException e) {
        e.printStackTrace();
        // fall through to the error condition
      }
    }

    // Reached for a null playlist, a null or empty filename, or an IOException during the save.
    saveStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void saveStatus(PlaylistStatus status) {
    // The in-memory value is set first, because broadcastError reads lastKnownStatus, not the
    // preferences.
    lastKnownStatus = status;
    SharedPreferences prefs;
    prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so a readStatus call from another component sees the new
        // status right away. Blocking here is acceptable because callers run on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from lastKnownStatus, so callers must call saveStatus before this. Null
   * filename or id values are left out of the intent, not sent as null extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, lastKnownStatus.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    bm.sendBroadcast(i);
  }

  public static String getPlaylistPrefsName() {
    // Returns the preferences name followed by a dot.
    return(PREFS_PLAYLIST_MANAGER+".");
  }

  
  /**
   * Returns UNKNOWN when nothing has been stored yet. Stored names come only from status.name() in
   * saveStatus, which valueOf can parse back.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status;
    SharedPreferences prefs;
    String statusName;
    
    status = PlaylistStatus.UNKNOWN;
    prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return(status);
  }
  
  /**
   * Static, so it is shared with other classes and outlives a single service instance. It holds
   * its value until the process ends or it is set again.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    // EXPANDING counts as loading, so this returns true during both phases.
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    // EXPANDING also counts as saving here, because an expand can end in a save.
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }
}
