/*
 * Runs a batch of file deletions as one AsyncTask and reports a single combined result.
 */
package com.selvavel.doaa_lfaraj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= keeps deleting after a failure; one false makes the result
			// false, and no paths at all gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
