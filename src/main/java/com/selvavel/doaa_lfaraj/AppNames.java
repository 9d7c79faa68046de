/*
 * Looks up the app's label resource and turns string resources into text.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
final class AppNames {

	private AppNames() {
	}

	/** The string resource of the app's label in the manifest. */
	static int getAppNameResId(Context context) {
		// This is 0 when the manifest label is a literal rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int resId) {
		return context.getString(resId);
	}
}
