/*
 * States a playlist manager reports while loading, expanding and saving, including each step's
 * error and cancellation.
 */
package com.selvavel.doaa_lfaraj;

/**
 * What a playlist manager last did; kept in its preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
