/*
 * STAND-IN: the app was built with an ad service that is not part of this project. This class
 * only keeps its two calls; it loads and shows no ad.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	/** Would load a content ad into the layout; shows nothing. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	/** Would refresh the ads when the screen restarts; does nothing. */
	public static void refresh() {
	}
}
