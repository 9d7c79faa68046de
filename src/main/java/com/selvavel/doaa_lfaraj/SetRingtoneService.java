/*
 * Handles one request per intent on IntentService's worker thread. onHandleIntent reads the
 * extras, and setSound opens the source through open, inserts a pending MediaStore row, streams
 * the bytes into it with copy, publishes the row and makes it the default. The outcome goes out
 * both as a broadcast and as a toast.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, on a worker thread: adds it to
 * the MediaStore in the external Ringtones, Notifications or Alarms folder, copies the track (an
 * asset of the given folder, a file, or a URL) there and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET or ERROR, and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String RINGTONE_TYPE = "com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item skips the work entirely; it is reported as ERROR, with an empty title in
		// the toast.
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		Uri sound = null;
		if (item != null) {
			try {
				// RuntimeExceptions are caught as well, so every failure ends in the ERROR
				// broadcast instead of stopping the service.
				sound = setSound(item, intent.getStringExtra(AUDIO_FOLDER),
						intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			} catch (IOException | RuntimeException e) {
				Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
			}
		}
		sendBroadcast(new Intent(sound != null ? RINGTONE_SET : ERROR).setPackage(getPackageName()));
		final String message = getString(sound != null ? R.string.ringtone_set_done : R.string.ringtone_set_failed,
				item != null ? item.title : "");
		// onHandleIntent runs on a worker thread without a looper, so the toast is shown from the
		// main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Adds the track to the MediaStore, copies it there and sets it; returns its MediaStore URI, or null. */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the Ringtones folder.
		String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the last path segment of the item's URI, e.g. a/b/tone.mp3 gives
		// tone.mp3; it also drives the MIME guess.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		// The source is opened before the row is inserted, so an unreadable source throws before
		// anything is added to the MediaStore.
		InputStream in = open(item, folder);
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		// IS_PENDING 1 keeps the new entry hidden from other apps until the copy below finishes
		// and the flag is reset to 0.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A failed insert closes the source here, because on the normal path copy is what closes
		// it.
		if (sound == null) {
			in.close();
			return null;
		}
		copy(in, resolver.openOutputStream(sound));
		values.clear();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(sound, values, null, null);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return sound;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets are looked up under the folder when one is given, e.g. folder audio and uri
			// bell.mp3 open audio/bell.mp3.
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		// A bare path with no scheme is read as a local file; http and https go over the network;
		// every other scheme goes through the content resolver.
		String scheme = Uri.parse(item.uri).getScheme();
		if (scheme == null) {
			return new FileInputStream(item.uri);
		}
		if (scheme.startsWith("http")) {
			return new URL(item.uri).openStream();
		}
		return getContentResolver().openInputStream(Uri.parse(item.uri));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads in 8 KB chunks until end of stream, and closes both streams whether or not the
		// copy fails.
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
