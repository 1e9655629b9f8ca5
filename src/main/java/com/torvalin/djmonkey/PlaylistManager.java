/*
 * Runs as an IntentService, so LOAD, EXPAND and SAVE intents are handled one at a time on a worker
 * thread, while CANCEL is acted on at once in onStartCommand on the main thread. Each operation
 * records its progress through setStatus, which updates the field and a shared preference before
 * any broadcast goes out; the static query methods read that preference. The loaded or expanded
 * playlist lives in the static currentPlaylist, which EXPAND reads and SAVE writes to a file. The
 * loader and expander fields and the cancelled flag let onStartCommand and onDestroy reach work
 * running on the worker thread.
 */
package com.torvalin.djmonkey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts. The last status is also kept in shared
 * preferences so clients can query it.
 */
public class PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names below are all built from this value, so changing it changes
	 * every action and broadcast name.
	 */
	final static String PACKAGE_NAME = "com.torvalin.djmonkey.Audioplayer_1579567959_c2688bceaa";

	private final static String PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	final static String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";

	final static String BROADCAST_ACTION_PREFIX =
			PACKAGE_NAME + ".PlaylistManager.broadcast.";
	
	/**
	 * Only these four actions are recognised. An intent with any other action is dequeued and
	 * ignored.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private final static String ACTION_SAVE  = ACTION_PREFIX + "SAVE";
	private final static String ACTION_CANCEL  = ACTION_PREFIX + "CANCEL";

	/**
	 * LOAD answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, EXPAND with PLAYLIST_EXPANDED, and
	 * a save with PLAYLIST_SAVED. Validation failures, save errors and cancellations send ERROR
	 * instead.
	 */
	private final static String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private final static String PLAYLIST_EXPANDED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private final static String PLAYLIST_SAVED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private final static String MANAGER_ERROR  = BROADCAST_ACTION_PREFIX + "ERROR";
	private final static String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys use their own fixed root rather than PACKAGE_NAME, so senders must use these
	 * constants and not rebuild the keys from PACKAGE_NAME.
	 */
	private static final String EXTRA_PREFIX = "com.torvalin.djmonkey.PlaylistManager.extra.";

	/**
	 * LOAD reads FILENAME and MAX_AGE_MILLISECS. EXPAND reads the four resource ids, FILENAME and
	 * SAVE_AFTER_EXPANDING. SAVE reads FILENAME alone. PLAYLIST_ID and STATUS appear only on
	 * outgoing broadcasts.
	 */
	private final static String EXTRA_PLAYLIST_FILE = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Names the preferences file. STATUS_KEY is the entry this class writes there, holding the
	 * enum name of the latest status.
	 */
	private static final String PREFS_KEY = "com.torvalin.djmonkey.Audioplayer_1579567959_c2688bceaa.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and never cleared. Once a cancel arrives, every later LOAD or
	 * EXPAND in this instance that gets past its first checks ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate, which the system calls before any intent is handled, so every broadcast
	 * below can use it.
	 */
	private LocalBroadcastManager lbm;
	
	// Unit of the default maximum playlist age
	private final static TimeUnit TU_MAX_AGE = TimeUnit.DAYS;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, so the one-day default in onHandleIntent applies only to load
	 * intents built elsewhere.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// An explicit intent naming this class, so it reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);

		intent.putExtra(EXTRA_PLAYLIST_FILE, filename);

		// Zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException.
	 * After a cancellation the status is left as set before the call; a FAILED loader gives
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field before loading starts, so a CANCEL handled on the main thread in the
		// meantime can mark this loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		
		try {

			// The time is taken before loading, so time spent reading the file does not count
			// toward the age.
			long purportedTimeNow = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
				
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);

				return playlist;
			}
			
			long ageInMillis = purportedTimeNow - loader.timestamp;
			
			// A timestamp in the future (negative age) also counts as stale. With the one-day
			// default of 86,400,000 ms, a file stamped 25 hours ago is 90,000,000 ms old and is
			// rejected.
			if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
				
				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}
			
			playlist = new Playlist(loader, this);
			
			setStatus(PlaylistStatus.FRESH);

			// AudioService receives the playlist here, before onHandleIntent checks for
			// cancellation and before currentPlaylist changes.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex) {

			// Caught ahead of IOException, its superclass, so a missing file gives NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {

			ex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Statuses are stored as enum names. Renaming a PlaylistStatus constant makes valueOf throw
	 * for a value saved under the old name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		// When no status is stored, including before any operation has run, the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			
			String statusString =
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}

	/**
	 * Returns PREFIX, which both ACTION_PREFIX and BROADCAST_ACTION_PREFIX start with, so it
	 * matches actions and broadcasts alike.
	 */
	public static String getActionPrefix() { return PREFIX; }
	
	/**
	 * Lets a caller install a playlist for later EXPAND or SAVE intents without loading one from a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING. SAVED is set before
	 * the success broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the field means a later cancel or onDestroy marks this loader, not an earlier
		// one. save itself never checks the state.
		loader = new Playlist.PlaylistLoader(playlist);

		try {

			// save reports file and JSON failures alike as IOException, so one catch covers both.
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);
		}
		catch (IOException ex) {

			ex.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is written to preferences before any broadcast that follows, so receivers calling
	 * readStatus already see the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		
		status = stat;
		
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {

		Intent broadcast = new Intent();

		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);

		lbm.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus stat) {

		SharedPreferences prefs =
			getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, stat.name());

				// commit writes synchronously. This is acceptable because every caller runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();

		broadcast.setAction(MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell which operation failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// A null filename or id is left off the broadcast rather than sent as an empty extra.
		if (filename != null) broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		lbm.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}
	
	/**
	 * These queries read the preference, not the field, so they work from any context even when no
	 * instance of the service exists. A process killed mid-operation leaves the last status in
	 * place, for example LOADING.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {

		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		
		PlaylistStatus stat = readStatus(ctxt);
		
		return stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {

		PlaylistStatus stat = readStatus(ctxt);
		
		return stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {

		super.onCreate();

		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is not cancelled while a save is running, so that save continues to
		// completion.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				
				// Only an IDLE or RUNNING loader is marked, so a DONE or FAILED state stays as the
				// loader left it.
				if (loader.state == Playlist.PlaylistLoader.LoaderState.IDLE ||
						loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.IDLE ||
					expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is skipped without any status change.
		if (intent != null) {

			String act = intent.getAction();

			// Each branch sets its in-progress status first, so isLoadingOrExpanding and
			// isSavingOrExpanding report it while the work runs.
			if (ACTION_LOAD.equals(act)) {

				// LOADING is set before the filename is validated, so isLoadingOrExpanding reports
				// true right away.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE);

				// Defaults to one day when no maximum age is given
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.MILLISECONDS.convert(1, TU_MAX_AGE));

				// An empty filename never reaches loadPlaylist; it ends as ERROR_LOADING with an
				// ERROR broadcast.
				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

				// The cancelled flag can be set by onStartCommand while loadPlaylist runs, so it
				// is checked again after loading.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

					// A cancelled expander left over from an earlier EXPAND also ends this load as
					// cancelled, and currentPlaylist keeps its old value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null) {

					Intent broadcast = new Intent();

					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);
					// playlist.id is an empty string when the file had no id.
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					lbm.sendBroadcast(broadcast);
				}
				else {
				
					Intent broadcast = new Intent();

					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why loading failed, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);

					lbm.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(act)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The current playlist is read once, so the rest of the expansion works on this
				// snapshot.
				Playlist sourcePlaylist = currentPlaylist;

				Playlist playlist = null;

				if (sourcePlaylist != null) {

					String playlistId = sourcePlaylist.id;

					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean doSave = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checks only the flag, once, before the expander exists. Later cancels reach
					// the expander through onStartCommand.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);

						return;
					}
					else {

						Resources res = getResources();

						if (res != null) {
						
							// Assigned to the field before the arrays are read, so a cancel from
							// onStartCommand can reach this expander while tracks are added.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);

							String[] filePaths = res.getStringArray(filesResId);
							String[] publicTitles = res.getStringArray(titlesResId);
							String[] publicDescriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The source's list is handed over as it is. addTracks copies it
							// before adding, so sourcePlaylist keeps its tracks. Example: three
							// source tracks and two entries in each array build a playlist of
							// five.
							expander.tracks = sourcePlaylist.tracks;
							expander.created = sourcePlaylist.created;
							expander.description = sourcePlaylist.description;
							expander.modified = sourcePlaylist.modified;

							playlist = expander.addTracks(filePaths,
									publicTitles, publicDescriptions, trackTypes).build();
						}
					}

					// Cancellation takes precedence over a built playlist. In that case
					// currentPlaylist keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						// This receives the source playlist. The expanded playlist only becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						Intent broadcast = new Intent();

						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						lbm.sendBroadcast(broadcast);

						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (doSave) {

							savePlaylist(playlist, filename);
						}
					}
					else {

						// Reached when getResources returns null, so no expander was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {

					// There is no current playlist, so nothing can be expanded. The error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(act)) {

				// Set before savePlaylist, which sets SAVING again, or ERROR_SAVING when there is
				// no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(act)) {
				
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * earlier work is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intent can be null on restart of service after low memory destroy
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// The flag is set first, so the worker sees the cancel even if it has not yet created
			// a loader or expander.
			cancelled = true;
			
			if (loader != null) {
				
				// The loader has no cancel method, so its state is written directly. Its loop
				// checks the state between tracks.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				
				expander.cancel();
			}

			// Stopping leads to onDestroy, which also cancels a loader or expander that is still
			// running.
			stopSelf();
		}

		// The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
