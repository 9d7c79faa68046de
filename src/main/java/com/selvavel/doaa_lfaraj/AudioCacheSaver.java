/*
 * IntentService that serialises the map carried in its request with AudioCacheMap.writeTo, then
 * answers with a broadcast limited to this package that carries the file name, so receivers can
 * match it to the request.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.selvavel.doaa_lfaraj.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any existing file rather than appending to it.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// An I/O failure turns the reply action into ERROR; the file may already have been
			// partly written by then.
			result = "ERROR";
		}
		Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "extra.FILENAME", fileName);
		reply.setPackage(getPackageName());
		sendBroadcast(reply);
	}
}
