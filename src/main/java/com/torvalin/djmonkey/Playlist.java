/*
 * Holds a playlist's metadata in final fields along with its track list, plus two helpers that
 * produce playlists. PlaylistLoader moves a playlist to and from a private JSON file.
 * PlaylistExpander builds a new playlist from an existing one and added tracks. Each helper has a
 * volatile state field that another thread may set to CANCELLED; their loops check it between
 * tracks and keep partial work when it is set. Track lists are passed by reference between
 * playlists and loaders, while the expander copies the list before adding to it.
 */
package com.torvalin.djmonkey;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, description, creation and modification times, and its tracks.
 */
public class Playlist {

	static class Track {

		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {

			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	final String id;
	final String title;
	final String description;
	final long created;
	final long modified;
	final List<Track> tracks;

	private Playlist(String id, String title, String description, long created, long modified,
			List<Track> tracks) {

		this.id = id;
		this.title = title;
		this.description = description;
		this.created = created;
		this.modified = modified;
		this.tracks = tracks;
	}

	/**
	 * Builds the playlist from what the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {

		this(loader.id, loader.title, loader.description, loader.created, loader.modified,
				loader.tracks);
	}

	/**
	 * Reads and writes a playlist in the app's private file of the given name, as JSON.
	 */
	static class PlaylistLoader {

		enum LoaderState { IDLE, RUNNING, CANCELLED, FAILED, DONE }

		volatile LoaderState state = LoaderState.IDLE;

		/**
		 * The time at which the file was saved.
		 */
		long timestamp;

		private String id;
		private String title;
		private String description;
		private long created;
		private long modified;
		private List<Track> tracks = new ArrayList<Track>();

		PlaylistLoader() {}

		/**
		 * Shares the playlist's track list, so save writes exactly the tracks that the playlist
		 * holds.
		 */
		PlaylistLoader(Playlist playlist) {

			id = playlist.id;
			title = playlist.title;
			description = playlist.description;
			created = playlist.created;
			modified = playlist.modified;
			tracks = playlist.tracks;
		}

		boolean isCancelled() {

			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A load stops when its state is
		 * set to CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {

			state = LoaderState.RUNNING;

			// For a missing file, openFileInput throws FileNotFoundException, which passes through
			// to the caller. The finally block still marks the state FAILED.
			try (InputStream in = context.openFileInput(filename)) {

				JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));

				// timestamp, created and modified are required, so a file without any one of them
				// fails the load. id, title and description fall back to an empty string.
				timestamp = json.getLong("timestamp");
				id = json.optString("id");
				title = json.optString("title");
				description = json.optString("description");
				created = json.getLong("created");
				modified = json.getLong("modified");

				JSONArray array = json.getJSONArray("tracks");

				// Tracks are appended to the list this loader already holds, and each track needs
				// all four strings. A cancel between tracks stops the loop and keeps the tracks
				// read so far.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {

					JSONObject track = array.getJSONObject(i);

					tracks.add(new Track(track.getString("file"), track.getString("title"),
							track.getString("description"), track.getString("trackType")));
				}

				if (!isCancelled()) {

					state = LoaderState.DONE;
				}
			}
			catch (JSONException ex) {

				throw new IOException(ex);
			}
			finally {

				if (state == LoaderState.RUNNING) {

					state = LoaderState.FAILED;
				}
			}
		}

		/**
		 * Writes the playlist with the time of saving as its timestamp.
		 */
		void save(Context context, String filename) throws IOException {

			timestamp = System.currentTimeMillis();

			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {

				JSONArray array = new JSONArray();

				for (Track track : tracks) {

					array.put(new JSONObject()
							.put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}

				// put leaves a null id, title or description out of the object, and load then
				// reads it back as an empty string.
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", id)
						.put("title", title)
						.put("description", description)
						.put("created", created)
						.put("modified", modified)
						.put("tracks", array);

				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException ex) {

				throw new IOException(ex);
			}
		}
	}

	/**
	 * Builds a playlist from another one's fields and the tracks that it adds.
	 */
	static class PlaylistExpander {

		enum ExpanderState { IDLE, RUNNING, CANCELLED, DONE }

		volatile ExpanderState state = ExpanderState.IDLE;

		private final String id;
		private final String title;

		String description;
		long created;
		long modified;
		List<Track> tracks = new ArrayList<Track>();

		PlaylistExpander(String id, String title) {

			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per index to a copy of tracks, so the playlist that they came from stays
		 * as it was. It stops when cancelled.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {

			state = ExpanderState.RUNNING;

			// Example: a source of 3 tracks and a files array of length 2 yield 5 tracks. titles,
			// descriptions and trackTypes must be at least as long as files.
			List<Track> expanded = new ArrayList<Track>(tracks);

			for (int i = 0; i < files.length && !isCancelled(); i++) {

				expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}

			tracks = expanded;

			if (!isCancelled()) {

				state = ExpanderState.DONE;
			}

			return this;
		}

		Playlist build() {

			long now = System.currentTimeMillis();

			// A created value of 0 counts as unset, so a new playlist gets the same time for
			// created and modified. modified is always the time of build.
			return new Playlist(id, title, description, (created != 0) ? created : now, now, tracks);
		}

		void cancel() {

			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {

			return state == ExpanderState.CANCELLED;
		}
	}
}
