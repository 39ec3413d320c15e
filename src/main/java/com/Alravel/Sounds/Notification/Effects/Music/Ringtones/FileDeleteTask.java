/*
 * Runs File.delete on a background thread and delivers the outcome to the callback in
 * onPostExecute.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		final File file = new File(paths[0]);
		// A file that was already missing also counts as success, so deleting one path twice
		// reports true both times.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
