/*
 * Runs one shared scenario against three other playlist manager services, each with its own action
 * prefix and its own static current-playlist accessors. The scenario expands a playlist from the
 * bundled track arrays, saves it, clears it, loads it back and checks the broadcasts and fields,
 * then sends cancel and expand to a fresh instance. Each test supplies only the class, prefix and
 * accessors; intents, broadcast names and the sample playlist come from PlaylistManagerTest.
 */
package com.elromex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The three other managers, mended to the same Playlist calls: expand, save and load back. */
@RunWith(RobolectricTestRunner.class)
public class OtherPlaylistManagersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * set and get must reach the static playlist the manager works on, since every check reads it
     * through get.
     */
    private void expandSaveAndLoad(Class<? extends Service> manager, String prefix, Consumer<Playlist> set, Supplier<Playlist> get) {
        // Registered before any start so no broadcast is missed; Host.listen also drops services
        // left from an earlier test.
        List<Intent> received = Host.listen(PlaylistManagerTest.broadcasts(prefix));
        String extra = PlaylistManagerTest.EXTRA;
        // Hashing the prefix gives each manager its own playlist id.
        Playlist source = PlaylistManagerTest.playlist("id-" + prefix.hashCode());
        set.accept(source);
        Host.start(PlaylistManagerTest.intent(manager, prefix, "EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types));
        Host.idle();
        // Identity check: after expanding, AudioService holds the very object get returns.
        assertTrue(AudioService.playlist == get.get());
        Host.start(PlaylistManagerTest.intent(manager, prefix, "SAVE").putExtra(extra + "FILENAME", "list.json"));
        Host.idle();
        // Clearing the playlist makes the following load its only source for the checks below.
        set.accept(null);
        Host.start(PlaylistManagerTest.intent(manager, prefix, "LOAD").putExtra(extra + "FILENAME", "list.json"));
        Host.idle();
        // One broadcast per step, in the order expand, save, load; any extra broadcast, such as an
        // error, breaks the count.
        assertEquals(3, received.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        Playlist loaded = get.get();
        // Joining the fields lets one assert cover them all; tracks are checked only by count
        // against the bundled files.
        assertEquals(source.id + source.title + source.description + source.author + source.artwork + source.genre,
                loaded.id + loaded.title + loaded.description + loaded.author + loaded.artwork + loaded.genre);
        assertEquals(app.getResources().getStringArray(R.array.track_files).length, loaded.tracks.size());

        received.clear();
        // Built directly rather than through Host, so this is a new instance apart from Host's one
        // per class; the cancel start comes first and the expand second, on the same instance.
        Robolectric.buildService(manager, PlaylistManagerTest.intent(manager, prefix, "CANCEL")).create().startCommand(0, 1)
                .withIntent(PlaylistManagerTest.intent(manager, prefix, "EXPAND")).startCommand(0, 2);
        Host.idle();
        assertEquals(1, received.size());
        // Only the status extra of the single broadcast is checked here.
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(extra + "STATUS"));
    }

    @Test
    public void d9c4e20a5a() {
        expandSaveAndLoad(Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.class,
                Audioplayer_1602474577_d9c4e20a5a_PlaylistManager.getActionPrefix(),
                Audioplayer_1602474577_d9c4e20a5a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602474577_d9c4e20a5a_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void _03400d7ece() {
        expandSaveAndLoad(Audioplayer_1602474584_03400d7ece_PlaylistManager.class,
                Audioplayer_1602474584_03400d7ece_PlaylistManager.getActionPrefix(),
                Audioplayer_1602474584_03400d7ece_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602474584_03400d7ece_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void _93bcb5baaf() {
        expandSaveAndLoad(Audioplayer_1608963915_93bcb5baaf_PlaylistManager.class,
                Audioplayer_1608963915_93bcb5baaf_PlaylistManager.getPackagePrefix(),
                Audioplayer_1608963915_93bcb5baaf_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1608963915_93bcb5baaf_PlaylistManager::getCurrentPlaylist);
    }
}
