/*
 * Screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService, with per-track caching and downloads through AudioCacheService and ringtone
 * setting through SetRingtoneService. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable says so, requested from Audio551121_PlaylistManager, which
 * answers with local broadcasts and hands the result over through its static current playlist.
 * onStart binds the player and registers the local receivers, whose handlers keep the seek bar,
 * title, play/pause buttons and list rows in step with the player; onStop undoes both. The
 * playlist field is shared with the service whenever the two match, and shuffle and repeat are
 * kept in shared preferences and copied onto whichever playlists are in use. Context menu actions
 * for ringtone, notification and alarm sounds step through write-settings and storage permission
 * requests, carrying the chosen action and track in two pending fields.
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

/**
 * The activity is its own click listener for the transport and mode buttons, and it is passed to
 * AudioListAdapter in refreshPlaylistView as both the row click listener and the context menu
 * listener, so onTrackClick and onCreateTrackContextMenu below are driven by the list rows.
 */
public class Audio551121 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemListener, AudioListAdapter.ContextMenuListener {
	public Audio551121() {
		super();
	}

	/**
	 * Handles the player service's local broadcasts. Every broadcast is dropped unless the
	 * service's playlist matches this activity's playlist, so another playlist playing elsewhere
	 * does not move this screen's seek bar or title. Actions other than STATE_CHANGED each update
	 * only their own piece of the UI and return early; STATE_CHANGED falls through to the state
	 * switch below.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return; // Not for us.
			}
			if(!"com.mivorio.dev413647.app993486.broadcast.STATE_CHANGED".equals(action)) {
				if("com.mivorio.dev413647.app993486.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra uses the same units as the seek bar maximum, which
						// updatePlaybackUi sets from getDuration, so it can be written straight
						// into the bar; a missing extra reads as 0 and shows 0:00.
						int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app993486.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else {
					if("com.mivorio.dev413647.app993486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String title = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.NOW_PLAYING_TEXT");
						// statusText always mirrors the last text passed to setTitleText, so
						// comparing it with the no-track string tells whether something other than
						// the placeholder, such as an error, is on screen right now.
						if(title == null || title.length() == 0) {
							title = getString(R.string.no_track);
						} else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// We might overwrite an error message during stopped state, so ignore initial connection to service broadcast.
							title = "";
						}
						setTitleText(title);
					} else if("com.mivorio.dev413647.app993486.broadcast.TRACK_CHANGED".equals(action)) {
						// Nothing to do for a track change.
					} else if("com.mivorio.dev413647.app993486.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.ERROR_MESSAGE");
						if(errorMessage != null) {
							setTitleText(errorMessage);
						}
					}
				}
				return;
			}

			// The state arrives as the name of a PlayerState constant; a missing or unknown name
			// makes valueOf throw, so the service must always send this extra with STATE_CHANGED.
			String state = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.STATE");
			intent.getIntExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
			switch(AudioService.PlayerState.valueOf(state)) {
				// Preparing shows the pause button and zeroes the position at once, so a newly
				// chosen track starts at 0:00 before its first POSITION_CHANGED broadcast arrives.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused is the only state that starts the blinking of the current time;
				// Preparing, Stopped and Playing all call stopBlinking, which also leaves the time
				// view visible.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
			}
			// Update the buttons.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// Rows are redrawn after every state change so each row's play, pause and cache
			// indicators follow the new player state.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev413647.app993486.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the outcome of LOAD, EXPAND and SAVE requests sent to Audio551121_PlaylistManager.
	 * The playlist itself is not in the intent; it is read back from the manager's static
	 * getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// OK to continue playing if the service has no playlist or is playing ours.
				boolean continuePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Repeat and shuffle come from this screen's preferences rather than from the
				// loaded file, so they override whatever modes the stored playlist was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// continuePlaying above was computed against the old playlist, before this
				// replacement, because it asks whether the service was idle or playing what this
				// screen showed until now.
				Playlist loadedPlaylist = Audio551121_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist can return without handing the playlist over when the
					// service holds a playlist that neither has the same content nor matches; the
					// continuePlaying step below still hands it over when the service had no
					// playlist or held the old one.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is saved again straight away; the expanded branch below
					// skips this because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if(continuePlaying) {
						audioService.setPlaylist(playlist);
						// startPosition is reset to 0 every time a playlist is handed to the service,
						// here and throughout this class.
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// See if we need to make the position view blink.
					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Couldn't load it so expand it.
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// OK to continue playing if the service has no playlist or is playing ours.
				boolean continuePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same handling as a loaded playlist but without a save here, and the refresh
				// animation started by expandPlaylist is stopped whether or not a playlist came
				// back.
				Playlist expandedPlaylist = Audio551121_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if(continuePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved.
			} else if ("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs UI
				// work, stopping the refresh animation; loading and saving errors change nothing
				// on screen.
				String error = intent.getStringExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS");
				if(error != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService records for each playlist item with the
	 * files on disk and with the player's state, returning whether any record changed so
	 * onPostExecute can redraw the list. The activity field must be set before execute, because
	 * doInBackground dereferences it immediately.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio551121 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Look for files that are no longer in the cache directory.
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// keepFiles gates every existence check below: when the cache is unavailable,
				// every file counts as missing, so saved flags are cleared and finished downloads
				// fall back to NONE.
				boolean keepFiles = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				if(activity.audioService != null) {
					// serviceOwner is true only when the service is playing this activity's
					// playlist; only then can a row be treated as the player's current item.
					boolean serviceOwner = activity.playlist.matches(activity.audioService.getPlaylist());
					if(serviceOwner) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// An empty item stands in for the current item here, so matches cannot
						// match any real track.
						currentItem = AudioItem.empty();
					}
					String url;
					int count = activity.playlist.size();
					// The loop checks isCancelled on each step, so cancelling the task stops the
					// pass between items; changes already made to earlier items stay.
					for(int index=0; index<count && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if(item == null) {
							continue;
						}
						url = item.uri;
						boolean isCurrent = item.matches(currentItem);
						// Untracked URLs skip the cache checks but can still get a status from the
						// current-item block further down.
						if(activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// See if it was marked as "saved" but deleted.
							if(cacheItem.saved) {
								boolean fileExists = keepFiles && activity.cachedFileExists(cacheItem.filename);
								if(!fileExists) {
									// We were missing it so clear "saved" flag.
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							} else {
								// Wasn't saved so check whether a download finished.
								if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// A download that finished but was not yet marked saved
									// becomes saved when its file exists, and otherwise drops back
									// to NONE; either way the list needs a redraw.
									boolean fileExists = keepFiles && activity.cachedFileExists(cacheItem.filename);
									if(fileExists) {
										activity.audioCacheService.setSaved(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
							CacheItem.Status state = cacheItem.state;
							// If queued, make sure we have started a download.
							if(autoDownload && state == CacheItem.Status.QUEUED) {
								// A queued item starts downloading only when auto-download is on
								// and the item is downloadable and not a live stream.
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else {
								// See if we were streaming but tracking stalled.
								if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!serviceOwner || !isCurrent)) {
									// Any item still marked PLAYING or STREAMING that the player
									// is not on now, including every item when another playlist
									// owns the player, is set to STOPPED.
									activity.audioCacheService.setStatus(url,CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// If current item, make sure its status matches the player.
						if(serviceOwner && isCurrent) {
							// The current item's status is forced to match the player: STREAMING
							// or PLAYING while playing, PAUSED while paused. When the player is
							// neither, the status is left as it was.
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url,CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url,CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url,CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Without a player service only the saved and downloaded checks run; there is
					// no current item, so no play status is corrected.
					int count = activity.playlist.size();
					for(int index=0; index<count && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if(item == null) {
							continue;
						}
						String url = item.uri;
						if(activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.saved) {
								boolean fileExists = keepFiles && activity.cachedFileExists(cacheItem.filename);
								if (!fileExists) {
									// We were missing it so clear "saved" flag.
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							} else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean fileExists = keepFiles && activity.cachedFileExists(cacheItem.filename);
								if(fileExists) {
									activity.audioCacheService.setSaved(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is boxed because the untyped AsyncTask passes results as Object;
			// onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// No redraw after cancellation or when nothing changed, which keeps an idle pass from
			// rebinding every row.
			if(!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// Services we are connected to.
	private AudioService audioService;
	/**
	 * Filled in by cacheConnection. While it is null, the download, queue and delete actions fall
	 * back to sending intents that start AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	// Broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Broadcast manager for local broadcast.
	private LocalBroadcastManager broadcastManager;

	// Background tasks used by this activity.
	private CacheSyncTask cacheTask;
	private StatusListener cacheListener;

	// Tracking current UI state.
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found. It is saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable for this screen's track arrays; it decides whether playlists
	 * go through the manager in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	// Options menu.
	private MenuItem refreshMenuItem;

	// Context menu groups.
	final static int MENU_RINGTONE = 1;
	/**
	 * Context menu group ids; the item id of each entry is the track index. MENU_RINGTONE,
	 * MENU_NOTIFICATION and MENU_ALARM also serve as permission request codes in
	 * onRequestPermissionsResult and requestRingtonePermission.
	 */
	final static int MENU_NOTIFICATION = 2;
	final static int MENU_ALARM = 3;
	final static int MENU_SHARE = 4;
	final static int MENU_GETTING_TRACK_INFO = 6;
	final static int MENU_DOWNLOAD = 11;
	final static int MENU_QUEUE_DOWNLOAD = 12;
	final static int MENU_STOP_DOWNLOAD = 13;
	final static int MENU_PLAY = 14;
	final static int MENU_PLAY_TRACK = 15;
	final static int MENU_PAUSE = 16;
	final static int MENU_STOP = 17;
	final static int MENU_RESET = 18;
	final static int MENU_DELETE = 19;
	/**
	 * pendingRequestCode and pendingTrackIndex hold the ringtone-type request being carried
	 * through the permission steps, -1 when none. They survive the trip to system settings but are
	 * not written to the saved instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Time blinking...
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the current time according to blinkVisible and then flips the
		// flag, so the view alternates between visible and invisible on successive ticks.
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// UI widgets in our music controls layout.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. They are saved and restored with the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTitleText, used to tell an error or status message from the no-track
	 * placeholder.
	 */
	private String statusText;

