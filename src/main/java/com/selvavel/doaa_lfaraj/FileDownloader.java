/*
 * Handles download requests one after another on the IntentService worker thread, while
 * onStartCommand, on the main thread, can flag the active one as cancelled. The two sides share
 * only currentUri and cancelled. Each request opens an HTTP connection, checks the status and
 * content type, streams the body, and ends by broadcasting exactly one outcome to this app's own
 * receivers.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The data goes to TO_PATH + ".part" first and is renamed when
 * complete, so TO_PATH only ever holds a whole file. Without OVERWRITE an existing file is kept and
 * reported as downloaded. A CANCEL for the URL being fetched stops it at its next read.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.selvavel.doaa_lfaraj.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/**
	 * Written on the worker and read or set from the main thread, hence volatile.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A cancel acts here, while the download runs; its intent then passes through the queue unused. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			// Only the URL being fetched is matched; a cancel for a queued or unknown URL is
			// ignored, and that request still runs later.
			if (uri != null && uri.equals(currentUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Download requests carry no action, so any intent with one, such as a cancel, ends here.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
		List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
		boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
		File file = new File(toPath);
		if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && file.exists()) {
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}
		File part = new File(toPath + ".part");
		// The flag is cleared before currentUri is set, so a cancel meant for an earlier download
		// cannot stop this one.
		cancelled = false;
		currentUri = fromUri;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg",
			// which is then compared with the unacceptable list; no header gives "".
			String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			// Any status but 200 is an error whose message holds the code and reason, for example
			// "404 Not Found".
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", fromUri, toPath, autoplay,
						getString(R.string.download_failed, fromUri, code + " " + connection.getResponseMessage()));
			} else if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.download_refused_type, fromUri, mimeType));
			} else {
				broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// The flag is checked before each read, so after a cancel at most the buffer
					// already read (up to 8192 bytes) is written.
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					part.delete();
					broadcast("CANCELLED", fromUri, toPath, autoplay, null);
				} else if (part.renameTo(file)) {
					broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
				} else {
					part.delete();
					broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.download_failed, fromUri, toPath));
				}
			}
		} catch (IOException e) {
			// Connection, status and stream failures all land here; the partial file is removed
			// and the exception text becomes the error message.
			part.delete();
			broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.download_failed, fromUri, e.toString()));
		} finally {
			// Clearing currentUri means a cancel that arrives after the download ended matches
			// nothing.
			currentUri = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String errorMessage) {
		// The action is BROADCAST plus the outcome, for example the prefix followed by "ERROR";
		// receivers read the same extra keys that the request used.
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
		intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
		intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
		if (errorMessage != null) {
			intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
		}
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
