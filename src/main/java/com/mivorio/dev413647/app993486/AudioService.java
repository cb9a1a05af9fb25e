package com.mivorio.dev413647.app993486;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player every screen binds and sends its buttons to: plays the tracks of the Playlist it is
 * handed on a MediaPlayer, runs in the foreground with a notification while it plays, and tells
 * the screens of each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev413647.app993486.";
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * The id comes from IdGenerator, so it differs from the other ids handed out in the process.
	 */
	private static final int NOTIFICATION_ID = IdGenerator.next();

	// The running service, which the managers' statics hand their playlists to.
	private static AudioService instance;

	/** Where the next prepared track starts (ms); set to 0 by the screens after each hand-over. */
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	// A PAUSE while the track is Preparing: it stays Paused once prepared.
	private boolean pauseWhenPrepared;
	// A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
	private boolean autoPlay;
	private String pendingPlaylistId;
	private String pendingTitle;
	private int pendingIndex;

	// The managers call from their worker thread: the running service takes the list on the main thread.
	public static void onPlaylistLoaded(final Playlist playlist) {
		// The list is posted, so playPending runs on the main thread in turn with onStartCommand
		// and touches the pending fields only there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With no running service, the loaded list is dropped.
				if(instance != null) {
					instance.playPending(playlist);
				}
			}
		});
	}

	// The expanded list, as the managers hand it over: a waiting PLAY takes it as a loaded one. The
	// screens give the service the expanded list on PLAYLIST_EXPANDED.
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The field is cleared only while it still points here, so a newer instance is not wiped.
		if(instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if(getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// A PLAY that names another list waits for that list. A PLAY without an id, or for the
			// held list, plays at once.
			if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Sent by the download cache for a list this service does not hold: load it, play when it arrives.
				autoPlay = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
				PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
				try {
					// With no load intent nothing is sent, and the PLAY keeps waiting for a list
					// with this id.
					if(loadIntent != null) {
						loadIntent.send();
					}
				} catch(PendingIntent.CanceledException e) {
					// A cancelled load intent drops the waiting PLAY.
					autoPlay = false;
				}
			} else {
				play(index, intent.getStringExtra(PREFIX + "extra.TITLE"));
			}
		} else if(getPauseAction().equals(action)) {
			if(state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
			// Only a PAUSE that comes while Preparing is remembered. Any other PAUSE clears the
			// flag.
			pauseWhenPrepared = state == PlayerState.Preparing;
		} else if(getStopAction().equals(action)) {
			stop();
		} else if(getPreviousAction().equals(action) && playlist != null) {
			startTrack(playlist.previous());
		} else if(getNextAction().equals(action) && playlist != null) {
			startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		// The system does not recreate this service after killing it. Playback comes back only
		// with a new command.
		return START_NOT_STICKY;
	}

	private void playPending(Playlist loaded) {
		// Only the list a waiting PLAY asked for is taken. Other loaded lists are ignored.
		if(autoPlay && loaded != null && pendingPlaylistId.equals(loaded.id)) {
			autoPlay = false;
			setPlaylist(loaded);
			play(pendingIndex, pendingTitle);
		}
	}

	// Plays the track at index (-1: the current one), resuming it when it is the one loaded.
	private void play(int index, String title) {
		if(playlist == null) {
			return;
		}
		AudioItem titled = playlist.getItem(index);
		// The list may have changed since the download cache's PLAY was made: the track is then found by its title.
		for(int i = 0; title != null && (titled == null || !title.equals(titled.title)) && i < playlist.size(); ++i) {
			if(title.equals(playlist.getItem(i).title)) {
				index = i;
				break;
			}
		}
		// A negative index falls back to the current track, or to track 0 when the current index
		// is below 0.
		if(index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		// The loaded track resumes where it stands instead of being prepared again.
		if(isPrepared() && item != null && AudioItem.isSame(item, currentItem)) {
			player.start();
			setState(PlayerState.Playing);
		} else if(item != null) {
			playlist.setCurrentIndex(index);
			startTrack(item);
		}
	}

	private void startTrack(AudioItem item) {
		if(item == null) {
			return;
		}
		// The old player is released first, so only one MediaPlayer is held at a time.
		releasePlayer();
		currentItem = item;
		// A PAUSE meant for the previous track's preparation does not carry over.
		pauseWhenPrepared = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if(item.isAsset()) {
				// An asset is opened as a descriptor with offset and length. The descriptor closes
				// once the data source is set.
				try(AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri)) {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// These broadcasts go out before preparing, so the screens show the new track while it
			// is Preparing.
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch(IOException | RuntimeException e) {
			// A source that cannot be set ends like a playback error: Stopped, then ERROR.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startPosition applies once, to the first track prepared after it was set.
		if(startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}
		if(!pauseWhenPrepared) {
			mediaPlayer.start();
		}
		setState(pauseWhenPrepared ? PlayerState.Paused : PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// ONE_TRACK repeats the track; otherwise the playlist's next() follows its ShuffleMode and RepeatMode (OFF ends after the last).
		AudioItem next = playlist == null ? null : playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? playlist.getCurrentItem() : playlist.next(Playlist.AdvanceReason.MANUAL);
		if(next != null) {
			startTrack(next);
		} else {
			stop();
		}
	}

	// A track that cannot play ends Stopped; ERROR comes after STATE_CHANGED so the screen keeps the message.
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
		return true;
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// The service ends with playback. Bound screens keep it alive until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if(playlist != null) {
			// The playlist carries the state so that its rows can show it.
			playlist.playerState = newState;
		}
		if(newState == PlayerState.Playing) {
			// Each Playing state posts the notification anew with the current title. Paused and
			// Preparing keep whatever is shown.
			startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
					.setContentTitle(getNowPlayingText())
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setOngoing(true)
					.build());
		} else if(newState == PlayerState.Stopped) {
			stopForeground(STOP_FOREGROUND_REMOVE);
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// This service always reports STREAM's ordinal as the player type.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if(playlist != null) {
			// A list that is handed over takes the service's state, so its rows match the player
			// at once.
			playlist.playerState = state;
		}
	}

	/** False cancels a PLAY that waits for its playlist to load. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return state;
	}

	public String getNowPlayingText() {
		if(currentItem == null) {
			return "";
		}
		// A missing or empty title falls back to the uri.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public boolean isPrepared() {
		// Only Playing and Paused have a prepared player. Duration, position and seek are refused
		// in any other state.
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** -1 = unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** -1 = unknown. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** True while the track comes over the network rather than from a local file or asset. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.hasLink();
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int position) {
		if(isPrepared()) {
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
	public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
	public String getStopAction() { return PREFIX + "audio.action.STOP"; }
	public String getPreviousAction() { return PREFIX + "audio.action.PREVIOUS"; }
	public String getNextAction() { return PREFIX + "audio.action.NEXT"; }
}
