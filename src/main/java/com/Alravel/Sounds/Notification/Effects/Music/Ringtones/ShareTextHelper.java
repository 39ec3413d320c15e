/*
 * Looks up a display label for one of the app's activities, chosen by its index in the
 * activity_000_classes array, through the package manager; any index or class that cannot be
 * resolved yields the application's own label instead.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names an activity for shared text: the label of the activity at the given index of
 * activity_000_classes, or the application's label when there is none.
 */
final class ShareTextHelper {

	private ShareTextHelper() {
	}

	static String getActivityName(Context context, int activityIndex) {
		final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array, negative ones included, skips the lookup and goes straight
		// to the application's label.
		if ((activityIndex >= 0) && (activityIndex < classNames.length)) {
			try {
				// Entries are resolved against the package: the package name and a dot are
				// prepended to form the class name.
				final ComponentName component = new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classNames[activityIndex]);
				return context.getPackageManager().getActivityInfo(component, 0)
						.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to the application's label
			}
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
