/*
 * Checks that the launcher activity's list names every screen in ScreenJobsTest.SCREENS by its
 * manifest label, and that clicking the first screen's entry starts that class. The list is
 * searched for anywhere in the decor view, so its place in the layout does not matter.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	/**
	 * A depth-first search that returns the first ListView found, or null when the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/**
	 * The list entries are compared with this manifest label, resolved the same way ScreenJobsTest
	 * checks each screen's title.
	 */
	private static String label(Class<?> screen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0)
				.loadLabel(app.getPackageManager()).toString();
	}

	@Test
	public void theStartListsEveryScreenAndOpensOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
		Activity start = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
		ListView list = findList(start.getWindow().getDecorView());
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			listed.add(list.getItemAtPosition(i).toString());

		for (Class<? extends AndromoActivity> screen : ScreenJobsTest.SCREENS)
			assertTrue(label(screen), listed.contains(label(screen)));
		Class<? extends AndromoActivity> first = ScreenJobsTest.SCREENS.get(0);
		// The click uses the position of the first screen's label, so the test does not assume any
		// order in the list.
		int position = listed.indexOf(label(first));
		list.performItemClick(null, position, position);
		// Only the component of the next started activity is checked; the screen itself is not
		// launched.
		assertEquals(first.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
