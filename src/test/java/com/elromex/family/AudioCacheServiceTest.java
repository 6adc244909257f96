/*
 * Robolectric tests of AudioCacheService through its public methods and the local broadcasts it
 * sends, with AudioServer standing in for the remote HTTP end. setUp starts the service and
 * collects six kinds of cache broadcast into received; tests clear it before the step they check.
 * Host calls between steps drive the started services, and the assertions read item state, files
 * in app storage and the recorded actions. The last test exercises AudioCacheMap's eviction
 * directly.
 */
package com.elromex.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's broadcast actions; actions() strips it so results compare as
     * short names like "DOWNLOADED".
     */
    static final String CACHE = "com.elromex.family.AudioCache.broadcast.";
    static final String EXTRA = "com.elromex.family.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioServer server;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws IOException {
        server = new AudioServer(0);
        service = Host.start(new Intent("com.elromex.family.AudioCache.action.START", null, app, AudioCacheService.class));
        // Only these six actions are recorded, so PROGRESS and other broadcasts never appear in
        // actions().
        received = Host.listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED",
                CACHE + "SAVED", CACHE + "LOADED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps the order of arrival, which the tests rely on, as in "[SAVED, LOADED]".
        for (Intent i : received) actions.add(i.getAction().substring(CACHE.length()));
        return actions;
    }

    /** Selects a cache of a name no other test uses, whose file is missing. */
    private void selectNewCache(String name) {
        // The nanoTime suffix keeps names apart across tests that share app storage, so the file
        // is missing. Clearing received drops the selection's own broadcasts.
        service.selectCache(name + System.nanoTime());
        Host.runStartedServices();
        received.clear();
    }

    @Test
    public void downloadCachesTheFileShowingProgressAndAutoplays() throws IOException {
        String url = server.url("/audio/song.mp3");
        List<String> shown = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At each PROGRESS broadcast, records the download notification's text and progress. The
        // expected list has one entry, so exactly one progress step must be seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                shown.add(n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, Host.filter("com.elromex.family.FileDownloader.broadcast.PROGRESS"));
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.startDownload(url, false, true, autoplay));
        Host.runStartedServices();

        // Only the first action is checked, since other broadcasts may follow it.
        assertEquals("[DOWNLOADED]", actions().subList(0, 1).toString());
        assertTrue(service.isItemCached(url));
        assertEquals("song.mp3", service.getItemName(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemInfo(url).state);
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemPath(url));
        assertArrayEquals(AudioServer.content("/audio/song.mp3"), Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertEquals("[audio/*]", server.accepts.toString());
        assertEquals("[song.mp3 20000]", shown.toString());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        received.clear();
        // A second download of a cached URL answers ALREADY_IN_CACHE without a new request and
        // leaves no download notification.
        assertTrue(service.download(url));
        Host.runStartedServices();
        assertEquals("[ALREADY_IN_CACHE]", actions().toString());
        assertEquals(1, server.accepts.size());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        List<String> messages = new ArrayList<>();
        // The HTML page is refused by its type and the missing file yields 404; each one must end
        // in ERROR, with FILE set to the URL.
        for (String path : new String[]{"/page.html", "/missing.mp3"}) {
            String url = server.url(path);
            received.clear();
            service.download(url);
            Host.runStartedServices();
            assertEquals(CacheItem.CacheState.ERROR, service.getItemInfo(url).state);
            assertFalse(service.isItemCached(url));
            assertEquals(CACHE + "ERROR", received.get(0).getAction());
            assertEquals(url, received.get(0).getStringExtra(EXTRA + "FILE"));
            messages.add(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        // Both messages come from the same string resources that FileDownloader formats, so the
        // full text is compared.
        assertEquals(app.getString(R.string.download_refused_type, "text/html"), messages.get(0));
        assertEquals(app.getString(R.string.download_http_error, 404, "Not Found"), messages.get(1));
    }

    @Test
    public void offlineNothingIsQueuedOrDeleted() {
        String url = server.url("/audio/off.mp3");
        service.download(url);
        Host.runStartedServices();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after the first download, so a cached file exists for the
        // refused delete to keep.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(service.deleteItem(url));
        assertFalse(service.startDownload(server.url("/audio/other.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItemInfo(server.url("/audio/other.mp3")).state);
        assertTrue(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void cancelStopsTheRunningTransferAtOnce() throws InterruptedException {
        String url = server.url("/slow/long.mp3");
        long start = System.nanoTime();
        service.download(url);
        // Runs the queued download request; the await blocks until the server has begun its slow
        // reply, so the cancel lands mid-transfer.
        Host.start(shadowOf(app).getNextStartedService());
        assertTrue(server.slowStarted.await(5, TimeUnit.SECONDS));
        service.cancelDownload(url);
        Host.start(shadowOf(app).getNextStartedService());
        Host.runStartedServices();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemInfo(url).state);
        // The 8-second bound includes the wait of up to 5 seconds; FileDownloader's one-second
        // read timeout lets the loop notice the cancel.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(8));
        // The partial file must be gone after the cancel.
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws InterruptedException {
        String url = server.url("/audio/gone.mp3");
        service.download(url);
        Host.runStartedServices();
        File file = new File(service.getItemPath(url));
        received.clear();

        assertTrue(service.deleteItem(url));
        // DELETED arrives later than deleteItem returns, so the test waits for it; afterwards the
        // item is back to READY.
        Host.idleUntil(() -> !received.isEmpty());
        assertEquals("[DELETED]", actions().toString());
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheItem.CacheState.READY, service.getItemInfo(url).state);
    }

    @Test
    public void cachesAreSavedLoadedAndSwitched() throws IOException {
        String first = "first" + System.nanoTime(), url = server.url("/audio/kept.mp3"), early = server.url("/audio/early.mp3");
        service.download(early);
        Host.runStartedServices();
        received.clear();
        // Selecting a cache that has no file yields ERROR, yet the items already held stay cached.
        service.selectCache(first);
        Host.runStartedServices();
        assertEquals("[ERROR]", actions().toString());
        assertTrue(service.isItemCached(early));

        service.download(url);
        Host.runStartedServices();
        // A download made after the selection is saved into first's file, which then lists both
        // URLs with the same path.
        assertTrue(actions().contains("SAVED"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath(first));
        assertTrue(saved.isCached(url));
        assertTrue(saved.isCached(early));
        assertEquals(service.getItemPath(url), saved.getPath(url));

        String third = "third" + System.nanoTime();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("k", "/x/k.mp3");
        other.setDownloaded("k", true);
        other.save(app.getFileStreamPath(third));
        received.clear();
        // Deleting first's file makes its reappearance show that switching saves the current cache
        // before loading the new one, giving SAVED then LOADED.
        app.getFileStreamPath(first).delete();
        service.selectCache(third);
        Host.runStartedServices();
        assertTrue(app.getFileStreamPath(first).exists());
        assertEquals("[SAVED, LOADED]", actions().toString());
        assertTrue(service.isItemCached("k"));
        // The loaded cache replaces the items held: k is present and url is gone.
        assertFalse(service.isItemCached(url));

        received.clear();
        // Loading a file name that does not exist must end in ERROR.
        Host.start(new Intent("com.elromex.family.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "none" + System.nanoTime()));
        Host.runStartedServices();
        assertEquals("[ERROR]", actions().toString());
    }

    @Test
    public void aChangeAfterTheSaverHasWrittenIsSavedNextTime() throws InterruptedException {
        selectNewCache("saving");
        Intent saveIfChanged = new Intent("com.elromex.family.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // This change makes the ONLY_IF_CHANGED request lead to a save, and the next line runs the
        // service that request started.
        service.setItemState("k", CacheItem.CacheState.QUEUED);
        Host.start(saveIfChanged);
        Host.start(shadowOf(app).getNextStartedService());
        Host.idleWorkers();
        Thread.sleep(2);
        // A change made after the saver has written; the test still expects exactly one SAVED.
        service.setItemState("k", CacheItem.CacheState.ERROR);
        Host.idle();
        assertEquals("[SAVED]", actions().toString());

        // Because of that later change, another ONLY_IF_CHANGED request must start AudioCacheSaver
        // again.
        Host.start(saveIfChanged);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void preloadMergesAnOlderCacheOnce() throws IOException, InterruptedException {
        selectNewCache("current");
        String old = "old" + System.nanoTime();
        AudioCacheMap oldCache = new AudioCacheMap(10, null);
        oldCache.setDownloaded("k", true);
        oldCache.save(app.getFileStreamPath(old));

        service.preloadItem(old);
        Host.runStartedServices();
        // The old file is removed some time after the merge, so the test waits for that before
        // checking.
        Host.idleUntil(() -> !app.getFileStreamPath(old).exists());
        assertTrue(service.isItemCached("k"));
        assertFalse(app.getFileStreamPath(old).exists());
        // Once the file has been merged and removed, preloading the same name must start no
        // service.
        service.preloadItem(old);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForACacheLeftMeanwhileIsRecordedInItsFile() throws IOException {
        String left = "left" + System.nanoTime(), url = server.url("/audio/late.mp3");
        service.selectCache(left);
        Host.runStartedServices();
        service.download(url);
        // The download is captured while "left" is selected and runs only after the switch to
        // another cache.
        Intent download = shadowOf(app).getNextStartedService();
        selectNewCache("next");
        received.clear();
        Host.start(download);
        Host.runStartedServices();

        // The download is still broadcast as DOWNLOADED, but it is recorded in left's file, not in
        // the current cache.
        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(service.isItemCached(url));
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.load(app.getFileStreamPath(left));
        assertTrue(recorded.isCached(url));
    }

    @Test
    public void mapPastCapacityDeletesTheLeastRecentlyUsedFile() throws IOException {
        List<String> told = new ArrayList<>();
        // Capacity 2; the listener logs each evicted key and whether deleting its file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, file, deleted) -> told.add(key + " " + deleted));
        // busy is a directory that contains a file, so File.delete on it returns false.
        File a = File.createTempFile("aaa", ".mp3"), busy = Files.createTempDirectory("bbb").toFile();
        new File(busy, "inside").createNewFile();
        map.setPath("a", a.getPath());
        map.setPath("b", busy.getPath());
        // Reading a marks it as recently used, which leaves b the least recently used.
        map.getItem("a");
        // Adding c as a third entry evicts b; its deletion fails, which gives "b false".
        map.setPath("c", "");
        assertEquals("[b false]", told.toString());
        // Adding d evicts a, whose file is deleted ("a true"). b has left the map even though its
        // directory stayed.
        map.setPath("d", "");
        assertEquals("[b false, a true]", told.toString());
        assertFalse(a.exists());
        assertFalse(map.contains("b"));
    }
}
