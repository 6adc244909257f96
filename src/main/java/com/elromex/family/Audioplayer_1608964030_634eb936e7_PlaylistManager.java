package com.elromex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs the communication with the data store so as not to slow
 * down the UI thread.
 * This IntentService receives intents for three different operations:
 * <ul>
 *     <li>LOAD: loads a playlist file.</li>
 *     <li>SAVE: saves a playlist of tracks to a file.</li>
 *     <li>EXPAND: expands the current playlist into
 *     a full playlist featuring track files, titles and other data.</li>
 * </ul>
 * A CANCEL intent stops the operations in progress.
 * Several extra parameters are used to pass information about the operation to be performed,
 * such as the name of the file containing the playlist, or the resource
 * ids of the arrays of strings specifying files, titles, descriptions and types of each track.
 * <p/>
 * If the operation is successful, it just replies with a broadcast of either
 * {@code INTENT_PLAYLIST_LOADED}, {@code INTENT_PLAYLIST_EXPANDED} or {@code INTENT_PLAYLIST_SAVED}.
 * When a file could not be loaded, {@code INTENT_PLAYLIST_NOT_LOADED} is broadcasted.
 * Whenever an error occurs, the {@code INTENT_PLAYLIST_MANAGER_ERROR} is broadcasted.
 * The current status is also kept in the shared preferences, read and written
 * by this and other components in the application.
 */
public class Audioplayer_1608964030_634eb936e7_PlaylistManager extends IntentService {



