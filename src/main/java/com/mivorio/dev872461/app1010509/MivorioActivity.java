/*
 * Base for the app's screens: onCreate asks the subclass for its content and its toolbar and
 * up-arrow choices, and onPostCreate reports the theme's primary colour. Up-navigation and
 * ParentChecker use one lookup that loads each named parent class and takes the first Activity
 * found. A Handler posts onDelayedAdLoad in each onStart and removes it in onStop, so it runs only
 * while the screen stays started for the delay.
 */
package com.mivorio.dev872461.app1010509;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Its onCreate lets the screen set its content through the
 * setContentView() hook, then sets up the action bar: hidden unless isToolbarEnabled(), with an up
 * arrow when a parent screen is reachable. Once the screen has built its views it is told the
 * toolbar's colours (onToolbarSwatchReady), and a while after each start, that ads may load
 * (onDelayedAdLoad).
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** How long after a start onDelayedAdLoad comes, in ms. */
	private static final long AD_LOAD_DELAY = 2000L;

	/**
	 * Made with no looper, so it binds to the thread that creates the activity, and adLoader runs
	 * there.
	 */
	private final Handler adHandler = new Handler();

	private final Runnable adLoader = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen can go up to a parent screen.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the activity is one of the app's screens and one of the parent classes it
		 * names is in the app. The flavour names the look the caller was built for; this app has
		 * one, so it doesn't change the answer.
		 */
		public boolean isReachable(Activity activity, String flavour)
		{
			return activity instanceof MivorioActivity
					&& null != findParent(((MivorioActivity) activity).getParentClassNamesArray());
		}
	}

	/** The first of the class names that is an activity of this app, or null. */
	private static String findParent(String[] classNames)
	{
		if (null != classNames) {
			for (String name : classNames) {
				try {
					// Only names that load and are Activities count; e.g. for {"x.Missing",
					// "x.Settings"} with only Settings present, "x.Settings" is returned, and a
					// class that loads but isn't an Activity is skipped.
					if (Activity.class.isAssignableFrom(Class.forName(name))) return name;
				}
				catch (ClassNotFoundException e) {
					// not in this app
				}
			}
		}
		return null;
	}

	protected abstract boolean isParentReachable();

	/** The class names of the screens that up-navigation may go to, the first found wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Sets the screen's content view; onCreate calls it before the action bar is set up. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen always shows the up arrow. */
	protected abstract boolean isDetailActivity();

	/** Whether the screen colours the window itself; the base leaves the window's colours alone. */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar's colours are known: its background (-1 for none) and its text colour (-1 to
	 * take the toolbar theme's own).
	 */
	protected void onToolbarSwatchReady(int newToolbarSwatch, int newToolbarColor)
	{
	}

	/** Called a while after each start, while the screen is still started. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Comes before getSupportActionBar, so a bar the screen installs while setting its content
		// is the one configured below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			// A hidden bar still gets its up flag, so showing it later shows the arrow too.
			if (!isToolbarEnabled()) actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// A resolved colour of 0 is passed as -1 (none), so a theme colour of fully transparent
		// black also counts as no background; the text colour is always -1, the theme's own.
		int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		onToolbarSwatchReady(0 != swatch ? swatch : -1, -1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A stop within the 2000 ms removes the post, and the next start waits the full delay
		// again.
		adHandler.postDelayed(adLoader, AD_LOAD_DELAY);
	}

	@Override
	protected void onStop()
	{
		// Removed before super.onStop, so onDelayedAdLoad can't run once the screen has stopped.
		adHandler.removeCallbacks(adLoader);
		super.onStop();
	}

	public void setToolbarTitle(int stringRes)
	{
		setTitle(stringRes);
	}

	/**
	 * The screen's onCreateOptionsMenu(Menu) ends here once it has inflated its own menu;
	 * addOwnItems asks for the base's items, and the base has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Uses the same lookup as ParentChecker, so the arrow and its target agree; with no parent
		// found it falls back to the support library's default, the parent declared in the
		// manifest.
		String parent = findParent(getParentClassNamesArray());
		return null != parent ? new Intent().setClassName(this, parent) : super.getSupportParentActivityIntent();
	}
}
