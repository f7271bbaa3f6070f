/*
 * Prints its findings instead of asserting. The launcher activity is found by querying launcher
 * intents in the app's own package and is started through Robolectric; its list is read as the
 * first child of the content view. Clicking the first entry only records an intent, so the screen
 * is then built from that intent with a service already bound, and the rows it lays out are
 * printed.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the app's launcher activity in Robolectric, prints the screens it
 * lists, opens the first and prints its title and rows. Not a test of its own (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity start = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
		ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Start: " + start.getTitle() + ", " + list.getCount() + " screens");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// With no entries there is no screen to open.
		if (list.getCount() == 0) {
			return;
		}
		// The started intent is read back from the shadow, since Robolectric does not launch it.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(start).getNextStartedActivity();
		// The host hands the screen the playback service it binds to.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
		// Passing the captured intent keeps any extras the start screen put on it.
		Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + screen.getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only the rows attached as children after layout are printed, not every adapter item.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
		}
	}
}
