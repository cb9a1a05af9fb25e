package com.mivorio.dev413647.app993486;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file for FileDownloader, telling a ProgressListener the length
 * and how far it got.
 */
public final class DownloadHelper {
	public interface ProgressListener {
		/** Bytes between two calls of onProgress. */
		int getUpdateThreshold();

		/** Returns true to stop the download. */
		boolean onProgress(long bytes);

		/** -1 when the server gives no length. */
		void setTotalBytes(long totalBytes);
	}

	private DownloadHelper() {
	}

	/**
	 * GETs uri with the Accept header into the file; a content type in rejectTypes, or an answer
	 * other than 200, throws an IOException whose message says why.
	 */
	public static void download(String uri, File to, String accept, Collection<String> rejectTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			// Only the media type is compared, trimmed and lower-cased: "Text/HTML; charset=utf-8"
			// is checked as "text/html". The entries of rejectTypes must be lower-case.
			if (type != null && rejectTypes != null && rejectTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException(uri + ": unacceptable content type " + type);
			listener.setTotalBytes(connection.getContentLengthLong());
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				// The loop ends when read returns -1 at the end of the stream.
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					bytes += count;
					// A report goes out once at least the threshold has arrived since the last
					// one. With 65536 and full 8192-byte reads, that is every eighth read.
					if (bytes - reported >= listener.getUpdateThreshold()) {
						reported = bytes;
						// Stopping returns without the final report and leaves the partial file in
						// place.
						if (listener.onProgress(bytes))
							return;
					}
				}
				// The final call always gives the full count, even when that count was just
				// reported.
				listener.onProgress(bytes);
			}
		} finally {
			connection.disconnect();
		}
	}
}
