package com.mivorio.dev413647.app993486;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON written by the lead to fix the shared names; the playback issue replaces the bodies.
 */
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/** Set to 0 by the screens after each hand-over. */
	public int startPosition;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist oldPlaylist) { }

	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoPlay(boolean autoPlay) { }
	public PlayerState getState() { return PlayerState.Stopped; }
	public String getNowPlayingText() { return ""; }
	public boolean isPrepared() { return false; }
	/** -1 = unknown. */
	public int getDuration() { return -1; }
	/** -1 = unknown. */
	public int getCurrentPosition() { return -1; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStreaming() { return false; }
	public boolean isStopped() { return true; }
	public AudioItem getCurrentItem() { return null; }
	public void seekTo(int position) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public String getPlayAction() { return "com.mivorio.dev413647.app993486.audio.action.PLAY"; }
	public String getPauseAction() { return "com.mivorio.dev413647.app993486.audio.action.PAUSE"; }
	public String getStopAction() { return "com.mivorio.dev413647.app993486.audio.action.STOP"; }
	public String getPreviousAction() { return "com.mivorio.dev413647.app993486.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.mivorio.dev413647.app993486.audio.action.NEXT"; }
}
