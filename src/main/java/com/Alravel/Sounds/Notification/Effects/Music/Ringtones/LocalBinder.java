/*
 * Stores only a WeakReference, so serviceReference.get() returns null once the service has been
 * collected, and callers must check for that.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. It holds its service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

	final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
