/*
 * IntentService that handles each load request on its worker thread. It reads the binary format
 * written by AudioCacheMap.writeTo and replies with a broadcast limited to this package that
 * echoes the requested file name, so receivers can tell which load it answers.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts it in LOADED's
 * AUDIO_CACHE, or broadcasts ERROR when the file is unreadable. A file that does not exist yet
 * loads as an empty map under its name, so that the next save writes it.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.selvavel.doaa_lfaraj.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
		try {
			if (!getFileStreamPath(fileName).exists()) {
				reply.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
			} else {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					reply.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
				} finally {
					// Closed in finally, so a parse failure still releases the file.
					in.close();
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			reply.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "extra.FILENAME", fileName);
		// Limits delivery to this app's own receivers.
		reply.setPackage(getPackageName());
		sendBroadcast(reply);
	}
}
