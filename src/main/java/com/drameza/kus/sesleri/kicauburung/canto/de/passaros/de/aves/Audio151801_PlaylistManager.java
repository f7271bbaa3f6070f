/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Callers build intents with the ACTION_ and EXTRA_ keys.
 * onHandleIntent sends them to loadPlaylist or savePlaylist, or expands the playlist itself from
 * string-array resources. Each step records a PlaylistStatus in a field and in SharedPreferences,
 * so the static is...() helpers can check progress from any ContextWrapper. The loaded or expanded
 * result is kept in the static currentPlaylist, which later EXPAND and SAVE requests read, and
 * cancellation is flagged from the main thread through volatile fields.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistBuilder;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistLoader;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151801_PlaylistManager extends IntentService {
	static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager";

	// Playlist management actions
	static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	// Broadcasts sent to local receivers
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	// Intent extras use a prefix without the class number
	static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored in preferences named after the service prefix, so it lasts beyond a
	 * single service run.
	 */
	private static final String PREFS_NAME = PREFIX;
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds, the age limit used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long _1_DAY = 86400000L;

	/**
	 * Shared by every instance and caller, and set by a successful load or expansion; EXPAND and
	 * SAVE read it, so they need a prior load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; the loader is also reused for saving.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared, so it affects every request this instance handles
	 * afterwards.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio151801_PlaylistManager() {
		super("Audio151801_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default a
	 * bare load intent gets.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio151801_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a loader that is loading is marked
		// cancelled, so loadPlaylist's checks see it.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = LoaderState.CANCELLED;

		if((builder != null) && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

	/**
	 * Loads a playlist without expanding it.
	 *
	 * @param filename     The name of the file containing the playlist data.
	 * @param maxAgeMillis The maximum age of the playlist in milliseconds. Older playlists will not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// Returns null whenever the outcome is not FRESH; callers read the reason from the status
		// field.
		Playlist playlist = null;
		// This local shadows the field and is only the fallback reported for an IOException other
		// than FileNotFoundException.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

		loader = new PlaylistLoader();

		if(loader != null)
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent sees the cancelled loader
				// and records CANCELLED_LOADING.
				if(!loader.isCancelled() && !loader.isFailed()) {
					final long delta = now - loader.timestamp;

					// An age limit of 0 or less turns the check off. Example: maxAgeMillis
					// 86400000 with a timestamp two days old gives delta 172800000, so the result
					// is STALE and nothing is returned; a timestamp in the future gives a negative
					// delta and is also STALE.
					if((maxAgeMillis > 0) && ((delta < 0) || (delta > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException filenotfoundexception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException exception) {
				exception.printStackTrace();
				setStatus(status);
			}

		return playlist;
	}

	/**
	 * Get the persisted status of the service from SharedPreferences.
	 *
	 * @return The PlaylistStatus for the last Service run.
	 * @see #setStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Falls back to UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException
		// if the stored text names no constant.
		if((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 *
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file where the playlist will be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for the save, and onDestroy leaves it running
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);

			if(loader == null)
				return;

			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that read the status see the
				// final value.
				setStatus(PlaylistStatus.SAVED);

				final Intent notification = new Intent();

				notification.setAction(BROADCAST_PLAYLIST_SAVED);
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notification);

				return;
			} catch(final IOException exception) {
				exception.printStackTrace();
			}
		}

		// Reached on invalid input or when save throws an IOException; the error broadcast carries
		// the filename only when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Store the service status for later use.
	 *
	 * @see #readStatus
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first, then the preferences; commit blocks until the write is done,
		// so a readStatus call right after sees the new value.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent notification = new Intent();

		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so each caller calls setStatus before broadcastError.
		notification.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			notification.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(notification);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// The static helpers read the persisted status, so they work without a reference to a
		// running service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				// LOADING stays in place for the whole time loadPlaylist runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, _1_DAY);

				if((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation by the flag, the loader or the builder ends in
					// CANCELLED_LOADING and an error broadcast, even if a playlist was read.
					if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent notification = new Intent();

								notification.setAction(BROADCAST_PLAYLIST_LOADED);
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								notification.putExtra(EXTRA_FILENAME, filename);
								notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(notification);
							}
						} else {
							Intent notification = new Intent();

							notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the field set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							notification.putExtra(EXTRA_STATUS, status.name());
							notification.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notification);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				return;
			}

			if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist held now; if there is none, it fails at once
				// with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;

				if(playlist != null) {
					final String baseId = playlist.id;
					// All four resource ids must be supplied: a missing one reads as 0, and
					// getStringArray throws for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be set; a null filename passes the empty-string
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources resources = getResources();

						if(resources != null) {
							// The builder keeps the base playlist's id and title and adds tracks
							// from the four parallel arrays.
							builder = new PlaylistBuilder(playlist.id, playlist.title);

							if(builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] summaries = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the owner screen of the one it replaces.
								builder.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = builder.addTracks(files, titles, summaries, trackTypes).build();
							}
						}
					}

					// Checked first, so a builder cancelled from onStartCommand reports
					// CANCELLED_EXPANDING whatever build returned.
					if((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							final Intent notification = new Intent();

							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notification.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notification);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			}

			if(ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

				return;
			}

			// The cancel work was done in onStartCommand, so the queued intent has nothing left to
			// do.
			if(ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the request
	 * onHandleIntent is working on now instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null)
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null)
					loader.state = LoaderState.CANCELLED;
				if(builder != null)
					builder.cancel();
				stopSelf();
			}

		// Every intent, including cancel, is still handed to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
