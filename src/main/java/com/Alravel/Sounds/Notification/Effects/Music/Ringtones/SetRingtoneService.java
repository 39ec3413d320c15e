/*
 * IntentService handles requests one at a time on a worker thread. The ringtone type picks both
 * the storage folder and the media store flags. From Q on, the media store creates the entry and
 * supplies the output stream; before Q the file is written directly and its path is registered.
 * The row is inserted before copying, so a failed copy removes it again, and exactly one broadcast
 * is sent per request.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound into the shared storage folder for its kind of sound (ringtones,
 * notifications or alarms), adds it to the media store and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		Uri sound = null;
		try {
			// Any type other than ringtone or notification goes to the alarms folder, though
			// IS_ALARM is set only for TYPE_ALARM itself.
			final String directory = (ringtoneType == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
					: (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_ALARMS;
			// The name is the last segment of the track's uri, so "sounds/bell.mp3" gives
			// "bell.mp3".
			final String name = Uri.parse(item.uri).getLastPathSegment();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the extension; the value is null when the extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			final OutputStream output;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// shared storage is written through the media store
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert returns null when the media store refuses the row, and the null output is
				// then reported as an IOException below.
				output = (sound != null) ? getContentResolver().openOutputStream(sound) : null;
			} else {
				// Before Q the file goes straight into the public folder, and the row points at it
				// through DATA.
				final File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
				output = new FileOutputStream(target);
			}
			if (output == null) {
				throw new IOException("The media store did not take " + name);
			}
			// Asset tracks are read from the app's assets under the given folder, and other tracks
			// straight from their address.
			final InputStream input = item.isAsset()
					? getAssets().open(item.assetPath(folder))
					: new URL(item.uri).openStream();
			try {
				final byte[] buffer = new byte[16384];
				for (int count; (count = input.read(buffer)) != -1; ) {
					output.write(buffer, 0, count);
				}
			} finally {
				// Both streams close before the default changes, so the chosen sound is fully
				// written first.
				output.close();
				input.close();
			}
			// This is the last step; if changing the default throws, the catch removes the already
			// copied row as well.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, sound);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
			// a row whose copy failed would stay in the sound lists as an empty sound
			if (sound != null) {
				getContentResolver().delete(sound, null, null);
			}
		}
		// Sent after success and failure alike, with category DEFAULT as in the downloader's
		// broadcasts.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
