package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * The state of a playlist manager's last job. The managers store it by name() in their
 * preferences and broadcasts and read it back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
