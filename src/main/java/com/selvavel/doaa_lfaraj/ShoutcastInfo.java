/*
 * Parses a SHOUTcast status page into listener counts, bitrate and song title; one shared EMPTY
 * instance marks a failed read.
 */
package com.selvavel.doaa_lfaraj;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream server's status, as its SHOUTcast "7.html" page gives it. empty() stands for no
 * status; callers tell it apart by reference.
 */
final class ShoutcastInfo {

	/**
	 * Every empty() call returns this one object, with zero counts and an empty title, so its
	 * fields must not be changed.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	/**
	 * Case-insensitive and spanning lines; the lazy group takes only the text of the first body
	 * element.
	 */
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

	/** The stream status: 0 offline, otherwise online. */
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the page's line "currentlisteners,streamstatus,peaklisteners,maxlisteners,
	 * uniquelisteners,bitrate,songtitle" (the song title may hold commas). Returns null when the
	 * page holds no such line; throws NumberFormatException when a count is not a number.
	 */
	static ShoutcastInfo fromStatusPage(String page) {
		Matcher body = BODY.matcher(page);
		// Without a body tag the whole page is parsed; the limit of 7 keeps commas in the title,
		// e.g. 5,1,9,100,4,128,Song, Live yields the title Song, Live.
		String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.online = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.songTitle = fields[6].trim();
		return info;
	}
}
