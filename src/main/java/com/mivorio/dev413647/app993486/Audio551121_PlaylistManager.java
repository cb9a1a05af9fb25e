/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, while cancel requests are acted on at once on the main thread in onStartCommand. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static getStatus and isX helpers can report progress to any component. Results go out as local
 * broadcasts. A successful load or expand also replaces the static currentPlaylist and notifies
 * AudioService. Expanding rebuilds currentPlaylist from four string-array resources and can then
 * save it, so currentPlaylist must be set, by a load or setCurrentPlaylist, before an expand.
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

/**
 * Loads/saves and expands {@link com.mivorio.dev413647.app993486.Playlist}s
 * on a background thread.
 *
 * To load a playlist stored in the app specific storage directory:<br/>
 * Create an Intent using the static
 * {@link #createLoadIntent(android.content.Context, String) createLoadIntent(...)}
 * method and start it using
 * {@link Context#startService(android.content.Intent) Context.startService(...)}.<br/>
 *
 * Optionally expanded with resource IDs to generate a full
 * playlist for display and playback.
 *
 * The most recently loaded or expanded playlist is available through
 * {@link Audio551121_PlaylistManager#getCurrentPlaylist()}.
 */
public class Audio551121_PlaylistManager extends IntentService
{
  /**
   * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL matches none of its branches and is
   * acted on only in onStartCommand.
   */
  private static final String ACTION_LOAD   = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE   = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.CANCEL";

  /**
   * Extra keys use a prefix without the Audio551121 segment, unlike the actions, broadcasts and
   * getPackagePrefix.
   */
  private static final String EXTRA_FILENAME                 = "com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev413647.app993486.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev413647.app993486.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev413647.app993486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev413647.app993486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev413647.app993486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev413647.app993486.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS                   = "com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS";

  /**
   * Sent only through LocalBroadcastManager, so only receivers registered with it in this process
   * get them; ERROR and NOT_LOADED carry the status name in EXTRA_STATUS.
   */
  private static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR                 = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.ERROR";

  /**
   * Status is stored here under one key, so it outlives this service instance and getStatus can
   * read it from any ContextWrapper.
   */
  private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev413647.app993486.Audio551121.PlaylistManager";
  private static final String SHARED_PREFERENCE_KEY_STATUS = "STATUS";

  /**
   * setStatus writes it on the worker thread, and onDestroy and broadcastError read it, hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a CANCEL intent and never cleared, so it stays set for the rest of this instance's
   * life; a new instance starts with false.
   */
  private volatile boolean cancelled;

  /**
   * playlistLoader is reused for both loading and saving; onStartCommand and onDestroy reach these
   * fields from the main thread to cancel them.
   */
  private volatile Playlist.Loader  playlistLoader;
  private volatile Playlist.Builder playlistExpander;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  //Cache of current Playlist combining the most recently loaded and expanded one.
  private static Playlist currentPlaylist;

