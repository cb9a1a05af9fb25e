package com.mivorio.dev413647.app993486;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files.
 * <p/>
 * All extras of the request are copied into the broadcasts sent on its behalf.
 * <p/>
 * The status of the operation is sent as a local broadcast with an action of the form
 * "com.mivorio.dev413647.app993486.FileDownloader.broadcast.*", carrying the from uri under the
 * key {@link #EXTRA_FROM_URI}.
 */
public class FileDownloader extends IntentService {

    /**
     * An action to cancel the current download. This action optionally accepts
     * {@link #EXTRA_FROM_URI} and {@link #EXTRA_TIMESTAMP} extras to identify the download to
     * cancel. If a from uri is given and does not match the current download, or the timestamp
     * is older than that of the current download, the cancellation request is ignored. If no
     * from uri is given, the current request is aborted. When cancelled, a
     * {@link #ACTION_FILE_DOWNLOADER_CANCELLED} broadcast is sent.
     */
    private final static String ACTION_FILE_DOWNLOADER_CANCEL =
            "com.mivorio.dev413647.app993486.FileDownloader.action.CANCEL";


    /**
     * A broadcast message sent during the download reporting the progress. The following data
     * is transferred with this broadcast message:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_PROGRESS_BYTES}</li>
     * <li>{@link #EXTRA_TOTAL_BYTES}</li>
     * </ul>
     */
    public final static String ACTION_FILE_DOWNLOADER_PROGRESS =
            "com.mivorio.dev413647.app993486.FileDownloader.broadcast.PROGRESS";

    /**
     * A broadcast message sent to the caller when the download starts. The following data
     * is transferred with this broadcast message:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_TO_PATH}</li>
     * </ul>
     */
    public final static String ACTION_FILE_DOWNLOADER_DOWNLOADING =
            "com.mivorio.dev413647.app993486.FileDownloader.broadcast.DOWNLOADING";

    /**
     * A broadcast message sent to the caller when the download has successfully completed. The
     * following data is transferred with this broadcast message:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_TO_PATH}</li>
     * </ul>
     */
    public final static String ACTION_FILE_DOWNLOADER_DOWNLOADED =
            "com.mivorio.dev413647.app993486.FileDownloader.broadcast.DOWNLOADED";

    /**
     * A broadcast message sent to the caller when the download ended due to an error. The
     * following data is transferred with this broadcast message:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_ERROR_MESSAGE}</li>
     * </ul>
     */
    public final static String ACTION_FILE_DOWNLOADER_ERROR =
            "com.mivorio.dev413647.app993486.FileDownloader.broadcast.ERROR";

    /**
     * A broadcast message sent to the caller when the download is cancelled. The following data
     * is transferred with this broadcast message:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * </ul>
     */
    public final static String ACTION_FILE_DOWNLOADER_CANCELLED =
            "com.mivorio.dev413647.app993486.FileDownloader.broadcast.CANCELLED";

    /* Extra data to include in this intent is the uri you wish to download from.
     * May not be set to null. */
    private final static String EXTRA_FROM_URI =
            "com.mivorio.dev413647.app993486.extra.FROM_URI";

    /**
     * Extra data to include in this intent is path to save file to. Must not be set
     * to null. If this represents a directory, this corresponds to the base
     * directory in which to save the file, with the filename being derived from the from uri.
     */
    private final static String EXTRA_TO_PATH =
            "com.mivorio.dev413647.app993486.extra.TO_PATH";

    /**
     * The amount of data in bytes that has been downloaded. Transferred with the
     * {@link #ACTION_FILE_DOWNLOADER_PROGRESS} broadcast message.
     */
    private final static String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev413647.app993486.extra.PROGRESS_BYTES";

    /**
     * The last reported content length. Transferred with the
     * {@link #ACTION_FILE_DOWNLOADER_PROGRESS} broadcast message.
     */
    private final static String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev413647.app993486.extra.TOTAL_BYTES";

    /* Descriptive error message */
    private final static String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev413647.app993486.extra.ERROR_MESSAGE";

    /**
     * An optional timestamp to identify the original request. A cancel request carrying an
     * older timestamp than the current download is ignored.
     */
    private final static String EXTRA_TIMESTAMP =
            "com.mivorio.dev413647.app993486.extra.TIMESTAMP";

    /**
     * Optional extra. Overrides the downloaded uri's accept header.
     */
    private final static String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev413647.app993486.extra.ACCEPT_HEADER";

    /**
     * Optional extra listing mime types that are not accepted.
     */
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev413647.app993486.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Optional extra. Whether an existing file is downloaded again; defaults to true.
     */
    private final static String EXTRA_OVERWRITE =
            "com.mivorio.dev413647.app993486.extra.OVERWRITE";

    private volatile long requestTimestamp;

    private volatile boolean cancelled;

    private volatile String currentUri;

    volatile DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the data and saves the file to disk.
     *
     * @param originalIntent The original intent that called us. When broadcast messages are sent
     *                       on behalf of this file, any extras contained in this intent are
     *                       rebroadcasted in that broadcast.
     *
     * @return A {@link File} representing the downloaded file, or {@code null} if the parameters
     *         were missing or the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {

        if (fromUri == null) {
            return null;
        }
        if (toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // When the target is a directory, the filename is guessed from the uri alone, because
            // no content disposition or mime type is passed in.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // check if we need to overwrite
        if (!overwrite) {
            if (toFile.exists()) {
                // The existing file is returned without any download or DOWNLOADING broadcast. The
                // caller then reports it as downloaded.
                return toFile;
            }
        }

        WifiManager wifiManager
                = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, a single release in the finally block frees the
                // lock no matter how often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // Some devices throw here. The download then goes ahead without the lock,
                    // because the exception is only logged.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException unsupportedOperationException) {
                    unsupportedOperationException.printStackTrace();
                }
            }
            String broadcastPath = toFile.getAbsolutePath();
            Intent broadcastIntent;
            broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_FILE_DOWNLOADER_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, broadcastPath);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The copied intent is given to the listener, so its progress broadcasts carry the
            // request's extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // A cancel that came before the listener stops the transfer too.
            progressListener.cancelled = cancelled;
            DownloadHelper.download(fromUri, toFile, acceptHeader,
                    unacceptableMimeTypes,
                    progressListener);

        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // isHeld stays false when acquire failed, so a lock that was never taken is not
            // released.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_FILE_DOWNLOADER_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_FILE_DOWNLOADER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure we're cancelled
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Downloads the requested uri and broadcasts the result. Extras of the incoming intent are
     * included with every broadcast resulting from that request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here too, it has nothing to download.
        if (ACTION_FILE_DOWNLOADER_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier request does not carry over to this one.
        cancelled = false;
        if (progressListener != null) {
            progressListener.cancelled = false;
        }
        // These are volatile because onStartCommand reads them on the main thread to match cancel
        // requests against the running download.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypeList = intent.getStringArrayListExtra
                (EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri != null && toPath != null) {
            File toFile = downloadFile(currentUri, toPath, acceptHeader,
                    unacceptableMimeTypeList, overwrite, intent);
            // The cancelled check comes before the result check, so a cancelled request never
            // reports success, even when the file was written.
            if (cancelled) {
                sendCancelledBroadcast(currentUri, intent);
            } else if (toFile != null) {
                // also reached when the file already existed and was not to be overwritten
                String broadcastPath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_FILE_DOWNLOADER_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, currentUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, broadcastPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_FILE_DOWNLOADER_CANCEL)) {
                    String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long requesterTimestamp
                            = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side means no timestamp was given, and it never blocks the
                    // cancel. Otherwise a cancel made before the current request started (for
                    // example 900 against 1000) is ignored.
                    boolean timestampCurrent = requesterTimestamp == 0 || requestTimestamp == 0
                            || requesterTimestamp >= requestTimestamp;
                    // A null target cancels whatever is running. An empty target never matches, so
                    // it cancels nothing. Any other target must equal the current uri and pass the
                    // timestamp check.
                    if (targetUri == null
                            || (targetUri.length() > 0 && targetUri.equals(currentUri)
                            && timestampCurrent)) {
                        // Both flags are set because the service checks its own flag after the
                        // download, while the listener's flag is what stops the transfer through
                        // onProgress.
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // CANCELLED is sent once, by onHandleIntent, when the transfer has stopped.
                        // This runs on the main thread while onHandleIntent may still be busy on
                        // the worker thread, so the download ends through the cancelled flags.
                    }
                }
            }
        }
        // The cancel intent is still queued (onHandleIntent skips it): the requests queued behind
        // the cancelled one still run, and the service stops after the last of them.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {

        private long totalBytes;

        volatile boolean cancelled;

        private String fromUri;

        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // report progress in 5% or 2MB increments, whichever is larger
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_FILE_DOWNLOADER_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the download to stop. Once cancelled, no further progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
