/*
 * Fetches a stream server's status page on a worker thread, parses it with
 * ShoutcastInfo.fromStatusPage and reports to a TrackLookup.Listener on the main thread.
 */
package com.selvavel.doaa_lfaraj;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's SHOUTcast status page, "/7.html" on the stream URL's host and port,
 * for the stream URL given to execute(). Every run ends with onShoutcastInfo, given
 * ShoutcastInfo.empty() when the page could not be read; such a failure first calls onError with
 * the stream URL and a status: the HTTP status when it is not 200, -1 when the page holds no
 * status line, -2 when the server cannot be read, -3 when a count is not a number.
 */
final class RemoteInfoTask extends TrackInfoTask {

	private final TrackLookup.Listener listener;
	private String streamUrl;
	/**
	 * Stays 0 on success; it is written on the worker thread and read in onPostExecute, which
	 * AsyncTask runs after doInBackground.
	 */
	private int errorStatus;

	RemoteInfoTask(TrackLookup.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		streamUrl = (String) params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUrl);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast v1 servers send the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				errorStatus = status;
				return ShoutcastInfo.empty();
			}
			ShoutcastInfo info = ShoutcastInfo.fromStatusPage(Playlist.readText(connection.getInputStream()));
			if (info != null) {
				return info;
			}
			errorStatus = -1;
		} catch (IOException e) {
			// A MalformedURLException from a bad stream URL is an IOException, so it also ends as
			// -2.
			errorStatus = -2;
		} catch (NumberFormatException e) {
			errorStatus = -3;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early return for a non-200 status.
				connection.disconnect();
			}
		}
		return ShoutcastInfo.empty();
	}

	@Override
	protected void onPostExecute(Object result) {
		if (errorStatus != 0) {
			listener.onError(streamUrl, errorStatus);
		}
		listener.onShoutcastInfo((ShoutcastInfo) result);
	}
}
