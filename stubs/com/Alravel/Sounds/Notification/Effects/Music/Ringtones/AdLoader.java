package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the bridge to an ad service, which is not part of this app and is not rebuilt.
 * It shows no ad: the screen's ad container is hidden, and a refresh does nothing.
 */
final class AdLoader {

	private AdLoader() {
	}

	static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}
}
