/*
 * Reads a track's metadata on a background thread and hands the result, or null on failure, to its
 * callback on the main thread.
 */
package com.selvavel.doaa_lfaraj;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given to execute() as a file path or an http(s) URL.
 */
final class LocalTrackInfoTask extends TrackInfoTask {

	private final TrackInfoCallback callback;

	LocalTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String uri = (String) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network URLs go through the overload that takes request headers, here an empty map;
			// anything else is treated as a local path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// setDataSource and the tag reads report a bad source as a runtime exception; the
			// callback then receives null.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfoResult) result);
	}
}
