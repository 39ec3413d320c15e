/*
 * An AtomicInteger starting at 1000 gives 1000, 1001 and so on without locks, even across threads,
 * and restarts at 1000 in each new process.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code on every call, so PendingIntents built with them never match
 * each other.
 */
final class RequestCodes {

	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return nextCode.getAndIncrement();
	}
}
