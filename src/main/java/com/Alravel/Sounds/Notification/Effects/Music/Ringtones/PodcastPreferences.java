/*
 * getStreamMode ignores its context and returns STREAM on every call, reading no stored setting.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Player preferences. Streaming is the only mode this app has.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static StreamMode getStreamMode(Context context) {
		return StreamMode.STREAM;
	}
}
