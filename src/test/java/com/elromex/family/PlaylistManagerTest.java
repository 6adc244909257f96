/*
 * Tests the main player's playlist manager service through its intents and local broadcasts, and
 * the Playlist loader and expander directly. Requests use actions named PREFIX plus "action." plus
 * a verb, with extras under EXTRA; results come back as broadcasts named PREFIX plus "broadcast."
 * plus a name, and the manager keeps a status string in shared preferences that readStatus and the
 * is-queries read. Each test clears the static current playlist and starts listening first, then
 * starts the service through Host and idles before asserting. The static helpers are shared with
 * OtherPlaylistManagersTest.
 */
package com.elromex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast prefix of this manager; the extra keys below use one prefix for every
     * manager.
     */
    static final String PREFIX = "com.elromex.family.Audioplayer_1608964030_634eb936e7.PlaylistManager.";
    static final String EXTRA = "com.elromex.family.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp in arrival order; tests read the latest entry or clear the
     * list.
     */
    private List<Intent> received;

    @Before
    public void setUp() {
        // The current playlist is static and would outlive a test, so it is cleared before each.
        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(null);
        received = Host.listen(broadcasts(PREFIX));
    }

    /**
     * Full names of the five broadcasts, for example prefix plus "broadcast.ERROR".
     */
    static String[] broadcasts(String prefix) {
        String[] names = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < names.length; i++) names[i] = prefix + "broadcast." + names[i];
        return names;
    }

    static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.title = "Family songs";
        p.description = "Songs for all";
        p.author = "Elromex";
        p.artwork = "cover.png";
        p.genre = "Folk";
        // The track is never fetched; its four fields only have to survive a save and a load.
        p.tracks.add(new Playlist.Track("http://127.0.0.1/a.mp3", "A", "The first", "audio/mpeg"));
        return p;
    }

    static Intent intent(Class<?> manager, String prefix, String action) {
        // Explicit intent: the component selects the manager class and the action selects the
        // operation.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    Intent run(String action, String filename) {
        Intent i = intent(Audioplayer_1608964030_634eb936e7_PlaylistManager.class, PREFIX, action);
        // A null filename leaves the extra out, for actions that need none.
        if (filename != null) i.putExtra(EXTRA + "FILENAME", filename);
        return i;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing arrived, so a missing broadcast fails the
        // test.
        return received.get(received.size() - 1);
    }

    PlaylistStatus status() {
        return Audioplayer_1608964030_634eb936e7_PlaylistManager.readStatus(app);
    }

    @Test
    public void saveThenLoadGivesTheWholePlaylistBack() {
        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        Host.start(run("SAVE", "family.json"));
        Host.idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // SAVE stores SAVED; the LOAD below stores FRESH.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("family.json").exists());

        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(null);
        Host.start(run("LOAD", "family.json"));
        Host.idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        // The loaded broadcast carries the playlist id.
        assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1608964030_634eb936e7_PlaylistManager.getCurrentPlaylist();
        assertEquals("Family songs", loaded.title);
        assertEquals("Songs for all", loaded.description);
        assertEquals("Elromex", loaded.author);
        assertEquals("cover.png", loaded.artwork);
        assertEquals("Folk", loaded.genre);
        assertEquals(1, loaded.tracks.size());
        Playlist.Track t = loaded.tracks.get(0);
        assertEquals("http://127.0.0.1/a.mp3|A|The first|audio/mpeg",
                t.file + "|" + t.title + "|" + t.description + "|" + t.type);
        // Loading also hands the same object to AudioService.
        assertTrue(AudioService.playlist == loaded);
    }

    @Test
    public void expandAddsOneTrackAnEntryAndSaves() {
        Playlist source = playlist("p2");
        // Emptied so the track count after expanding equals the number of bundled files.
        source.tracks.clear();
        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(source);
        Intent expand = run("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Host.start(expand);
        Host.idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audioplayer_1608964030_634eb936e7_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.track_titles)[1], expanded.tracks.get(1).title);
        // The source playlist's genre survives the expansion.
        assertEquals("Folk", expanded.genre);
        assertTrue(AudioService.playlist == expanded);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelMakesLaterLoadAndExpandReportCancelled() {
        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        // Built outside Host so cancel and the later starts reach one fresh instance, with start
        // ids 1, 2 and 3 in order.
        ServiceController<Audioplayer_1608964030_634eb936e7_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1608964030_634eb936e7_PlaylistManager.class, run("CANCEL", null))
                        .create().startCommand(0, 1);
        controller.withIntent(run("LOAD", "family.json")).startCommand(0, 2);
        Host.idle();
        // After CANCEL, a LOAD reports CANCELLED_LOADING in the status extra.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), last().getStringExtra(EXTRA + "STATUS"));
        received.clear();
        controller.withIntent(run("EXPAND", null)).startCommand(0, 3);
        Host.idle();
        assertEquals(1, received.size());
        assertEquals(PREFIX + "broadcast.ERROR", received.get(0).getAction());
        // A cancelled expand arrives as the only broadcast, ERROR with status CANCELLED_EXPANDING,
        // and the same status is stored.
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loaderAndExpanderStopWhenTold() throws IOException {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist("p4"));
        // Writes p4.json directly, without any service.
        saver.save(app, "p4.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
        loader.load(app, "p4.json");
        // With ABORT set before load, the loader ends cancelled and getPlaylist returns null.
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p4", "t")
                .setTracks(new String[]{"f"}, new String[]{"t"}, new String[]{"d"}, new String[]{"y"});
        // Pending once tracks are set; cancelling before build makes build return null and marks
        // it cancelled.
        assertTrue(expander.isPending());
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With no status stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Writes the status straight into the manager's preferences under STATUS, testing the
        // queries apart from the service.
        app.getSharedPreferences("com.elromex.family.Audioplayer_1608964030_634eb936e7.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1608964030_634eb936e7_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1608964030_634eb936e7_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1608964030_634eb936e7_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("com.elromex.family.Audioplayer_1608964030_634eb936e7.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // LOADING counts for isLoadingOrExpanding but not for isSavingOrExpanding; EXPANDING
        // counts for all three.
        assertFalse(Audioplayer_1608964030_634eb936e7_PlaylistManager.isSavingOrExpanding(app));
        assertTrue(Audioplayer_1608964030_634eb936e7_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadOfStaleMissingOrBrokenFilesIsNotLoaded() throws IOException {
        new Playlist.PlaylistLoader(playlist("old")).save(app, "old.json");
        File old = app.getFileStreamPath("old.json");
        // 90,000,000 ms is 25 hours, past the 86,400,000 ms (24 hour) maximum age given below, so
        // the load reports STALE.
        old.setLastModified(System.currentTimeMillis() - 90_000_000L);
        Host.start(run("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86_400_000L));
        Host.idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        Host.start(run("LOAD", "none.json"));
        Host.idle();
        // A missing file gives NOT_FOUND and a file that is not a playlist gives ERROR_LOADING,
        // both as PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("no playlist".getBytes());
        }
        Host.start(run("LOAD", "broken.json"));
        Host.idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // An empty filename instead sends ERROR, stores ERROR_LOADING and leaves no current
        // playlist.
        Host.start(run("LOAD", ""));
        Host.idle();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(Audioplayer_1608964030_634eb936e7_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveAndExpandWithoutPlaylistFail() {
        // Saving fails as ERROR_SAVING both with no current playlist and, below, with an empty
        // filename.
        Host.start(run("SAVE", "x.json"));
        Host.idle();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(playlist("p5"));
        Host.start(run("SAVE", ""));
        Host.idle();
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no playlist and no track arrays reports ERROR_EXPANDING.
        Host.start(run("EXPAND", null));
        Host.idle();
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
