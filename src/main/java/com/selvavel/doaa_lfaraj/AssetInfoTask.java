/*
 * Background task that points a MediaMetadataRetriever at an asset descriptor's byte range, reads
 * the track's tags and hands the result to a callback.
 */
package com.selvavel.doaa_lfaraj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given as the AssetFileDescriptor to execute(), which it
 * closes.
 */
final class AssetInfoTask extends TrackInfoTask {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the track inside the packed asset file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfoResult) result);
	}
}
