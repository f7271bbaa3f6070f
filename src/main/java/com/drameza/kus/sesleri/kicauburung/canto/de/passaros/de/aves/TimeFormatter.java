/*
 * Turns a millisecond count into minutes and two-digit seconds for display.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import java.util.Locale;

public class TimeFormatter {

	/** Milliseconds as "m:ss", e.g. 65000 gives "1:05". */
	public static String format(int ms) {
		// Negative input clamps to 0, giving "0:00".
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
