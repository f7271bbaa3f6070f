package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the screen's theme and of its toolbar theme, for the player controls. */
public class ThemeUtils {

	/** The resource id a theme attribute refers to, 0 if none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
			return 0;
		}
		return value.data;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The text and control colour of the (toolbar) theme. */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The dimmer colour of the theme for inactive controls, else fallback. */
	public static int getInactiveColor(Context context, int fallback) {
		return resolveColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of a theme attribute, 0 if it has none. */
	public static int resolveColor(Context context, int attr) {
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			ColorStateList colors = a.getColorStateList(0);
			return colors != null ? colors.getDefaultColor() : fallback;
		} catch (RuntimeException e) {
			return fallback;
		} finally {
			a.recycle();
		}
	}
}
