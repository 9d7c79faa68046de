/*
 * Holds one AppManager instance, which the JVM creates on Holder's first use.
 */
package com.selvavel.doaa_lfaraj;

/**
 * App-wide singleton created at start-up by AndromoApplication.
 */
public class AppManager {

	static class Holder {
		static final AppManager INSTANCE = new AppManager();
	}
}
