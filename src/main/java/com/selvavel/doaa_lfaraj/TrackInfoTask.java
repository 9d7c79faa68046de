/*
 * Base for background lookups, with shared helpers that read artist, album and year from a
 * MediaMetadataRetriever and release it.
 */
package com.selvavel.doaa_lfaraj;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup run off the main thread. Its callback runs on the main thread, and not at
 * all once the task is cancelled. Screens keep the running one to cancel it.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

	/** Artist, album and year of the retriever's source, which is then released. */
	static TrackInfoResult readTags(MediaMetadataRetriever retriever) {
		TrackInfoResult result = new TrackInfoResult();
		result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return result;
	}

	/**
	 * A failure while releasing is swallowed, so cleanup never throws into the caller.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata gives null for an absent tag; that becomes an empty string, so a result
		// never holds null.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
