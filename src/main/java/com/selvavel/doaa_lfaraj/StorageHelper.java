/*
 * Checks the external storage state; read-only mounts and removed media both count as unavailable.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Environment;

/**
 * Whether the external storage that holds the cache folder can be used.
 */
final class StorageHelper {

	private StorageHelper() {
	}

	/** True when external storage is mounted for reading and writing. */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
