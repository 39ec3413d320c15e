/*
 * Holds one track's metadata as plain fields that the code reading it fills in.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track's metadata says: the song title, and for a live stream its station's status. The
 * single empty() instance means no metadata, and callers compare it by identity.
 */
class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static StreamInfo empty() {
		// Every caller gets this same object, so it must not be filled in.
		return EMPTY;
	}

	String getSongTitle() {
		// A null title set later still reads as an empty string.
		return (songTitle != null) ? songTitle : "";
	}
}
