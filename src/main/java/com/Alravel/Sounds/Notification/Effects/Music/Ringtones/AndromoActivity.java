/*
 * Base activity whose subclasses fill in abstract hooks. onCreate calls super, then the subclass's
 * setContentView(), then makes the layout's toolbar the action bar, with an up arrow when
 * isParentReachable() says so. After creation, onPostCreate reads the theme's primary and accent
 * colours and passes them to onToolbarSwatchReady. ParentChecker answers the parent question by
 * trying to load each listed parent class by name.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen. It sets the content view through the setContentView() hook, makes the
 * layout's Toolbar the action bar, and hands the theme's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent screen to go up to: another class listed in its
	 * parent class names that exists in this app.
	 */
	static class ParentChecker {

		/** navigationStyle names how up navigation is drawn; it does not change the answer. */
		boolean isReachable(Activity activity, String navigationStyle) {
			// Only AndromoActivity subclasses carry parent names, so any other activity gets
			// false.
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					// Each listed name is prefixed with the app's package name and a dot before it
					// is looked up.
					final String className = activity.getPackageName() + "." + name;
					// The activity's own class is skipped, so an activity that lists itself as a
					// parent does not count as reachable.
					if (!className.equals(activity.getClass().getName())) {
						try {
							// Loading the class by name is the existence test, and the first name
							// that loads ends the search with true.
							Class.forName(className);
							return true;
						} catch (ClassNotFoundException e) {
							// not part of this app
						}
					}
				}
			}
			// Reached when no names are listed or none of them loads.
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** Colours for the controls around the toolbar; -1 means none. */
	protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

	/** Called when an ad that was held back may load now. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, or findViewById cannot find the
		// toolbar.
		setContentView();
		final Toolbar toolbar = findViewById(R.id.toolbar);
		// Toolbar setup is skipped when the subclass disables it or the layout has no view with id
		// toolbar.
		if (isToolbarEnabled() && (toolbar != null)) {
			setSupportActionBar(toolbar);
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// The up arrow appears only when the subclass reports a reachable parent.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This runs in onPostCreate, after onCreate has set the layout, so subclasses get the
		// colours once their views exist.
		onToolbarSwatchReady(ThemeResolver.resolveColor(this, R.attr.colorPrimary),
				ThemeResolver.getAccentColor(this));
	}

	/**
	 * Falls back to the window title when getSupportActionBar() returns null.
	 */
	protected void setToolbarTitle(int titleId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/** Finishes an options menu the subclass has inflated. */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addParentItems) {
		// The result is the framework's default answer for the menu.
		return super.onCreateOptionsMenu(menu);
	}
}
