/*
 * Namespace that holds only the Listener RemoteInfoTask reports through; the private constructor
 * prevents instances.
 */
package com.selvavel.doaa_lfaraj;

/**
 * The lookup of a live stream's server status (see RemoteInfoTask).
 */
final class TrackLookup {

	private TrackLookup() {
	}

	/**
	 * Receives the result on the main thread. A failed lookup calls onError with the stream URL
	 * and a status (the HTTP status, or RemoteInfoTask's negative codes), then onShoutcastInfo
	 * with ShoutcastInfo.empty().
	 */
	interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);

		void onError(String streamUrl, int status);
	}
}
