/*
 * All methods here are empty; no ad shows.
 */
package com.selvavel.doaa_lfaraj;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public class AdHelper {

	static void initialize() {
	}

	/** Would show a banner in the screen's ad layout. */
	static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** Would let the next interstitial ad show again; screens call it in onRestart. */
	static void resetInterstitialState() {
	}
}
