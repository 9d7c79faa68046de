package com.selvavel.doaa_lfaraj;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service (to be written with issue 3).
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
