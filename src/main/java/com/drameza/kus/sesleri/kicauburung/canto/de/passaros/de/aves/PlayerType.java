package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * The kind of player the screens ask AudioService for. Only the streaming MediaPlayer exists.
 */
public enum PlayerType {
	STREAM
}
