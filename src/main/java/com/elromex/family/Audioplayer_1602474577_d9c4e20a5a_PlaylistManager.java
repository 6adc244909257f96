/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread, and keeps the result in a static currentPlaylist shared with other code through static
 * accessors. Each request moves status through PlaylistStatus values that setStatus also writes to
 * private SharedPreferences, so other components can poll progress through readStatus and the is*
 * helpers without binding. Outcomes go out as local broadcasts carrying the file name, playlist id
 * or status name. EXPAND and SAVE work on currentPlaylist, so with none loaded or set they end in
 * ERROR_EXPANDING or ERROR_SAVING. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it sets a flag and aborts the active loader or expander.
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

public class Audioplayer_1602474577_d9c4e20a5a_PlaylistManager
extends IntentService
{
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save and left in place afterwards, so cancel code on the main
     * thread can reach it to set ABORT.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so LOAD and EXPAND requests
     * handled by this instance afterwards end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, before any request is handled; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and holds the last loaded or expanded
     * playlist.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1602474577_d9c4e20a5a_PlaylistManager() {
        super("Audioplayer_1602474577_d9c4e20a5a_PlaylistManager");
        // Set in memory only; the value persisted by an earlier instance stays in preferences
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Reads status at send time, so callers must set the failure status before calling; null file
     * name or id leaves that extra out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.elromex.family.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * A max age of 0 disables the staleness check in loadPlaylist, which only runs when the age is
     * above 0; without this extra onHandleIntent would default to 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.action.LOAD", null, context, Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.class);
        intent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.elromex.family.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns null on every path that does not read the file. If the loader reports failed after
     * open, the status is ERROR_LOADING; if cancelled, no status is set here, and the caller sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage == null) {
            return playlist;
        }
        PlaylistStatus errorStatus;
        try {
            // Time is taken before load, so the time spent reading does not add to the age.
            final long currentTimeMillis = System.currentTimeMillis();
            storage.load(this, fileName);
            if (!storage.isCancelled() && !storage.isFailed()) {
                // With maxAgeMillis 86400000 and a timestamp saved 90000000 ms earlier, age
                // exceeds the limit, status becomes STALE and null is returned without building
                // the playlist.
                final long age = currentTimeMillis - storage.timestamp;
                // A saved timestamp in the future also counts as stale
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch (final FileNotFoundException ex) {
            // Must stay ahead of the IOException catch: it is a subclass, and Java rejects the
            // later catch as unreachable otherwise.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (final IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.";
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and before
     * any broadcast that follows.
     */
    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * A null playlist or a null or empty name skips straight to ERROR_SAVING; an IOException falls
     * through to the same path, and only success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Needed for the EXPAND path, which arrives here with status EXPANDED; the SAVE action
            // has already set it.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.persistStatus("STATUS", status);
    }
    
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
        // A loader in a running save is not aborted here, only one doing a load.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.elromex.family.PlaylistManager.extra.FILENAME");
            // Without the extra, files older than one day (86400000 ms) are treated as stale.
            final long maxAgeMillis = intent.getLongExtra("com.elromex.family.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation can come from the flag, the loader, or an expander left cancelled by an
            // earlier EXPAND on this instance.
            if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status name is sent so
                // receivers can tell them apart.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers that call getCurrentPlaylist see the new
                // playlist.
                Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
            }
        }
        else if ("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // Kept apart from sourcePlaylist so the later error broadcasts carry the id of the
            // playlist being expanded.
            final String playlistId = sourcePlaylist.id;
            // The four string array ids come from the caller; the default 0 is passed to
            // getStringArray unchanged.
            final int filesResId = intent.getIntExtra("com.elromex.family.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.elromex.family.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.elromex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.elromex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveAsFileName = intent.getStringExtra("com.elromex.family.PlaylistManager.extra.FILENAME");
            // An empty name disables saving; a null name passes this test and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveAsFileName) && intent.getBooleanExtra("com.elromex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                return;
            }
            else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        final String[] trackFiles = resources.getStringArray(filesResId);
                        final String[] trackTitles = resources.getStringArray(titlesResId);
                        final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the source playlist; only the tracks come from
                        // the resource arrays.
                        expander.description = sourcePlaylist.description;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.author = sourcePlaylist.author;
                        expander.genre = sourcePlaylist.genre;
                        expandedPlaylist = expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build because a CANCEL from the main thread can arrive while the
            // expander is working.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which currentPlaylist becomes below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                // The save runs after PLAYLIST_EXPANDED is sent, so receivers see that broadcast
                // before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, saveAsFileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ("com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A missing file name extra gives null, which savePlaylist reports as ERROR_SAVING.
            this.savePlaylist(Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.currentPlaylist, intent.getStringExtra("com.elromex.family.PlaylistManager.extra.FILENAME"));
        }
    }
    
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent reaches the worker queue, so CANCEL takes
        // effect while another request is still running.
        if (intent != null && "com.elromex.family.Audioplayer_1602474577_d9c4e20a5a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent has no branch for its action and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
