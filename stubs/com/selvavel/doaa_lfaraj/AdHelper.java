package com.selvavel.doaa_lfaraj;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public class AdHelper {

	static void initialize() {
	}
}
