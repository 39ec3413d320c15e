/*
 * Groups the manager's states by phase: loading, expanding and saving each have an in-progress
 * value and their end outcomes.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Where the playlist manager stands. The names are stored in preferences, so they must not be
 * renamed.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
