/*
 * Drives PlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents and checks three things: the
 * broadcasts it sends, the status it keeps in preferences and the static current playlist. Each
 * start builds a new manager instance through the host, and the host's waits run any service the
 * manager starts. Playlists are made in memory with PlaylistExpander and saved with PlaylistLoader
 * before a load, and expand builds the EXPAND intent that Example also uses. Only the cancel test
 * sends a second command to the same instance, because the cancel has to be seen by the expansion
 * that follows it.
 */
package com.torvalin.djmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String ACTION = PlaylistManager.ACTION_PREFIX;
	static final String BROADCAST = AndroidHost.MANAGER;
	static final String EXTRA = "com.torvalin.djmonkey.PlaylistManager.extra.";

	AndroidHost host;

	@Before
	public void host() throws Exception {

		host = new AndroidHost();
	}

	/**
	 * Each call makes a new manager instance, with the next startId from the host.
	 */
	ServiceController<PlaylistManager> start(Intent intent) {

		return host.start(PlaylistManager.class, intent);
	}

	PlaylistStatus status() {

		// The manager's status as kept in its preferences, read back as the enum.
		return PlaylistManager.readStatus(host.app);
	}

	Playlist playlist(String id) {

		return new Playlist.PlaylistExpander(id, "Title " + id).build();
	}

	/** EXPAND with the app's arrays, saving to filename after. */
	static Intent expand(String filename) {

		return new Intent(ACTION + "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.expansion_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.expansion_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.expansion_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.expansion_track_types)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void loadsAFreshFileAndHandsItOn() throws Exception {

		new Playlist.PlaylistLoader(playlist("fresh")).save(host.app, "fresh.json");

		start(PlaylistManager.createLoadIntent(host.app, "fresh.json"));

		Intent loaded = host.await(BROADCAST + "PLAYLIST_LOADED");
		assertEquals("fresh", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The loaded playlist is passed on as the same object to AudioService.playlist.
		assertSame(AudioService.playlist, PlaylistManager.getCurrentPlaylist());
		assertEquals("Title fresh", AudioService.playlist.title);
		assertEquals(PlaylistStatus.FRESH, status());
		// Once the load has finished, the status no longer counts as loading or expanding.
		assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
	}

	@Test
	public void staleAndMissingFilesAreNotLoaded() throws Exception {

		new Playlist.PlaylistLoader(playlist("stale")).save(host.app, "stale.json");
		// Waiting 5 ms makes the file's age at least 5 ms, past the 1 ms limit below, so the load
		// reports STALE.
		Thread.sleep(5);

		start(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "stale.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		start(PlaylistManager.createLoadIntent(host.app, "missing.json"));
		// A file that doesn't exist gives NOT_FOUND, in the broadcast's STATUS extra and in the
		// stored status.
		assertEquals("NOT_FOUND", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void expandsWithTheAppsArraysAndSaves() throws Exception {

		// EXPAND works on the current playlist, so it is set first.
		PlaylistManager.setCurrentPlaylist(playlist("expand"));

		start(expand("expanded.json"));

		assertEquals("expand", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Saving follows expanding because of SAVE_AFTER_EXPANDING, so PLAYLIST_SAVED comes after
		// PLAYLIST_EXPANDED.
		host.await(BROADCAST + "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		assertFalse(PlaylistManager.isSavingOrExpanding(host.app));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, "expanded.json");
		// Reads the saved file back, with two tracks taken from the app's expansion arrays.
		Playlist saved = new Playlist(loader, host.app);
		assertEquals(2, saved.tracks.size());
		assertEquals("Cool down", saved.tracks.get(1).title);
		assertEquals("cool_down.mp3", saved.tracks.get(1).file);
	}

	@Test
	public void saveWithNoFilenameIsAnError() throws Exception {

		PlaylistManager.setCurrentPlaylist(playlist("unsaved"));

		// With no FILENAME extra, SAVE has nowhere to write and gives ERROR with ERROR_SAVING.
		start(new Intent(ACTION + "SAVE"));

		assertEquals("ERROR_SAVING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelStopsTheExpansionThatFollows() throws Exception {

		Playlist current = playlist("cancel");
		PlaylistManager.setCurrentPlaylist(current);

		ServiceController<PlaylistManager> manager =
				start(new Intent(ACTION + "CANCEL"));
		// The same instance that took CANCEL gets the EXPAND, startId 99, so the cancel applies to
		// it.
		manager.withIntent(expand("cancelled.json")).startCommand(0, 99);

		assertEquals("CANCELLED_EXPANDING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		// The cancelled expansion leaves the current playlist as the same object and writes no
		// file.
		assertSame(current, PlaylistManager.getCurrentPlaylist());
		assertFalse(host.app.getFileStreamPath("cancelled.json").exists());
	}
}
