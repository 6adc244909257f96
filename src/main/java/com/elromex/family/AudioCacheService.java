/*
 * Holds one current AudioCacheMap of audio items keyed by source URI and drives helper services to
 * download, save, load and update it, turning each reply into an AudioCache local broadcast.
 * Requests come through onStartCommand actions or the public methods; downloads go to
 * FileDownloader, and its DOWNLOADED replies for a cache that is not current go on to
 * AudioCacheUpdater. Saves and loads are tracked by savingFilename and loadingFilename, which
 * their receivers clear. The service stays in the foreground while activeDownloadCount is above
 * zero, then saves if changed. Maps reach the saver and loader through a static registry keyed by
 * name.
 */
package com.elromex.family;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a ServiceBinder wrapping this instance from onBind; the public final item
 * methods are the ones they call, and each one checks audioCache for null because onDestroy clears
 * it.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the cache whose save is in flight, or empty. startSaver skips a second request for
     * the same name, and saver replies naming anything else are dropped: starting a save for "b"
     * while "a" is saving overwrites this with "b", so the reply for "a" is then ignored.
     */
    private String savingFilename;
    /**
     * Name of the cache whose plain load is in flight, or empty; loadCache skips a repeat of the
     * same name. Merge loads started by preloadItem do not set or check it.
     */
    private String loadingFilename;
    /**
     * A cache name to load once the running save ends; each saver reply loads it and empties it,
     * and loadCache empties it when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Name that audioCache is saved and registered under; set only by switchCache. SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent carries no name, and downloader replies compare
     * their echoed cache name against it.
     */
    private String currentCacheName = "";

    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusListener;
    /**
     * Static, so the registry outlives a destroyed instance and is shared by every instance in the
     * process. It is a ConcurrentHashMap, which rejects null values, so registerCache removes the
     * entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Source URIs whose download has been started or reported as running and whose final reply has
     * not yet been handled. It is set back to null once emptied, so every reader checks for null
     * first.
     */
    private Set<String> pendingFiles;
    /**
     * Incremented once per download started by startDownload and decremented by final replies for
     * pending or current-cache downloads; every decrement site clamps it at zero, so surplus
     * replies cannot push it negative.
     */
    private int activeDownloadCount;

    /**
     * Size handed to every AudioCacheMap this service creates, in the field initializer,
     * switchCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Uses one fixed notification id, so each call replaces the same foreground notification
     * rather than adding another, while the counter still rises once per call.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name does nothing. A non-null cache replaces any map already under the name;
     * a null cache unregisters it. The registry is created on first use.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(name, cache);
                } else {
                    audioCaches.remove(name);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * no map is under that name.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && audioCaches != null) {
            return audioCaches.get(name);
        }
        return null;
    }

    /**
     * Static because it takes its context as a parameter. The flag lives in the private
     * "AudioCacheService" preferences under "notfound_" plus the name, and preloadItem reads the
     * same key to skip that name. apply writes to disk asynchronously, but later reads in this
     * process already see the value.
     */
    private static void markNotFound(Context c, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs =
                    c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + name;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map. The map is registered under the name before the saver
     * starts, so the saver can look it up there by the name it is given.
     */
    private void startSaver(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0 && cache != null) {
            // A save already running for this name makes the request a no-op; changes stamped
            // after that save's TIMESTAMP still count as unsaved once it replies, so the next
            // saveIfChanged picks them up.
            if (!name.equals(savingFilename)) {
                Intent startIntent =
                        new Intent(this, AudioCacheSaver.class);
                registerCache(name, cache);
                startIntent.putExtra("com.elromex.family.extra.FILENAME", name);
                // The saver hands this back with SAVED: changes made after it are still unsaved.
                startIntent.putExtra("com.elromex.family.extra.TIMESTAMP", System.currentTimeMillis());
                savingFilename = name;
                // Started as a foreground service so it may start while the app is in the
                // background; on Android 8 and later the saver must then call startForeground
                // itself within the platform's time limit.
                ContextCompat.startForegroundService(this, startIntent);
            }
        }
    }

    /**
     * When no map is registered under the name, a placeholder is created, registered and filled
     * later by the loader; with transfer true it starts with the current items. When a map exists,
     * it is rebound to this service's listeners, and with transfer true the current items are
     * merged into it before it becomes current.
     */
    private void switchCache(String name, boolean transfer) {
        // Looked up in the static registry, so a map registered earlier under this name, by
        // selectCache or by startSaver, is reused rather than loaded again.
        AudioCacheMap newCache = getCache(name);
        if (newCache == null) {
            // The placeholder gets cacheListener for deletes here; its status listener is attached
            // below only after any merge, so merged items do not each fire a status broadcast
            // through it.
            newCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            if (transfer && audioCache != null) {
                newCache.mergeFrom(audioCache);
            }
            audioCache = newCache;
            audioCache.statusListener = cacheStatusListener;
            registerCache(name, audioCache);
            // The loader replies later through AudioCacheLoaderReceiver, which calls switchCache
            // again for this name once it matches currentCacheName set below.
            loadCache(name);
        } else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = cacheStatusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (transfer && audioCache != null && newCache != audioCache) {
                newCache.mergeFrom(audioCache);
            }
            audioCache = newCache;
        }
        // Set last, but before any loader reply can be handled, since LocalBroadcastManager
        // delivers those replies later on the main thread.
        currentCacheName = name;
    }

    /**
     * Saves under currentCacheName; when that name is empty, startSaver does nothing and the
     * change stays pending.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentCacheName, audioCache);
        }
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the item cached with its file present;
     * it carries the same FROM_URI and TO_PATH extras.
     */
    private void broadcastAlreadyInCache(String key, String file) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FROM_URI", key);
        intent.putExtra("com.elromex.family.extra.TO_PATH", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * lastChangeTime moves on every status change and load; lastSaveTime only on a SAVED reply, to
     * the time that save was started.
     * Equal millisecond stamps count as unchanged.
     */
    private boolean isChangedSinceSave() {
        // Example: a status change stamped at 5000 ms after a save started at 4000 ms gives 5000 >
        // 4000, so the cache counts as changed even if the save already replied SAVED.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; callers set only the fields they change, such as content text or
     * progress, so the other fields keep their last values across builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context appContext = getApplicationContext();
            String title = getString(R.string.status_downloading);
            notificationBuilder =
                    new NotificationCompat.Builder(appContext,
                            "audio_cache")
                            .setContentTitle(title)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves unconditionally, unlike saveIfChanged, and under the given name even when it differs
     * from currentCacheName.
     */
    private void saveCache(String name) {
        startSaver(name, audioCache);
    }

    /**
     * ArraySet ignores duplicates, so a URI added by startDownload and again by a DOWNLOADING
     * reply stays one entry.
     */
    private void addPendingFile(String from) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(from);
    }

    /**
     * Package-private so it can be called from inside this class's receivers. A null or empty
     * name, or one whose load is already running, does nothing.
     */
    final void loadCache(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFilename)) {
            Intent startIntent =
                    new Intent(this, AudioCacheLoader.class);
            startIntent.putExtra("com.elromex.family.extra.FILENAME", name);
            loadingFilename = name;
            startService(startIntent);
            // Loading the queued name now empties the queue, so the next saver reply does not
            // start the same load a second time.
            if (name.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Called by AudioCacheMap with the key, the file and whether deleting it worked; success
     * becomes a DELETED broadcast, failure an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.DeleteListener cacheListener =
            (key, file, deleted) -> {
                if (deleted) {
                    broadcastDeleted(key, file);
                } else {
                    String errorMessage = getString(
                            R.string.unable_to_delete_file, file);
                    broadcastErrorMessage(key, errorMessage);
                }
            };

    /**
     * Field initializers run in textual order, so cacheListener above is already assigned when
     * this map receives it.
     */
    private AudioCacheMap audioCache =
            new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Each item status change stamps lastChangeTime, which is what makes isChangedSinceSave true,
     * then broadcasts STATUS_CHANGE and forwards to statusListener when one is set.
     */
    private StatusListener cacheStatusListener =
            (k, s) -> {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(k, s);
                if (statusListener != null)
                    statusListener.onStatusChanged(k, s);
            };

    /**
     * These setters only delegate to the current map and do nothing once onDestroy has set
     * audioCache to null.
     */
    public final void setItemProgress(String k, int pct) {
        if (audioCache != null)
            audioCache.setProgress(k, pct);
    }

    public final void setItemProgressState(String k, int pct, CacheItem.CacheState s) {
        if (audioCache != null)
            audioCache.setProgressAndState(k, pct, s);
    }

    public final void setItemState(String k, CacheItem.CacheState s) {
        if (audioCache != null)
            audioCache.setState(k, s);
    }

    /**
     * Also used by the updater receiver, so clients get DOWNLOADED for both current-cache and
     * other-cache downloads.
     */
    final void broadcastDownloaded(String key, String file) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FROM_URI", key);
        intent.putExtra("com.elromex.family.extra.TO_PATH", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String k, boolean audioFile) {
        if (audioCache != null)
            audioCache.setDownloaded(k, audioFile);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false for an empty URI, no map, or no connectivity.
     */
    public final boolean startDownload(String from, boolean overwrite,
                              boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first so a second request for a running download neither restarts it nor raises
        // activeDownloadCount; a null URI is never pending and falls through to the next check.
        if (isPendingFile(from)) {
            return true;
        }

        if (from == null || from.length() <= 0)
            return false;

        if (audioCache == null)
            return false;

        // A cached entry whose file has gone from disk falls through and is downloaded again; with
        // overwrite true the cache is not consulted at all.
        if (!overwrite && audioCache.isCached(from)) {
            String file = audioCache.getPath(from);
            File currentFile = new File(file);
            if (currentFile.exists()) {
                audioCache.setState(from, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(from, file);
                return true;
            }
        }

        if (!ConnectivityChecker.isAvailable())
            return false;

        // Counted only for a download that is started, since only its reply releases the count.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raises activeDownloadCount; the final DOWNLOADED, CANCELLED or ERROR reply for this URI,
        // or the updater reply for another cache, lowers it again.
        startForegroundNotification(notification);

        audioCache.setState(from, CacheItem.CacheState.QUEUED);

        // The directory must exist before the downloader writes there; mkdirs returns false when
        // it already exists, which is ignored.
        File cacheDir = new File(audioCache.getDirectory());
        cacheDir.mkdirs();
        // createPath builds the target path for this URI and setPath stores it, so getPath below
        // and later lookups return the same path.
        String file = audioCache.createPath(from);
        audioCache.setPath(from, file);

        Intent startIntent =
                new Intent(this, FileDownloader.class);
        startIntent.putExtra("com.elromex.family.extra.FROM_URI", from);
        String currentStorage = audioCache.getPath(from);
        startIntent.putExtra("com.elromex.family.extra.TO_PATH", currentStorage);
        startIntent.putExtra("com.elromex.family.extra.ACCEPT_HEADER", "audio/*");
        startIntent.putExtra("com.elromex.family.extra.AUTOPLAY", autoplay);
        // The downloader's replies carry this name back, and FileDownloaderReceiver compares it
        // with currentCacheName to tell whether the download still belongs to the current cache
        // after a switch.
        String cacheFilename = currentCacheName;
        startIntent.putExtra("com.elromex.family.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        startIntent.putExtra("com.elromex.family.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            startIntent.putExtra("com.elromex.family.extra.AUTOPLAY_INTENT", autoplayIntent);
        startIntent.putExtra("com.elromex.family.extra.OVERWRITE", false);
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("text/html");

        startIntent.putStringArrayListExtra("com.elromex.family.extra.UNACCEPTABLE_MIME_TYPES", exclude);

        startService(startIntent);

        // Added after the service is started; both run on the main thread, so no reply can be
        // handled between them.
        addPendingFile(from);
        return true;
    }

    /**
     * Returns the empty string once audioCache has been cleared by onDestroy.
     */
    public final String getCacheDirectory() {
        if (audioCache != null)
            return audioCache.getDirectory();
        return "";
    }

    final void broadcastDeleted(String key, String file) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FROM_URI", key);
        intent.putExtra("com.elromex.family.extra.TO_PATH", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant's name and FILE carries the item key, not a path; receivers
     * must turn the name back into a CacheState themselves.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState s) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.STATUS", s.name());
        intent.putExtra("com.elromex.family.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty here, unlike broadcastErrorMessage, so receivers cannot tie this error to a
     * particular item.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to merge the named cache file into the current one. Names flagged by
     * markNotFound are skipped, as is the current name; loadingFilename is not touched, so this
     * can run alongside a plain load.
     */
    public final void preloadItem(String targetName) {
        if (targetName.length() > 0) {
            boolean notFound = false;
            int len = targetName.length();
            if (len > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    final String key = "notfound_" + targetName;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            if (!notFound) {
                if (!targetName.equals(currentCacheName)) {
                    Intent startIntent =
                            new Intent(this, AudioCacheLoader.class);
                    startIntent.putExtra("com.elromex.family.extra.FILENAME", targetName);
                    // With this flag the LOADED reply merges the current items into the loaded
                    // map, makes it current and deletes its file, and a FILE_NOT_FOUND reply flags
                    // the name so later calls skip it.
                    startIntent.putExtra("com.elromex.family.extra.MERGE_AND_DELETE", true);
                    startService(startIntent);
                }
            }
        }
    }

    /**
     * Used for delete failures; FILE names the item key so receivers can tell which item failed.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elromex.family.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Three cases: the same name does nothing; with no current name the items gathered so far move
     * into the new cache; otherwise the current map is saved under its old name first. Example:
     * current "a", select "b" registers and saves the map as "a", then switches to "b" with no
     * transfer.
     */
    public final void selectCache(String targetName) {
        if (targetName.length() > 0) {
            if (audioCache != null) {
                if (targetName.equals(currentCacheName))
                    return;
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    switchCache(targetName, true);
                    return;
                }
                // Registering keeps the old map findable, so selecting "a" again later reuses it
                // through getCache instead of loading it from disk.
                registerCache(currentCacheName, audioCache);
                saveCache(currentCacheName);
            }
            // Also reached when audioCache is null, switching with no save and no transfer.
            switchCache(targetName, false);
        }
    }

    /**
     * Replies whose name differs from savingFilename are stale and ignored. Every outcome frees
     * the saver slot and starts any queued load, but only SAVED advances lastSaveTime, to the time
     * the save was started, so after a cancel or error the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();

            if ("com.elromex.family.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = i.getStringExtra("com.elromex.family.extra.FILENAME");
                if (name != null && name.equals(savingFilename)) {
                    // A reply without TIMESTAMP sets lastSaveTime to 0, so any recorded change
                    // still counts as unsaved.
                    lastSaveTime = i.getLongExtra("com.elromex.family.extra.TIMESTAMP", 0);
                    broadcastSaved(name);
                    savingFilename = "";
                    // The queued load waits until the saver is free, and each of the three
                    // outcomes below releases it the same way.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elromex.family.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String name =
                        i.getStringExtra("com.elromex.family.extra.FILENAME");
                if (name != null && name.equals(savingFilename)) {
                    broadcastCancelled(name);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elromex.family.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String name = i.getStringExtra("com.elromex.family.extra.FILENAME");
                if (name != null && name.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. LOADED takes one of two paths depending on
     * MERGE_AND_DELETE: a merge from preloadItem, or a plain load of the current cache; the other
     * replies release loadingFilename only when they name the load in flight, and merge failures
     * send no error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();

            if ("com.elromex.family.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String name = i.getStringExtra("com.elromex.family.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete =
                            i.getBooleanExtra("com.elromex.family.extra.MERGE_AND_DELETE",
                                    false);
                    if (mergeAndDelete) {
                        // A merge naming the current cache is ignored, since merging a cache into
                        // itself would then delete its own file.
                        if (name != null && name.length() > 0 && !name.equals(currentCacheName)) {
                            // The loaded map is looked up from the registry by name; if none is
                            // registered there, the reply is dropped.
                            AudioCacheMap cache = getCache(name);
                            if (cache != null) {
                                // Rebinding the listeners makes deletes and status changes in the
                                // loaded map reach this service, as they do for the map it
                                // replaces.
                                cache.deleteListener = cacheListener;
                                cache.statusListener = cacheStatusListener;
                                // The current items go into the loaded map, and that combined map
                                // becomes current and is registered under the current name, so
                                // nothing gathered so far is lost.
                                if (cache != audioCache && audioCache != null) {
                                    cache.mergeFrom(audioCache);
                                }
                                audioCache = cache;
                                registerCache(currentCacheName, audioCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the merged file there is deleted on a
                                // background task.
                                File oldFile = getFileStreamPath(name);
                                String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(
                                            new CacheFileDeleteCallback(AudioCacheService.this, path));
                                    deleter.execute(path);
                                }
                                // Flagged so a later preloadItem for the same name does nothing,
                                // as its contents now live in the current cache.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0) {
                                    if (audioCaches != null) {
                                        // Removed from the registry so the combined map is
                                        // reachable only under the current name.
                                        audioCaches.remove(name);
                                    }
                                }
                                // Stamped so the next saveIfChanged writes the combined map out
                                // under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(name);
                            }
                        }
                    } else {
                        // Only a load for the current name is applied; a reply for a name selected
                        // away from in the meantime is dropped.
                        if (name.equals(currentCacheName)) {
                            // Uses the registry again: if the loaded map differs from the
                            // placeholder switchCache made, the items gathered while loading are
                            // merged into it before it becomes current.
                            switchCache(name, true);
                            if (name.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            // Cleared after the switch, so a loadCache made from inside
                            // switchCache still sees this name in flight and does not start a
                            // second load.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.elromex.family.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String name =
                        i.getStringExtra("com.elromex.family.extra.FILENAME");
                if (name != null && name.equals(loadingFilename)) {
                    broadcastCancelled(name);
                    loadingFilename = "";
                }
            } else if ("com.elromex.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String name = i.getStringExtra("com.elromex.family.extra.FILENAME");
                boolean mergeAndDelete =
                        i.getBooleanExtra("com.elromex.family.extra.MERGE_AND_DELETE",
                                false);
                // A missing file during a merge only flags the name, with no broadcast; a missing
                // file for a plain load is reported as a general ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elromex.family.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String name = i.getStringExtra("com.elromex.family.extra.FILENAME");
                boolean mergeAndDelete =
                        i.getBooleanExtra("com.elromex.family.extra.MERGE_AND_DELETE",
                                false);
                // A failed merge sends nothing and does not flag the name, so a later preloadItem
                // tries it again.
                if (!mergeAndDelete) {
                    if (name != null && name.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from FileDownloader. A reply is applied when its echoed cache name is the
     * current one or the current map tracks the URI. The final replies DOWNLOADED, CANCELLED and
     * ERROR lower activeDownloadCount once for a pending or current-cache download, and the last
     * of them saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();
            String cacheFilename =
                    i.getStringExtra("com.elromex.family.extra.AUDIO_CACHE_FILENAME");
            // A reply without a cache name never counts as current and is then applied only if the
            // current map tracks the URI.
            boolean isCurrentCache = (cacheFilename != null &&
                    cacheFilename.equals(currentCacheName));

            if ("com.elromex.family.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from =
                        i.getStringExtra("com.elromex.family.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || audioCache.contains(from)) {
                        final String path =
                                i.getStringExtra("com.elromex.family.extra.TO_PATH");
                        audioCache.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URI pending here lets the final reply lower the counter even
                        // when the URI had left the pending set.
                        addPendingFile(from);
                        broadcastDownloading(from, path);
                    }
                }
            }
            if ("com.elromex.family.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from =
                        i.getStringExtra("com.elromex.family.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || audioCache.contains(from)) {
                        final String path =
                                i.getStringExtra("com.elromex.family.extra.TO_PATH");
                        audioCache.setDownloaded(from, true);
                        audioCache.setState(from, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent throws CanceledException, which is swallowed:
                        // nothing plays and the reply goes on.
                        if (i.getBooleanExtra("com.elromex.family.extra.AUTOPLAY", false)) {
                            PendingIntent intent = i.getParcelableExtra("com.elromex.family.extra.AUTOPLAY_INTENT");
                            if (intent != null) {
                                try {
                                    intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URI is removed from pendingFiles below; read
                        // afterwards, isPendingFile would be false and the counter would not go
                        // down.
                        boolean pendingDownload =
                                (isCurrentCache ||
                                        isPendingFile(from));
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }
                        broadcastDownloaded(from, path);
                        // Example: two downloads started leave the count at 2; the first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, saves if changed and stopForeground(true) removes the
                        // notification.
                        if (pendingDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Download finished for a cache that is not current: the updater service is
                    // asked to record it in that cache's file. All original extras are copied
                    // first, including AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED reply
                    // can still trigger autoplay and release the counter; AUTOPLAY is dropped when
                    // the current map tracks the key, as its autoplay was sent above.
                    if (!isCurrentCache) {
                        final String to =
                                i.getStringExtra("com.elromex.family.extra.TO_PATH");
                        // Without a cache name, URI and target path the updater cannot record the
                        // item, so nothing is started.
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            final Intent startIntent =
                                    new Intent("com.elromex.family.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (i != null)
                                startIntent.putExtras(i.getExtras());
                            if (audioCache.contains(from))
                                startIntent.removeExtra("com.elromex.family.extra.AUTOPLAY");
                            startIntent.putExtra("com.elromex.family.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);
                            startIntent.putExtra("com.elromex.family.extra.KEY", from);
                            startIntent.putExtra("com.elromex.family.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    startIntent);
                        }
                    }
                }
            } else if ("com.elromex.family.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from =
                        i.getStringExtra("com.elromex.family.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || audioCache.contains(from)) {
                        long progressBytes =
                                i.getLongExtra("com.elromex.family.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                i.getLongExtra("com.elromex.family.extra.TOTAL_BYTES", 0);
                        final String path =
                                i.getStringExtra("com.elromex.family.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            // The notification shows only the last path segment:
                            // "dir/sub/track.mp3" gives "track.mp3", a path with only backslashes
                            // splits at the last one, and a path with no separator is shown whole.
                            int sepIndex = path.lastIndexOf('/');
                            if (sepIndex < 0) {
                                sepIndex = path.lastIndexOf('\\');
                            }
                            if (sepIndex < 0) {
                                name = path;
                            } else {
                                name = path.substring(sepIndex + 1);
                            }
                        }
                        // The byte counts are cast to int for setProgress; a missing TOTAL_BYTES
                        // extra gives a maximum of 0.
                        final Notification notification =
                                getNotificationBuilder()
                                        .setContentText(name)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();

                        // Same id as the foreground notification, so this updates that
                        // notification in place rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elromex.family.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from =
                        i.getStringExtra("com.elromex.family.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || audioCache.contains(from)) {
                        // The URI is removed from pendingFiles only when it counted as pending or
                        // current, and only then is the counter lowered.
                        audioCache.setState(from, CacheItem.CacheState.CANCELLED);
                        boolean pendingDownload =
                                (isCurrentCache ||
                                        isPendingFile(from));
                        if (pendingDownload) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(from);
                                if (pendingFiles.isEmpty())
                                    pendingFiles = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.elromex.family.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from =
                        i.getStringExtra("com.elromex.family.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || audioCache.contains(from)) {
                        audioCache.setState(from, CacheItem.CacheState.ERROR);

                        String errorMessage =
                                i.getStringExtra("com.elromex.family.extra.ERROR_MESSAGE");
                        // A reply with a message is passed on naming the item, the same intent
                        // broadcastErrorMessage builds; without one the general ERROR with an
                        // empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent intent = new Intent();

                            intent.setAction("com.elromex.family.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.elromex.family.extra.ERROR_MESSAGE", errorMessage);
                            intent.putExtra("com.elromex.family.extra.FILE", from);

                            localBroadcastManager.sendBroadcast(intent);
                        } else {
                            broadcastError();
                        }
                        boolean pendingDownload =
                                (isCurrentCache ||
                                        isPendingFile(from));
                        if (pendingDownload) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(from);
                                if (pendingFiles.isEmpty())
                                    pendingFiles = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into a cache that is not
     * current. SAVED may autoplay and always broadcasts DOWNLOADED; all three replies lower
     * activeDownloadCount only while the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();

            if ("com.elromex.family.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = i.getStringExtra("com.elromex.family.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path =
                            i.getStringExtra("com.elromex.family.extra.PATH");
                    // AUTOPLAY arrives here only when the DOWNLOADED handler left it in the copied
                    // extras, that is when the current map did not track the key, so autoplay is
                    // not sent twice.
                    if (i.getBooleanExtra("com.elromex.family.extra.AUTOPLAY", false)) {
                        PendingIntent intent = i.getParcelableExtra("com.elromex.family.extra.AUTOPLAY_INTENT");
                        if (intent != null) {
                            try {
                                intent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When the current map tracked the key, the DOWNLOADED handler already removed
                    // it from pendingFiles and lowered the counter, so it is false here and the
                    // count is not lowered twice.
                    boolean pendingDownload = isPendingFile(key);
                    if (pendingDownload) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elromex.family.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater only release the pending entry and the
                // counter; no broadcast is sent to clients.
                final String key = i.getStringExtra("com.elromex.family.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pendingDownload = isPendingFile(key);
                    if (pendingDownload) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elromex.family.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = i.getStringExtra("com.elromex.family.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pendingDownload = isPendingFile(key);
                    if (pendingDownload) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shorthand for startDownload with no overwrite and no autoplay.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled; for others this does nothing. The
     * downloader's CANCELLED reply, handled by FileDownloaderReceiver, sets the state and lowers
     * the counter.
     */
    public final void cancelDownload(String from) {
        if (audioCache != null && from != null && from.length() > 0) {
            CacheItem.CacheState itemState = audioCache.getState(from);
            if (itemState == CacheItem.CacheState.QUEUED ||
                    itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.elromex.family.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.elromex.family.extra.FROM_URI", from);
                cancelIntent.putExtra("com.elromex.family.extra.TIMESTAMP", System.currentTimeMillis());
                // Sends the cache name current at cancel time, so a switch made meanwhile does not
                // change which cache the request names.
                cancelIntent.putExtra("com.elromex.family.extra.AUDIO_CACHE_FILENAME", currentCacheName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached, even if its path is empty and nothing happens;
     * returns false with no change when there is no connectivity, no map, or the item is not
     * cached.
     */
    public final boolean deleteItem(String from) {
        if (audioCache != null && from != null && from.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (audioCache.isCached(from)) {
                    String path = audioCache.getPath(from);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // An existing file is deleted on a background task and the item is updated
                        // only in the callback; a file already missing is marked not downloaded at
                        // once, with no DELETED broadcast.
                        if (file.exists()) {
                            FileDeleteTask deleter = new FileDeleteTask(
                                    deleted -> {
                                        if (deleted) {
                                            audioCache.setDownloaded(from, false);
                                            audioCache.setState(from, CacheItem.CacheState.READY);
                                            broadcastDeleted(from, path);
                                        } else {
                                            String errorMessage = getString(
                                                    R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(from, errorMessage);
                                        }
                                    });
                            deleter.execute(path);
                        } else {
                            audioCache.setDownloaded(from, false);
                            audioCache.setState(from, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItemInfo(String from) {
        if (audioCache != null) {
            return audioCache.getItem(from);
        }
        return CacheItem.empty();
    }

    public final boolean isItemTracked(String from) {
        if (audioCache != null) {
            return audioCache.contains(from);
        }
        return false;
    }

    public final boolean isItemCached(String from) {
        if (audioCache != null) {
            return audioCache.isCached(from);
        }
        return false;
    }

    public final String getItemPath(String from) {
        if (audioCache != null) {
            return audioCache.getPath(from);
        }
        return "";
    }

    public final String getItemName(String from) {
        if (audioCache != null) {
            return audioCache.getName(from);
        }
        return "";
    }

    private void broadcastSaved(String name) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.elromex.family.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elromex.family.extra.FROM_URI", from);
        intent.putExtra("com.elromex.family.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe on both sides because pendingFiles is set back to null whenever it empties.
     */
    final boolean isPendingFile(String file) {
        return pendingFiles != null && file != null &&
                pendingFiles.contains(file);
    }

    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
     * they stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind, each wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8 and later; there the builder's
        // "audio_cache" id needs this channel, made low-importance, hidden on the lock screen and
        // without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            String channelName =
                    getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Covers a map left null or set to the shared AudioCacheMap.EMPTY instance, so there is
        // always a real map to attach the status listener to.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        audioCache.statusListener = cacheStatusListener;

        // Each receiver is registered only once, guarded by its field being null, and unregistered
        // in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elromex.family.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elromex.family.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elromex.family.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elromex.family.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elromex.family.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elromex.family.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elromex.family.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elromex.family.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a newly created instance, so the marker starts
                // empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elromex.family.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elromex.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elromex.family.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elromex.family.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.elromex.family.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elromex.family.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elromex.family.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late reply is handled against the map that is cleared
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Emptied before the save below, so startSaver does not skip it as a save already
            // running under the same name.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while audioCache is still set: startSaver registers the map in the static
        // registry, where the saver can reach it after this instance is gone.
        saveIfChanged();

        if (audioCache != null) {
            // Unhooking the listeners keeps the map, which may stay in the static registry, from
            // calling back into this destroyed service.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do no work here beyond keeping the service started.
        final String action = intent.getAction();
        if (action.equals("com.elromex.family.AudioCache.action.START")) {
        } else if (action.equals("com.elromex.family.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.elromex.family.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    name = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when isChangedSinceSave is true; if
            // neither the intent nor currentCacheName gives a name, startSaver does nothing.
            if (!intent.getBooleanExtra(
                    "com.elromex.family.extra.ONLY_IF_CHANGED", false) ||
                        isChangedSinceSave()) {
                saveCache(name);
            }
        } else if (action.equals("com.elromex.family.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.elromex.family.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    name = currentCacheName;
                }
            }
            // An empty name left after the fallback makes loadCache do nothing.
            loadCache(name);
        } else if (action.equals("com.elromex.family.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elromex.family.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.elromex.family.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.elromex.family.extra.OVERWRITE",
                        false);
            final boolean autoplay =
                    intent.getBooleanExtra("com.elromex.family.extra.AUTOPLAY",
                        false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.elromex.family.extra.AUTOPLAY_INTENT");
            startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elromex.family.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.elromex.family.extra.FROM_URI");
            deleteItem(from);
        }

        // START_NOT_STICKY lets the system leave the service down if it is killed, rather than
        // recreating it with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }
}