  public Audio551121_PlaylistManager()
  {
    super("Audio551121_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // onCreate runs before any onHandleIntent call, so every broadcast path finds this set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio551121_PlaylistManager.this);
  }

  @Override
  public void onDestroy()
  {
    // During SAVING the loader field holds the saver, so a save in progress is not marked
    // cancelled; the expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
      {
        playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
      }
    }

    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  public static String getPackagePrefix()
  {
    // Gives the prefix shared by the ACTION_ and BROADCAST_ strings; for example, ACTION_LOAD
    // equals this prefix plus "action.LOAD".
    return "com.mivorio.dev413647.app993486.Audio551121" + ".PlaylistManager.";
  }

  /**
   * Creates an {@link Intent} to load a playlist stored in the app specific
   * storage directory and start it using
   * {@link Context#startService(android.content.Intent) Context.startService(...)}.
   *
   * The playlist is loaded regardless of its age.
   *
   * @param context Context of the app.
   * @param filename Name of the file to be loaded.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio551121_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    //0 disables the maximum age check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (sp != null && sp.contains(SHARED_PREFERENCE_KEY_STATUS))
    {
      // With no stored key the result stays UNKNOWN; a stored name that matches no PlaylistStatus
      // constant makes valueOf throw IllegalArgumentException.
      status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio551121_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * These helpers reflect the last status committed by setStatus; for example, after a load ends
   * in FRESH, isLoadingOrExpanding returns false.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus ps = getStatus(context);
    return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus ps = getStatus(contextWrapper);
    return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
  }

  /**
   * Loads the playlist from the specified file. Returns null if loading was
   * stopped, failed or the file is older than maxAgeMilliseconds (when that
   * is positive).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist playlist = null;

    // Replaces any earlier loader, so a cancel or onDestroy reaches the one now running.
    playlistLoader = new Playlist.Loader();
    if (playlistLoader != null)
    {
      try
      {
        long loadRequestedTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        boolean cancelledOrFailed = playlistLoader.isCancelled() || playlistLoader.hasError();
        if (cancelledOrFailed)
        {
          setStatus(PlaylistStatus.ERROR_LOADING); //the caller reports a cancellation instead
        }
        else
        {
          // Example: a request at 10,000 ms with a file timestamp of 4,000 gives staleness 6,000,
          // which is STALE when maxAge is 5,000; a maxAge of 0 skips the check, and a timestamp
          // later than the request gives a negative value that also counts as STALE when maxAge is
          // positive.
          long staleness = loadRequestedTime - playlistLoader.timestamp;
          if (maxAgeMilliseconds > 0 && (staleness < 0 || staleness > maxAgeMilliseconds))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
            // and sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so catching it first reports a
        // missing file apart from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
    // with an error broadcast.
    boolean errorSaving = playlist == null || filename == null || "".equals(filename);
    if (!errorSaving)
    {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.Loader(playlist);
      if (playlistLoader == null)
      {
        return;
      }

      try
      {
        playlistLoader.save(Audio551121_PlaylistManager.this, filename);

        // SAVED is set and broadcast only after save returns; an IOException skips both and falls
        // through to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
      }
      catch (IOException e)
      {
        errorSaving = true;
        e.printStackTrace();
      }
    }

    if (errorSaving)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // filename may be null here, and broadcastError then leaves the extra out.
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null)
      {
        spe.putString(SHARED_PREFERENCE_KEY_STATUS, status.name());
        // commit writes synchronously, so getStatus in another component sees the new value once
        // setStatus returns.
        spe.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status at the moment of sending, so callers set the failure status first for
    // receivers to see which kind it was.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      //cancelling is handled here since onHandleIntent runs queued on the worker thread
      if (ACTION_CANCEL.equals(action))
      {
        // The flag also covers a cancel that arrives before the worker has created its loader or
        // expander, when those fields may still be null or hold earlier objects.
        cancelled = true;

        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    // The CANCEL intent is still queued to the worker, but onHandleIntent has no branch for its
    // action.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      if (ACTION_LOAD.equals(intent.getAction()))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86400000 ms fallback applies only when the extra is absent; createLoadIntent puts 0,
        // which turns the age check off.
        long maxStalenessMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        boolean errorLoading = filename == null || "".equals(filename);
        if (!errorLoading)
        {
          Playlist playlist = loadPlaylist(filename, maxStalenessMilliseconds);
          // Any cancel source takes priority over the result, so whatever status loadPlaylist left
          // is overwritten with CANCELLED_LOADING.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent intentPlaylistLoaded = new Intent();
              intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

              // Stored before the broadcast, so receivers that call getCurrentPlaylist see the new
              // playlist.
              Audio551121_PlaylistManager.currentPlaylist = playlist;

              intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
              intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(intentPlaylistLoaded);
            }
            return;
          }
          else //no exception but no playlist either
          {
            Intent intentPlaylistNotLoaded = new Intent();
            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
            // tell why nothing was loaded.
            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);

            return;
          }
        }

        // Reached only for a null or empty filename, since every other path above returns.
        if (errorLoading)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(intent.getAction()))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // A snapshot, so a later setCurrentPlaylist does not change which playlist is expanded
        // here.
        Playlist oldPlaylist = currentPlaylist;

        String playlistId = null;

        boolean errorExpanding = oldPlaylist == null;
        if (!errorExpanding)
        {
          playlistId = oldPlaylist.id;

          // Each ID must name an existing string-array resource; getStringArray throws
          // Resources.NotFoundException otherwise, as with the 0 default when an extra is missing.
          int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);

          // A null filename still passes the empty-string check, so with the save flag set,
          // savePlaylist reports ERROR_SAVING after a successful expansion.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist newPlaylist = null;
          // A cancel before expansion starts is reported here, once.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources res = getResources();
            if(res != null)
            {
              // The builder keeps the old id and name, so receivers that match on
              // EXTRA_PLAYLIST_ID see the same id after expanding.
              playlistExpander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
              if (playlistExpander != null)
              {
                String[] files = res.getStringArray(filesArrayResourceId);
                String[] titles = res.getStringArray(titlesArrayResourceId);
                String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
                String[] types = res.getStringArray(typesArrayResourceId);

                //carry the playlist's own settings over to the expanded playlist
                playlistExpander.artist = oldPlaylist.artist;
                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                playlistExpander.album = oldPlaylist.album;
                playlistExpander.genre = oldPlaylist.genre;

                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }

          // The cancel check comes before the result check, so a built playlist is dropped if the
          // expander was cancelled during building.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (newPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService receives the expanded playlist before currentPlaylist is replaced.
              AudioService.onPlaylistExpanded(newPlaylist);

              if (newPlaylist != null)
              {
                Intent intentPlaylistExpanded = new Intent();
                intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                Audio551121_PlaylistManager.currentPlaylist = newPlaylist;

                intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(intentPlaylistExpanded);
              }

              // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
              // and ends in SAVED or ERROR_SAVING.
              if (save)
              {
                savePlaylist(newPlaylist, filename);
              }

              return;
            }
            else //no exception but no playlist either
            {
              errorExpanding = true;
            }
          }
        }

        // Covers a null currentPlaylist, where playlistId stays null and is left out of the
        // broadcast, and a build that returned null.
        if (errorExpanding)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(intent.getAction()))
      {
        // savePlaylist sets SAVING again for valid input; a null currentPlaylist or a null or
        // empty filename ends in ERROR_SAVING with an error broadcast.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
    }
  }
}
