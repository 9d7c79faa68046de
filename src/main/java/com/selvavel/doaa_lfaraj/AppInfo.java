/*
 * Reads the app's version name from the package manager and falls back to an empty string.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

	/** The app's versionName from its package info, or "" when it cannot be read. */
	static String getVersionName(Context context) {
		try {
			// Flags 0 ask for no extra package details.
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
