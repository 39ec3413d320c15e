/*
 * Background worker that records one finished download in a cache file while running in the
 * foreground. It reads the file name, key and path from the intent, updates the map, writes it,
 * and answers with a single broadcast. The autoplay flag and pending intent are passed through
 * unchanged, for whoever handles SAVED.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the file's map (the
 * registered one, else the file's contents) marks the key cached at its path and is written
 * back. Broadcasts SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA_PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.";
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildWorkNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_PREFIX + "KEY", key);
		try {
			final File file = getFileStreamPath(fileName);
			// The registered map is preferred, so the change also lands in memory. Otherwise a
			// fresh map starts from the file's contents, or empty when the file does not exist
			// yet.
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				if (file.exists()) {
					cache.readFrom(file);
				}
			}
			// The path is set before the flag and state, so a status listener that sees DOWNLOADED
			// can already read the path.
			cache.setPath(key, path);
			cache.setFlag(key, true);
			cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			// A map loaded here is never registered, so only the file keeps the change.
			cache.writeTo(file);
			result.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED")
					.putExtra(EXTRA_PREFIX + "PATH", path)
					.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
					.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			// Any read or write failure yields ERROR, and the result then carries only KEY.
			result.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
