package com.talmefen.Hi2Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling loading/expanding/saving of playlists.
 */
public class Audio529540_PlaylistManager extends IntentService {
    /**
     * Actions that clients can send to this service
     */

    // Load a playlist from the specified filename
    private static final String ACTION_LOAD = "com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.LOAD";
    
    // Expand the current playlist
    private static final String ACTION_EXPAND = "com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.EXPAND";
    
    // Save the current playlist to the specified filename
    private static final String ACTION_SAVE = "com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.SAVE";
    
    // Cancel the in progress load, expand, or save
    private static final String ACTION_CANCEL = "com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.CANCEL";
    
    // callback indicating a successful load
    protected static final String BROADCAST_PLAYLIST_LOADED =
            "com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // callback indicating an unsuccessful load
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Callback indicating a successful expansion
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Callback indicating a successful save
    protected static final String BROADCAST_PLAYLIST_SAVED =
            "com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Callback indicating an error
    protected static final String BROADCAST_ERROR = "com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.ERROR";
    
    /**
     * Shared preferences
     */

    // Preferences file name
    private static final String PREFERENCES_NAME = "com.talmefen.Hi2Music.Audio529540.PlaylistManager";

    // Current status
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Intent extras
     */
    
    // filename
    private static final String EXTRA_FILENAME = "com.talmefen.Hi2Music.PlaylistManager.extra.FILENAME";
    
    // playlist id
    private static final String EXTRA_PLAYLIST_ID = "com.talmefen.Hi2Music.PlaylistManager.extra.PLAYLIST_ID";
    
    // playlist status
    private static final String EXTRA_STATUS = "com.talmefen.Hi2Music.PlaylistManager.extra.STATUS";
    
    // playlist files resource id
    private static final String EXTRA_FILES_RES_ID = "com.talmefen.Hi2Music.PlaylistManager.extra.FILES_RES_ID";
    
    // playlist titles resource id
    private static final String EXTRA_TITLES_RES_ID = "com.talmefen.Hi2Music.PlaylistManager.extra.TITLES_RES_ID";
    
    // playlist descriptions resource id
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talmefen.Hi2Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    // playlist trackTypes resource id
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talmefen.Hi2Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Max age of a file
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talmefen.Hi2Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Boolean indicating whether or not to save after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talmefen.Hi2Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Fields
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * This mirrors the status stored in the preferences; setStatus() updates both.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is null until onCreate() has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The playlist is static, so it outlives this service instance and is shared within the
     * process.
     */
    private static Playlist currentPlaylist;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio529540_PlaylistManager() {
        // IntentService handles intents one at a time on a worker thread with this name.
        super("Audio529540_PlaylistManager");
    }

