/*
 * Runs a long-lived Android service that owns the current AudioCacheMap and drives worker services
 * for downloads, saves, loads and background updates. It starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater with intents. Their results come back as local
 * broadcasts, which four inner receivers handle and pass on to the app as AudioCache broadcasts.
 * The service tracks state across these callbacks: the current cache file name and map, a static
 * registry of maps by file name, the set of pending download URIs, a count of active downloads
 * that keeps the service in the foreground, the names of the save and load in progress, and change
 * and save timestamps. These timestamps decide whether a save is needed once the last download
 * ends or the service is destroyed.
 */
package com.mivorio.dev413647.app993486;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps track of the audio cache and downloads files into it.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Handles FileDownloader broadcasts. A broadcast applies to the current map when its owner
	 * cache file name equals currentFile or its URI is already tracked in the current map.
	 * DOWNLOADING is tested in its own if, so a DOWNLOADING intent still runs through the later
	 * chain, where it matches none of the other actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared against fixed strings below, and any action not listed is
			// ignored.
			final String action = intent.getAction();

			String ownerFileName = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.AUDIO_CACHE_FILENAME");
			// The owner name is the currentFile that download() or cancelDownload() put into the
			// request. A null owner gives false, so such a broadcast applies only if its URI is
			// tracked.
			boolean forCurrentFile = ownerFileName != null && ownerFileName.equals(currentFile);

			if ("com.mivorio.dev413647.app993486.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");

				// A download the current map does not know about is ignored here, so it neither
				// changes status nor joins pendingDownloads.
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.isTracked(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// The URI joins pendingDownloads so its end is later counted against
					// activeDownloads. Adding a URI that is already in the set changes nothing.
					addPendingDownload(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev413647.app993486.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// Starts true but is cleared below when this service never counted the
					// download. The decrement also sits inside the tracked branch, so a download
					// unknown to the current map never touches the count.
					boolean countedDownload = true;
					if (forCurrentFile || cache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.TO_PATH");

						// The file is marked saved before the status becomes DOWNLOADED, so a
						// status listener that reacts to DOWNLOADED already sees the item as
						// saved.
						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent is fired only after the map has been updated.
						// A cancelled PendingIntent is ignored, so the download still completes
						// normally.
						if (intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Do nothing.
								}
							}
						}

						// Only a download that was started under the current file, or that is
						// still in pendingDownloads, was added to activeDownloads. Decrementing
						// for any other download would end the foreground state early.
						if (!(forCurrentFile || isPendingDownload(fromUri))) {
							countedDownload = false;
						}

						// An empty set is replaced by null, and isPendingDownload and
						// addPendingDownload treat null as an empty set.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						// Example: two calls to download() raise activeDownloads to 2. The first
						// DOWNLOADED lowers it to 1 and the service stays in the foreground. The
						// second lowers it to 0, which saves the map if it changed and leaves the
						// foreground with the notification removed.
						if (countedDownload) {
							--activeDownloads;

							if (activeDownloads <= 0) {
								// Clamping at zero keeps a stray extra end broadcast from leaving
								// a negative count, which would otherwise absorb the increment of
								// the next download.
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// A download owned by another cache file is passed to AudioCacheUpdater so
					// that file's map records it in the background, even if the current map also
					// tracks the URI. All four values must be non-empty, or nothing is sent.
					if (!forCurrentFile) {
						String toPath = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.TO_PATH");
						if (ownerFileName != null && ownerFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							// Message to be sent to AudioCacheUpdater to mark as download completed in the background.
							Intent modifyIntent = new Intent("com.mivorio.dev413647.app993486.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied, including AUTOPLAY and
							// AUTOPLAY_INTENT, and then the owner, KEY and PATH extras are set
							// explicitly for the updater.
							modifyIntent.putExtras(intent.getExtras());
							modifyIntent.putExtra("com.mivorio.dev413647.app993486.extra.AUDIO_CACHE_FILENAME", ownerFileName);
							modifyIntent.putExtra("com.mivorio.dev413647.app993486.extra.KEY", fromUri);
							modifyIntent.putExtra("com.mivorio.dev413647.app993486.extra.PATH", toPath);

							// ContextCompat uses startForegroundService on API 26 and later and
							// startService before that.
							ContextCompat.startForegroundService(AudioCacheService.this, modifyIntent);
						}
					}
				}
			} else if ("com.mivorio.dev413647.app993486.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only updates the notification. It does not touch the map or the
				// download count.
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.isTracked(fromUri))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev413647.app993486.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app993486.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.TO_PATH");
					// The shown name is the part after the last '/', or after the last '\\' if
					// there is no '/'. For example, "/cache/a/b.mp3" gives "b.mp3". A path with
					// neither separator is shown whole, and a null path shows as "".
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						int iPos = toPath.lastIndexOf('/');
						if (iPos < 0)
							iPos = toPath.lastIndexOf('\\');
						if (iPos >= 0) {
							filename = toPath.substring(iPos + 1);
						}
					}
					// The builder is shared, so the content text and progress set here stay on it
					// until download() resets the text for the next download.
					Notification downloadNotification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// This is the same id that download() passes to startForeground, so progress
					// updates replace the foreground notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, downloadNotification);
				}
			} else if ("com.mivorio.dev413647.app993486.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");

				// Cancellation uses the same counting rules as DOWNLOADED. It does not forward to
				// AudioCacheUpdater or broadcast a completed download.
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.isTracked(fromUri))) {
					boolean countedDownload = true;

					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

					if (!(forCurrentFile || isPendingDownload(fromUri))) {
						countedDownload = false;
					}

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (countedDownload) {
						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev413647.app993486.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.isTracked(fromUri))) {
					boolean countedDownload = true;
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					// The downloader's own message is passed on with the URI when present.
					// Otherwise a generic error with an empty FILE extra is sent.
					String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastErrorMessage(fromUri, errorMessage);
					else
						broadcastError();

					if (!(forCurrentFile || isPendingDownload(fromUri))) {
						countedDownload = false;
					}

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (countedDownload) {
						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheSaver results. Only a broadcast whose FILENAME equals savingFile is acted
	 * on, so results for an earlier or different save are ignored. Each outcome clears savingFile,
	 * because startSaver refuses to start a save for the name it still holds, and then starts any
	 * load waiting in pendingLoadFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A change made after the save started may be missing from the file: it stays unsaved.
					lastSaveTime = saveStartTime;

					broadcastSaved(filename);

					savingFile = "";

					// See if we had a queued file to load next.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);

						pendingLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);

					savingFile = "";

					// See if we had a queued file to load next.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);

						pendingLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();

					savingFile = "";

					// See if we had a queued file to load next.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);

						pendingLoadFile = "";
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheLoader results for both normal loads started by loadFile and merge loads
	 * started by loadAndMerge. Merge results carry MERGE_AND_DELETE and never report errors to the
	 * app.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				if (filename != null) {
					if (filename.length() > 0) {
						// Check if we were to merge this loaded cache with the current HashMap and then delete the loaded file.
						if (intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.MERGE_AND_DELETE", false)) {
							boolean bChanged = false;

							// A name equal to currentFile is skipped, so the file behind the
							// current map is never deleted by a merge.
							if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
								// Merge the loaded map into the current HashMap.
								AudioCacheMap cacheMap = getCache(filename);
								if (cacheMap != null) {
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = cacheStatusListener;

									// mergeFrom is called on the loaded map with the current map
									// as its argument. The loaded map then becomes the current map
									// and is registered under currentFile.
									if (cacheMap != cache && cache != null)
										cacheMap.mergeFrom(cache);

									cache = cacheMap;

									putCache(currentFile, cache);

									// getFileStreamPath resolves the name inside the app's private
									// files directory. The delete runs as a task, and its result
									// is not used.
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if (file.exists()) {
										new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
											@Override
											public void onDeleteResult(boolean result) {
												// The result is ignored.
											}
										}).execute(path);
									}

									// Recording the name as not found makes loadAndMerge skip it
									// from now on, so a merged and deleted file is not requested
									// again.
									markNotFound(AudioCacheService.this, filename);

									// The merged map now lives under currentFile, so the entry
									// under the old name is dropped from the registry.
									if (audioCaches != null)
										audioCaches.remove(filename);

									bChanged = true;
								}
							}

							if (bChanged) {
								// Tell the world we have changed the current map.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						} else {
							// A normal load is accepted only if it is still for the current file.
							// A load that finishes after the current file has changed is
							// discarded, and its name can be loaded again.
							if (filename.equals(currentFile)) {
								// switchCache with transfer merges the current map into the map
								// registered for this name, if one exists. loadingFile is cleared
								// only after this call, so a loadFile for the same name inside
								// switchCache is skipped while loadingFile still holds it.
								switchCache(filename, true);

								if (filename.equals(pendingLoadFile))
									pendingLoadFile = "";

								// Tell the world we have changed the current map.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);

								// Clearing loadingFile lets a later loadFile of this name start a
								// new load.
								loadingFile = "";
							} else if (filename.equals(loadingFile)) {
								loadingFile = "";
							}
						}
					}
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				// Only the load in progress is reported as cancelled. Cancellations of merge loads
				// or stale loads are dropped.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);

					loadingFile = "";
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				// If the intent we receive with this broadcast has the EXTRA_MERGE_AND_DELETE set, then we must not send an error message.  Instead we flag the named file as "not found".
				if (intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					// A missing file for a normal load is reported only as a generic error with an
					// empty FILE extra.
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();

						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
				// If the intent we receive with this broadcast has the EXTRA_MERGE_AND_DELETE set, then we must not send an error message.
				// Instead we silently fail and notify no one.
				if (!intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();

						loadingFile = "";
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. A
	 * download started by download() under one file can finish after setCurrentFile switched away.
	 * Such a key is still in pendingDownloads, and its end is counted here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.PATH");

					// Autoplay is fired here for downloads that finished under another cache file,
					// using the PendingIntent copied in the forwarded extras.
					if (intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Do nothing.
							}
						}
					}

					// FileDownloaderReceiver already removes a key from pendingDownloads when it
					// handles DOWNLOADED for the current map. This check therefore keeps one
					// download from lowering activeDownloads twice.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// DOWNLOADED is broadcast to the app whether or not this service counted
						// the download.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancelled and failed updates send nothing to the app. They only release the
					// foreground count for a download this service was still tracking.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Each bind returns a new ServiceBinder that holds this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the platform to call onRebind, not onBind, when clients bind again after
	 * all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	public AudioCacheService() {
	}

	/**
	 * Sets up notifications, the initial map and the four local receivers. Each receiver is
	 * created only when its field is null, so a repeated onCreate does not register a receiver
	 * twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Specify the notification channel.
			final String CHANNEL_ID = "audio_cache";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Set up the cache, if not already present.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);

		// The listener is attached here and in every switch, so each status change in the current
		// map marks it unsaved and is broadcast.
		cache.statusListener = cacheStatusListener;

		// Create a receiver to  handle results from the FileDownloader.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev413647.app993486.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev413647.app993486.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// Create a receiver to  handle results from the AudioCacheSaver.
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);

				// savingFile and loadingFile start as "" so the first save or load of any name is
				// not blocked by a leftover name.
				savingFile = "";
			}
		}

		// Create a receiver to  handle results from the AudioCacheLoader.
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);

				loadingFile = "";
			}
		}

		// Create a receiver to  handle results from the AudioCacheUpdater.
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app993486.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so no broadcast handler runs against the map after it is
	 * released. savingFile is cleared before saveIfChanged, so a save still running for
	 * currentFile does not block this final save.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cache is set to null, because startSaver needs the map and
		// registers it in the static registry for the saver.
		saveIfChanged();

		// The map may stay reachable through the static registry, so its listeners are detached to
		// stop it calling back into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches start commands by action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * no FILENAME is given. With ONLY_IF_CHANGED set, SAVE_CACHE saves only when hasUnsavedChanges
	 * is true. For example, lastChangeTime 500 and lastSaveTime 700 means no save.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flags and the startId are ignored.
		final String action = intent.getAction();

		// Switch on the action parameter.
		if (action.equals("com.mivorio.dev413647.app993486.AudioCache.action.START")) {
			// Nothing to do for this action.
		} else if (action.equals("com.mivorio.dev413647.app993486.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
			if ((filename == null || filename.length() == 0))
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;

			if (!intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev413647.app993486.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FILENAME");
			if ((filename == null || filename.length() == 0))
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;

			// An empty name, when there is also no currentFile, makes loadFile do nothing.
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev413647.app993486.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action.
		} else if (action.equals("com.mivorio.dev413647.app993486.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");
			boolean overwrite = (intent != null && intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.OVERWRITE", false));
			boolean autoplay = (intent != null && intent.getBooleanExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = (intent != null && intent.hasExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT")) ? intent.getParcelableExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT") : null;

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev413647.app993486.AudioCache.action.DELETE")) {
			// The DELETE action takes the cache key from the FROM_URI extra.
			String key = intent.getStringExtra("com.mivorio.dev413647.app993486.extra.FROM_URI");

			deleteCachedFile(key);
		}
		// Not sticky.
		return START_NOT_STICKY;
	}

	LocalBroadcastManager broadcastManager;

	/**
	 * "" means no cache file has been chosen yet. setCurrentFile treats that case as a first
	 * choice and transfers the working map.
	 */
	private String currentFile = "";
	/**
	 * null stands for an empty set. It holds the URIs whose end should lower activeDownloads.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads handed to FileDownloader that have not ended. The service stays in the
	 * foreground while it is above zero.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the save in progress, or "" for none. startSaver skips a name equal to this.
	 */
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the normal load in progress, or "" for none. loadFile skips a name equal to this,
	 * and the loader receiver reports only results for this name.
	 */
	private String loadingFile;
	private String pendingLoadFile = "";
	/**
	 * lastChangeTime and lastSaveTime are in milliseconds from System.currentTimeMillis.
	 * saveStartTime holds the start time of the current save until it completes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Passed to every map that becomes current. It turns a delete result from the map into a
	 * DELETED broadcast or an error broadcast with a message.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onFileDeleted(String uri, String path, boolean deleteResult) {
			if (deleteResult)
				broadcastDeleted(uri, path);
			else
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};

	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Every status change in the current map marks it unsaved, is broadcast to the app, and is
	 * passed to externalListener when one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChange(status, uri);

			if (externalListener != null)
				externalListener.onStatusChanged(uri, status);
		}
	};

	private StatusListener externalListener;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * A static registry of maps by cache file name, shared by all instances in the process. It is
	 * created on first put. ConcurrentHashMap rejects null keys and values, so putCache treats a
	 * null value as a removal.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * A null or empty key is ignored. A null value removes the entry for the key.
	 */
	public static void putCache(String key, AudioCacheMap value) {
		if (key != null && key.length() > 0) {
			if (audioCaches == null)
				audioCaches = new ConcurrentHashMap<>();
			if (audioCaches != null) {
				if (value != null)
					audioCaches.put(key, value);
				else if (value == null)
					audioCaches.remove(key);
			}
		}
	}

	/**
	 * Returns null for a null or empty key or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key != null && key.length() > 0 && audioCaches != null)
			return audioCaches.get(key);
		return null;
	}

	/**
	 * Saves the current map under currentFile. startSaver ignores an empty currentFile, so nothing
	 * is saved before a file is chosen.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Writes "notfound_" followed by the name as true in the private "AudioCacheService"
	 * preferences. apply() writes to disk asynchronously. loadAndMerge reads this same key.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor prefEditor = pref.edit();
				if (prefEditor != null) {
					prefEditor.putBoolean("notfound_" + filename, true);
					prefEditor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name before starting AudioCacheSaver with only the name in
	 * the intent. A request for the name already being saved is dropped, not queued, and the
	 * changes it covered stay unsaved until a later save.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFile)) {
				// Tell the AudioCacheSaver to save the given filename, and associate that filename with the given cache.
				Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

				putCache(filename, cacheMap);

				saveIntent.putExtra("com.mivorio.dev413647.app993486.extra.FILENAME", filename);

				savingFile = filename;
				// saveStartTime is recorded when the save starts, and lastSaveTime takes this
				// value, not the completion time, when SAVED arrives.
				saveStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * Makes the map registered for filename current and sets currentFile. With no registered map,
	 * it installs a new empty map under that name and requests a load into it. With
	 * transferCurrent, the old current map is merged into the registered map first.
	 */
	private void switchCache(String filename, boolean transferCurrent) {
		AudioCacheMap nextCache = getCache(filename);
		if (nextCache == null) {
			// There is no cache yet associated with the filename.  Create an empty one and load into it from file.
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = cacheStatusListener;

			putCache(filename, cache);

			loadFile(filename);
		} else {
			// We cached it.  Use that instead.
			nextCache.deleteListener = deleteListener;
			nextCache.statusListener = cacheStatusListener;

			// Check if we wanted to merge from prev currentFile before switching.
			if (transferCurrent && cache != null && nextCache != cache)
				nextCache.mergeFrom(cache);

			cache = nextCache;
		}

		currentFile = filename;
	}

	/**
	 * Both times start at 0, so a service with no status changes reports no unsaved changes.
	 */
	private boolean hasUnsavedChanges() {
		// Both times come from System.currentTimeMillis. A change made in the same millisecond as
		// a save started counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Callers set the content text and progress on the shared builder each
	 * time before build().
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Creates the set lazily, since an empty set is stored as null.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(uri);
	}

	void broadcastStatusChange(CacheItem.Status status, String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is sent as its enum constant name, so receivers must parse it with valueOf on
		// the same enum.
		intent.putExtra("com.mivorio.dev413647.app993486.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev413647.app993486.extra.FILE", uri);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev413647.app993486.extra.FILE", file);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra is "" when no URI is known, so receivers can always read FILE.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev413647.app993486.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev413647.app993486.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev413647.app993486.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader for the name unless a load of that name is already running. The
	 * result is handled by AudioCacheLoaderReceiver, which accepts it only if the name is still
	 * currentFile.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				// Tell the AudioCacheLoader to load the given filename.
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

				loadIntent.putExtra("com.mivorio.dev413647.app993486.extra.FILENAME", filename);

				loadingFile = filename;

				startService(loadIntent);

				// Remove this file from pendingFile; no need to queue it up.
				if (filename.equals(pendingLoadFile))
					pendingLoadFile = "";
			}
		}
	}

	/**
	 * Starts a load of another cache file, flagged MERGE_AND_DELETE, so that
	 * AudioCacheLoaderReceiver merges it into the current map and deletes it. Names marked not
	 * found and the current file are skipped. loadingFile is not set, so repeated calls can start
	 * overlapping merge loads.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean bNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (pref != null)
					bNotFound = pref.getBoolean("notfound_" + filename, false);
			}
			// If this filename has already been marked as not found, then don't try to merge with it.
			if (!bNotFound && !filename.equals(currentFile)) {
				// We want to merge the cache from the named file with the current HashMap, then delete that file.  To do that we tell AudioCacheLoader to load the file after setting the EXTRA_MERGE_AND_DELETE flag in the intent.
				//	AudioCacheService.AudioCacheLoaderReceiver will handle the results sent when the load completes.
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

				loadIntent.putExtra("com.mivorio.dev413647.app993486.extra.FILENAME", filename);

				loadIntent.putExtra("com.mivorio.dev413647.app993486.extra.MERGE_AND_DELETE", true);

				startService(loadIntent);
			}
		}
	}


	// AudioCacheManager interface.
    @Override
    public final void setCurrentFile(String filename) {
		// An empty name is ignored, and the same name as currentFile returns at once. With a
		// current file, the current map is registered and saved under its name, and the new file's
		// map replaces it without merging. With no current file yet, the working map is merged
		// into the new file's registered map. For example, items queued before any file was chosen
		// stay tracked after the first call.
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile))
					return;

				if (currentFile != null && currentFile.length() > 0) {
					// Cache the current map under the currentFile name.
					putCache(currentFile, cache);

					// Schedule that the currentFile name be saved.
					saveCache(currentFile);
				} else {
					// There was no currentFile to save.  Let the new cache replace the one in this.cache.
					switchCache(filename, true);
					return;
					}
				}

			// Now switch to the new filename, preserving any cached settings if present.
			switchCache(filename, false);
		}
	}

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {
		// cache is read once into a local, so the null check and the call use the same map even if
		// another callback replaces the field.
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null) {
			cacheMap.setStatus(fileUri, status);
		}
	}

    @Override
    public final void setProgress(String fileUri, int progress) {
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null) {
			cacheMap.setProgress(fileUri, progress);
		}
	}

    @Override
    public final void setSaved(String fileUri, boolean saved) {
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null) {
			cacheMap.setSaved(fileUri, saved);
		}
	}

    @Override
    public final boolean startDownload(String fileUrl) {
		// A plain download that does not overwrite an existing file and does not autoplay.
		return download(fileUrl, false, false, null);
	}

    final boolean isPendingDownload(String fileUri) {
		// A null URI or a null set counts as not pending.
		return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
	}

    @Override
    public final void cancelDownload(String fileUri) {
	    // Only an item that is QUEUED or DOWNLOADING is sent a cancel. The outcome arrives later
	    // as a FileDownloader CANCELLED broadcast. The cancel carries currentFile as owner, so
	    // that broadcast counts as belonging to the current file.
	    AudioCacheMap cacheMap = cache;
	    if (cacheMap != null) {
		    if (fileUri != null && fileUri.length() > 0) {
			    CacheItem.Status status = cacheMap.getStatus(fileUri);
			    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				    Intent intent = new Intent("com.mivorio.dev413647.app993486.FileDownloader.action.CANCEL", null,
						    getApplicationContext(), FileDownloader.class);
				    intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", fileUri);
				    intent.putExtra("com.mivorio.dev413647.app993486.extra.TIMESTAMP", System.currentTimeMillis());

				    intent.putExtra("com.mivorio.dev413647.app993486.extra.AUDIO_CACHE_FILENAME", currentFile);

				    startService(intent);
			    }
		    }
	    }
    }

    @Override
    public final boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fileUri)) {
			return true;
		} else {
			AudioCacheMap cacheMap = cache;
			if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
				if (!overwrite && cacheMap.isCached(fileUri)) {
					String filename = cacheMap.getFilePath(fileUri);

					// Check if the file exists.
					File file = new File(filename);
					if (file.exists()) {
						// An existing file only resets the status to READY and announces
						// ALREADY_IN_CACHE. Nothing is counted, so the foreground state is not
						// touched.
						cacheMap.setStatus(fileUri, CacheItem.Status.READY);

						// Announce that the file is already present in the cache.
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev413647.app993486.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", fileUri);
						intent.putExtra("com.mivorio.dev413647.app993486.extra.TO_PATH", filename);

						broadcastManager.sendBroadcast(intent);

						return true;
					}
				}

				if (CacheSettings.isCacheAvailable()) {
					cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);

					File destinationDir = new File(cacheMap.getDirectory());
					// The destination directory is created if missing, before the path inside it
					// is handed to the downloader.
					destinationDir.mkdirs();

					// Create a unique file name for this Uri.
					String path = cacheMap.createFilePath(fileUri);
					cacheMap.setPath(fileUri, path);

					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

					intent.putExtra("com.mivorio.dev413647.app993486.extra.FROM_URI", fileUri);
					intent.putExtra("com.mivorio.dev413647.app993486.extra.TO_PATH", cacheMap.getFilePath(fileUri));
					intent.putExtra("com.mivorio.dev413647.app993486.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY", autoplay);

					// The owner name lets FileDownloaderReceiver tell downloads for the current
					// file from those of a file switched away from since.
					intent.putExtra("com.mivorio.dev413647.app993486.extra.AUDIO_CACHE_FILENAME", currentFile);

					intent.putExtra("com.mivorio.dev413647.app993486.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null)
						intent.putExtra("com.mivorio.dev413647.app993486.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.mivorio.dev413647.app993486.extra.OVERWRITE", overwrite); // A pre-existing file is already checked for above, unless overwriting.

					// Reject "text/html" files.  We don't want to save HTML error messages when "audio/*" was requested.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev413647.app993486.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					// Only a download handed to the downloader is counted and puts the service in
					// the foreground; the checks above end without either.
					Notification downloadNotification = getNotificationBuilder()
							.setContentText("")
							.build();
					// Each call to startForeground with the same id updates the one foreground
					// notification. Incrementing first means the count is already set when any end
					// broadcast for this download is handled.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, downloadNotification);

					startService(intent);

					// Added after the service starts. The result broadcasts are delivered through
					// LocalBroadcastManager, and a DOWNLOADING broadcast adds the URI again
					// without effect.
					addPendingDownload(fileUri);

					return true;
				}
			}
		}
		return false;
	}

    @Override
    public final boolean deleteCachedFile(final String key) {
		final AudioCacheMap cacheMap = cache;
		if (cacheMap != null && key != null && key.length() > 0) {
			if (CacheSettings.isCacheAvailable()) {
				if (cacheMap.isCached(key)) {
					final String path = cacheMap.getFilePath(key);
					if (path != null && path.length() > 0) {
						// Check if the file exists.
						File file = new File(path);
						if (file.exists()) {
							// Launch a task to delete it; the listener broadcasts the DELETED message.
							new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
								@Override
								public void onDeleteResult(boolean deleteResult) {
									if (deleteResult) {
										// Mark the cache item as no longer present in the filesystem.
										// Also mark it ready to retrieve again.
										cacheMap.setSaved(key, false);
										cacheMap.setStatus(key, CacheItem.Status.READY);

										broadcastDeleted(key, path);
									} else
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);

							return true;
						} else {
							cacheMap.setSaved(key, false);

							// Mark it ready to retrieve again.
							cacheMap.setStatus(key, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

    /**
     * With no map, an empty CacheItem is returned instead of null.
     */
    @Override
    public final CacheItem getCacheItem(String fileUri) {
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null)
			return cacheMap.getItem(fileUri);
		return CacheItem.empty();
	}

    @Override
    public final boolean isTracked(String fileUri) {
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null)
			return cacheMap.isTracked(fileUri);
		return false;
	}

    @Override
    public final boolean isCached(String fileUri) {
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null)
			return cacheMap.isCached(fileUri);
		return false;
	}

    /**
     * With no map, "" is returned, so callers must treat an empty path as not cached.
     */
    @Override
    public final String getFilePath(String fileUri) {
		AudioCacheMap cacheMap = cache;
		if (cacheMap != null)
			return cacheMap.getFilePath(fileUri);
		return "";
	}

}
