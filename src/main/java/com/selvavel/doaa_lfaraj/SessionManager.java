/*
 * Holder creates the single instance lazily, on the first read of Holder.INSTANCE.
 */
package com.selvavel.doaa_lfaraj;

/**
 * Session singleton created at start-up by AndromoApplication.
 */
public class SessionManager {

	static class Holder {
		static final SessionManager INSTANCE = new SessionManager();
	}
}
