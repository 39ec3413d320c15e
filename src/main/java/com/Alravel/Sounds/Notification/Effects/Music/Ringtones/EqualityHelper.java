/*
 * first == second covers identical objects and two nulls before equals is ever called.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality: two nulls are equal, a null and a non-null are not.
 */
final class EqualityHelper {

	private EqualityHelper() {
	}

	static boolean areEqual(Object first, Object second) {
		return (first == second) || ((first != null) && first.equals(second));
	}
}
