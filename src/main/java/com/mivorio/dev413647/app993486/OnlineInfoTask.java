package com.mivorio.dev413647.app993486;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream: the server's "/7.html" page beside the stream, whose
 * body reads "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title".
 * The listener gets onResult with what the page says; when it cannot be had, onError (with the
 * stream's URI that the lookup was started for, for types -1 and -3) and then onResult with
 * TrackInfo.empty(). Both come on the main thread.
 */
public class OnlineInfoTask extends BlinkTask<String> {

	public interface ResultListener {
		void onResult(TrackInfo info);

		void onError(String streamUri, int type);
	}

	/** The page is not a statistics page. */
	static final int ERROR_NOT_STATISTICS = -1;
	/** The page could not be fetched. */
	static final int ERROR_FETCH = -2;
	/** A number on the page is not one. */
	static final int ERROR_NUMBER = -3;

	private final ResultListener listener;
	private String errorUri;
	private int errorType;

	public OnlineInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... streams) {
		String html;
		try {
			URL stream = new URL(streams[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Stream servers send the stream itself, not the page, to a player's user agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				html = page.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// errorUri stays null here, so a failed fetch reaches onError without the stream's
			// URI.
			errorType = ERROR_FETCH;
			return null;
		}
		// Tags are stripped first, across line breaks too. The limit of 7 keeps commas inside the
		// title: "5,1,9,50,4,128,A, B" gives the title "A, B".
		String[] fields = html.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			errorUri = streams[0];
			errorType = ERROR_NOT_STATISTICS;
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			// Each count must be a plain integer, or the whole lookup ends in ERROR_NUMBER.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			errorUri = streams[0];
			errorType = ERROR_NUMBER;
			return null;
		}
		info.streamTitle = fields[6].trim();
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			listener.onError(errorUri, errorType);
			info = TrackInfo.empty();
		}
		listener.onResult(info);
	}
}
