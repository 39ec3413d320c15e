/*
 * Both policy checks are fixed answers: isAllowed and isEnabled return true on every call,
 * whatever the cache state.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Whether the audio cache may download tracks, and whether downloads left queued restart on
 * their own when the cache is synchronised. Both are on in this app.
 */
final class AutoDownloadPolicy {

	private AutoDownloadPolicy() {
	}

	static boolean isAllowed() {
		return true;
	}

	static boolean isEnabled() {
		return true;
	}
}
