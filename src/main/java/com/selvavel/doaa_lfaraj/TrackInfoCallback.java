/*
 * Single-method callback through which a finished track-info lookup hands back its
 * TrackInfoResult.
 */
package com.selvavel.doaa_lfaraj;

/**
 * Receives the tags of a track, on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfoResult result);
}
