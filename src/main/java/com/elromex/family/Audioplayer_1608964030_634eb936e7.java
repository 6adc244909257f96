/*
 * Shows the playlist as a grid of tracks and keeps a small card for the track in hand. onCreate
 * registers for playlist and cache-error broadcasts, binds AudioCacheService and asks
 * PlaylistManager to load the saved playlist; a PLAYLIST_NOT_LOADED reply makes it expand the
 * bundled one instead. Once the service connects an AudioLoader exists, and until then taps and
 * long presses do nothing. Load and track-info callbacks write the track fields and errorMessage,
 * then call updateSmallCardView, displaySmallCard and showDialog to show them.
 */
package com.elromex.family;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: the current playlist's tracks in a grid, a small card with the track in hand, and
 * its info in dialog 2 (dialog 3 shows that it is being read). A tap loads a track into the audio
 * cache, a long press shows its info.
 */
public class Audioplayer_1608964030_634eb936e7 extends AppCompatActivity {

    /**
     * Prefix of the extras the expand request carries.
     */
    private static final String EXTRA = "com.elromex.family.PlaylistManager.extra.";

    /**
     * Set by a load listener on error, then shown and cleared by showErrorMessage, so each message
     * is toasted at most once.
     */
    String errorMessage;
    /**
     * Start empty and are read by updateSmallCardView and by dialog 2 when it is built.
     */
    String trackName = "", trackAlbum = "", trackArtist = "", trackDuration = "", trackStation = "", trackStream = "";
    /**
     * Decides whether displaySmallCard shows the detail rows; it must be set before that call for
     * the details to appear.
     */
    boolean smallCardExpanded;

    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView grid;
    private View smallCard;
    private ProgressBar progressBar;
    private AudioLoader loader;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1608964030_634eb936e7_PlaylistManager.getActionPrefix();
            // No saved playlist was found, so the bundled one is built and expanded.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(intent.getAction())) {
                showPlaylist(Audioplayer_1608964030_634eb936e7_PlaylistManager.getCurrentPlaylist());
            } else {
                // after the loader, whose receiver comes later, has told its callback
                grid.post(Audioplayer_1608964030_634eb936e7.this::showErrorMessage);
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked; each connect selects the cache named after the
            // playlist id plus .cache and makes a new loader, so a track tapped before this is
            // ignored.
            AudioCacheManager cache = ((ServiceBinder<AudioCacheManager>) binder).getService();
            cache.selectCache(getString(R.string.playlist_id) + ".cache");
            loader = new AudioLoader(Audioplayer_1608964030_634eb936e7.this, cache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the loader makes loadTrack and showTrackInfo do nothing until the service
            // connects again.
            loader.release();
            loader = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        smallCard = findViewById(R.id.small_card);
        progressBar = findViewById(R.id.track_progress);
        grid = findViewById(R.id.grid);
        grid.setAdapter(new TrackAdapter());

        String prefix = Audioplayer_1608964030_634eb936e7_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.elromex.family.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so the playlist reply can't
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1608964030_634eb936e7_PlaylistManager.createLoadIntent(this,
                getString(R.string.playlist_file)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a new layout manager lays the grid out again, after a change of the settings too
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so no broadcast reaches a destroyed activity; the loader is
        // released here because unbinding does not call onServiceDisconnected.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (loader != null) {
            loader.release();
        }
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** No playlist was saved yet: the bundled one is expanded, and saved for the next start. */
    private void expandBundledPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.title = getString(R.string.playlist_title);
        playlist.description = getString(R.string.playlist_description);
        playlist.author = getString(R.string.playlist_author);
        playlist.artwork = getString(R.string.playlist_artwork);
        playlist.genre = getString(R.string.playlist_genre);
        Audioplayer_1608964030_634eb936e7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(Audioplayer_1608964030_634eb936e7_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1608964030_634eb936e7_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", getString(R.string.playlist_file))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        // The list is replaced, not merged, and the whole grid rebinds; a playlist with no tracks
        // leaves an empty grid.
        items.clear();
        for (Playlist.Track track : playlist.tracks) {
            items.add(new AudioItem(track.title, track.file));
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    private void showErrorMessage() {
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            errorMessage = null;
        }
    }

    private void loadTrack(AudioItem item) {
        if (loader != null) {
            progressBar.setVisibility(View.VISIBLE);
            loader.load(item, new AudioItemLoadListener(this, item));
            // Runs right after load so an error that load reported at once, such as no network, is
            // toasted now; later errors are toasted by the receiver's post.
            showErrorMessage();
        }
    }

    private void showTrackInfo(AudioItem item) {
        if (loader != null) {
            // Dialog 3 stays up until a track-info callback removes it; the three callbacks cover
            // the found, not-cached and failed outcomes.
            showDialog(3);
            loader.loadTrackInfo(item, new TrackInfoDialogListener(this, item),
                    new ShowTrackInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
        }
    }

    /** A track is in the cache: the card shows it, and its cell that it is saved. */
    void updateAudioItemOnLoad(AudioItem item, LoadResult result) {
        // Leaves smallCardExpanded unchanged, so the card keeps its last detail setting, and
        // rebinds the whole grid so the loaded track's cell reads as saved.
        resetProgressBars();
        trackName = item.name;
        trackAlbum = trackArtist = trackDuration = trackStation = "";
        trackStream = item.stream;
        updateSmallCardView();
        displaySmallCard();
        grid.getAdapter().notifyDataSetChanged();
    }

    void resetProgressBars() {
        progressBar.setVisibility(View.GONE);
    }

    /** Shows the card: the track's name, and all its fields when it is expanded. */
    void displaySmallCard() {
        smallCard.setVisibility(View.VISIBLE);
        // The five detail rows are hidden while smallCardExpanded is false and shown once it is
        // true; the name row's visibility is not touched.
        int details = smallCardExpanded ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.track_album, R.id.track_artist, R.id.track_duration, R.id.track_station, R.id.track_stream}) {
            findViewById(id).setVisibility(details);
        }
    }

    /**
     * Copies the six track fields into the card's text views without changing their visibility.
     */
    void updateSmallCardView() {
        ((TextView) findViewById(R.id.track_name)).setText(trackName);
        ((TextView) findViewById(R.id.track_album)).setText(trackAlbum);
        ((TextView) findViewById(R.id.track_artist)).setText(trackArtist);
        ((TextView) findViewById(R.id.track_duration)).setText(trackDuration);
        ((TextView) findViewById(R.id.track_station)).setText(trackStation);
        ((TextView) findViewById(R.id.track_stream)).setText(trackStream);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // made anew each time it is shown, with the track in hand
            return new AlertDialog.Builder(this).setTitle(trackName)
                    .setMessage(getString(R.string.track_info, trackAlbum, trackArtist, trackDuration, trackStation, trackStream))
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> removeDialog(2)).create();
        }
        // The activity keeps dialog 3 once created; removeDialog(3) dismisses and discards it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Binds each cell as a TextView showing the track name, marked with saved_track when the
     * loader says the track is cached.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            // Before the service connects nothing reads as saved; updateAudioItemOnLoad rebinds
            // the grid to refresh this.
            boolean saved = loader != null && loader.isCached(item);
            ((TextView) holder.itemView).setText(saved ? getString(R.string.saved_track, item.name) : item.name);
            // Listeners are set on every bind, replacing those of a recycled view's earlier item.
            holder.itemView.setOnClickListener(v -> loadTrack(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long press so no click follows.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
