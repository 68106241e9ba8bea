/*
 * Every path is tried even after a failure, and the single combined result reaches the listener on
 * the main thread.
 */
package com.mivorio.dev872461.app1010509;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onComplete(boolean success);
	}

	private final Listener listener;

	public DeleteFileTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The non-short-circuit &= keeps deleting after a failure; a path that doesn't exist
			// counts as a failure since File.delete returns false, and with no paths the result is
			// true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	}
}
