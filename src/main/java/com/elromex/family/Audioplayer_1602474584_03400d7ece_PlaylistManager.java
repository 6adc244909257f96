/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through a PlaylistLoader and checks the file's age. EXPAND rebuilds the current playlist's
 * tracks from string-array resources, and SAVE writes the current playlist to a file. The status
 * field is assigned only in setStatus, which also commits it to private SharedPreferences so that
 * static helpers such as isLoading can read it from other components. The loaded or expanded
 * playlist is kept in a static field and handed to AudioService, while onStartCommand handles
 * cancel intents on the main thread by flagging the running loader and expander.
 */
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

public class Audioplayer_1602474584_03400d7ece_PlaylistManager extends IntentService
{

    /**
     * The only public action; SAVE, EXPAND and CANCEL below are private, so only code in this
     * class can build intents for them.
     */
    public static final String ACTION_LOAD = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.action.LOAD";

    // Used only within the Service
    private static final String ACTION_SAVE = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with the
     * local manager in this process get them; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.broadcast.ERROR";

    /**
     * Resource ids of string arrays read with getStringArray during EXPAND; a missing extra is
     * read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.elromex.family.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elromex.family.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elromex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elromex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elromex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.elromex.family.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elromex.family.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less accepts a file of any age; if the extra is absent, onHandleIntent
     * uses 86,400,000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elromex.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.elromex.family.PlaylistManager.extra.STATUS";

    /**
     * Every ACTION_ and BROADCAST_ string above begins with this prefix; the EXTRA_ keys do not.
     */
    public static final String ACTION_PREFIX = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager.";

    /**
     * Status is persisted here under the key below, so readStatus returns the last status written
     * by any instance, even one in an earlier run of the process.
     */
    private static final String PREFERENCES_NAME = "com.elromex.family.Audioplayer_1602474584_03400d7ece.PlaylistManager";
    private static final String PREFERENCES_PARAM_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance while the process lives; EXPAND and SAVE read
     * it, and LOAD, EXPAND and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;
    
    public Audioplayer_1602474584_03400d7ece_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1602474584_03400d7ece_PlaylistManager");
    }

    static Intent createLoadIntent(Context packageContext, String filename)
    {
        // An explicit component, so the intent reaches this service regardless of other receivers
        // of the action.
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1602474584_03400d7ece_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero disables the age check
        return intent;
    }

    /* Called by onHandleIntent to load a playlist from a file */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;
        // Kept in the field so that onStartCommand and onDestroy can set ABORT on it while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from the start of loading. With
                // maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age
                // exceeds the limit, status becomes STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled load no status is set here and null is returned; the caller sets
                // CANCELLED_LOADING. A failed one gives ERROR_LOADING.
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long lastModified = loader.timestamp;
                    long ageMillis = now - lastModified;
                    // A negative age, meaning a timestamp after now, also counts as STALE whenever
                    // a positive limit is set.
                    if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                    {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException fne)
            {
                // Caught before IOException, which it extends, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    // reads the last status stored in the preferences
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(PREFERENCES_PARAM_STATUS))
        {
            String statusString = preferences.getString(PREFERENCES_PARAM_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            currStatus = PlaylistStatus.valueOf(statusString);
        }
        return currStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    // called from within the Service to save the playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist, so a cancel or onDestroy
            // during the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
        }
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError leaves out null extras.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the in-memory field and the preferences in
     * step.
     */
    private void setStatus(PlaylistStatus currStatus) {
        status = currStatus;
        writeStatus(PREFERENCES_PARAM_STATUS, status);
    }

    // broadcasts a confirmation that the playlist has been saved to a file
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String paramName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(paramName, status.name());
                // commit writes synchronously, so readStatus called right afterwards from another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so that receivers can tell cancellation, such as
        // CANCELLED_LOADING, from a failure such as ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so with status EXPANDING all
     * three helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast
        // method can use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running loader unless a save is in progress, and cancel a running expander
        if(status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread and handles one intent at a time, in the order they were
        // queued.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here; the 24-hour default applies only to intents
                // built without the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // default to 24 hours
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING and an error broadcast without
                // touching the loader.
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // don't broadcast the playlist if loading has been cancelled
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Overrides any status that loadPlaylist set, including FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // if the playlist has been loaded, pass it back to the caller
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist on
                            // receipt gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                // Set first so that isLoading and isSaving report true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if(playlist != null) {
                    String currPlaylistId = playlist.id;
                    // An id of 0 is not a valid resource id, so a missing extra makes
                    // getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpansion = false;
                    // A null filename passes this check, because "".equals(null) is false; if
                    // saving was requested, savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(playlistFilename)) {
                        saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started gives CANCELLED_EXPANDING and
                    // returns without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel arriving during setTracks or
                            // build can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist, while the track
                                // list comes only from the four resource arrays.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation seen after building takes precedence over a built playlist,
                    // which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as currentPlaylist does
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast the expanded playlist before saving it, so receivers need not wait for the save
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers read the new one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the broadcast and sets SAVING and then SAVED or
                        // ERROR_SAVING, so the final status is no longer EXPANDED.
                        if(saveAfterExpansion)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever the last LOAD, EXPAND or setCurrentPlaylist stored; savePlaylist
                // reports ERROR_SAVING if it is null.
                Playlist currPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                ; // handled in onStartCommand
            }
        }
    }

    /**
     * Use this to cancel the playlist loading or expansion
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel is seen while the
        // worker thread is still busy with an earlier intent.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
                if(expander != null)
                    expander.cancel();
                // Ends the service, so onDestroy follows and flags the loader and expander again.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a cancel intent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
