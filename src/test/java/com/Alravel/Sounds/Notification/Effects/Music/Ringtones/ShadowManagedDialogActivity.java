// Host part that Robolectric leaves out: an Activity shadow that runs Android's own managed dialogs.
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Replaces ShadowActivity's handling of managed dialogs with Activity's own code, so showDialog,
 * dismissDialog and removeDialog behave as they would on a device, including when an activity is
 * recreated.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@Override
	@Implementation
	protected void showDialog(int id) {
		reflector(ActivityReflector.class, realActivity).showDialog(id);
	}

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@Override
	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityReflector.class, realActivity).dismissDialog(id);
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityReflector.class, realActivity).removeDialog(id);
	}

	/**
	 * Declares the four real Activity methods the overrides reach.
	 */
	@ForType(Activity.class)
	interface ActivityReflector {

		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
