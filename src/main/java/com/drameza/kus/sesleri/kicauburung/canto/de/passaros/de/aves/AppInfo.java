package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;

/** The app's name, for the share text when no track is playing. */
public class AppInfo {

	/** The string id of the app's label, 0 if the label is not a resource. */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int id) {
		if (id != 0) {
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
