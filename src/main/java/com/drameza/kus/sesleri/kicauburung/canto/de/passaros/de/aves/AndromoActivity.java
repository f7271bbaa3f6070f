package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: loads the screen's layout through the setContentView() template, shows
 * the title in the action bar and goes up to the first class of getParentClassNamesArray().
 */
public class AndromoActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Template: the screen sets its layout here; onCreate calls it right after super.onCreate. */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screen has inflated its own items; the base adds none (addBaseItems is always false). */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent up = isDetailActivity() ? null : getParentIntent(this);
			if (up != null) {
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(up);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Hook for a later ad load; there is no ad SDK, so the base never schedules it. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar and control colours once known; this base never extracts them. */
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return getParentIntent(this) != null;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** An intent for the first parent class that this app declares, or null. */
	static Intent getParentIntent(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names == null) {
			return null;
		}
		for (String name : names) {
			Intent intent = new Intent().setClassName(activity, name);
			if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
				return intent;
			}
		}
		return null;
	}

	public static class ActivityChecker {

		/** True when the activity has a parent to go up to; the theme family is not used. */
		public boolean isReachable(Activity activity, String themeFamily) {
			return activity instanceof AndromoActivity && getParentIntent((AndromoActivity) activity) != null;
		}
	}
}
