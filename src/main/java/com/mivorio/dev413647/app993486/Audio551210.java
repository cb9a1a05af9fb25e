/*
 * Shows one playlist of audio tracks and controls playback through AudioService, which it reaches
 * both by direct calls on the bound instance and by started-service intents using the action
 * strings that service returns. The playlist is either built at once from four resource arrays, or
 * loaded and expanded by Audio551210_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * undoes both, so updatePlayerUi runs again on each reconnect to redraw the controls. A track-info
 * request goes from progress dialog 3 into details dialog 2. Ringtone, notification and alarm
 * requests pass a settings-write check, then a storage-permission check, before SetRingtoneService
 * is started.
 */
package com.mivorio.dev413647.app993486;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio551210 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of the activity; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	/**
	 * The uri that hasNewHtml rejects. This class writes it only when restoring from saved state,
	 * and a live-stream lookup is skipped while the item's uri equals it.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null until playerConnection connects, and set back to null in onDestroy. Every method that
	 * calls into the service checks it first.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * playerBound is true once the connection arrives. playerBindRequested is true from the
	 * bindService call onward. Together they stop onStart from binding twice, and they let onStop
	 * unbind a connection that is still pending.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * These five flags gate the context-menu entries, the share action and their handlers. Nothing
	 * shown here changes them from true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Refreshed from PodcastPreferences in each onStart. The intents built here still send a
     * literal 0 as the player-type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	/**
	 * True when the track arrays describe a playlist the manager must expand. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private int toolbarSwatchColor;
	private boolean retainingInstance;
	/**
	 * These two fields ask for playback once a service and a playlist both exist. A non-negative
	 * autoPlayTrackIndex wins, and autoPlayPending then plays track 0. refreshAdapter and
	 * playerConnection both read them and clear them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheManager binding;
	/**
	 * Sync job that onStop cancels and sets to null.
	 */
	private PlaylistCacheSyncTask playlistCacheTask;
	/**
	 * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only from the context-menu choice until
	 * showTrackInfo, a cancel or a failure clears it, and while non-null it is saved across
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	BlinkTask trackInfoTask;
	/**
	 * True while dialog 2 should be shown. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet chosen; onCreate then fills it from AppColors. It is passed to
	 * AppColors.getAppName to build the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, so showRefreshItem can only
	 * expand it after the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending records a refresh-progress request made before the menu existed.
	 * refreshNeeded decides whether the refresh item stays in the menu at all. Both are saved
	 * across recreation.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
	protected LinearLayoutManager layoutManager;
	/**
	 * The sound request (a PERMISSION_REQUEST_* value) and track index waiting for a permission or
	 * settings answer. -1 in either field means none is waiting.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * One reused Toast, so repeated mode changes replace the text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * blinkRunner toggles blinkView between visible and invisible on each tick while playback is
	 * paused. blinkState holds the visibility to apply on the next tick.
	 */
	private BlinkTimer blinkRunner;
	private TextView blinkView;
	private boolean blinkState = false;
	private final Handler uiHandler = new Handler();
	private String statusText;
	/**
	 * Tint colours for the player controls. applyToolbarTheme recomputes both, and the indicators
	 * use activeIconColor for their off states.
	 */
	private int normalIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView titleView;

    /**
     * Saves everything onCreate reads back. The key strings here must match the ones used there,
     * including the odd "LastBad7Html" spelling.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Saving the pending item makes onCreate set reload, so the lookup can continue after
		// recreation.
		if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is saved, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys hold the refresh-menu state and the expandable flag. Restoring them lets
		// onCreate skip recomputing them while the manager is still loading.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Restoration is done in onCreate from the same bundle, so nothing is added here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change. onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Read again on each start so a preference change takes effect after returning to the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

		// The Intent to bind to the service needs to be explicit
        final Intent service = new Intent("com.mivorio.dev413647.app993486.audio.action.START", null, Audio551210.this, AudioService.class);
        // The player-type extra is sent as 0 here, and again by the play and download-and-play
        // intents.
        service.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);

		// Binding only when neither flag is set means an onStart that runs before the connection
		// arrives does not start a second bind.
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and sets the field back to null, so each start/stop pair registers it exactly once.
		// broadcastManager must already be set, which onCreate does.
		if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993486.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev413647.app993486.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Before the service connects, this shows the idle state (disabled seek bar, no_track
		// title). playerConnection calls it again once the service is available.
		updatePlayerUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Writes the list scroll position, the player state and the current track to the activity
        // preferences; refreshAdapter reads the scroll position back.
        savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		startBlinking(); // stops the blink (see its comment)

		// Only expandable playlists are persisted. The isSaving check avoids starting a second
		// save while the manager is still writing one.
		if (playlistExpandable && !Audio551210_PlaylistManager.isSaving(Audio551210.this)) {
			savePlaylist();
		}

		// Cancelling lets the task's isCancelled checks stop its loop between tracks.
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbinds even when only a request is pending, because bindService has already been called
		// for it.
		if (playerBound || playerBindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Nulling these views makes updatePlayerUi and setTrackTitle look them up again after the
		// next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action view and clears refreshPending, so no progress carries over
		// into the next start.
		hideRefreshItem();
	}


	/**
	 * Stops any track-info lookup and drops the service reference before the activity goes away.
	 * super runs last.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clearing this keeps a late result from being treated as the pending request.
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists this re-syncs with the manager's last status: EXPANDED expands
		// again, SAVED reloads, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus status = Audio551210_PlaylistManager.getStatus(Audio551210.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Accept a saved playlist up to one day old
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * The share item is pinned as an action with its icon, or removed when sharing is off. The
	 * refresh item is kept only while refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If progress was requested before this menu existed, refreshPending is still true, and
		// showRefreshItem now expands the item and clears the flag.
		if (refreshNeeded) {
			// Find the refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;

			// Make sure the refresh option is not in the menu
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * processed decides whether the superclass sees the item. The two shuffle cases leave
	 * processed false, so their items are still passed to super and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			case (R.id.shuffle_mode_on):
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case (R.id.shuffle_mode_off):
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items only take effect when a playlist exists; otherwise they fall
			// through to the superclass.
			case (R.id.repeat_mode_single):
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case (R.id.repeat_mode_all):
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case (R.id.repeat_mode_off):
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case (R.id.goto_current_track):
				Toast.makeText(Audio551210.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			// Saves the list position, then asks the manager to rebuild the playlist.
			// expandPlaylist also shows refresh progress until PLAYLIST_EXPANDED or
			// ERROR_EXPANDING hides it.
			case (R.id.refresh):
				savePlaylistState();
				expandPlaylist();
				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();
				processed = true;
				break;

			// Text choice: with a prepared service, the now-playing text wrapped in listening_to
			// (dropped if empty or equal to no_track), then a space and the current item's uri
			// when it has a link. Without one, the local current track via formatTrackLabel. If
			// the text is still empty, the app name goes into listening_to. Example: "Song" plus a
			// linked item gives the listening_to text for "Song", a space, then the uri.
			case (R.id.share):
				String trackTitle = "";
				if (audioService != null && audioService.isPrepared()) {
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, trackTitle);
					} else {
						trackTitle = "";
					}

					// Include any link
					final AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.hasLink()) {
						if (trackTitle.length() > 0) {
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the currently selected track
					trackTitle = formatTrackLabel(playlist.getCurrentItem());
				}
				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);

				processed = true;
				break;

			// Sends the service's own stop action; the menu item counts as handled even with no
			// service.
			case (R.id.stop):
				if (audioService != null) {
					final Intent service = new Intent(audioService.getStopAction(), null, Audio551210.this, audioService.getClass());
					startService(service);
				}
				processed = true;
				break;

		}

		// If we didn't process the menu item, then allow the superclass to process it
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			// We processed the menu selection here, don't process it further
			return true;
		}

		return false;
	}

	/**
	 * Ticks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL ticks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final int actionId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on);
				final MenuItem checkItem = shuffleMenu.findItem(actionId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		// Repeat mode
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// Check the current repeat mode in the Repeat menu
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, so a repeat mode outside the three cases still ticks the Off
				// entry.
				int actionId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						actionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						actionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						actionId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem checkItem = repeatMenu.findItem(actionId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * broadcastManager is set here, before onStart needs it to register receivers. The playlist
	 * then comes from one of three paths: built directly, loaded by the manager, or left to a load
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Each tick flips blinkView's visibility. Nothing happens until setCurrentTimeText has
		// stored the view in blinkView.
		blinkRunner = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (blinkView != null) {
					blinkView.setVisibility((blinkState) ? (View.VISIBLE) : (View.INVISIBLE));
					blinkState = !blinkState;
				}
			}
		});

		setToolbarTitle(R.string.Audio551210_activity_title);

		// Inflates the music-controls layout into the stub. NO_ID keeps the stub's own id on the
		// inflated view, which onToolbarSwatchReady later finds as R.id.music_controls.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached fields so updatePlayPauseButtons can toggle them. The other
		// controls only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows do not change the RecyclerView's own size, which allows the fixed-size hint.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			// Used as the fallback text when sharing
			themeColor = AppColors.getDefaultColor(this);
		}

		// Restore state
		boolean reload = false;
		if (savedInstanceState != null) {
			// Get state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// reload becomes true when the details dialog was open or a lookup was pending. In
			// that case startPlaylistLoad receives 0 instead of one day as the maximum age of a
			// saved playlist.
			reload = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				reload = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is put straight back into the title view, before any service
			// data arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores the refresh-menu flags and the expandable flag saved by
			// onSaveInstanceState.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// An "AutoPlayTrack" extra picks a track to start once both the service and the
			// playlist exist. -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already loading, this decides afresh between an expandable
		// playlist (loaded through the manager) and a fixed one built here from the four arrays.
		if (!Audio551210_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551210_track_types, R.array.Audio551210_track_files);

			if (playlistExpandable) {
				// Show the refresh option in the action bar
				refreshNeeded = true;

				// Note: The startPlaylistLoad() will kick off the service to automatically expand the playlist
				//		  if it doesn't have a saved playlist
				// A saved playlist up to one day old is accepted unless state was restored
				long savedDurationMillisecs = (reload) ? (0) : (86400000L);
				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver
				// expands the playlist on NOT_LOADED.
				startPlaylistLoad(savedDurationMillisecs);
			} else {
				// Non-dynamic playlist.  We can safely load the single activity playlist
				final Playlist.Builder builder = new Playlist.Builder(this);
				// This name is also used by expandPlaylist, so fixed and expanded playlists carry
				// the same identity.
				builder.name = "Audio551210/playlist_993486_413647_551210";
				final Playlist.Builder filledBuilder = builder.addTracks(this,
						R.array.Audio551210_track_files,
						R.array.Audio551210_track_titles,
						R.array.Audio551210_track_descriptions,
						R.array.Audio551210_track_types);
				filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.ownerClassName = getClass().getName();
				// Modes come from the shared preferences, so a rebuilt list keeps the user's
				// shuffle and repeat choices.
				playlist = filledBuilder.build();
				refreshAdapter();
			}
		} else {
			// Service is loading, reattach to it
			if (savedInstanceState == null) {
				// After recreation the restored flags are used. Only a fresh start recomputes them
				// while a load is in flight.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio551210_track_types, R.array.Audio551210_track_files);
				refreshNeeded = playlistExpandable;
			}

			// See if service is expanding it already
			if (Audio551210_PlaylistManager.isExpanding(this)) {
				// Already expanding, so show progress
				showRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cache the initial screen rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Stored in lastRotation; nothing else shown reads it.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme resolve the icon colour from the toolbar_theme attribute.
		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;

	/**
	 * Loads the banner again into the same container when the superclass reports a delayed ad
	 * load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        // Audio title bar
        if (swatchColor != -1) {
            // -1 means no swatch, so the background is left alone. theme is passed on unchanged,
            // so -1 there again means resolve from the attribute.
            toolbarSwatchColor = swatchColor;
            final LinearLayout titlebar = (LinearLayout) findViewById(R.id.music_controls);
            if (titlebar != null) {
                titlebar.setBackgroundColor(toolbarSwatchColor);
            }
        }

		applyToolbarTheme(theme);
    }

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		// Dispatches on the view id. Every branch except shuffle and repeat needs a bound service
		// or a playlist, and silently skips or shows a toast without them.
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local playlist to the service and starts it from position 0 at
				// the current index. Without a playlist the index is 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent service = new Intent(audioService.getPlayAction(), null, Audio551210.this, audioService.getClass());
				service.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
				service.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
				startService(service);

				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getPauseAction(), null, Audio551210.this, audioService.getClass());
				startService(service);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getStopAction(), null, Audio551210.this, audioService.getClass());
				startService(service);
			}
		} else if (id == R.id.prev) {
			// If the current list is playing, get the audio service to do it
			if (isPlayingCurrentPlaylist()) {
				// Prev and next go through the service only when it is playing this playlist.
				// Otherwise the local selection moves and the list is redrawn to show the new
				// indicator.
				Intent service = new Intent(audioService.getPreviousAction(), null, Audio551210.this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				// The playlist is not selected, and the audio service is not working on it.  Just update it here
				playlist.previous();

				// Tell the adapter to refresh the track selection indicator
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// This isn't expected, so just show an error
				Toast.makeText(Audio551210.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// If the current list is playing, get the audio service to do it
			if (isPlayingCurrentPlaylist()) {
				Intent service = new Intent(audioService.getNextAction(), null, Audio551210.this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				// The playlist is not selected, and the audio service is not working on it.  Just update it here
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Tell the adapter to refresh the track selection indicator
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// This isn't expected, so just show an error
				Toast.makeText(Audio551210.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored, e.g. RecyclerView.NO_POSITION, which is -1.
		if (position < 0) {
			return;
		}
		playTrack(position);

		final String eventName = getEventName();
		final String eventLabel = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id names the action;
		// onContextItemSelected decodes both. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(menuGroupTrackInfo, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only cellular phones have ringtones
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				// The ringtone entry is added only when hasCellularPhone reports a phone radio.
				menu.add(menuGroupSetRingtone, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(menuGroupSetNotification, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(menuGroupSetAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(menuGroupShare, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateTrackContextMenu. -1 marks an item that
		// did not come from the track menu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Cases that break instead of returning still reach the final return true, so a disabled
		// or failed action is consumed rather than passed to super.
		final int groupId = item.getGroupId();
		switch (groupId) {
			case (menuGroupTrackInfo):
				if (playlist != null) {
					final AudioItem trackInfoItem = playlist.getItem(trackIndex);
					if (trackInfoItem != null) {
						trackInfoItem.type.isLiveStream();

						// Show the progress dialog while the track info is loaded
						pendingTrackInfoItem = trackInfoItem;
						// Only sets the pending item and opens the progress dialog;
						// onPrepareDialog for dialog 3 then starts the lookup.
						showDialog(3);
					}
				}
				break;

			case (menuGroupSetRingtone):
				if (ringtoneMenuEnabled) {
					// Make sure we have permission to set settings, otherwise we silently fail
					if (canWriteSettings()) {
						// Without the settings-write permission, requestSettingsPermission sends
						// the user to the system screen first; onActivityResult then continues
						// into handleStoragePermission.
						handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
					}
					return true;
				}
				break;

			case (menuGroupSetNotification):
				if (notificationMenuEnabled) {
					// Make sure we have permission to set settings, otherwise we silently fail
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
					return true;
				}
				break;

			case (menuGroupSetAlarm):
				if (alarmMenuEnabled) {
					// Make sure we have permission to set settings, otherwise we silently fail
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
					}
					return true;
				}
				break;

			case (menuGroupShare):
				// sendIntent stays null if sharing is off, the playlist is missing or the item
				// lookup fails, so the case then breaks after any error toast.
				Intent sendIntent = null;
				if (shareMenuEnabled) {
					String trackTitle = "";
					if (playlist != null) {
						// Get the selected track
						final AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							trackTitle = formatTrackLabel(shareItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(Audio551210.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// This isn't expected, so just show an error
						Toast.makeText(Audio551210.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (sendIntent != null) {
					startActivity(sendIntent);

					return true;
				}
				break;

			// Skips items that cannot be downloaded and live streams. It calls the bound cache
			// service directly, or starts it with a download intent whose AUTOPLAY extra is false.
			case (menuGroupDownload):
				// Queue the track for download without playing it
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(trackIndex);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(downloadItem.uri);
							return true;
						} else {
							final Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;

			case (menuGroupDownloadAndPlay):
				// Download the track, then play it
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(trackIndex);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						// Builds a PendingIntent that, once the download finishes, starts
						// AudioService playing this track. A second PendingIntent, nested inside
						// it, reloads the saved playlist. Each gets its own request code from
						// IdGenerator.next.
						final int notifyId = IdGenerator.next();
						final Playlist notifyPlaylist = playlist;
						final String notifyTitle = downloadItem.title;
						// The PLAYLIST_ID, manager prefix and TITLE extras let the service find
						// and label the track without this activity. TITLE is added only when the
						// title is non-empty.
						final Intent playIntent = new Intent("com.mivorio.dev413647.app993486.audio.action.PLAY", null, Audio551210.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
						if (notifyPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_ID", notifyPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_MANAGER_PREFIX", Audio551210_PlaylistManager.getActionPrefix());
						if (notifyTitle != null && !notifyTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev413647.app993486.extra.TITLE", notifyTitle);
						}
						Intent playlistIntent = Audio551210_PlaylistManager.createLoadIntent(this, "Audio551210_playlist.json");
						PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0 /* flags */);
						playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
						PendingIntent notifyIntent = PendingIntent.getService(this, notifyId, playIntent, 0 /* flags */);

						// The download is handed to the cache service, directly or by intent, with
						// the PendingIntent to run afterward. A null PendingIntent only shows an
						// error toast.
						if (notifyIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.uri, false, true, notifyIntent);
							} else {
								final Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT", notifyIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(Audio551210.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case (menuGroupCancelDownload):
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					final AudioItem cancelItem = playlist.getItem(trackIndex);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
						return true;
					}
				}
				break;

			case (menuGroupPlayTrack):
			case (menuGroupPlayOnly):
				playTrack(trackIndex);

				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();
				return true;

			case (menuGroupPause): {
				// Pause and stop apply only when the service is playing this playlist and the
				// chosen track is its current one. Both reset startPosition and disable auto-play
				// first.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent service = new Intent(audioService.getPauseAction(), null, Audio551210.this, audioService.getClass());
					startService(service);
					return true;
				}
			}
			break;

			case (menuGroupStop): {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent service = new Intent(audioService.getStopAction(), null, Audio551210.this, audioService.getClass());
					startService(service);
					return true;
				}
			}
			break;

			// Deletes the cached copy through the bound service, or with a DELETE intent when it
			// is not bound.
			case (menuGroupDeleteDownload):
				// Delete the downloaded copy of the track
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(trackIndex);
					if (downloadItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(downloadItem.uri);
							return true;
						} else {
							final Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", downloadItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;

			case (menuGroupRestartTrack):
				if (audioService != null && playlist != null) {
					// For the service's current track this seeks to 0 and also resets the stored
					// cache progress. For any other track only the cache progress is reset, which
					// needs the cache service. The list is redrawn only when something changed.
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
				break;

			default:
				// Called non-audio context menu
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Dialog 2 shows the track details and dialog 3 shows lookup progress. Both are managed
	 * dialogs, so onPrepareDialog runs each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs created here will remain around until dismissed or removed and will survive rotations
		Dialog dialog = null;
		switch (id) {
            case 2: {       // Track info dialog
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						// Add action buttons
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// OK and cancel both clear showingTrackInfo, so the scroll offset
								// stops being saved once the dialog is closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
            }
            break;

			case (3): {
				// Show the progress dialog
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the lookup, forgets the item and removes the dialog so
						// it is rebuilt next time. This happens only when a task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 gets the fields copied in by showTrackInfo. Preparing dialog 3 is what actually
		// starts the lookup.
		switch (id) {
			case (2):
				// Set the title and message of the track info dialog when it opens
				if (showingTrackInfo && trackInfoView != null) {
					// An empty or null title shows the track_has_no_title text instead.
					final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? (trackInfoTitle) : (getString(R.string.track_has_no_title)));
					}

					// Each section (artist, album, year, shoutcast, description) shows its
					// heading, underline and text only when its field is non-empty, and hides all
					// three otherwise. showTrackInfo sets artist, album and year to empty, so
					// those three stay hidden after it runs.
					final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					final View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistContents = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.VISIBLE);
						}
						if (artistContents != null) {
							artistContents.setText(trackInfoArtist);
							artistContents.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.GONE);
						}
						if (artistContents != null) {
							artistContents.setVisibility(View.GONE);
						}
					}

					final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					final View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					final TextView albumContents = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.VISIBLE);
						}
						if (albumContents != null) {
							albumContents.setText(trackInfoAlbum);
							albumContents.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.GONE);
						}
						if (albumContents != null) {
							albumContents.setVisibility(View.GONE);
						}
					}

					final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					final View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					final TextView yearContents = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.VISIBLE);
						}
						if (yearContents != null) {
							yearContents.setText(trackInfoYear);
							yearContents.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.GONE);
						}
						if (yearContents != null) {
							yearContents.setVisibility(View.GONE);
						}
					}

					final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastContents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastUnderline != null) {
							shoutcastUnderline.setVisibility(View.VISIBLE);
						}
						if (shoutcastContents != null) {
							shoutcastContents.setText(trackInfoShoutcast);
							shoutcastContents.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastUnderline != null) {
							shoutcastUnderline.setVisibility(View.GONE);
						}
						if (shoutcastContents != null) {
							shoutcastContents.setVisibility(View.GONE);
						}
					}

					final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionContents = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.VISIBLE);
						}
						if (descriptionContents != null) {
							descriptionContents.setText(trackInfoDescription);
							descriptionContents.setVisibility(View.VISIBLE);

							// The saved offset is applied in a posted runnable, so it runs later
							// on the UI thread rather than before the new text is laid out.
							final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.GONE);
						}
						if (descriptionContents != null) {
							descriptionContents.setVisibility(View.GONE);
						}
					}
				}
				break;

			case (3): {
				// A live stream is looked up online unless hasNewHtml rejects its uri. Any other
				// item is read from an asset or a file. A null item only posts the no_album_info
				// toast.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Get the online stream information
						if (hasNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final AudioItemEntryListener listener = new AudioItemEntryListener(this, item);
							final OnlineInfoTask onlineInfoTask = new OnlineInfoTask(listener);
							trackInfoTask = onlineInfoTask;
							onlineInfoTask.execute(new String[]{item.uri});
						} else {
							// A rejected stream uri skips the network and shows just the item's
							// own title and description.
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;

						final String filename = item.uri;
						final AudioItemLoadListener listener = new AudioItemLoadListener(this, item);

						if (item.isAsset()) {
							// Asset, optionally inside the playlist's folder
							final AssetTask assetTask = new AssetTask(listener);
							// The task is stored before the asset is opened, so a failed open can
							// clear it again below.
							trackInfoTask = assetTask;

							try {
								final String folder = (playlist != null) ? (playlist.folder) : (null);
								// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A
								// null or empty folder uses the uri as it is.
								final String asset = (folder != null && !"".equals(folder)) ? (folder + "/" + filename) : (filename);
								final AssetFileDescriptor afd = getAssets().openFd(asset);

								assetTask.execute(afd);
							} catch (IOException e) {
								// On failure the lookup state is cleared and the dialog is still
								// shown, posted, with empty TrackInfo.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new com.mivorio.dev413647.app993486.AudioItemRunnable(this, item));
								}
							}
						} else {
							// Not an asset, read it from its location
							final ItemTask fileTask = new ItemTask(listener);
							// Non-asset items are read from the path in the uri by a background
							// ItemTask.
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{filename});
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new com.mivorio.dev413647.app993486.TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

    static class TrackInfoErrorRunnable implements Runnable {
        /**
         * Held weakly so a queued runnable does not keep a finished activity alive. If the
         * activity is gone, run does nothing.
         */
        private final WeakReference<Audio551210> activityRef;

        TrackInfoErrorRunnable(Audio551210 activity) {
			activityRef = new WeakReference<Audio551210>(activity);
        }
		@Override
		public void run() {
			final Audio551210 activity = activityRef.get();
			if (activity != null) {
				final String msg = activity.getString(R.string.no_album_info);
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Posted when an asset cannot be opened; shows the details dialog with only the item's own
     * fields.
     */
    static class AudioItemRunnable implements Runnable {
        private final WeakReference<Audio551210> activityRef;
		private final AudioItem trackInfoItem;

        AudioItemRunnable(Audio551210 activity, AudioItem trackInfoItem) {
			activityRef = new WeakReference<Audio551210>(activity);
			this.trackInfoItem = trackInfoItem;
        }
		@Override
		public void run() {
			final Audio551210 activity = activityRef.get();
			if (activity != null) {
				activity.showTrackInfo(trackInfoItem, TrackInfo.empty());
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551210_activity_title);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		final String activityTypeForAnalytics = "Audio".toLowerCase();
		return activityTypeForAnalytics + "_event";
	}

	private void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo onlineTrackInfo) {
		// Pending state is cleared at once. The dialog changes happen in a posted runnable on the
		// UI thread, because listeners may call this from a task callback.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String innerTrackInfoShoutcast = "";
					// Null or the shared empty TrackInfo means no online data, so only the item
					// title is used. Otherwise the stream title, when non-empty, is added after
					// two line separators.
					if (onlineTrackInfo == null || onlineTrackInfo == TrackInfo.empty()) {
						trackInfoTitle = trackInfoItem.title;
					} else {
						final String lineEnd = System.getProperty("line.separator");

						trackInfoTitle = trackInfoItem.title;
						if (onlineTrackInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = trackInfoTitle + lineEnd + lineEnd + onlineTrackInfo.getStreamTitle();
						}

						// Builds five lines: online or offline (any non-zero status counts as
						// online), current and unique listeners, peak listeners, max listeners,
						// and bitrate.
						innerTrackInfoShoutcast =
							getString((onlineTrackInfo.status != 0) ? (R.string.metadata_status_online) : (R.string.metadata_status_offline)) + lineEnd +
							getString(R.string.metadata_current_listeners, onlineTrackInfo.currentListeners, onlineTrackInfo.uniqueListeners) + lineEnd +
							getString(R.string.metadata_peak_listeners, onlineTrackInfo.peakListeners) + lineEnd +
							getString(R.string.metadata_max_listeners, onlineTrackInfo.maxListeners) + lineEnd +
							getString(R.string.metadata_bitrate, onlineTrackInfo.bitrate);
					}

					trackInfoShoutcast = innerTrackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					// A new dialog opens at its top. onSaveInstanceState later records the real
					// offset while it is showing.
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog, which copies these fields into the view.
					showDialog(2);

					hasNewHtml(trackInfoItem.uri);
				}
			});
		}
	}

	/** The online lookup's result (AudioItemEntryListener), shown as showTrackInfo shows it. */
	static void showTrackInfoFrom(Audio551210 activity, AudioItem item, TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	/** The lookup has ended (AudioItemLoadListener, AudioItemRunnable, once dialog 3 is removed): nothing is pending. */
	static void stopLoadingIndicator(Audio551210 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/** The track-info fields are set: dialog 2 is built anew for them. */
	static void prepareTrackInfo(Audio551210 activity) {
		activity.removeDialog(2);
	}

	/** A new track info opens at its top. */
	static void resetTrackInfo(Audio551210 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * True only with a bound service whose playlist matches the local one; the audio receiver and
	 * the control logic depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		final Playlist servicePlaylist = (audioService != null) ? (audioService.getPlaylist()) : (null);
		return audioService != null && playlist != null && playlist.matches(servicePlaylist);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Play is hidden and pause shown only while playing this playlist, so when both buttons
		// exist exactly one is visible.
		final boolean usingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri or for the uri stored in lastBadHtml.
	 */
	private boolean hasNewHtml(String trackInfoPageUrl) {
		return trackInfoPageUrl != null && !trackInfoPageUrl.equals(lastBadHtml);
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again on each call because onStop clears the field. Without
		// the bar nothing here runs at all.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live values are shown only while the service plays this playlist. Otherwise the
			// controls are reset to the idle state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The bar's maximum is the service's duration, so progress values are
					// positions on the same scale.
					final int maxDuration = audioService.getDuration();
					seekBar.setMax(maxDuration);

					// See if we have a status string set
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The service title replaces the current one only when there is no title
						// view yet, no status text, or only the no_track text. A title or error
						// set by broadcasts is therefore kept.
						final String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					final int currentPosition = audioService.getCurrentPosition();
					String time = null;
					// The service reports -1 for an unknown position or duration, which is shown
					// as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					final int maxDurationMillisecs = audioService.getDuration();
					time = (maxDurationMillisecs != -1) ? (TimeFormatter.format(maxDurationMillisecs)) : ("0:00");
					setTotalTimeText(time);

					// If it's playing, update the progress every second
					if (audioService.isPlaying()) {
						// Starts the once-a-second refresh; progressUpdater keeps rescheduling
						// itself while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service, and only when it is playing this
						// playlist. Changes made by setProgress report fromUser false and are
						// ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								final String time = TimeFormatter.format(progress);
								setCurrentTimeText(time);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Stops any pause blink and redraws the rows so their play-state indicators clear.
				startBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ends the blink: stops blinkRunner and leaves the current-time view visible. It does nothing
	 * until setCurrentTimeText has found blinkView.
	 */
	private void startBlinking() {
		if (blinkRunner != null && blinkView != null) {
			blinkRunner.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives "title (performer, composer, album)", listing only the non-empty parts in that order,
	 * then the uri if the item has a link, all wrapped in listening_to. Example: title "Song",
	 * performer "P", album "A" gives "Song (P, A)". With no title the uri is used, and a null item
	 * wraps an empty string.
	 */
	private String formatTrackLabel(final AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// We have a title, check for performer, composer, etc.
				final String performer = item.performer;
				final String composer = item.composer;
				final String album = item.album;

				final boolean hasPerformer = (performer != null) && performer.length() > 0;
				final boolean hasComposer = (composer != null) && composer.length() > 0;
				final boolean hasAlbum = (album != null) && album.length() > 0;
				final boolean hasMiscInfo = hasPerformer || hasComposer || hasAlbum;
				// The parentheses are added only when at least one of performer, composer or album
				// is present.
				if (hasMiscInfo) {
					title += " (";
					if (hasPerformer) {
						// The track has a performer listed
						title += performer;
						if (hasComposer) {
							title += ", " + composer;
						}
						if (hasAlbum) {
							title += ", " + album;
						}
					} else if (hasComposer) {
						// No performer, track has a composer listed and possibly album
						title += composer;
						if (hasAlbum) {
							title += ", " + album;
						}
					} else if (hasAlbum) {
						// No performer or composer, track has an album
						title += album;
					}
					title += ")";
				}

				if (item.hasLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				trackTitle = title;
			} else {
				// No title, use file or URL
				title = item.uri;
				if (title != null && title.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	private void setTrackTitle(final String trackTitle) {
		// statusText is updated even when the view is missing; onSaveInstanceState saves it and
		// updatePlayerUi compares against it.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is created once with empty text and then reused with new text on each
			// call.
			if (toast == null) {
				toast = Toast.makeText(Audio551210.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

    private void applyToolbarTheme(int theme) {
		// -1 resolves the colour from the toolbar_theme attribute. If that attribute is absent
		// (0), normalIconColor keeps its previous value. Any other value is used as the colour
		// directly.
		if (theme == -1) {
			final int titlebarControlsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (titlebarControlsTheme != 0) {
				theme = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, titlebarControlsTheme));
				normalIconColor = theme;
			}
		} else {
			normalIconColor = theme;
		}

		// Unless otherwise overridden, active icons are the same color as normal icons
		activeIconColor = normalIconColor;

		// Check for overriding active icon color
		final int titlebarControlsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// activeIconColor defaults to normalIconColor and is replaced by the theme's inactive
		// colour when the attribute exists. The shuffle and repeat indicators use it for their off
		// states.
		if (titlebarControlsTheme != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, titlebarControlsTheme), normalIconColor);
		}

		// Fixup the player controls and track title
		final ImageView play = (ImageView) findViewById(R.id.play);
		// Play, pause, prev, next and the time and title texts take the normal colour; shuffle and
		// repeat take the active colour.
		if (play != null) {
			play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalIconColor);
		}
		final TextView currentPosition = (TextView) findViewById(R.id.time_current);
		if (currentPosition != null) {
			currentPosition.setTextColor(normalIconColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalIconColor);
		}
    }

	private void setCurrentTimeText(final String time) {
		// Caching this view in blinkView is what gives the blink runnable and startBlinking a view
		// to act on.
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void playTrack(int trackIndex) {
		// The local index is set even when the service is missing, so the row selection still
		// moves.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter, so nothing plays before refreshAdapter has
		// attached one.
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (adapter.getItem(trackIndex)) : (null);
		// Hands the local playlist to the service, starts from 0 with auto-play off, and sends the
		// service's play action with the chosen index.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			final Intent service = new Intent(audioService.getPlayAction(), null, Audio551210.this, audioService.getClass());
			service.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX", trackIndex);

			startService(service);

			// Make sure the UI reflects that the service is now supplying the currently selected tracks meta data
			titleView = null;

			// If not bound yet, this binds using the play intent itself; playerConnection then
			// redraws. An existing binding is redrawn at once.
			if (!playerBound) {
				playerBindRequested = true;

				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void savePlaylist() {
		final Intent service = new Intent("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.action.SAVE", null, Audio551210.this, Audio551210_PlaylistManager.class);
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", "Audio551210_playlist.json");
		// The playlist is handed to the manager through its static slot before the SAVE intent
		// starts, so the manager can save it.
		Audio551210_PlaylistManager.setLoadedPlaylist(playlist);
		startService(service);
	}

	private void startPlaylistLoad(long maxDurationMillisecs) {
		final Intent service = new Intent("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.action.LOAD", null, Audio551210.this, Audio551210_PlaylistManager.class);
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", "Audio551210_playlist.json");
		// The manager accepts a saved playlist only within this age in milliseconds. 86400000 is
		// one day.
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDurationMillisecs);
		startService(service);
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1 (no such row) is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					// Player state and current track are saved only when a playlist exists. commit
					// writes synchronously before onPause returns.
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Puts an empty template playlist, with the current name, modes and owner, into the manager's
	 * slot, then sends the four array ids. SAVE_AFTER_EXPANDING asks the manager to write the
	 * result to the same JSON file.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist
		final Intent service = new Intent("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551210_PlaylistManager.class);

		// Hand the manager an empty playlist with the current settings
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio551210/playlist_993486_413647_551210";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio551210_PlaylistManager.setLoadedPlaylist(builder.build());

		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551210_track_files);
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551210_track_titles);
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551210_track_descriptions);
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551210_track_types);
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", "Audio551210_playlist.json");
		service.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(service);

		// Shows progress, which PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides again.
		showRefreshItem();
	}

	private void showRefreshItem() {
		// Without a menu item yet, only refreshPending is set; onCreateOptionsMenu uses it to
		// expand the item once it exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist. The list then scrolls
		// to the position saved by savePlaylistState.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Audio551210.this, Audio551210.this, this, playlist, R.layout.audio_list_row_audio551210));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restore the list position
			final int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Auto-play runs only with both a playlist and a service. Otherwise playerConnection
		// handles it after binding.
		if (playlist != null && audioService != null) {
			// An explicit index wins over autoPlayPending. It is used once even if nothing plays,
			// and playback starts only when the service is stopped, or paused on another playlist.
			if (autoPlayTrackIndex >= 0) {
				final Playlist nowPlaying = audioService.getPlaylist();
				final boolean sameList = playlist.matches(nowPlaying);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				final Playlist nowPlaying = audioService.getPlaylist();
				final boolean sameList = playlist.matches(nowPlaying);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request, return early and leave the flags as they are.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime check, so this returns true.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
		}
        return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are PERMISSION_REQUEST_* values. A grant sets the stored track as the
		// matching sound type. The pending request is cleared afterward in every case, including
		// denial.
		switch (requestCode) {
			case (PERMISSION_REQUEST_SET_RINGTONE): {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case (PERMISSION_REQUEST_SET_NOTIFICATION_SOUND): {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case (PERMISSION_REQUEST_SET_ALARM_SOUND): {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void handleStoragePermission(int requestType, int trackIndex) {
        // The request is stored first so the asynchronous permission or dialog answer can find the
        // track later.
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;

		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, an explanation dialog runs first; only its
			// positive button requests the permission. The other button and a cancel clear the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why storage access is needed before asking for it
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clear the pending sound in case of cancel
						switch (which) {
							case (Dialog.BUTTON_POSITIVE):
								ActivityCompat.requestPermissions(Audio551210.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case (Dialog.BUTTON_NEGATIVE): {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
							break;

							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear the pending sound in case of cancel
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				final String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestType);
			}
		} else {
			// With storage permission already granted, the sound is set at once and the pending
			// request is cleared.
			switch (requestType) {
				case (PERMISSION_REQUEST_SET_RINGTONE): {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case (PERMISSION_REQUEST_SET_NOTIFICATION_SOUND): {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case (PERMISSION_REQUEST_SET_ALARM_SOUND): {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

    /**
     * OK and Cancel share one listener, which tells them apart by the which value. Dismissing the
     * dialog goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
    }

	private void requestSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;

        // We have to make sure they can write settings
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clear the pending sound in case of cancel
				switch (which) {
					case (Dialog.BUTTON_POSITIVE):
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings screen for this app's package. Its
						// result returns to onActivityResult under
						// PERMISSION_REQUEST_ENABLE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev413647.app993486"));
						startActivityForResult(intent, PERMISSION_REQUEST_ENABLE_SETTINGS);
						break;

					case (Dialog.BUTTON_NEGATIVE): {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
					break;

					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear the pending sound in case of cancel
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues the stored request into the storage check once settings may be written, and
        // drops it otherwise.
        if (requestCode == PERMISSION_REQUEST_ENABLE_SETTINGS) {
            // Continue setting the sound once settings may be written
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
			} else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
			}
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone.
		return (telephonyManager != null) ? (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : (true);
	}

	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case (RingtoneManager.TYPE_ALARM):
				resId = R.string.alarm_sound;
				break;
			case (RingtoneManager.TYPE_NOTIFICATION):
				resId = R.string.notification_sound;
				break;
			case (RingtoneManager.TYPE_RINGTONE):
				resId = R.string.ringtone;
				break;
			default:
				// Callers pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setAsSound(final int trackIndex, final int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Audio551210.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service to create the file
		final AudioItem item;
		if (playlist != null) {
			item = (playlist.isValidIndex(trackIndex)) ? (playlist.getItem(trackIndex)) : (null);
			if (item != null) {
				if (item.type.isLiveStream()) {
					// We can't create ringtones using live streams
					Toast.makeText(Audio551210.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					// We can't create ringtones on devices that don't support them
					Toast.makeText(Audio551210.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The service receives the item, the playlist folder and the sound type.
					final Intent intent = new Intent(Audio551210.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(Audio551210.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// This isn't expected, so just show an error alert
			Toast.makeText(Audio551210.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's playlist. NOT_LOADED starts an expansion.
            // SAVED needs no action. ERROR acts only on ERROR_EXPANDING.
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service if it has none or is playing this list
                boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // If we've been here before, use the same playlist shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the loaded playlist replaces the old
                // one, so the user's choices override whatever was saved.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist for the selected playlist
                Playlist ourPlaylist = Audio551210_PlaylistManager.getLoadedPlaylist();
                if (ourPlaylist != null) {
                    // continuePlaying was computed against the previous playlist, before this
                    // assignment.
                    playlist = ourPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service, redraws, updates the indicators, then saves the playlist.
                    // The save keeps the file in step with the applied modes.
                    updateAudioServicePlaylist();
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

					updatePlayerUi();
                    // If the service is paused on this playlist, the time display resumes
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so it is built from the arrays; with SAVE_AFTER_EXPANDING the
                // manager also saves it.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED, without a save here, followed by hiding the refresh
                // progress.
                boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // If we've been here before, use the same playlist shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist for the selected playlist
                Playlist ourPlaylist = Audio551210_PlaylistManager.getLoadedPlaylist();
                if (ourPlaylist != null) {
                    playlist = ourPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist();
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (continuePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here except prevent the error case from being handled
            } else if ("com.mivorio.dev413647.app993486.Audio551210.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name arrives as a string extra and is turned back into the enum.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error needs the UI reset, because only expansion shows
                        // progress.
                        case ERROR_EXPANDING:
                            // Turn off the expanding progress
                            hideRefreshItem();
                            break;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist but keeps its current track selected. If the content
     * differs and the playlists do not match, the service is left untouched. The start index is
     * the old playlist's current index; if that is -1 or points to another item than the service's
     * current one, the item is searched in the new list, first by item and then by uri. Example:
     * the service plays X at index 3, and X is at 5 in the new list, so index 5 is selected.
     */
    private void updateAudioServicePlaylist() {
        Playlist newPlaylist = playlist;
        if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.isUpToDate();
				if (!oldPlaylist.isSameContent(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						// Don't update, unsupported difference
						return;
					}

					// Keep the service's current track selected in the new playlist
					int newTrackIndex = oldPlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newTrackIndex = newPlaylist.indexOf(item);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// The new playlist records the service's current player state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
			if ("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev413647.app993486.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback leaves this UI alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev413647.app993486.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
                // Preparing resets position and title; Playing runs the full refresh; Paused
                // starts the blink; Stopped resets the controls and blanks any real title. The
                // rows are then redrawn.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
							final String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing: {
						updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                    break;
					case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
						// After a stop a real title is replaced by an empty string; the no_track
						// text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                    }
                    break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app993486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra, on the same scale as the
                    // bar's maximum.
                    final int updatePosition = intent.getIntExtra("com.mivorio.dev413647.app993486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(updatePosition);
                    final String time = TimeFormatter.format(updatePosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev413647.app993486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, a new title does not replace a real
                // one; the line is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev413647.app993486.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app993486.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Show the error in place of the track title
                    setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing. It stops once playback ends,
	 * the service is gone, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						final String time = TimeFormatter.format(pos);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            final ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes through the ServiceBinder's reference, which may be
            // empty; the later checks allow for null.
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;

			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// If the service holds a non-empty playlist that matches this one, its instance is
			// adopted so both share one current index. An empty or missing service playlist is
			// replaced by this one. A different non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A requested track, or track 0 for autoPlayPending, starts once both sides exist;
				// the flags are then cleared.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		// The stored name, defaulting to OFF, is used. The playlist and service fallbacks apply
		// only when the preferences object is null.
		Playlist.RepeatMode repeatMode = (prefs != null) ? (Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) : (null);
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = (prefs != null) ? (Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))) : (null);
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A named file for the modes, separate from the activity preferences that hold list position
	 * and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev413647.app993486.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * message is the toast text; null or empty shows no toast, as the menu items do.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		// The new mode goes to the service, the local playlist, the indicator and the preferences,
		// in that order.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		final android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		// Show the change in a toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// OFF uses the active colour; ONE_TRACK and ALL_TRACKS end with the normal colour, and
			// ONE_TRACK also switches to the single-track icon.
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// Turning shuffle on reorders the local playlist; turning it off only changes the
			// mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle when shuffle is turned on
				playlist.shuffle();
			}
		}

		// The service's playlist gets the same mode so its next and previous follow it.
		final Playlist servicePlaylist = (audioService != null) ? (audioService.getPlaylist()) : (null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? (!servicePlaylist.isSameOrder(playlist)) : (true))) {
				// Reshuffle the service's playlist unless it already matches ours
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		final android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show the change in a toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and only recolours it.
				case SHUFFLE:
					shuffleView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			final ServiceBinder binder = (ServiceBinder) service;
			// Stores the bound cache service, points it at the shared cache file, then merges this
			// activity's own cache file into it.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio551210_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Disconnecting clears the bound flag and binding; audioCacheService keeps its
			// reference.
			binding = null;
		}
	};

	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the playlist and both services
		 * through it.
		 */
		Audio551210 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean updated = false;
			// Reconciles cache records with the files on disk and with the service's playback
			// state. Without the cache service nothing changes and false is returned.
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean keepFiles = CacheSettings.isCacheAvailable();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Get the current item (which won't be the current list if we're stopping the service)
					final boolean serviceIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// A playlist not owned by the service is compared against AudioItem.empty(),
					// so none of its items count as current.
					final AudioItem currentMediaItem = (serviceIsCurrent) ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());

					// Update the cache state based on the stored state and current media item
					final int numTracks = activity.playlist.size();
					// isCancelled is checked on each pass, so onStop's cancel ends the loop
					// between tracks.
					for (int i = 0; !isCancelled() && i < numTracks; i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemFilename = item.uri;
							final boolean isCurrentTrack = item.matches(currentMediaItem);
							if (activity.audioCacheService.isTracked(itemFilename)) {
								final CacheItem cached = activity.audioCacheService.getCacheItem(itemFilename);
								if (cached.saved) {
									// A saved record loses its saved mark when caching is off or
									// its file is missing.
									if (!keepFiles || activity.audioCacheService == null || cached.filename == null || cached.filename.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cached.filename)).exists()) {
										activity.audioCacheService.setSaved(itemFilename, false);
										updated = true;
									}
								} else if (cached.state == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED record becomes saved if its file exists and
									// caching is on; otherwise its status is reset to NONE.
									if (keepFiles && activity.audioCacheService != null && cached.filename != null && cached.filename.length() > 0 && new File(activity.audioCacheService.getFilePath(cached.filename)).exists()) {
										activity.audioCacheService.setSaved(itemFilename, true);
									} else {
										activity.audioCacheService.setStatus(itemFilename, CacheItem.Status.NONE);
									}
									updated = true;
								}

								final CacheItem.Status status = cached.state;
								// Queued downloads restart only when auto-download is on, for
								// downloadable non-stream items. Records still marked playing or
								// streaming become STOPPED unless they are the service's current
								// track.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									// Restart queued downloads, but only for non-live streams
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!serviceIsCurrent || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(itemFilename, CacheItem.Status.STOPPED);
									updated = true;
								}
							}

							// Set the playing or paused state of the service's current track
							if (serviceIsCurrent && isCurrentTrack) {
								// The current track gets STREAMING or PLAYING while playing, or
								// PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									// While playing we are either streaming or playing the downloaded file
									final CacheItem.Status playingStatus = (activity.audioService.isStreaming()) ? (CacheItem.Status.STREAMING) : (CacheItem.Status.PLAYING);
									activity.audioCacheService.setStatus(itemFilename, playingStatus);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemFilename, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no service, only sync the saved state
					final int numTracks = activity.playlist.size();
					// Without a service, only the saved and downloaded checks run.
					for (int i = 0; !isCancelled() && i < numTracks; i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemFilename = item.uri;
							if (activity.audioCacheService.isTracked(itemFilename)) {
								final CacheItem cached = activity.audioCacheService.getCacheItem(itemFilename);
								if (cached.saved) {
									if (!keepFiles || activity.audioCacheService == null || cached.filename == null || cached.filename.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cached.filename)).exists()) {
										activity.audioCacheService.setSaved(itemFilename, false);
										updated = true;
									}
								} else if (cached.state == CacheItem.Status.DOWNLOADED) {
									if (keepFiles && activity.audioCacheService != null && cached.filename != null && cached.filename.length() > 0 && new File(activity.audioCacheService.getFilePath(cached.filename)).exists()) {
										activity.audioCacheService.setSaved(itemFilename, true);
									} else {
										activity.audioCacheService.setStatus(itemFilename, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// The flag says whether any record changed; onPostExecute redraws only then.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final boolean updated = ((Boolean) result).booleanValue();
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Request codes for the settings screen and the three sound-permission requests. The
	 * PERMISSION_REQUEST_* codes are checked in onRequestPermissionsResult, the settings code in
	 * onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_ENABLE_SETTINGS = 50;
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Context-menu group ids decoded by onContextItemSelected; they must stay distinct from each
	 * other.
	 */
	private static final int menuGroupSetRingtone = 1;
	private static final int menuGroupSetNotification = 2;
	private static final int menuGroupSetAlarm = 3;
	private static final int menuGroupShare = 4;
	private static final int menuGroupTrackInfo = 6;
	private static final int menuGroupDownloadAndPlay = 11;
	private static final int menuGroupDownload = 12;
	private static final int menuGroupCancelDownload = 13;
	private static final int menuGroupPlayTrack = 14;
	private static final int menuGroupPlayOnly = 15;
	private static final int menuGroupPause = 16;
	private static final int menuGroupStop = 17;
	private static final int menuGroupRestartTrack = 18;
	private static final int menuGroupDeleteDownload = 19;
}
