/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives a bound playback service from a
 * control bar (play, pause, previous, next, seek bar, times, title, shuffle and repeat
 * indicators). Commands go to the service as start-service intents, and the service's local
 * broadcasts come back through inner receivers that update the bar and redraw the list. When the
 * playlist is expandable, a separate playlist manager service loads, expands and saves it, handing
 * the result back through a static slot plus a broadcast. Otherwise onCreate builds it straight
 * from resource arrays. onCreate builds views and starts loading, onStart binds the service and
 * registers receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes persist
 * in shared preferences. Per-track context menus open track-info dialogs, set sounds after a
 * permission chain, share, and manage cached downloads.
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

public class Audio551130
	extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * One helper shared by every instance; only used to ask whether the parent screen can be
	 * reached under the "material" key.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio551130_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lower-cases the type word and appends a suffix, giving "audio_event" for this screen.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio551130.activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission. If the user granted the permission there and a ringtone
		// request was parked, the parked group and position resume the chain at the
		// storage-permission step. Otherwise the parked pair is dropped. Every request code still
		// reaches the superclass afterwards.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionResult != -1) {
					requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionResult);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionResult = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install time, so only
		// Marshmallow and later need the runtime check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private Toast toast = null;

	/**
	 * Reuses a single Toast so a quick run of messages replaces the text on screen instead of
	 * queueing many toasts; a null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument. Back or a
	 * touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Parks the menu group (1, 2 or 3) and the track position, then explains why write-settings
	 * access is needed. OK opens the system settings page for this package with request code 50,
	 * so onActivityResult can pick the chain up again. Cancel, any other button or dismissal
	 * resets both parked values to -1, the "nothing pending" marker.
	 */
	private void requestWriteSettingsPermission(int requestCode, int result)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionResult = result;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev413647.app993486"));
							Audio551130.this.startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Audio551130.this.pendingPermissionRequest = -1;
							Audio551130.this.pendingPermissionResult = -1;
							break;

						default:
							Audio551130.this.pendingPermissionRequest = -1;
							Audio551130.this.pendingPermissionResult = -1;
							break;
					}
				}
			},

			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio551130.this.pendingPermissionRequest = -1;
					Audio551130.this.pendingPermissionResult = -1;
				}
			});
	}

	/**
	 * Second step of the set-sound chain. If storage write access is missing, it shows a rationale
	 * dialog or goes straight to the system prompt. Either way the group number doubles as the
	 * permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to a sound
	 * type. With access already held it acts at once: group 2 with position 4, for example,
	 * becomes setAsRingtone(4, TYPE_NOTIFICATION).
	 */
	private void requestRingtonePermission(final int requestCode, final int result)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionResult = result;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The parked request code is read here because the dialog
									// callback runs later; it still equals the requestCode stored
									// above.
									ActivityCompat.requestPermissions(Audio551130.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio551130.this.pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									Audio551130.this.pendingPermissionRequest = -1;
									Audio551130.this.pendingPermissionResult = -1;
									break;

								default:
									Audio551130.this.pendingPermissionRequest = -1;
									Audio551130.this.pendingPermissionResult = -1;
									break;
							}
						}
					},

					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio551130.this.pendingPermissionRequest = -1;
							Audio551130.this.pendingPermissionResult = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}

		// Group numbers 1–3 are the ones onCreateTrackContextMenu gives the ringtone, notification
		// and alarm entries; any other code does nothing here.
		switch (requestCode) {
		case 1:
			setAsRingtone(result, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(result, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(result, RingtoneManager.TYPE_ALARM);
			break;
		}

		// Cleared only on this granted path; the prompt paths above keep the pair for the
		// permission result.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionResult = -1;
	}

	/**
	 * Turns a RingtoneManager type into the localized label used in error toasts. Any value other
	 * than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		int resourceId = -1;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * Tint for active controls. It starts at a fixed translucent white and is replaced once
	 * applyToolbarColors resolves a color.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; it is derived from the
	 * accent color.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * A value of -1 means "take the accent from the toolbar theme". If that theme attribute does
	 * not resolve (id 0), the previous accent stays. The inactive tint starts as the accent and is
	 * replaced by a theme-derived variant when the theme resolves. Every control is looked up by
	 * id and skipped when missing, because the control bar comes from a ViewStub that may not have
	 * inflated.
	 */
	private void applyToolbarColors(int accentColor)
	{
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		this.inactiveColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
				this.accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView nowPlaying = (TextView) findViewById(R.id.track_title);
		if (nowPlaying != null) {
			nowPlaying.setTextColor(this.accentColor);
		}

		TextView seekPos = (TextView) findViewById(R.id.time_current);
		if (seekPos != null) {
			seekPos.setTextColor(this.accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator later recolor them by mode.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView duration = (TextView) findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(this.accentColor);
		}

	}

	/**
	 * Empty override that does not call super, so no superclass handling runs when the user leaves
	 * the screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing a maximum age in
	 * milliseconds (callers use 86400000, i.e. 24 hours, or 0). The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.action.LOAD", null,
			this, Audio551130_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME",
			"Audio551130_playlist.json");
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon with
	 * the accent tint. Any other enum value is painted like SEQUENTIAL, and that branch returns
	 * early because it already applied its filter.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;

			case SHUFFLE:
				color = this.accentColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's copy. When both refer to the
	 * same object, the first shuffle already reordered it and isSameOrder stops a second shuffle.
	 * When they differ, the service copy is shuffled on its own. The mode is committed
	 * synchronously under PLAYLIST_MODE so getShuffleMode sees it at once. Only the indicator
	 * button passes a toast message; menu choices pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null ? !playlist.isSameOrder(this.playlist) : true) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
	 * the accent, and ALL_TRACKS the plain icon. In every case the SRC_IN filter applied last is
	 * the tint that stays, so ALL_TRACKS ends up with the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.accentColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.accentColor;
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so playback follows the new mode even if this screen's playlist is
	 * a different object. The mode is then committed under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds an empty playlist carrying only the name, source, current modes and owner class, and
	 * places it in the manager's static slot before the EXPAND request. The intent sends resource
	 * ids of the file, title, description and type arrays rather than their contents, and asks for
	 * a save once expansion ends. The refresh action shows progress until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio551130_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio551130/playlist_993486_413647_551130";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio551130_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio551130_track_files);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio551130_track_titles);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio551130_track_descriptions);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio551130_track_types);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME",
			"Audio551130_playlist.json");
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position saved under "listIndex". The auto-play part runs only with both a playlist
	 * and a bound service. A track index from the launching intent plays when the service is
	 * stopped, or paused on a different list, and is consumed either way. For example, index 3
	 * while the service is paused on this same list plays nothing but still resets the index to
	 * -1. With no index, a pending refresh plays track 0 under the same test.
	 */
	private void refreshAdapter()
	{
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_audio551130));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
					playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else if (!this.pendingRefresh) {
				return;
			} else {
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}

			this.pendingRefresh = false;
		}
	}

	private Playlist playlist;

	/**
	 * A named preferences file, so every screen using the same name shares shuffle and repeat
	 * modes. The scroll and track position use getPreferences instead, which is private to this
	 * activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev413647.app993486.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode, defaulting to OFF. The fallback to the playlist, then the service,
	 * then OFF applies only if no preferences object is returned. A stored name that matches no
	 * enum constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown
	 * stored name also throws in valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, plus the player state and current track when a playlist
	 * exists. findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
	 * fits entirely, and that is saved as row 0. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackPosition()
	{
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						int trackNumber = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackNumber);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches this screen's. Broadcasts, the
	 * previous and next buttons and seeking all use it to ignore playback that belongs to another
	 * list.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null &&
			this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * The refresh action in the toolbar; null when the menu is not built yet or the playlist
	 * cannot be expanded.
	 */
	private MenuItem refreshItem;

	private boolean pendingRefresh;

	/**
	 * Set when progress was requested before the menu existed, so onCreateOptionsMenu can start it
	 * once the item is available. It is also saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the menu keeps the refresh action; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is meant to be visible; saved across recreation so the
	 * dialog content can be rebuilt.
	 */
	boolean showingTrackInfo;

	/**
	 * Expanding the item's action view is how progress is shown. Without a menu item yet, only the
	 * flag is set.
	 */
	private void showRefreshItem()
	{
		boolean startProgress = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startProgress = false;
		}

		this.startProgressWhenReady = startProgress;
	}

	private void hideRefreshItem()
	{
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager must exist before onStart registers receivers with it.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio551130_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// View.NO_ID leaves the inflated layout's own root id in place instead of giving it
			// the stub's id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// No null check here: the audio_main layout is expected to contain the list, and later
		// code uses recyclerView without checks.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 marks "not resolved yet", so the default color is fetched only once per instance.
		if (this.defaultColor == -1) {
			this.defaultColor = AppColors.getDefaultColor(this);
		}

		// reload becomes true when the info dialog was open or a lookup was in progress at save
		// time. In that case the playlist is loaded with a maximum age of 0 instead of one day.
		boolean reload = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			reload = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				reload = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is written straight to the view, so the bar shows it before the
			// service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start automatically once both playlist and service are ready; -1
			// means none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// If the manager is not already loading, an expandable playlist shows the refresh action
		// and asks for the saved copy, whose answer comes back by broadcast. A fixed playlist is
		// built synchronously from the four resource arrays and shown at once. If loading is
		// already under way, for example after a rotation, no second request is made. A fresh
		// start only recomputes whether the list is expandable, and progress is shown again if the
		// manager is expanding.
		this.pendingRefresh = false;
		if (!Audio551130_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551130_track_types,
				R.array.Audio551130_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMilliSecs;
				if (!this.showingTrackInfo && !reload) {
					maxAgeMilliSecs = 86400000L;
				} else {
					maxAgeMilliSecs = 0L;
				}
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio551130/playlist_993486_413647_551130";
				builder = builder.addTracks(this, R.array.Audio551130_track_files, R.array.Audio551130_track_titles,
					R.array.Audio551130_track_descriptions, R.array.Audio551130_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551130_track_types,
					R.array.Audio551130_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio551130_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Starts with theme-derived colors; onToolbarSwatchReady may later replace them with the
		// swatch's accent.
		applyToolbarColors(-1);
	}

	private int toolbarSwatch;

	/**
	 * A swatch of -1 means none was produced, so the control bar background keeps its color. The
	 * accent is passed on unchanged, and -1 again means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarAccent)
	{
		if (toolbarSwatch != -1) {
			this.toolbarSwatch = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyToolbarColors(toolbarAccent);
	}

	/**
	 * Runs each time the menu opens, so the checked radio items always follow the persisted
	 * shuffle and repeat modes. With an unexpected repeat mode the OFF item stays checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem radioItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int radioId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					radioId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					radioId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					radioId = R.id.repeat_mode_all;
					break;
				}

				MenuItem radioItem = repeatModeMenu.findItem(radioId);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is forced into the toolbar with its icon when sharing is enabled. The refresh
	 * item is kept only for expandable playlists, and progress requested earlier is started now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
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

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private int pendingPermissionRequest = -1;

	private int pendingPermissionResult = -1;

	private int lastRotation = -1;

	/**
	 * Repeat choices count as handled only when a playlist exists. Shuffle choices apply the mode
	 * but leave handled false, so the superclass still sees those items afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The scroll position is saved first because the adapter refresh after PLAYLIST_EXPANDED
		// restores it from "listIndex".
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (this.audioService != null) {
				// Stopping goes through a start-service intent with the service's own stop action
				// rather than a direct call.
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Preference order: the service's now-playing text while it is prepared (skipping the "no
		// track" placeholder), with the current item's link added when it has one. Next comes the
		// playlist's current item formatted by buildNowPlayingText. The last fallback is
		// "listening to" with the app name.
		case R.id.share:
			String nowPlayingText = "";
			if (this.audioService != null && this.audioService.isPrepared()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
				}

				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += audioItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(audioItem);
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, this.defaultColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Track whose info the progress dialog is fetching. It is saved as a Parcelable so a recreated
	 * activity knows a lookup was in progress.
	 */
	AudioItem pendingItem;

	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	BlinkTask infoTask;

	/**
	 * URI that hasNewHtml compares against; a live stream with this URI skips the online lookup
	 * and shows empty info. Saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Task references are cleared at once, while the dialog swap is posted to the main handler
	 * because lookup listeners may call this from another thread. The posted code removes progress
	 * dialog 3, fills the info fields, resets the scroll, marks the dialog as showing and opens
	 * dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run()
				{
					Audio551130.this.removeDialog(3);
					Audio551130.this.setTrackInfo(item, info);
					Audio551130.this.trackInfoScrollY = 0;
					Audio551130.this.showingTrackInfo = true;
					Audio551130.this.showDialog(2);
					Audio551130.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/** The online lookup's result (Audio551130_OnlineInfoListener), shown as showTrackInfo shows it. */
	static void showTrackInfoFrom(Audio551130 screen, AudioItem item, TrackInfo info)
	{
		screen.showTrackInfo(item, info);
	}

	/** The lookup has ended (Audio551130_TrackInfoListener, _ItemInfoRunnable, once dialog 3 is removed): nothing is pending. */
	static void stopLoadingIndicator(Audio551130 screen)
	{
		screen.infoTask = null;
		screen.pendingItem = null;
	}

	/** The track-info fields are set (Audio551130_TrackInfoListener, _ItemInfoRunnable): dialog 2 is built anew for them. */
	static void prepareTrackInfo(Audio551130 screen)
	{
		screen.removeDialog(2);
	}

	/** A new track info opens at its top (Audio551130_TrackInfoListener, _ItemInfoRunnable). */
	static void resetTrackInfo(Audio551130 screen)
	{
		screen.trackInfoScrollY = 0;
	}

	/**
	 * With real stream metadata, the stream title goes below the item title after a blank line.
	 * For example, "News" and "Live" give "News", an empty line, then "Live". The station block
	 * then gets online or offline status, current/unique listeners, peak, maximum and bitrate, one
	 * per line. Artist, album and year are always cleared, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info)
	{
		String shoutcastText;
		if (info != null && info != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");

			if (info.getStreamTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
			} else {
				this.trackInfoTitle = item.title;
			}

			shoutcastText = getString(
				info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				separator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
				separator +
				getString(R.string.metadata_peak_listeners, info.peakListeners) +
				separator +
				getString(R.string.metadata_max_listeners, info.maxListeners) +
				separator +
				getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private boolean hasNewHtml(String uri)
	{
		// A null URI never counts as new, so such live streams fall through to the empty-info
		// path.
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Scroll offset and text fields shown by dialog 2; all are saved and restored with the
	 * instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Root view of dialog 2's layout, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Managed dialogs: 2 is track info and 3 is the indeterminate "getting info" progress.
		// Dismissing dialog 2 in either way clears showingTrackInfo so it is not rebuilt after
		// recreation. Cancelling dialog 3 stops the lookup and removes the dialog, so the next
		// showDialog(3) builds it anew.
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(this.trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Audio551130.this.showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio551130.this.showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (Audio551130.this.infoTask != null) {
						Audio551130.this.infoTask.cancel(true);
						Audio551130.this.infoTask = null;
						Audio551130.this.pendingItem = null;
						Audio551130.this.removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Called on every showDialog, so dialog 2 is refilled from the current fields each time
		// and dialog 3 starts a fresh lookup each time.
		switch (id) {
		case 2:
			// Content is filled only while the dialog is marked as showing; otherwise the views
			// keep what they held.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					View layout = this.trackInfoView;
					TextView textView;
					textView = (TextView) layout.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows a placeholder instead of a blank line.
						textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each optional section has a heading, a divider line and a text. All three
					// are shown together when the value is non-empty and hidden together
					// otherwise.
					View heading = layout.findViewById(R.id.artist_heading);
					View line = layout.findViewById(R.id.artist_line);
					textView = (TextView) layout.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.album_heading);
					line = layout.findViewById(R.id.album_line);
					textView = (TextView) layout.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.year_heading);
					line = layout.findViewById(R.id.year_line);
					textView = (TextView) layout.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.shoutcast_heading);
					line = layout.findViewById(R.id.shoutcast_line);
					textView = (TextView) layout.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.description_heading);
					line = layout.findViewById(R.id.description_line);
					textView = (TextView) layout.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView) layout.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out;
								// scrolling earlier would be limited by the old content height.
								// The saved offset is restored only when a description is present.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio551130.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}

			break;

		case 3:
			// Three routes for a live stream. A live stream with a URI different from lastBadHtml
			// goes to an online lookup. A live stream with the same URI, or a null one, shows
			// empty info at once. Other items are looked up from the asset or the URI. Without a
			// pending item, an error runnable is posted.
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (hasNewHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						OnlineInfoTask.ResultListener itemListener = new Audio551130_OnlineInfoListener(this, pendingItem);
						OnlineInfoTask task = new OnlineInfoTask(itemListener);
						this.infoTask = task;
						task.execute(new String[]{pendingItem.uri});
						break;
					}
					showTrackInfo(pendingItem, TrackInfo.empty());
					break;
				}

				this.pendingItem = pendingItem;
				TrackInfoCallback itemListener = new Audio551130_TrackInfoListener(this, pendingItem);
				// Assets are opened on this thread so a missing file can be reported through a
				// posted runnable instead of inside the task.
				if (pendingItem.isAsset()) {
					AssetTask task = new AssetTask(itemListener);
					this.infoTask = task;
					try {
						String path = pendingItem.uri;
						// Asset paths are relative to the playlist's audio folder when one is set.
						String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							path = audioFolder + "/" + path;
						}

						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio551130_ItemInfoRunnable(this, pendingItem));
						}
					}
				} else {
					ItemTask task = new ItemTask(itemListener);
					this.infoTask = task;
					task.execute(new String[]{pendingItem.uri});
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio551130_TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	/**
	 * Cancels a running lookup so its listener does not post into a destroyed activity, then drops
	 * the item and service references.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saving here keeps the list position even if the process is killed while in the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		this.paused = false;
	}

	private boolean paused;

	/**
	 * Coming back from stopped, an expandable playlist is rebuilt from what the manager last
	 * recorded: an expanded list is expanded again, and a saved one is reloaded with the one-day
	 * maximum age. Other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio551130_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the ones read in onCreate exactly. The dialog's scroll offset is captured
	 * from its ScrollView only while the dialog is showing; otherwise the stored offset is written
	 * as it is.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View layout = this.trackInfoView;
				View scrollView = layout.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Background pass that reconciles the cache service's records for every playlist track with
	 * the files on disk and with what the player is doing. It reads everything through its
	 * activity field, which must be set before execute. It returns whether anything changed so the
	 * list is redrawn only when needed. Each loop checks isCancelled so onStop can end it early.
	 */
	final class CacheSyncTask
		extends AsyncTask {
		Audio551130 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean playingService = false;
				AudioItem audioItem = AudioItem.empty();
				boolean keepOffline = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					playingService = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					if (playingService) {
						audioItem = this.activity.audioService.getCurrentItem();
					}

					int count = this.activity.playlist.size();
					// With the service bound, each tracked entry gets the file check, queued
					// auto-download and stale playing state, and the service's current track gets
					// its live state.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.matches(audioItem);
							if (this.activity.cacheService.isTracked(uri)) {
								boolean exists;
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								// An unsaved DOWNLOADED entry becomes saved when offline caching
								// is available and its file exists; otherwise its status drops to
								// NONE. A saved entry whose file is gone, or whose caching is off,
								// is marked unsaved.
								if (!cacheItem.saved) {
									if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
										if (keepOffline && this.activity.cacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											new File(this.activity.cacheService.getFilePath(cacheItem.filename)).exists()) {
											exists = true;
										} else {
											exists = false;
										}

										if (exists) {
											this.activity.cacheService.setSaved(uri, true);
										} else {
											this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
										}

										changed = true;
									}
								} else {
									if (keepOffline && this.activity.cacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0 &&
										new File(this.activity.cacheService.getFilePath(cacheItem.filename)).exists()) {
										exists = true;
									} else {
										exists = false;
									}

									if (!exists) {
										this.activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}

								// The state comes from the snapshot read before the updates above.
								// QUEUED entries start downloading only when auto-download is on
								// and the track is downloadable and not live. A PLAYING or
								// STREAMING entry that is not the service's current track becomes
								// STOPPED; for example, a row left PLAYING after the service moved
								// on.
								CacheItem.Status state = cacheItem.state;
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!playingService || !isPlaying) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// Runs even for untracked entries: the service's current track gets
							// STREAMING, PLAYING or PAUSED to match the player. A stopped player
							// leaves it as it is.
							if (playingService && isPlaying) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}

									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run; play states are left alone.
					int count = this.activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.isTracked(uri)) {
								boolean exists;
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (!cacheItem.saved) {
									if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
										if (keepOffline && this.activity.cacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											new File(this.activity.cacheService.getFilePath(cacheItem.filename)).exists()) {
											exists = true;
										} else {
											exists = false;
										}

										if (exists) {
											this.activity.cacheService.setSaved(uri, true);
										} else {
											this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
										}

										changed = true;
									}
								} else {
									if (keepOffline && this.activity.cacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0 &&
										new File(this.activity.cacheService.getFilePath(cacheItem.filename)).exists()) {
										exists = true;
									} else {
										exists = false;
									}

									if (!exists) {
										this.activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cs = this.activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list is redrawn only for a completed run that reported
		 * changes.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated != null && updated.booleanValue() == true) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * the paused position blink. It is started on pause, and stopMarquee ends it with the label
	 * visible.
	 */
	private BlinkTimer marquee = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (Audio551130.this.currentTimeView != null) {
				Audio551130.this.currentTimeView.setVisibility(Audio551130.this.marqueeVisible ?
					android.view.View.VISIBLE : android.view.View.INVISIBLE);
				Audio551130.this.marqueeVisible = !Audio551130.this.marqueeVisible;
			}
		}
	});

	private boolean marqueeVisible = false;

	/**
	 * Moves the seek bar and time label to the service's position and posts itself again after
	 * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
	 * position of -1 shows "0:00". updatePlayerState starts the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (Audio551130.this.audioService == null) {
				return;
			}

			if (Audio551130.this.seekBar != null) {
				int pos = Audio551130.this.audioService.getCurrentPosition();
				if (pos != -1) {
					Audio551130.this.seekBar.setProgress(pos);
					Audio551130.this.setCurrentTime(TimeFormatter.format(pos));
				} else {
					Audio551130.this.seekBar.setProgress(pos);
					Audio551130.this.setCurrentTime("0:00");
				}

				if (Audio551130.this.audioService.isPlaying()) {
					Audio551130.this.seekBar.postDelayed(Audio551130.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * These flags decide which context-menu entries exist and whether their actions run.
	 */
	private boolean alarmEnabled = true;

	private final Handler handler = new Handler();

	private boolean notificationEnabled = true;

	private boolean ringtoneEnabled = true;

	private boolean shareActionEnabled = true;

	private boolean shareEnabled = true;

	private AudioCacheManager binding;

	private AudioCacheService cacheService; // cache service instance if connected

	private boolean cacheBound; // track service binding

	private CacheSyncTask cacheSyncTask; // track sync task

	private TextView currentTimeView;

	private SeekBar seekBar;

	private boolean bindRequested = false;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Refreshed from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means no track is waiting to auto-play.
	 */
	private int autoPlayTrack = -1;

	protected LinearLayoutManager layoutManager;

	private AudioService audioService; // audio service instance if connected

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean playlistExpandable;

	private boolean serviceConnected = false;

	protected RecyclerView recyclerView;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. Several checks compare
	 * it with the "no track" placeholder.
	 */
	private String statusText;

	/** Defines callbacks for audio service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection() {

		/** Called by the system when the service is first initialized */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance comes out of the binder's serviceRef, so playback calls work on
			// the object itself.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updatePlayerState();
			// A service already paused on this playlist gets the blinking time label at once, just
			// as a Paused broadcast would give it.
			if (audioService != null && isServicePlayingPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused) {
				if (marquee != null) {
					marquee.start();
				}
			}

			// An empty service queue receives this playlist without auto-play. A queue that
			// matches this playlist is adopted instead, so screen and service share one object
			// with one current index and state. Any other queue is left to keep playing.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A track requested before the service connected is started now; each request
				// plays once and both markers are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Called by the system when the service is disconnected */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceConnected = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Sets the shared cache file, then merges this screen's per-screen file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge(Audio551130.LEGACY_DATA_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			binding = null;
		}

	};

	/**
	 * Every broadcast is dropped unless the service is playing this screen's playlist, so another
	 * list's playback never touches this bar.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev413647.app993486.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no known state.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
				// Preparing shows the pause button and a fresh title, and resets progress to zero
				// before the new track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopMarquee();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					updatePlayerState();
					updatePlayPauseButtons(true);
					stopMarquee();
					break;

				// Paused keeps the position on screen and makes it blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (marquee != null) {
						marquee.start();
					}
					break;

				// The seek bar is looked up again because onStop clears the cached reference. The
				// title is blanked only if it is not already the "no track" placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopMarquee();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				// The list is redrawn after any state change so each row's play or pause marker
				// follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app993486.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// The seek bar and the label both take the service's reported position without
					// conversion.
					int position = intent.getIntExtra("com.mivorio.dev413647.app993486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev413647.app993486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. If the player is stopped while a real title
				// is shown, the new text is replaced by an empty string, so a stopped bar does not
				// display a stale title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev413647.app993486.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.dev413647.app993486.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Per-screen cache file whose entries are merged into the shared cache file when the cache
	 * service connects.
	 */
	final static String LEGACY_DATA_FILE = "Audio551130_cache.dat";

	/** Hands the loaded playlist to the audio service, keeping the current track where possible. */
	private void syncServicePlaylist(Playlist loadedList)
	{
		// Nothing happens without a bound service and a loaded list. When the service holds no
		// queue, the loaded list is simply handed over.
		if (this.audioService != null && loadedList != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				// check for same playlist in play queue
				Playlist.isUpToDate();
				// A queue with the same content as the screen's playlist skips the index repair. A
				// queue that is not this playlist at all is left playing untouched.
				if (!serviceList.isSameContent(this.playlist)) {
					// check for a refresh
					if (!serviceList.matches(loadedList)) {
						return;
					}

					// The service's own index is trusted only if it still points at the item
					// actually playing. Otherwise the item is searched in the loaded list, first
					// as an item and then by URI. For example, a track that moved to position 5
					// after expansion becomes current index 5. An index that stays invalid leaves
					// the loaded list's current index unchanged.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.isSame(serviceList.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							trackIndex = loadedList.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = loadedList.indexOf(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (loadedList.isValidIndex(trackIndex)) {
						// update current track index
						loadedList.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes over the service's state so rows and buttons show the real
				// player state.
				loadedList.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loadedList);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's answers. Loaded and expanded lists are read from the
	 * manager's static slot, take on the persisted modes and replace this screen's playlist.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Worked out before the playlist field is replaced, because matches compares
				// against the list the service had before the load.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio551130_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is queued for saving again right away, with the current
					// modes applied.
					savePlaylist();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerState();
					if (audioService != null && isServicePlayingPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
						if (marquee != null) {
							marquee.start();
						}
					}
				}
			} else if ("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No usable saved copy, so the list is rebuilt from the resource arrays; the
				// answer returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean handToService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio551130_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// No save is started here because the EXPAND request already asked the manager
					// to save afterwards.
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			} else if ("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String stateText = intent.getStringExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.STATUS");
				if (stateText != null) {
					// Only an expansion error affects the screen, by stopping the refresh
					// progress. valueOf throws on a status name it does not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateText);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bind in the window between asking and onServiceConnected;
		// onStop resets both flags.
		if (!this.serviceConnected && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev413647.app993486.audio.action.START", null,
				this, AudioService.class);
			// BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver the
			// START action to onStartCommand.
			intent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, so repeated onStart
		// calls never register twice. onStop unregisters each one and nulls its field.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev413647.app993486.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// Runs with or without a bound service; without one, the bar shows the idle state until
		// onServiceConnected refreshes it.
		updatePlayerState();
	}

	/**
	 * Undoes onStart in reverse. Blinking stops, an expandable playlist is saved unless a save is
	 * already running, and the cache pass is cancelled. The service is unbound and every receiver
	 * unregistered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		stopMarquee();
		if (this.playlistExpandable && !Audio551130_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// unbindService is called only after bindService was called, since unbinding a connection
		// that was never bound throws IllegalArgumentException.
		if (this.serviceConnected || this.bindRequested) {
			// disconnect from service
			unbindService(this.playerConnection);
			this.serviceConnected = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the setters and updatePlayerState look them up again
		// after restart. A null title view also makes updatePlayerState refresh the title.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshItem();
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
	 * request starts. The answer comes as PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev413647.app993486.Audio551130.PlaylistManager.action.SAVE", null,
			this, Audio551130_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993486.PlaylistManager.extra.FILENAME",
			"Audio551130_playlist.json");
		Audio551130_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev413647.app993486.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and a phone present when the type is the ringtone. Each failure shows its own toast.
	 * For example, a device with no telephony can set a notification sound but gets a toast for a
	 * ringtone. On success the item, the playlist's audio folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(final int position, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
							intent.putExtra("com.mivorio.dev413647.app993486.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the telephony manager to detect whether the device has a phone.
	 *
	 * @return true if the device has a telephone, false otherwise
	 */
	private boolean hasPhone()
	{
		// A missing manager counts as having a phone; only PHONE_TYPE_NONE gives false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * -1 means the default color has not been fetched yet.
	 */
	int defaultColor = -1;

	/**
	 * The current index is set locally first so the list highlights the row at once. The item is
	 * read from the adapter, so the adapter must hold the same playlist. Without a bound service
	 * nothing plays and only the index moves. The whole playlist is handed to the service with a
	 * PLAY action and the index.
	 */
	private void playTrack(int position)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlayerState write the new track's title.
			this.trackTitleView = null;
			// If the service is not connected, it is bound again with the play intent, and
			// onServiceConnected finishes the UI update.
			if (!this.serviceConnected) {
				this.bindRequested = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerState();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		// Previous and next go to the service when it plays this list. Otherwise they only move
		// the local cursor and redraw the list, so nothing starts playing.
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Play resumes at the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX",
					this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each press cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indices, such as a row position that is no longer valid, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void stopMarquee()
	{
		// Forcing the label visible keeps a stopped blink from leaving the time hidden.
		if (this.marquee != null && this.currentTimeView != null) {
			this.marquee.stop();
			this.currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing is reported and the service plays this list; in every
		// other case play shows. Exactly one of the two is visible.
		boolean servicePlaying = isPlaying && isServicePlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (servicePlaying) {
				this.playButton.setVisibility(android.view.View.GONE);
			} else {
				this.playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (servicePlaying) {
				this.pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up again each time because onStop drops it. With the service on this
	 * list, the bar is enabled, sized to the duration and placed at the current position. The
	 * title is refreshed only when the view is not cached, no title is set, or the placeholder is
	 * showing. Position or duration -1 shows "0:00". Progress polling starts only while playing.
	 */
	private void updatePlayerState()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int pos = this.audioService.getCurrentPosition();
					String currentTime = "";
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);
					int dur = this.audioService.getDuration();
					String totalTime = "0:00";
					if (dur != -1) {
						totalTime = TimeFormatter.format(dur);
					}

					setTotalTime(totalTime);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// A user drag seeks the service only while it still plays this list, but the time
				// label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						if (fromUser) {
							if (Audio551130.this.audioService != null) {
								if (Audio551130.this.isServicePlayingPlaylist()) {
									Audio551130.this.audioService.seekTo(progress);
								}
								Audio551130.this.setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// Idle state: a disabled seek bar at zero, both times at "0:00", the placeholder
				// title, no blinking, and the list redrawn without play markers.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopMarquee();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is recorded before the view check, so the text survives recreation even when the
	 * bar is missing.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Builds "listening to" plus the title, with any of artist, album and genre in parentheses
	 * joined by ", " and the link appended after a space. For example, title "Song", artist "A",
	 * no album and genre "Rock" give "Song (A, Rock)". Without a title the URI alone is used. A
	 * null item formats the string with an empty name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String artistAlbum = "";
		String songName = "";
		String artist = "";
		String album = "";
		String genre = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			songName = item.title;
			artist = item.artist;
			album = item.album;
			genre = item.genre;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasGenre = genre != null && genre.length() > 0;
			if (hasArtist || hasAlbum || hasGenre) {
				String artistDivider = ", ";
				artistAlbum = " (";
				if (hasArtist) {
					artistAlbum += artist;
					if (hasAlbum) {
						artistAlbum += artistDivider + album;
					}

					if (hasGenre) {
						artistAlbum += artistDivider + genre;
					}
				} else {
					if (hasAlbum) {
						artistAlbum += album;
						if (hasGenre) {
							artistAlbum += artistDivider + genre;
						}
					} else {
						if (hasGenre) {
							artistAlbum += genre;
						}
					}
				}

				artistAlbum += ")";
			}

			songName += artistAlbum;
			if (item.hasLink()) {
				if (songName.length() > 0) {
					songName += " ";
				}

				songName += item.uri;
			}
		} else if (item != null) {
			if (item.uri != null && item.uri.length() > 0) {
				songName = item.uri;
			}
		}

		return getString(R.string.listening_to, songName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1–3 are the ringtone groups used as permission request codes. A grant runs
		// setAsRingtone with the parked position, while a denial only clears the parked pair.
		// Every other code goes to the superclass, and the pair is cleared in all cases.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingPermissionResult, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionResult = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu entries built by onCreateTrackContextMenu carry the track position as item id and
		// the action as group id; an id of -1 goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int selectedType = item.getGroupId();
		AudioItem audioItem;
		switch (selectedType) {
		// Marking the item pending and showing dialog 3 is enough: onPrepareDialog starts the
		// lookup for it.
		case 6:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;

		// The group number doubles as the request code for the permission chain; the
		// write-settings step runs first when it is still needed.
		case 1:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(selectedType, position);
				} else {
					requestWriteSettingsPermission(selectedType, position);
				}
			}
			break;

		case 2:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(selectedType, position);
				} else {
					requestWriteSettingsPermission(selectedType, position);
				}
			}
			break;

		case 3:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(selectedType, position);
				} else {
					requestWriteSettingsPermission(selectedType, position);
				}
			}
			break;

		case 4:
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppColors.getAppName(this, this.defaultColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Builds a PLAY intent for this track and playlist, plus a pending intent that reloads the
		// playlist, then hands both to the cache service so playback can start once the download
		// ends. Fresh request codes keep each PendingIntent separate, because equal request codes
		// with equivalent intents share one PendingIntent. A bound cache service is called
		// directly; otherwise a DOWNLOAD intent with autoplay starts it.
		case 11:
			// download audio file and play it when done
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist autoPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev413647.app993486.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev413647.app993486.extra.TRACK_INDEX",
						position);
					playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYER_TYPE", 0);

					if (autoPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_ID",
							autoPlaylist.id);
					}

					playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_MANAGER_PREFIX",
						Audio551130_PlaylistManager.getPlaylistPrefsName());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev413647.app993486.extra.TITLE", title);
					}

					Intent playlistLoadIntent = Audio551130_PlaylistManager.createLoadIntent(this, "Audio551130_playlist.json");
					playIntent.putExtra("com.mivorio.dev413647.app993486.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
					PendingIntent pendingIntent =
						PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingIntent != null) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download only. A bound cache service is called directly; otherwise a DOWNLOAD intent
		// without autoplay is sent.
		case 12:
			// download audio file for later listening
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.startDownload(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the choice does nothing.
		case 13:
			// cancel downloading audio file
			if (this.playlist != null && this.cacheService != null) {
				AudioItem downloadingItem = this.playlist.getItem(position);
				if (downloadingItem != null) {
					this.cacheService.cancelDownload(downloadingItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			// play audio now
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the row is the current track of the list the service is
		// playing, so choosing them on another row does nothing.
		case 16:
			// pause audio
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17:
			// stop audio
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			break;

		// For the service's current track, playback jumps to 0 and the cached progress is cleared.
		// For any other row, only the cached progress is cleared, and only if the cache service is
		// bound. The list is redrawn only when something changed.
		case 18:
			// reset playback position
			if (this.audioService != null && this.playlist != null) {
				boolean updated = false;
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					updated = true;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(position), 0);
					}
				} else if (this.cacheService != null) {
					this.cacheService.setProgress(this.playlist.getUri(position), 0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		// Deletes the cached file through the bound cache service, or through a DELETE intent when
		// it is not bound.
		case 19:
			// delete cached audio file
			if (this.playlist != null) {
				AudioItem downloadingItem = this.playlist.getItem(position);
				if (downloadingItem != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteCachedFile(downloadingItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev413647.app993486.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", downloadingItem.uri);
						startService(intent);
					}
				}
			}

			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// An invalid position produces an empty menu. A null item gets a generic header and no
		// track-info entry. The ringtone entry also needs a phone.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
