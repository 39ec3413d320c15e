/*
 * Background worker that saves one registered cache map to its file while running in the
 * foreground, then reports the outcome by local broadcast. buildWorkNotification is shared with
 * AudioCacheUpdater, so both workers show the same kind of ongoing notification.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file in the app's files
 * folder, in the foreground, then broadcasts SAVED, or ERROR when there is no such map or the
 * file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification the cache's file workers show while they run in the foreground. */
	static Notification buildWorkNotification(Context context) {
		// Posts on the "audio_cache" channel. setOngoing keeps the notification from being swiped
		// away while work runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.app_name))
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request posts the notification under the same id, so repeated requests
		// replace it instead of adding more.
		startForeground(NOTIFICATION_ID, buildWorkNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// IntentService stops itself when its queue is empty, and the notification is removed at
		// that point.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// ERROR is the default. It is kept when no map is registered under the name or the write
		// throws.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName));
	}
}