	// Details about the playlist being played.
	private Playlist playlist;
	/**
	 * Track index from the launch intent to play once both the service and the playlist are ready;
	 * -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played once service and playlist are both ready; cleared after use.
	 */
	private boolean autoPlayPending;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	// Details about what player we prefer.
	private PlayerType playerType = PlayerType.STREAM;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's default color.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors, which onCreate calls before the screen is shown.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	private Toast toast = null;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
	 * can reach its views.
	 */
	private View trackInfoView;
	/**
	 * URI of the last live stream whose online lookup gave no information; hasNewHtml uses it so
	 * that stream is not looked up again. It is written from the online task's result callback.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being fetched and the task fetching it. Both are cleared when the
	 * result is shown, when the wait dialog is cancelled, or in onDestroy.
	 */
	AudioItem pendingItem;
	BlinkTask pendingTask;
	/**
	 * Rotation of the default display read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the playback UI, shares or hands over
	 * the playlist, and runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder type makes this cast throw
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// See if we need to make the position view blink.
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// When the service already holds a non-empty playlist that matches ours, this activity
			// adopts the service's instance so both see the same current index and state; when the
			// service has no playlist or an empty one, ours is handed over. A non-matching service
			// playlist is left alone.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Share the service's playlist if it is the same as ours.
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play needs both a bound service and a playlist, so it runs here or in
				// refreshPlaylistView, whichever of the two finds both ready first; a track index
				// from the intent takes priority over playing track 0.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here; audioService keeps its reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache's current data file is set before this screen's own cache file is merged
			// into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio551121_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Inflates the controls, wires their listeners and sets up the list, restores dialog and menu
	 * state, then either requests an expandable playlist from the manager or builds the fixed
	 * playlist from resource arrays at once. Binding to the player and registering receivers wait
	 * for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a broadcast manager once as we use it a lot.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio551121_activity_title);

		// Inflate the music controls into their stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id. onToolbarSwatchReady later looks the layout
			// up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			// An inflate that yields nothing hides the stub rather than leaving an empty
			// placeholder.
			if(layout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play starts or resumes playback.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause just pauses playback.
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle and repeat indicators
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the play list.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved once; -1 is the "not yet set" marker for themeColor.
		if(themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		// reload marks that a track-info dialog or lookup is being restored, which changes how
		// fresh a cached playlist may be in the load below.
		boolean reload = false;
		if(savedInstanceState != null) {
			// Need to see if we were getting track info for an item (and now need to update dialog).
			reload = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = reload;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a track-info lookup was in progress when the activity
			// went away, so reload is forced on.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				reload = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTitleText(statusText);
			}
			// See if action button needed action and if so restore the progress animation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we should play a specific track immediately.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification",false);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, a result broadcast will deliver the
		// playlist, so none is built or requested here.
		if(!Audio551121_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551121_track_types, R.array.Audio551121_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Skip the cached playlist when track info is being restored.
				boolean aboutToExpand = (showingTrackInfo || reload);
				// Worked value: 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved playlist up to one
				// day old is accepted; 0 when track info is being restored.
				long cacheDurationMillis = (aboutToExpand ? 0L : 1000L * 60 * 60 * 24);
				loadPlaylist(cacheDurationMillis);
			} else {
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays (files, titles, descriptions, types) with the saved shuffle and repeat
				// modes, and shown immediately.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio551121/playlist_993486_413647_551121";
				builder = builder.addTracks(this, R.array.Audio551121_track_files,R.array.Audio551121_track_titles,R.array.Audio551121_track_descriptions,R.array.Audio551121_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, the refresh flags are computed here;
			// after recreation they were already restored from the saved state above.
			if(savedInstanceState == null) {
				// See if we can expand the playlist yet.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio551121_track_types, R.array.Audio551121_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running after recreation gets its refresh animation back.
			if(Audio551121_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load banner ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		Display display = ( (WindowManager) getSystemService(WINDOW_SERVICE) ).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style name.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551121_activity_title);
	}

	/**
	 * A color of -1 takes the accent from the toolbar theme's control color; if the theme
	 * attribute resolves to 0, accentColor keeps its previous value. inactiveColor starts equal to
	 * the accent and is replaced by the theme's inactive color when one is available. The accent
	 * goes to play, pause, previous, next, the title and both times; the inactive color goes to
	 * the shuffle and repeat indicators.
	 */
	protected void applyThemeColors(int color) {
		if(color == -1) {
			// Use the toolbar theme's color.
			int xmlResId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if(xmlResId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this,xmlResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		// If we have an "inactive" theme color, see about using that.
		int xmlResId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
		if(xmlResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, xmlResId), accentColor);
		}
		// Apply accent color...
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		ImageView imgButton = (ImageView)findViewById(R.id.prev);
		if (imgButton != null) {
			imgButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView)findViewById(R.id.next);
		if (imgButton != null) {
			imgButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}

		// Apply inactive color...
		imgButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			imgButton.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgButton != null) {
			imgButton.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Builds the options menu: the share item is shown as an action when sharing is enabled, and
	 * the refresh item is kept only when the playlist needs refreshing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// See if we should show our share action button.
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; a refresh animation requested before the menu
		// existed starts now that the item is available.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	/**
	 * Dialog 2 shows track info and is filled in by onPrepareDialog from the trackInfo fields;
	 * dialog 3 is the indeterminate wait shown while pendingTask runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the running lookup, clears the pending item so a
				// late result is ignored, and removes the dialog so the next request gets a fresh
				// one; with no task pending nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Handles share, shuffle, repeat, go-to-current, refresh and stop. Unhandled items are passed
	 * to the superclass, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				// Build sharing intent...
				String nowPlaying = "";
				// Share text prefers the service's now-playing text and the current item's link
				// when the service is prepared; otherwise the playlist's current item; if still
				// empty, a "listening to" line with the app name.
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					// If current AudioItem has a link, add that to description.
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasLink()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,AppColors.getAppName(this,themeColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;

			// The shuffle choices leave handled false, so after changing the mode the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;

			// Repeat changes are applied only when a playlist exists; without one the item falls
			// through to the superclass.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				break;

			// This choice only shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
			{
				// Save our position and selection.
				savePlaylistState();

				// Expand the playlist; the receiver updates the list when done.
				expandPlaylist();
				// Analytics event details (not logged here).
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
				if(audioService != null) {
					// Stop goes through the service's own stop action so the service handles it
					// like any other stop request.
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu sub = item.getSubMenu();
			if(sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
				int shuffleID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = sub.findItem(shuffleID);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu sub = item.getSubMenu();
			if(sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the "off" entry, so a repeat mode other than ONE_TRACK or ALL_TRACKS
				// shows as off.
				int repeatID = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						repeatID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = sub.findItem(repeatID);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators wired in onCreate.
	 */
	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}
		int id = view.getId();
		if(id == R.id.play) {
			// Play always hands this activity's playlist to the service before asking it to play,
			// so pressing play takes the player over from any other playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
				startService(intent);
				// Analytics event details (not logged here).
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.prev) {
			// When the service plays our playlist, previous and next go through the service;
			// otherwise only the local current index moves and rows redraw, without starting
			// playback.
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
			// new mode.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Cycle through the repeat modes.
			switch(getRepeatMode()) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu; the item id carries the track
	 * index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the item goes straight to the superclass.
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroup = item.getGroupId();
		// Set when the selection should produce an analytics event.
		boolean started = false;
		switch(itemGroup) {
			// Ringtone, notification and alarm all need write-settings access first and then the
			// storage permission; both paths store the group and track index in the pending fields
			// so the callbacks can finish the job.
			case MENU_RINGTONE:
				if(ringtoneMenuEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(MENU_RINGTONE,itemId);
					} else {
						// Android M needs an OS setting change first.
						requestWriteSettingsPermission(MENU_RINGTONE,itemId);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(MENU_NOTIFICATION,itemId);
					} else {
						// Android M needs an OS setting change first.
						requestWriteSettingsPermission(MENU_NOTIFICATION,itemId);
					}
				}
				break;
			case MENU_ALARM:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(MENU_ALARM,itemId);
					} else {
						// Android M needs an OS setting change first.
						requestWriteSettingsPermission(MENU_ALARM,itemId);
					}
				}
				break;
			// Both play groups start the chosen track and count as a started action.
			case MENU_PLAY:
			case MENU_PLAY_TRACK:
				playTrack(itemId);
				started = true;
				break;
			case MENU_PAUSE:
				// Pause current player if it is our playlist.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Pause and stop act only when the service plays our playlist and the chosen
					// row is its current track; other rows are ignored.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_STOP:
				// Stop current player if it is our playlist.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_RESET:
				// Reset the track position.
				if(audioService != null && playlist != null) {
					// For the current track the player seeks to 0 and the cached progress is
					// cleared; for any other row only the cached progress is cleared, and only
					// when the cache service is bound. The list redraws only if something was
					// reset.
					boolean needUpdate = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId),0);
						}
						needUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId),0);
							needUpdate = true;
						}
					}
					if(needUpdate) {
						// Update the buttons.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GETTING_TRACK_INFO:
				// Stores the item and shows the wait dialog; onPrepareDialog for dialog 3 then
				// starts the actual lookup.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case MENU_DOWNLOAD:
				// Download the item and start playback when it is done.
				if(playlist != null) {
					// Builds a PendingIntent that will play this track through AudioService, with
					// a playlist load intent attached, and passes it to the cache download so
					// playback can start when the download ends. Each PendingIntent gets a fresh
					// request code from IdGenerator, so earlier ones with different extras are not
					// reused.
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist thisPlaylist = playlist;
						String autoPlayTitle = audioItem.title;
						Intent playerAction = new Intent("com.mivorio.dev413647.app993486.audio.action.PLAY",null,this,AudioService.class);
						playerAction.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX",itemId);
						playerAction.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE",0);
						if(thisPlaylist != null) {
							playerAction.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_ID",thisPlaylist.id);
						}
						playerAction.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_MANAGER_PREFIX", Audio551121_PlaylistManager.getPackagePrefix());
						if(autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							playerAction.putExtra("com.mivorio.dev413647.app993486.extra.TITLE", autoPlayTitle);
						}
						// The load intent is wrapped as its own PendingIntent so the player can
						// ask the manager to load this screen's saved playlist file.
						Intent loadAction = Audio551121_PlaylistManager.createLoadIntent(this, "Audio551121_playlist.json");
						PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadAction, 0);
						playerAction.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this,requestCode,playerAction, 0);
						if(pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the cache service with
							// auto-play on.
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri,false,true,pendingIntent);
							} else {
								Intent cacheAction = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								cacheAction.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", audioItem.uri);
								cacheAction.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY",true);
								cacheAction.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheAction);
							}
							started = true;
						} else {
							Toast.makeText(this,R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_QUEUE_DOWNLOAD:
				// Start a download for a queued item.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Queuing only starts the download; unlike MENU_DOWNLOAD, auto-play is off
						// and no play intent is attached.
						if(audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY",false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_STOP_DOWNLOAD:
				// Stopping a download needs the bound cache service; with no binding this choice
				// does nothing.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_DELETE:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						// Deletion goes to the bound cache service when available, otherwise
						// through a DELETE intent to AudioCacheService.
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case MENU_SHARE:
				// Shares the chosen row's now-playing text; a missing playlist or item shows an
				// error toast instead of sharing.
				if(shareMenuEnabled) {
					Intent sendIntent;
					String nowPlaying = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							nowPlaying = getNowPlayingText(audioItem);
							if(nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,AppColors.getAppName(this,themeColor));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							sendIntent = null;
							Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						sendIntent = null;
						Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// started is set only for play and download choices.
		if (started) {
			// Analytics event details (not logged here).
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Worked value: "Audio".toLowerCase() gives "audio", so this returns "audio_event".
	 */
	private static String getEventName(){
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 2: fills the title and shows each optional section (heading, divider line, text) only
	 * when its field is non-empty. Dialog 3: starts the track-info lookup for pendingItem; live
	 * streams use OnlineInfoTask unless their URI is lastBadHtml, assets use AssetTask, and other
	 * items use ItemTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2 :
				// Filled only while showingTrackInfo is set, which the OK and cancel handlers
				// clear.
				if(showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						// An empty or missing title shows the "no title" string instead.
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, the stream section and description each use the same
					// pattern: show all three views with the text when non-empty, hide all three
					// otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the new description text has been laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0,trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3 : {
				// The item is captured as a final so each callback can compare it with pendingItem
				// and drop a result that is no longer wanted.
				final AudioItem item = pendingItem;
				if(item != null) {
					boolean isStream = item.type.isLiveStream();
					if(isStream) {
						// A stream whose last lookup returned nothing is not looked up again; the
						// dialog shows with title and description only.
						boolean haveNewHtml = hasNewHtml(item.uri);
						if (haveNewHtml) {
							pendingItem = item;
							OnlineInfoTask.ResultListener listener = new OnlineInfoTask.ResultListener() {
								public void onResult(TrackInfo info) {
									// The task carries no item: the result is for the one it was started for.
									// This is identity with the shared empty instance, not
									// equality.
									if (info == null || info == TrackInfo.empty()) {
										// Remember the stream without info so it is not looked up again.
										lastBadHtml = item.uri;
									}
									// A result is shown only while this item is still the pending
									// one; cancelling the wait or starting another lookup leaves
									// it ignored.
									if (item == pendingItem) {
										showTrackInfo(item,info);
									}
								}

								public void onError(String streamUri, int type) {
									// onResult follows with the empty result.
								}
							};
							OnlineInfoTask onlineTask = new OnlineInfoTask(listener);
							pendingTask = onlineTask;
							onlineTask.execute(new String[] {item.uri});
						} else {
							// Shows the dialog straight away with the empty result, so no stream
							// section is added.
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo info) {
								// The task carries no item: the result is for the one it was started
								// for, with its tags when they could be read.
								final TrackInfo tags = (info != null ? info : TrackInfo.empty());
								// Title and description always come from the item, while album,
								// artist and year come from the read tags; the values are copied
								// into finals so the posted runnable uses this result.
								final String name = item.title, album = tags.album, artist = tags.artist, year = tags.year, description = item.description;
								if (item == pendingItem) {
									pendingItem = null;
									pendingTask = null;
									// The dialog work is posted to handler so it runs on the
									// thread that created it, whatever thread delivers the task
									// callback.
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
												trackInfoTitle = name;
												trackInfoAlbum = album;
												trackInfoArtist = artist;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												trackInfoDescription = description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												// Use prepareDialog() to set up the display.
												showDialog(2);
											}
										});
									}
								}
							}
						};
						String url = item.uri;
						if(item.isAsset()) {
							AssetTask assetTask = new AssetTask(listener);
							pendingTask = assetTask;
							try {
								// Asset paths are relative to the playlist's folder when it has
								// one; for example folder "audio" and uri "a.mp3" open
								// "audio/a.mp3".
								String playlistFolder = (playlist != null ? playlist.folder : null);
								if(playlistFolder != null && !"".equals(playlistFolder)) {
									url = playlistFolder + "/" + url;
								}
								AssetFileDescriptor request = getAssets().openFd(url);
								assetTask.execute(new AssetFileDescriptor[] {request});
							} catch(IOException ex) {
								// If the asset cannot be opened, the lookup is abandoned and the
								// dialog still shows the item's title and description with blank
								// tags.
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

						} else {
							// Non-asset items are read from their URI by ItemTask, which reports
							// through the same listener.
							ItemTask itemTask = new ItemTask(listener);
							pendingTask = itemTask;
							itemTask.execute( new String[] { url });
						}
					}
				} else {
					// With no pending item the wait dialog is removed; posting it lets the current
					// show finish first.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Audio551121.this.pendingItem = null;
								Audio551121.this.removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the pending lookup at once, then on the handler's thread swaps the wait dialog for
	 * dialog 2. A non-empty TrackInfo puts its stream title under the item title, separated by a
	 * blank line, and builds the stream status lines; artist, album and year are always blank from
	 * this path.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					final String title;
					if(trackInfo != null && trackInfo != TrackInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if(trackInfo.getStreamTitle().length() > 0) {
							title = item.title + separator + separator + trackInfo.getStreamTitle();
						} else {
							title = item.title;
						}
						// Need to convert trackInfo contents into a nice message.
						StringBuilder trackInfoText = new StringBuilder();
						// A status of 0 reads as offline; any other value reads as online.
						trackInfoText.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
						trackInfoText.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator);
						trackInfoText.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(separator);
						trackInfoText.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(separator);
						trackInfoText.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoTitle = title;
						trackInfoShoutcast = trackInfoText.toString();
					} else {
						title = item.title;
						trackInfoTitle = title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Use prepareDialog() to set up the display.
					Audio551121.this.showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null URL is never new. Example: after a stream "u" gave no info, lastBadHtml is "u", so
	 * hasNewHtml("u") is false and any other URL is true; before any failure lastBadHtml is null
	 * and every non-null URL is new.
	 */
	private boolean hasNewHtml(String url) {
		boolean isNew;
		if(url == null) {
			isNew = false;
		} else {
			// New unless it is the last url that gave no info.
			isNew = !url.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Request codes are the context menu groups, so a granted storage permission maps straight to
	 * a ringtone type. The pending fields are cleared after any result, including results passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case MENU_RINGTONE:
				// An empty result array counts as not granted.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write settings request.
		if(requestCode == 50) {
			// Back from the system write-settings screen: if access is now granted, the saved
			// action continues to the storage permission step; if not, the pending request is
			// dropped.
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode,pendingTrackIndex);
				}
			} else {
				// We can't do anything so clear our pending codes.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * On returning to an expandable playlist: when the manager's last status is EXPANDED the
	 * playlist is expanded again, and when it is SAVED it is reloaded, accepting a file up to
	 * 86,400,000 ms (one day) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio551121_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup, the last bad stream, the dialog contents and scroll, the refresh
	 * flags and the status text, all read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so reopening it after recreation keeps
		// the reader's position in a long description.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with auto-create and registers the three local receivers. Each receiver
	 * is created only when its field is null, and onStop unregisters it and sets the field back to
	 * null, so registrations stay paired. updatePlaybackUi runs at once with whatever service is
	 * already bound and runs again from onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The preferred player type is re-read on each start so a change made on another screen
		// applies here.
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev413647.app993486.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993486.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app993486.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev413647.app993486.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Stops blinking, saves an expandable playlist, cancels the cache task, unbinds the player and
	 * unregisters every receiver registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();
		// savePlaylist replaces the manager's current playlist, so it is skipped while the manager
		// is loading or expanding.
		if(playlistExpandable && !Audio551121_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in progress, since bindService had already registered
		// the connection.
		if(serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so setTitleText and updatePlaybackUi look them up again on
		// the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 means no swatch, so the controls keep their background; the text color is
	 * passed on either way, and -1 there makes applyThemeColors use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if(color != -1) {
			toolbarColor = color;
			// Apply this to our playback controls.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// Apply theme colors to active and inactive items.
		applyThemeColors(textColor);
	}

	// Playlist related methods.
	private SharedPreferences getPrefs() {
		// Shuffle and repeat live in this named preferences file, separate from getPreferences,
		// which holds list position and player state.
		return getSharedPreferences("com.mivorio.dev413647.app993486.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when unset; the playlist and service
	 * fallbacks are reached only when prefs is null. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if(audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Same pattern as getShuffleMode: the stored name wins and defaults to OFF, and a name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if(audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
	 * saved scroll position, then runs any auto-play that was waiting for a playlist.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,R.layout.audio_list_row_audio551121));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Get last view index from preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			// If we have an auto play track index, see if we can play the passed track.
			boolean autoPlayed = false;
			if(autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// If service is stopped, or paused on another playlist, start this track.
				if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				// The auto-play request is used up even when nothing started, for example when the
				// service is already playing another playlist, so it does not fire later.
				autoPlayTrack = -1;
				autoPlayed = true;
			} else {
				if(autoPlayPending) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					// If service is stopped, or paused on another playlist, start the first track.
					if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
						playTrack(0);
					}
					autoPlayed = true;
				}
			}
			if(autoPlayed) {
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, the player state and the current track; -1 (no fully
	 * visible row) is stored as 0.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if(playlist != null) {
						ed.putString("playerState",playlist.playerState.name());
						ed.putInt("currentTrack",playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Gives the manager a playlist with no tracks that carries the current modes and owner, plus
	 * the resource array ids to expand from. The manager saves to the json file when done and
	 * answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio551121_PlaylistManager.class);

		// Make sure playlist has current shuffle/repeat flags.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio551121/playlist_993486_413647_551121";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio551121_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILES_RES_ID",R.array.Audio551121_track_files);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551121_track_titles);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551121_track_descriptions);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio551121_track_types);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME","Audio551121_playlist.json");
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);

		// Present some UI indication we are loading the playlist.
		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.LOAD", null, this, Audio551121_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME","Audio551121_playlist.json");
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is set on the manager before the service starts so the SAVE request finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev413647.app993486.Audio551121.PlaylistManager.action.SAVE",null,this,Audio551121_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME", "Audio551121_playlist.json");
		Audio551121_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Points the service at the new playlist, keeping its current track when it holds the same tracks.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. Otherwise, unless the service's
		// playlist neither has the same content nor matches, the new playlist takes the service's
		// current track and player state before being handed over.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.isUpToDate();
				if(!servicePlaylist.isSameContent(playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Make sure the playlist is still pointing at the current track.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at the playing item, the item is
					// looked up in the new list by object and then by URI; for example a track at
					// index 2 that moved to index 5 in the new list makes currentIndex 5.
					if(currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Current index out of date with item, so search for item in new list.
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index as it was.
					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Player state is copied whenever the service holds a playlist, even when the
				// contents were already the same.
				newPlaylist.playerState = audioService.getState();
			}
			// Make sure service playlist is refreshed.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cachedFileExists(String path) {
		// False for a null or empty name or when the cache service is unbound; otherwise checks
		// the file at the path the cache service gives for that name.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean isPlayingPlaylist() {
		// True only with a bound service whose playlist matches this activity's playlist; most UI
		// updates and broadcast handling depend on it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE takes the accent color; SEQUENTIAL and any other mode reset the icon and take the
	 * inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveColor;
			switch(shuffleMode) {
				case SEQUENTIAL:
				default:
					// We consider anything that is not a known shuffle setting as the default.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
			}
			indicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turning shuffle on reorders our playlist, and the service's playlist too when its order
	 * differs from ours; turning it off only changes the flag and keeps the current order. The
	 * mode is then stored in preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// Service has a play list it is working with.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
				// We may be playing a totally different playlist. If so, shuffle it for our UI to reflect it.
				servicePlaylist.shuffle();
			}
		}
		// Make sure indicator is correct color.
		updateShuffleIndicator(mode);
		// Save in our preferences what the new status is.
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		// Poke user with new mode. If message is "" or null, we won't tell user.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS take the accent color with their own icons; OFF and any other mode
	 * take the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = inactiveColor;
			switch(repeatMode) {
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					color = accentColor;
					break;
			}
			indicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, then to our playlist, then to preferences, so getRepeatMode
	 * returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		// Make sure indicator is correct color.
		updateRepeatIndicator(mode);

		// Save in our preferences what the new status is.
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		// Poke user with new mode. If message is "" or null, we won't tell user.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Below Android M (API 23) write-settings access is treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the request so onActivityResult can resume it, then asks the user before opening the
	 * system write-settings screen; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Ask for a setting change.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev413647.app993486"));
							// Request code 50 is the one onActivityResult checks for.
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Worked example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)"; with album "LP" as well it gives "Song (LP, Band, 1999)". Items with a link get the
	 * URI appended, items without a title use the URI alone, and the result is wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if(title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean isAlbumValid = false;
				if (album != null && album.length() > 0) {
					isAlbumValid = true;
				}
				boolean isArtistValid = false;
				if (artist != null && artist.length() > 0) {
					isArtistValid = true;
				}
				boolean isYearValid = false;
				if (year != null && year.length() > 0) {
					isYearValid = true;
				}

				if(isAlbumValid || isArtistValid || isYearValid) {
					nowPlayingText = title + " (";
					if(isAlbumValid) {
						nowPlayingText += album;
						if(isArtistValid) {
							nowPlayingText += ", " + artist;
						}
						if(isYearValid) {
							nowPlayingText += ", " + year;
						}
					} else if(isArtistValid) {
						nowPlayingText += artist;
						if(isYearValid) {
							nowPlayingText += ", " + year;
						}
					} else if(isYearValid) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (audioItem.hasLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int strResId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				strResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(strResId);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Sets the sound straight away when storage permission is held. Otherwise it shows the
	 * rationale dialog when the system asks for one, or requests the permission directly, and
	 * onRequestPermissionsResult finishes the job using the pending fields.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		// Save options so we can retry.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode equals requestCode here because it was
									// set at the start of this call.
									ActivityCompat.requestPermissions(Audio551121.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(Audio551121.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
		} else {
			switch(requestCode) {
				case MENU_RINGTONE:
					setRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION:
					setRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM:
					setRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a valid track index and a track that is not a live stream; a
	 * phone ringtone also needs telephony. Each failed check shows its own toast, and success
	 * hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(Audio551121.this, getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			// Ask our service to set the ringtone.
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(Audio551121.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Can't register a phone ringtone if we don't have telephony.
						boolean hasPhone = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
						if(hasPhone) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio551121.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio551121.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio551121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Sets the current index first, then reads the item through the adapter; nothing is sent
	 * without both an item and a bound service. When not bound, it binds again with the play
	 * intent.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			// Set it current so we skip any skipped tracks.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
		if(audioItem != null && audioService != null) {
			// Initialize audio service to the selected track and play it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes the next setTitleText look the view up again.
			titleView = null;
			if(!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Audio activity related methods.
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if(message != null && message.length() > 0) {
			// Reuse a single toast so messages replace each other.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Re-finds seekBar each call. With the service on our playlist it enables the bar, sets its
	 * maximum to the duration, shows position and total time, starts the progress updates while
	 * playing and attaches the seek listener; otherwise it disables the bar and shows the no-track
	 * state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// If title not expressing an error, show the track name.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					String text = "0:00";
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00 with the bar at 0; a duration of -1 likewise
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					text = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);

					// If playing, keep the position updated.
					boolean playing = audioService.isPlaying();
					if(playing) {
						// progressRunnable reposts itself every 1000 ms while the service reports
						// playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// If no track, start timer at zero.
					seekBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays our playlist;
						// otherwise just the time text follows the thumb.
						if(fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				// Update the buttons.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshes the bar and current time from the service and reposts itself every second while
	 * playing; it stops once the service is gone or playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// If we're still playing, schedule us again in a second.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks the bar up when it is not cached, because onStop clears seekBar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Pause is shown only when playing and the service plays our playlist; in every case exactly
	 * one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean pauseVisible = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(pauseVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks still see the
	 * latest text.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Starts the blink timer whose runnable toggles the current time view.
	 */
	private void startBlinking() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the time view visible after stopping; nothing happens until currentTimeView has been
	 * looked up.
	 */
	private void stopBlinking() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// AudioListAdapter callbacks.
	@Override
	public final void onTrackClick(int item) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(item < 0) {
			return;
		}
		playTrack(item);
		// Analytics event details (not logged here).
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group is the action and its item id the track index, which
	 * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if(playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if(item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(MENU_GETTING_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			// If we don't have a header title, make it generic.
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(ringtoneMenuEnabled && hasTelephony()) {
			contextMenu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationMenuEnabled) {
			contextMenu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled) {
			contextMenu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareMenuEnabled) {
			contextMenu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
}
