/*
 * STREAM is its only value, so there is one player type.
 */
package com.selvavel.doaa_lfaraj;

/**
 * How the player treats the tracks it is given.
 */
public enum PlayerType {
	STREAM
}
