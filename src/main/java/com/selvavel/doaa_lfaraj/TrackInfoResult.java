/*
 * Plain holder of a track's artist, album and year strings.
 */
package com.selvavel.doaa_lfaraj;

/**
 * The tags read from a track: "" for a tag the track does not have.
 */
final class TrackInfoResult {
	String artist = "";
	String album = "";
	String year = "";
}
