/*
 * Wraps theme attribute lookups that all return 0 when the theme does not define the attribute, so
 * callers test for 0 and fall back.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from a context's theme.
 */
final class ThemeResolver {

	private ThemeResolver() {
	}

	/** The resource id an attribute points to, or 0 when the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// References are not followed here, so data is the id the attribute points at, not the
		// value behind it.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The colour an attribute resolves to, following references; 0 when the theme lacks it. */
	static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A nonzero resourceId means the colour came from a resource and is loaded through
		// ContextCompat; otherwise data already holds the literal colour.
		return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	static int getAccentColor(Context context) {
		return resolveColor(context, R.attr.colorAccent);
	}

	static Context createThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's colour for idle controls, or the accent when the theme has none. */
	static int getIconColor(Context context, int accentColor) {
		final int color = resolveColor(context, R.attr.colorControlNormal);
		// A colour of 0, fully transparent, cannot be told apart from a missing attribute and also
		// falls back to the accent.
		return (color != 0) ? color : accentColor;
	}
}
