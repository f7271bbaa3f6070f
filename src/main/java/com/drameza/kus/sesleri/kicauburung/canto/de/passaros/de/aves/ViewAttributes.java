package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * The styleables that the app's own views read by index.
 */
public final class ViewAttributes {

	public static final class Styleable {
		// adjust (flags), heightRatio, parentViewId, widthRatio
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
