/*
 * Drives the player activity under Robolectric against a local AudioServer and the bound
 * AudioCacheService: the bundled playlist shown in a grid, taps that load and cache a track,
 * failures with no network or no server, the track info dialog, and which error codes an
 * AudioItemLoadListener keeps. Every test begins with start(), which binds the cache before the
 * activity is built and afterwards runs the services the activity started, so the grid and the
 * stored playlist status are ready before any check. Each test gets a new server and no registered
 * cache.
 */
package com.elromex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private AudioServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Fixed port; if it is already in use the constructor throws and setUp fails.
        server = new AudioServer(8765);
        // each test is a new install: no cache of an earlier one is registered
        AudioCacheService.registerCache(RuntimeEnvironment.getApplication().getString(R.string.playlist_id) + ".cache", null);
    }

    @After
    public void tearDown() {
        // Closing after each test frees the port for the next setUp.
        server.close();
    }

    private ActivityController<Audioplayer_1608964030_634eb936e7> start() {
        // The cache goes first: Host registers its binder, so the bind made while the activity
        // sets up can be answered.
        cache = Host.bindAudioCache();
        ActivityController<Audioplayer_1608964030_634eb936e7> player =
                Robolectric.buildActivity(Audioplayer_1608964030_634eb936e7.class).setup();
        // Runs the services started during setup and idles their threads; without this the grid
        // and the stored status would not be ready for the checks.
        Host.runStartedServices();
        return player;
    }

    private static TextView cell(Audioplayer_1608964030_634eb936e7 player, int position) {
        RecyclerView grid = player.findViewById(R.id.grid);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // such a position throws NullPointerException here.
        return (TextView) grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Audioplayer_1608964030_634eb936e7 player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void bundledPlaylistIsExpandedShownAndLoadedOnTheNextStart() {
        ActivityController<Audioplayer_1608964030_634eb936e7> first = start();
        String[] titles = first.get().getResources().getStringArray(R.array.track_titles);
        assertEquals(titles[2], cell(first.get(), 2).getText().toString());
        // The first start expands the bundled playlist and saves it, leaving SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1608964030_634eb936e7_PlaylistManager.readStatus(first.get()));
        // Full teardown before a second activity is built; the Application is unchanged, so Host
        // treats both starts as one run.
        first.pause().stop().destroy();

        Audioplayer_1608964030_634eb936e7 second = start().get();
        // The second start loads the saved file, leaving FRESH, and the grid shows the same
        // titles.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1608964030_634eb936e7_PlaylistManager.readStatus(second));
        assertEquals(titles[0], cell(second, 0).getText().toString());
    }

    @Test
    public void tapLoadsTheTrackIntoTheCardAndMarksItsCell() {
        Audioplayer_1608964030_634eb936e7 player = start().get();
        cell(player, 1).performClick();
        Host.runStartedServices();
        assertEquals(View.VISIBLE, player.findViewById(R.id.small_card).getVisibility());
        assertEquals("Evening", text(player, R.id.track_name));
        // Once the track is cached, its cell switches to the saved_track text.
        assertEquals(player.getString(R.string.saved_track, "Evening"), cell(player, 1).getText().toString());
        assertTrue(cache.isItemCached(server.url("/audio/evening.mp3")));
    }

    @Test
    public void tapWithoutNetworkOrServerShowsTheError() {
        Audioplayer_1608964030_634eb936e7 player = start().get();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The real info is kept for restoring; with none the tap ends in the no_network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        cell(player, 0).performClick();
        Host.idle();
        assertEquals(player.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Network restored but server closed: the connection is refused, and the toast names
        // ConnectException.
        server.close();
        cell(player, 0).performClick();
        Host.runStartedServices();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }

    @Test
    public void trackInfoOfCachedUncachedAndUnreadableTracks() throws InterruptedException {
        Audioplayer_1608964030_634eb936e7 player = start().get();
        cell(player, 2).performLongClick();
        Host.idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // An uncached track: only the URL is filled and the four metadata fields are empty.
        assertEquals(player.getString(R.string.track_info, "", "", "", "", server.url("/audio/night.mp3")),
                shadowOf(info).getMessage().toString());

        info.dismiss();
        cell(player, 0).performClick();
        Host.runStartedServices();
        String path = cache.getItemPath(server.url("/audio/morning.mp3"));
        // The metadata is keyed by the cached file's path, so it can be added only after the tap
        // has cached the track.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Family");
        // 205000 ms shows as 3:25, since 205 seconds is 3 minutes 25 seconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "205000");
        cell(player, 0).performLongClick();
        // The info is read off the main thread behind a progress dialog; polling stops once
        // neither it nor the earlier dialog is the latest, or after 250 rounds of 20 ms without
        // failing.
        Host.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != info);
        assertEquals(player.getString(R.string.track_info, "Days", "The Family", "3:25", "", server.url("/audio/morning.mp3")),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.track_album).getVisibility());

        // Making the retriever throw for this path turns the next long click into the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        cell(player, 0).performLongClick();
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyErrorCodesMinusOneAndMinusThreeKeepTheMessage() {
        Audioplayer_1608964030_634eb936e7 player = start().get();
        AudioItemLoadListener listener = new AudioItemLoadListener(player, new AudioItem("a", "s"));
        listener.onError("offline", -1);
        // After -1 then -2, errorMessage still holds the -1 message; -3 then replaces it.
        listener.onError("other", -2);
        assertEquals("offline", player.errorMessage);
        listener.onError("failed", -3);
        assertEquals("failed", player.errorMessage);
    }
}
