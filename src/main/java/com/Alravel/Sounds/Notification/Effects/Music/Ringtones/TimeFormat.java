/*
 * Turns a millisecond count into a clock string of whole seconds, dropping any remainder.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative
 * time shows as "0:00".
 */
final class TimeFormat {

	private TimeFormat() {
	}

	static String format(int milliseconds) {
		final int totalSeconds = Math.max(0, milliseconds) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		// Example: 3725000 ms is 3725 s, giving 1 hour, 2 minutes and 5 seconds, so "1:02:05";
		// Locale.US keeps the digits ASCII.
		return (hours > 0)
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
