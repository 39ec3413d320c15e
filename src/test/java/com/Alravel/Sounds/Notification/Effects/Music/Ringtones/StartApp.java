/*
 * Launches the app in its host with no saved state, lets it settle, then prints a description of
 * the screen and the path of a screenshot. The run passes only if the track list ends up
 * non-empty.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches it from its launcher intent in its host, lets it settle, then
 * prints what the screen shows and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The 1500 passed to advance gives start-up work time to finish before the screen is
		// described; NATIVE graphics mode lets the screenshot hold real pixels.
		final Host host = new Host().start(null);
		host.advance(1500);
		System.out.println(host.describe());
		System.out.println("Screen: " + host.screenshot("screen").getAbsolutePath());
		assertTrue(host.activity.trackList.getAdapter().getItemCount() > 0);
	}
}