    /**
     * The current playlist.
     * This is updated whenever it has been successfully loaded
     * or expanded, while {@code INTENT_PLAYLIST_LOADED} or
     * {@code INTENT_PLAYLIST_EXPANDED} are broadcasted,
     * and can be accessed by other components calling {@link #getCurrentPlaylist()}.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A reference to the {@link Playlist} being loaded or saved in the background.
     **/
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * A reference to the {@link Playlist} being expanded in the background.
     **/
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * If {@code true} the processes that can be long-lasting are cancelled, this is
     * {@link #loadPlaylist(String, long)} at the moment.
     **/
    private volatile boolean cancelled = false;

    /**
     * The current status of the manager.
     **/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent. Every broadcast in this
     * class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all action and broadcast names. getActionPrefix() exposes it, so receivers can
     * build the same broadcast names.
     */
    private static final String
            ACTION_PREFIX = "com.elromex.family.Audioplayer_1608964030_634eb936e7.PlaylistManager.";

    private static final String
            // intent actions
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD", ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", ACTION_SAVE = ACTION_PREFIX + "action.SAVE"
                    , ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"
    ;
    private static final String
            INTENT_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", INTENT_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"
            , INTENT_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"
            , INTENT_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"
            , INTENT_PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR"
    ;
    /**
     * The extras use their own prefix, not ACTION_PREFIX. The "STATUS" extra of the error and
     * not-loaded broadcasts is built from this prefix too.
     */
    private static final String
            // intent extras
            EXTRA_PREFIX = "com.elromex.family.PlaylistManager.extra."
            , EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME", EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"
            , EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"
            , EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID", EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"
            , EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"
            , EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"
    ;
    /**
     * The status is stored under PREF_STATUS as the enum constant's name. Renaming a
     * PlaylistStatus constant makes readStatus throw on a value stored earlier.
     */
    private static final String
            PREFS_NAME = "com.elromex.family.Audioplayer_1608964030_634eb936e7.PlaylistManager",
            PREF_STATUS = "STATUS"
    ;



    /**
     * Keeps the field and the stored preference in step. The field feeds the "STATUS" broadcast
     * extra, and other components read the preference through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * The current status name goes into the broadcast, so call setStatus first for the receiver to
     * learn the kind of failure. The file and playlist id are added only when non-null.
     */
    private void broadcastError(String file, String pid) {
        Intent i = new Intent();
        i.setAction(INTENT_PLAYLIST_MANAGER_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX+"STATUS", status.name());
        if (file != null) i.putExtra(EXTRA_FILENAME, file);
        if (pid != null) i.putExtra(EXTRA_PLAYLIST_ID, pid);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() blocks until the value is written. setStatus is only called from onHandleIntent,
     * which runs on the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!= null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Checks whether the {@link #PREF_STATUS} has been read as
     * {@code EXPANDING} status.
     * @param context an instance of {@code ContextWrapper} used to call back
     *                {@link #readStatus(ContextWrapper)}.
     * @return {@code true} if and only if the PREF_STATUS is {@code EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the {@link #PREF_STATUS} has been read as
     * {@code LOADING} or {@code EXPANDING} status.
     * @param context an instance of {@code ContextWrapper} used to call back
     *                {@link #readStatus(ContextWrapper)}.
     * @return {@code true} if and only if the PREF_STATUS is {@code LOADING} or {@code EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the {@link #PREF_STATUS} has been read as
     * {@code SAVING} or {@code EXPANDING} status.
     * @param context an instance of {@code ContextWrapper} used to call back
     *                {@link #readStatus(ContextWrapper)}.
     * @return {@code true} if and only if the PREF_STATUS is {@code SAVING} or {@code EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Static, so it is shared across service instances. onHandleIntent also replaces it after a
     * successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1608964030_634eb936e7_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * Creates an IntentService. Invoked by the Android OS as needed to deliver intents to this service.
     */
    public Audioplayer_1608964030_634eb936e7_PlaylistManager() {
        // sets name for the worker thread
        super("Audioplayer_1608964030_634eb936e7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Aborts a load or save still in progress when the service goes away. While the status is
        // SAVING the loader is left alone, so a running save is not cut short.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
        }
        // Only an expander that is pending or running is cancelled. A finished one is left as it
        // is.
        if ((playlistExpander != null)
                // the following syntax does NOT throw a NPE if playlistExpander is null
                && ((playlistExpander.isPending() || playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * For a load request it calls the {@link #loadPlaylist(String, long) loadPlaylist}
     * method, and multicasts the received playlist (if any)
     * using the INTENT_PLAYLIST_LOADED intent or INTENT_PLAYLIST_NOT_LOADED, whichever
     * relevant.
     *
     * @param intent The intent to handle which, if processed, will perform the operations
     *               described in the corresponding methods of this service and will
     *               broadcast the relevant intents to report the neutral, successful or error
     *               conditions arisen.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // being read.
            if (ACTION_LOAD.equals(action)) {
                // extract extra parameters (for ACTION_LOAD)
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // if any file path was passed, load the specified playlist file
                if (filename != null && ! "".equals(filename)) {
                    // perform loading of the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // determines if playlist has been actually loaded or
                    // it was not loaded because could not be loaded at all,
                    // was stale, or the loading was cancelled
                    if (! cancelled && (playlistFile == null || ! playlistFile.isCancelled()) &&
                            ! (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Reached only when no cancellation was seen on the flag, on the loader,
                        // or on an expander left from an earlier expand request.
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(INTENT_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before broadcasting, so receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            Audioplayer_1608964030_634eb936e7_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            // A null playlist leaves the status set by loadPlaylist: NOT_FOUND,
                            // STALE or ERROR_LOADING. The "STATUS" extra tells receivers which case
                            // occurred.
                            Intent i = new Intent();
                            i.setAction(INTENT_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // cancelled loading (including expanding)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // error loading from incorrect file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and the other checks report it for the
                // whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // get the current playlist
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Stays null when resources or the expander are unavailable, which leads to
                // ERROR_EXPANDING below.
                Playlist expandedPlaylist = null;
                String pid = playlist.id;
                // extract extra parameters (for ACTION_EXPAND)
                final int resIdTrackFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        resIdTrackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        resIdTrackDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
                ;
                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag. A null filename passes this
                // test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = (! "".equals(saveAsFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                } else if (playlist != null) {
                    // access resources to retrieve titles, files, etc.
                    final Resources r = getResources();
                    if (r != null) {
                        // A new expander is made per request. This field is what onStartCommand
                        // and onDestroy cancel.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // Each resource id defaults to 0 when its extra is missing. 0 is never
                            // a valid resource id, so getStringArray throws
                            // Resources.NotFoundException.
                            final String[] trackFiles = r.getStringArray(resIdTrackFiles),
                                    trackTitles = r.getStringArray(resIdTrackTitles),
                                    trackDescriptions = r.getStringArray(resIdTrackDescriptions),
                                    trackTypes = r.getStringArray(resIdTrackTypes);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.genre = playlist.genre;
                            expandedPlaylist = playlistExpander
                                    .setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked before success. A cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (playlistExpander != null && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, as currentPlaylist does below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(INTENT_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error. The final status is SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveAsFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If none is set, savePlaylist broadcasts
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // get the current playlist
                final Playlist playlist = currentPlaylist;
                // extract extra parameters (for ACTION_SAVE)
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a previously serialized playlist.
     * If the loading has been successful, the newly loaded playlist is returned.
     * Otherwise, {@code null} is returned.
     *
     * @param file the pathname of the file the playlist is read from.
     * @param maxAgeMillis the maximum age of the file for the playlist to be considered fresh,
     *                     no limit if not positive.
     * @return a reference to the newly created playlist if playlist loading has succeeded,
     * {@code null} otherwise.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        // Returns null on cancel, failure, a stale file or an exception. The caller tells these
        // apart by the status and the cancellation flags.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, file);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // comparison only holds when playlistFile has actually been loaded
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms before
                    // now give STALE. A timestamp later than now gives a negative age and is also
                    // STALE, unless maxAgeMillis is 0 or less.
                    final long age = now - playlistFile.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notifies the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // error management is delegated to the calling code
            }  catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // error management is delegated to the calling code
            }
        }

        return playlist;
    }

    /**
     * Saves the specified playlist to the specified file, and if the operation
     * is successful, it broadcasts an INTENT_PLAYLIST_SAVED intent for the
     * playlist being saved.
     * The filename of the file saved is also set as extra of the Intent using the constant
     * EXTRA_FILENAME.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to save playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so a CANCEL or onDestroy arriving now acts on this save.
            playlistFile =  new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast only when save returned without an IOException.
                    broadcastPlaylistSaved(filename);
                    return; // successful case
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // unsuccessful case
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(INTENT_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Called by the system every time a client starts the service by calling
     * {@link android.content.Context#startService(android.content.Intent)}, passing
     * the arguments supplied by the client. A cancel request is handled here at once,
     * before the intent is queued for the worker thread.
     *
     * @param intent  The {@code Intent} supplied to
     *                {@link android.content.Context#startService(android.content.Intent)}.
     *                The {@code Intent} is used to pass all relevant parameters associated to
     *                the operation to be performed by this service.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs requests one at a time.
            // A CANCEL queued behind a long load would otherwise be seen only after that load
            // ends.
            if (ACTION_CANCEL.equals(action)) {
                // the service must be stopped even if the process loadPlaylist has not finished yet
                cancelled = true;
                // try and cancel any operations that might be in progress
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }

        }
        // Also passed on for CANCEL, so the intent is still queued and reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Creates an {@code Intent} for loading the playlist stored
     * into the specified file.
     * @param context the context the intent is created for.
     * @param filename the name of the file the playlist is read from.
     * @return The intent to be sent by clients in order to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check, so a load started with this intent is
        // never reported STALE.
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1608964030_634eb936e7_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

}
