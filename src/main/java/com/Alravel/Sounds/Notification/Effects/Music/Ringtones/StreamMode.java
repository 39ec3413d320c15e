/*
 * Has a single constant, so STREAM is the only mode any code can select.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets its audio: tracks are streamed from their address or asset.
 */
enum StreamMode {
	STREAM
}
