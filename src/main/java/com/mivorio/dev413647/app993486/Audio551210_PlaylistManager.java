/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is written as a status name to a private SharedPreferences file, which the static
 * query methods read back, and each outcome is announced through LocalBroadcastManager. A load
 * reads a file through Playlist.Loader and rejects it when it is older than the requested maximum
 * age. An expand builds a new playlist from the static loadedPlaylist plus four string-array
 * resources, and can chain into a save. A CANCEL request is acted on in onStartCommand on the main
 * thread, by flagging and cancelling whichever loader or builder the worker is using.
 */
package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551210_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, while the extras' keys use a
     * different prefix.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.";
    /**
     * Static, so it outlives a single service instance. Successful loads and expands replace it,
     * expand and save read it, and callers reach it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Mirrors the last value persisted by setStatus. It is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so the main thread, in onStartCommand and onDestroy, sees the loader the worker is
     * currently using and can mark it cancelled.
     */
    private volatile Playlist.Loader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL request and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Builder expander;
    public Audio551210_PlaylistManager() {
        super("Audio551210_PlaylistManager");
    }
    /**
     * A maximum age of 0 turns the staleness check off, because loadPlaylist only tests the age
     * when the period is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio551210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns the playlist, or null with the status set to STALE, ERROR_LOADING or NOT_FOUND. On
     * success it also passes the playlist to AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long expirationPeriod) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {

                // Taken before the load, so time spent reading the file does not add to the
                // playlist's age.
                long millisecsNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with a period of 86400000 and a timestamp 90000000 ms before the
                    // start, the age is 90000000, which is above the limit, so the status becomes
                    // STALE and null is returned.
                    long age = millisecsNow - loader.timestamp;
                    // A negative age (file stamped in the future) counts as stale as well.
                    if (expirationPeriod > 0 && (age < 0 || age > expirationPeriod)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The Playlist is only created once the age check has passed, so a stale file
                    // never produces one.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING); // the caller reports a cancellation instead
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
     * setStatus writing name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * commit writes synchronously, so a receiver calling getStatus after any later broadcast
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it ends in SAVED plus a PLAYLIST_SAVED broadcast carrying the filename,
     * or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING before the write makes onDestroy leave this loader alone, so a save in
        // progress is not cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent sendIntent = new Intent();
            sendIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(sendIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it has to be set here, before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is under way. A running or
        // pending builder is always cancelled.
        if (status != PlaylistStatus.SAVING
         && loader != null
         && (loader.isPending() || loader.isRunning())
        ) {
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (expander != null
         && (expander.isPending() || expander.isRunning())
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // LOADING is persisted before the filename is checked, so status queries report
            // loading straight away.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME");
            // The one-day default only applies when the extra is absent, because createLoadIntent
            // always puts 0.
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // This check comes before the null check, so a cancelled load reports
            // CANCELLED_LOADING and overwrites the ERROR_LOADING that loadPlaylist set for it. The
            // builder is checked as well because a CANCEL cancels both.
            if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra holds whatever loadPlaylist left (STALE, NOT_FOUND or
            // ERROR_LOADING), so receivers can tell why nothing was loaded.
            if (playlist == null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS", status.name());
                sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(sendIntent);
                return;
            }
            if (playlist != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getLoadedPlaylist get the new one.
                    loadedPlaylist = playlist;
                    sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", filename);
                    sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(sendIntent);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = loadedPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = source.id;
            // All four IDs need to be supplied, because a missing extra leaves 0, which is not a
            // valid resource ID for getStringArray.
            int filesResID = intent.getIntExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResID = intent.getIntExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = intent.getIntExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String expandedFilename = intent.getStringExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME");
            // An empty filename forces the save off. A null filename keeps the flag from the
            // extra, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(expandedFilename) ? false : intent.getBooleanExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist result = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder takes the source's id and name, so the expanded playlist keeps
                    // the same id that the broadcasts report.
                    expander = new Playlist.Builder(source.id, source.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // Carry the source playlist's properties over to the expanded one.
                        expander.description = source.description;
                        expander.author      = source.author;
                        expander.category    = source.category;
                        expander.artworkUrl  = source.artworkUrl;
                        // The four arrays are passed side by side, one entry per track.
                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked before the null result, so a cancelled build is reported as
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (result == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(result);
                Intent sendIntent = new Intent();
                sendIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers of PLAYLIST_EXPANDED that call getLoadedPlaylist get the expanded
                    // playlist, not the source.
                    loadedPlaylist = result;
                    sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcaster.sendBroadcast(sendIntent);
                // The save runs in the same worker call, so its SAVED or ERROR_SAVING status
                // replaces EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(result, expandedFilename);
                }
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME");
            // Saves whatever is in the static playlist at this moment. With nothing loaded, the
            // result is ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
    }
    /**
     * The STATUS extra carries the current status, so callers set the failure status first. The
     * filename and playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            sendIntent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcaster.sendBroadcast(sendIntent);
    }
    /**
     * Runs on the main thread as each start request arrives, so a CANCEL takes effect at once
     * instead of waiting behind queued work. The intent still goes to super, and onHandleIntent
     * has no branch for it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