    /**
     * Convenience method to create an intent for the playlist manager with an action of "LOAD."
     *
     * @param context   The context to use
     * @param filename  The filename to use
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audio529540_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero accepts a file of any age. Without this extra, onHandleIntent() applies a default
        // of 24 hours.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Load a playlist, subject to a maximum age.
     *
     * @param filename The file to read
     * @param maxAgeMillisecs The maximum age of the file, or zero to accept a file of
     *                        any age. The age is in milliseconds, relative to the
     *                        playlist file's timestamp.
     *
     * @return A playlist instance, or null if the file doesn't exist, or otherwise can't
     *         be read.
     *
     * Side effect: when successful, this method calls AudioService.onPlaylistLoaded().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Now, get a new instance of PlaylistFile, and use it to load the playlist.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long current = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one returns null with ERROR_LOADING.
                if (!playlistFile.isCancelled() &&
                    (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
                    long age = current - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale. For
                    // example, with a limit of 86,400,000 ms, a file timestamped 90,000,000 ms ago
                    // is stale.
                    if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        /*
                         * Use the playlist file to populate a new Playlist instance.
                         */
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on success, and before the caller broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Retrieve the playlist status for the specified context.
     *
     * @param context The context for the query.
     *
     * @return The current playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // A missing key reports UNKNOWN, and valueOf() throws on a stored name that is not a
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return(status);
    }
    
    /**
     * Return the prefix of this service's names.
     *
     * @return The prefix string.
     */
    public static String getActionPrefix() {
        // This prefix matches the action and broadcast names but not the extras, which use a
        // different prefix.
        return("com.talmefen.Hi2Music.Audio529540.PlaylistManager.");
    }

    /**
     * Set the current playlist instance.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Save a playlist instance to a backing file in this application's private
     * data directory.
     *
     * @param playlist The instance to save.
     * @param filename The name to use for the file containing the saved playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            // A null or empty filename falls through to ERROR_SAVING and an error broadcast.
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
                        DataOutputStream out = null;
                        try {
                            // MODE_PRIVATE replaces any existing file of this name in the app's
                            // private directory.
                            out = new DataOutputStream(new BufferedOutputStream(
                                    openFileOutput(filename, MODE_PRIVATE))
                            );
                            playlistFile.write(out);
                            playlistFile.state =
                                Playlist.PlaylistFile.PlaylistFileState.COMPLETED;
                        } catch (IOException e) {
                            playlistFile.state =
                                Playlist.PlaylistFile.PlaylistFileState.FAILED;
                            // The exception is rethrown so the outer catch reaches the
                            // ERROR_SAVING path.
                            throw e;
                        } finally {
                            // If flush() or close() throws here, that exception replaces one from
                            // write(), and it also leads to ERROR_SAVING.
                            if (out != null) {
                                try {
                                    out.flush();
                                    out.close();
                                } catch (IOException e) {
                                    throw e;
                                }
                            }
                        }
                        // SAVED is set only after the stream has been closed without error.
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent);
                        // Returning here skips the error path below; every other path ends in
                        // ERROR_SAVING.
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Set the current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError() reads it. commit() writes synchronously,
        // so getStatus() sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error message.
     *
     * @param filename   The filename to include in the message (or null to omit it).
     * @param playlistId The playlist identifier to include in the message (or null
     *                   to omit it).
     *
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the field, so callers must set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Get the current playlist, or null if there isn't one yet.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if we're expanding.
     *
     * @param context   The context to use to access the shared preferences
     */
    static boolean isExpanding(ContextWrapper context) {
        return(
            getStatus(context) == PlaylistStatus.EXPANDING
        );
    }
    
    /**
     * Return true if we're loading or expanding.
     *
     * @param context   The context to use to access the shared preferences
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Return true while a load or an expansion is under way, so its broadcast is still to come.
     *
     * @param context   The context to use to access the shared preferences
     */
    static boolean isInitialized(ContextWrapper context) {
        return(isLoadingOrExpanding(context));
    }

    /**
     * Return true if the current playlist has been saved.
     *
     * @param context   The context to use to access the shared preferences
     */
    static boolean isSaved(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.SAVED);
    }

    /**
     * Return true if we're saving or expanding.
     *
     * @param context   The context to use to access the shared preferences
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        /* Local broadcasts announce the completion of the playlist
         * load, expansion, and save tasks.
         */
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the file state is left alone; otherwise an active read or write is marked
        // CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
            ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING) ||
             (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING))) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
             (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    } 
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours, 86,400,000 ms, applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 3600000 * 24
                );
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so it is reported even when a playlist was
                    // loaded.
                    if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load, and before
                        // the broadcast, so receivers see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent replacement does not change the
                // playlist being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // A missing resource id becomes 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids are required.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0
                    );
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0
                    );
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0
                    );
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0
                    );
                    String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                    );
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // reaches savePlaylist() and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (
                        ("".equals(filename)) ?
                            false : intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false
                            )
                    );
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expanding starts skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name
                            );
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The playlist metadata is copied so the expanded playlist keeps
                                // the same created, version, modified and flags values.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.created = playlist.created;
                                expander.version = playlist.version;
                                expander.modified = playlist.modified;
                                expander.flags = playlist.flags;
                                expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes
                                ).getPlaylist();
                            }
                        }
                    }
                    // Cancellation takes precedence over any expanded result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded instance; currentPlaylist is switched
                        // to it below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            /*
                             * Signal the completion of the expansion
                             * to anybody who's listening.
                             */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // before SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again only when both the playlist and the filename
                // are present.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand(). */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* A CANCEL request sets the cancelled flag, asks the playlist
         * file and playlist expander instances to stop, and stops
         * the service.
         */
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so any intent this instance handles later also reports as
            // cancelled.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service runs onDestroy(), which flags an active file or expander as
            // cancelled.
            stopSelf();
        }
        // The super call also queues this intent for onHandleIntent(), where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
