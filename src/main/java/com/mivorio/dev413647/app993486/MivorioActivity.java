package com.mivorio.dev413647.app993486;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: a framework Activity with its action bar. It sets the content view
 * through setContentView(), shows the toolbar title, offers Up to a parent screen named by
 * getParentClassNamesArray(), hands the toolbar colours to onToolbarSwatchReady() once the
 * content is set up, and loads the ad through AdManager.
 */
public abstract class MivorioActivity extends Activity {

	/** Finds the parent screen that Up goes to. */
	public static class ActivityHelper {
		/**
		 * True when the activity names a parent screen that this app holds. The style is the
		 * look the screen is drawn in; this app has the material one only.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			// The style does not change the answer. Up is offered only when a named parent is
			// declared in the package.
			return getParentClassName(activity) != null;
		}

		/** The first class of getParentClassNamesArray() that the package declares, or null. */
		String getParentClassName(Activity activity) {
			if (activity instanceof MivorioActivity) {
				for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
					try {
						// getActivityInfo throws for a class the package does not declare. The
						// array's order sets which parent is preferred.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return name;
					} catch (PackageManager.NameNotFoundException e) {
						// Not in this app: try the next one.
					}
				}
			}
			return null;
		}
	}

	private final ActivityHelper helper = new ActivityHelper();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called in onCreate before the subclass looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** The toolbar's colour and text colour (-1 = none) for the screen's own controls. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// A screen with a toolbar shows Up only when a parent is reachable. Without a toolbar,
			// the bar is hidden.
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// The ad loads again once the screen is laid out.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// A screen that finished during onCreate gets no ad load.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is the action bar's colour; the text colour is left to the toolbar theme.
		int color = -1;
		if (isToolbarEnabled() && getActionBar() != null) {
			color = ThemeUtils.resolveColor(this, android.R.attr.colorPrimary);
		}
		onToolbarSwatchReady(color, -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Ends the subclass's onCreateOptionsMenu(Menu); this app adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = helper.getParentClassName(this);
			if (parent != null) {
				// CLEAR_TOP brings back the parent if it is already on the stack, closing the
				// screens above it.
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// This screen finishes even when no parent is found, so Up always leaves it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** What the screen keeps across a configuration change; nothing unless a subclass says. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The framework's retention hook forwards to the subclass's one. A null result keeps
		// nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	/** Called once the screen is laid out, so that the ad is asked for again. */
	public void onDelayedAdLoad() {
	}
}
