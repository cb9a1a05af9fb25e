package com.mivorio.dev413647.app993486;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener on the main thread whether the
 * file went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onDeleteResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted. The result is false when the file was missing or could
		// not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// This runs on the main thread.
		listener.onDeleteResult(result);
	}
}
