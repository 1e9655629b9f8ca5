/*
 * Holds the most recent playlist in a volatile static field. Both callbacks simply overwrite it,
 * so the last call wins.
 */
package com.torvalin.djmonkey;

/**
 * Stand-in for the app's player service, which is not in these files: it keeps the playlist that
 * the playlist manager hands it.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {

		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {

		playlist = expanded;
	}
}
