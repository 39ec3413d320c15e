/*
 * Builds a self-reposting runnable on the main looper around the given task; nothing runs until
 * the caller posts it.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread once posted, until cancelled. The caller
 * posts runnable through handler and sets scheduled; cancel removes it and clears scheduled.
 */
class DelayedRunner {

	final Handler handler = new Handler(Looper.getMainLooper());
	final long delayMillis = 500L;
	boolean scheduled;
	final Runnable runnable;

	DelayedRunner(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting after the task means each 500 ms gap is measured from the end of a
				// run, not from its start.
				handler.postDelayed(this, delayMillis);
			}
		};
	}

	void cancel() {
		handler.removeCallbacks(runnable);
		scheduled = false;
	}
}
