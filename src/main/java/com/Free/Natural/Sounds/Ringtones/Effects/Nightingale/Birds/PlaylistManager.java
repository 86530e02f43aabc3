/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static isExpanding-style queries can read it
 * from any context. The playlist is held in a static field: a load or setCurrentPlaylist must come
 * first, and expand and save then work on that playlist. A cancel request is handled on the main
 * thread in onStartCommand, where it sets flags and cancels the store and expander that the worker
 * checks between steps.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Playlist.PlaylistExpander;
import com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Playlist.PlaylistExpander.ExpanderState;
import com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Playlist.PlaylistStore;
import com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Request actions for onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
	 */
	public static final String ACTION_LOAD =
            "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
            "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
            "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts are sent with CATEGORY_DEFAULT through the local broadcast manager, so
	 * only receivers in this process that are registered for these actions get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extra holding the playlist id in loaded and expanded broadcasts, and in error broadcasts
	 * raised during an expand.
	 */
	public static final String PLAYLIST_ID =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.ERROR";
	/**
	 * Action of the broadcast sent by savePlaylist after a save succeeds.
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Int ids of string-array resources that the expand step reads; a missing extra comes back as
	 * 0, so callers need to supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving happens only when this flag is true and the expanded playlist reaches the EXPANDED
	 * state.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file where the status is persisted under the STATUS key.
     */
    private static final String PREFS_NAME =
            "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Carries the status name in error and not-loaded broadcasts, so a receiver can tell which
     * failure occurred.
     */
    private static final String EXTRA_STATUS =
            "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.STATUS";

	/**
	 * The same extra names the file in request intents and in the broadcasts that answer them.
	 */
	private static final String FILENAME =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age for a load; 0 turns off the staleness check and an absent extra means
	 * 86,400,000 ms, which is 24 hours.
	 */
	private static final String MAX_AGE_MILLISECS =
			"com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Only set to true, by a cancel request, and never reset in this code, so later requests to
	 * the same service instance also see the cancellation.
	 */
	private volatile boolean cancelled;
	// Broadcast manager used to broadcast the results of the playlist operations
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives a single service instance and is shared by the load, expand
	 * and save requests.
	 */
	private static Playlist currentPlaylist;

	public PlaylistManager() {
		super("Audioplayer_1600128400_29b6f2c0e2_PlaylistManager");
		// The status starts as UNKNOWN only in memory; nothing is written to preferences until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a load request with a maximum age of 0, so loadPlaylist accepts the stored playlist
	 * whatever its timestamp.
	 */
	static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private volatile PlaylistStatus status;

	/**
	 * Returns the loaded playlist or null. If the store is cancelled or does not finish, null
	 * comes back without a new status, so the caller's LOADING status stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        store = new PlaylistStore();
        if (store != null) {
            try {
            	// The time is taken before loading, so the time spent reading the file does not
            	// count toward the age.
            	long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.state != StoreState.DONE) {
                    return null;
                }
                // older than the maximum age: the stored playlist is stale
				if (maxAgeMillisecs > 0L) {
					// Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
					// earlier, the age is over the limit and the result is STALE; a timestamp in
					// the future gives a negative age and is also STALE.
					long age = now - store.timestamp;
					if (age < 0L || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				Playlist p = new Playlist(store, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts the result.
				AudioService.playlistLoaded(p);
				return p;
            } catch( FileNotFoundException ex ) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return null;
	}

	/**
	 * Reads the last persisted status, so the result is valid outside the service. With no stored
	 * key it returns UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Returns the leading text shared by every ACTION_ constant, up to and including the dot after
	 * PlaylistManager.
	 */
	public static String getPrefix() {
		return "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.";
	}

	/**
	 * Lets other code install the playlist that later expand and save requests act on, without a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes from SAVING to SAVED, or to ERROR_SAVING on an I/O error, with a
	 * matching broadcast in each case.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            // objecte invàlid: end
            setStatus(PlaylistStatus.ERROR_SAVING);
            // envia broadcast d'error
            broadcastError(filename, null);
            return;
        }
		// actualitza l'estat
		setStatus(PlaylistStatus.SAVING);
		// crea un registre per poder guardar
		store = new PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The in-memory copy feeds the broadcasts, and the persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String name, PlaylistStatus status) {
		// desa l'estat en els shared prefs
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and a readStatus call made afterward sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error's cause is told apart only by the status name, so setStatus has to run before
		// this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the current playlist if it has been created, otherwise null.
     * @return The current playlist.
     */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * Returns whether the playlist manager service's status indicates that it is
	 * expanding a playlist.
	 * @param c - Any context component.
	 * @return True if the manager status is EXPANDING.
     */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager service's status indicates that it is
	 * loading or expanding a playlist.
	 * @param c - Any context component.
	 * @return True if the manager status is either LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager service's status indicates that it is
	 * saving or expanding a playlist.
	 * @param c - Any context component.
	 * @return True if the manager status is either SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
		// Set up before any request is handled; every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // if loading or saving, cancel the operation
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.state == StoreState.LOADING || store.state == StoreState.SAVING) {
                store.state = StoreState.CANCELLED;
            }
        }
        if (expander != null) {
			if (expander.state == ExpanderState.RUNNING ||
					expander.state == ExpanderState.PENDING) {
				expander.cancel();
            }
        }
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // The 24-hour default applies only to intents built without the extra; newLoadIntent
            // always sets 0.
            long ttl = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist p = loadPlaylist(filename, ttl);

                // A cancellation overrides the load result: even a loaded playlist is reported as
                // CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if(cancelled || (store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {
                    if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = p;
						broadcast.putExtra(FILENAME, filename);
						broadcast.putExtra(PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcast);
                    } else {
						// Broadcast playlist not loaded
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the store stopped without finishing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
                    }
                }
                
            } else {
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			if (p != null) {
	            Playlist playList = null;
				// The id is kept so that failure broadcasts after the expansion can still name the
				// playlist.
				String playlistId = p.id;
				int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// A null filename still makes doSave true when the flag is set, because only the
				// empty string is excluded; savePlaylist then rejects it and reports ERROR_SAVING.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

	            // The cancel flag is checked before any work starts; on this path the expander is
	            // never created.
	            if(cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);

	            } else {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field so that onStartCommand and onDestroy
						// can cancel it while addTracks runs; it takes its source, directories and
						// playlist id from the current playlist.
						expander = new PlaylistExpander(p.id, p.tracks);
                        if (expander != null) {
	                        String[] files = res.getStringArray(filesResId);
                            String[] names = res.getStringArray(titlesResId);
                            String[] desc = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
							expander.source = p.source;
							expander.filesDir = p.filesDir;
							expander.playlistId = p.playlistId;
                            expander.baseDir = p.baseDir;
							playList = expander.addTracks(files, names, desc, types).build();
                        }
                    }
	            }

	            // check cancellation again
				if(expander != null && expander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	                
	            } else {
	                if (playList != null) {
	                    // The order is: notify AudioService, replace currentPlaylist, broadcast
	                    // EXPANDED, then save if requested. Receivers therefore hear of the
	                    // expansion before the save's status changes.
	                    setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playList);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playList;
						broadcast.putExtra(PLAYLIST_ID, playList.id);
						broadcastManager.sendBroadcast(broadcast);

						// save to the specified filename
	                    if (doSave) {
	                        savePlaylist(playList, filename);
	                    }

	                } else {
	                    // Reached when getResources returned null, or when the expansion built no
	                    // playlist.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	                }
	            }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist under the given name; savePlaylist handles a null playlist or
            // a bad filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(p, filename);

        } else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker's queue, so a cancel takes
        // effect while an earlier request is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals(action)) {
                //cancel the thread
                cancelled = true;
                // Unlike onDestroy, this marks the store cancelled even during a save.
                if( store != null ) {
                    // force a cancel in the store as well, in case the thread still doesn't know
                    store.state = PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued; when its turn comes,
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
