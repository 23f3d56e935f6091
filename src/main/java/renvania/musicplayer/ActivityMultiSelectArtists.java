/*
 * Shows every artist in a selectable list and applies an action to all songs of the chosen
 * artists: play, shuffle, play next, queue, add to a playlist, share or delete. Nothing can happen
 * until onResume binds MainService; once connected, the artist list is built from the service's
 * songs, and the artist that opened the screen is selected from the intent extras. Selection lives
 * in two parallel lists, the chosen Artist objects and the song ids they expand to, and every
 * action reads only the id list. Most actions end in returnToMain, which passes the list's scroll
 * position back to ActivityMain and finishes this screen. A timer polls the service five times a
 * second to keep the bottom mini player current.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

public class ActivityMultiSelectArtists extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Bound playback service; it stays null until onServiceConnected runs, so every call on it
     * sits inside a try block that swallows the failure.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; onResume reads
     * it to decide whether the intent selection can be applied yet.
     */
    boolean serviceBound = false;
    /**
     * Holds the result of bindService so the service is bound once per activity instance and
     * unbound only if binding was actually requested.
     */
    boolean bindRequested = false;
    ListView listView;
    /**
     * Artists built by loadArtists in display order; findArtist, reselectArtists and selectAll
     * walk this list.
     */
    ArrayList<Artist> artists;
    /**
     * Selected artists, kept in the same order as the artists list once reselectArtists has run.
     */
    ArrayList<Artist> selectedArtists;
    /**
     * Song ids of all selected artists, in artist order. Play, queue, share, playlist and delete
     * actions all read this list and not selectedArtists.
     */
    ArrayList<Long> selectedSongIds;
    ArrayList<Song> songs;
    ArtistMultiSelectAdapter adapter;
    /**
     * Toggle state for selectAll; when it is true, the next call clears the selection instead of
     * selecting everything.
     */
    boolean allSelected = false;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    ImageView playPauseButton;
    LayoutInflater inflater;
    boolean playing = false;
    Timer timer;
    TimerTask timerTask;
    Handler uiHandler;
    /**
     * Last song id the timer saw; it starts at -1 so the first tick after binding fills in the
     * mini player.
     */
    long currentSongId = -1;
    SharedPreferences prefs;
    int themeMode = 0; // -1 - wallpaper
    int appliedTheme = 0; // -1 - wallpaper
    /**
     * Window backgrounds indexed by themeMode 0 and 1; applyWindowTheme falls back to index 0 for
     * any other non-wallpaper value.
     */
    int[] themeBackgrounds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};
    TextView headerText;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Scroll state saved before loadArtists swaps in a new adapter and restored after it, so a
     * reload does not jump to the top.
     */
    Parcelable listState;
    /**
     * Copy of the ids sent to the system delete request, kept until onActivityResult learns
     * whether the user agreed.
     */
    ArrayList<Long> pendingDeleteIds;

    /**
     * Builds the one-page pager around a bare ListView, reads the saved theme, and starts the mini
     * player timer; the list stays empty until the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artists);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        // view pages
        inflater = LayoutInflater.from(this);
        // The ListView is inflated with no parent because the pager adapter, not this layout,
        // places it on the page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        // A single page titled with the artists string holds the list, so the pager shows one tab.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{
                getString(R.string.artists)
        }, new View[]{
                listView
        });
        viewPager.setAdapter(pagerAdapter);

        // appliedTheme records the theme this instance was built with; applyTheme compares against
        // it later to decide whether to recreate.
        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeMode = prefs.getInt("theme", 0);
            appliedTheme = themeMode;
        } catch (Exception e) {
        }

        try {
            selectedSongIds = new ArrayList<>();
            selectedArtists = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);

        timer = new Timer();
        uiHandler = new Handler();
        // Each tick runs on the timer thread and only posts work to uiHandler, because views may
        // be touched only from the main thread that created the handler.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon changes only when the state differs from the cached flag,
                            // so repeated ticks with the same state do nothing. Before binding,
                            // service is null and the exception is swallowed.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // Texts, art and list refresh happen only when the playing song id
                            // changes, which keeps the album art decode out of the 200 ms loop.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());

                                Bitmap img = null;

                                final String artworkUri = "content://media/external/audio/albumart";
                                Uri uri = Uri.parse(artworkUri);
                                ContentResolver res = getContentResolver();
                                InputStream in;

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes the art at half width and half height, a
                                // quarter of the pixels, which is enough for the small thumbnail.
                                options.inSampleSize = 2;

                                // Album art is looked up by album id appended to the media album
                                // art content URI. If no art exists, the open fails, img stays
                                // null and the default drawable is shown.
                                Uri trackUri = ContentUris.withAppendedId(uri, service.getCurrentAlbumId());

                                try {
                                    in = res.openInputStream(trackUri);
                                    img = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                }

                                if (img == null) {
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtView.setImageBitmap(img);
                                }

                                // Redraws rows so the adapter can mark the newly playing song;
                                // this line throws harmlessly if the tick comes before loadArtists
                                // has created the adapter.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms, until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * In-app delete confirmation used below Android R. On OK, it hands the current selected id
     * list to deleteSongs. With no ids, it only shows a toast.
     */
    public void confirmDeleteDialog() {

        try {
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(ActivityMultiSelectArtists.this);

                alert_box.setTitle(getResources().getString(R.string.delete_songs));
                alert_box.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSongs(selectedSongIds);
                    }
                });

                alert_box.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert_box.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * From Android R onward, deleting shared media needs the user's consent through a system
     * dialog; this builds that request for every selected song. Below R the method does nothing.
     */
    private void requestMediaDeletion() {
        // Save selected IDs to delete after confirmation
        pendingDeleteIds = new ArrayList<>();
        // The ids are copied rather than aliased, so onActivityResult removes exactly the songs
        // that were sent to the system dialog.
        pendingDeleteIds.addAll(selectedSongIds);

        // Prepare URIs
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedSongIds.size(); i++) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
        }

        // The sublist spans the whole list, so all selected URIs go into a single request.
        List<Uri> mediaList = uris.subList(0, uris.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), mediaList);
            try {
                // Request code 1236 is the value onActivityResult checks to recognise this delete
                // request's answer.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The library is updated only when the user confirmed; on cancel the selection stays as it
        // was and the screen remains open.
        if (requestCode == 1236 && resultCode == Activity.RESULT_OK) {
            try {
                // The system has already deleted the files, so only the service's in-memory
                // library needs the ids removed.
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToMain();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Picks the delete path by platform level: the system consent request on R and above,
     * otherwise the app's own confirm dialog followed by deleteSongs. Both older branches do the
     * same thing.
     */
    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedArtists.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestMediaDeletion();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    confirmDeleteDialog();
                } else {
                    confirmDeleteDialog();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the given songs through the content resolver on a background thread, behind a
     * blocking progress dialog, then reports the result and updates the service library on the
     * main thread.
     */
    public void deleteSongs(ArrayList<Long> ids) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // Not cancelable, so the user cannot dismiss the wait dialog and act on songs while
        // deletes are still running.
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            // Paths and URIs are built here on the main thread, index-aligned with ids, so the
            // loop below can pair uris.get(i) with ids.get(i).
            paths.add(service.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the main thread, so results posted through it run where the dialog and toasts
        // may be touched.
        Handler handler = new Handler();

        BatchDeleteThread thread = new BatchDeleteThread(this, ids, uris, paths, "null") {
            @Override
            public void run() {
                ArrayList<Long> ids2 = new ArrayList<>();
                int failedCount = 0;
                int successCount = 0;

                // Each delete is tried on its own. A thrown exception counts one failure and
                // leaves that id out of ids2, so a single refused file does not stop the rest.
                for (int i = 0; i < paths.size(); i++) {
                    successCount++;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        ids2.add(ids.get(i));
                    } catch (Exception e) {
                        failedCount++;
                    }
                }

                // IdListTask carries the counts and the ids that were deleted back to the main
                // thread; its failures value decides which toast appears.
                handler.post(new IdListTask(successCount, failedCount, ids2) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (failures != 0) {
                            Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }
                        // Only the ids whose delete did not throw are removed from the library, so
                        // songs that failed stay listed.
                        service.removeSongsFromLibrary(ids2);
                        returnToMain();
                    }
                });
            }
        };

        thread.start();
    }

    // callback for visibility changed
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Rebuilds the artist list from the service's current songs, keeping the scroll position
        // through listState.
        loadArtists();
    }

    // callback for selection changed
    @Override
    public void onSelectionChanged(boolean visible) {
        // A selection-change event from the service closes this screen without going through
        // returnToMain.
        finish();
    }

    /**
     * Toggles between all and none. Selecting all adds every artist and then runs reselectArtists,
     * so the lists end up in display order.
     */
    public void selectAll() {
        try {
            if (allSelected) {
                selectedArtists.clear();
                selectedSongIds.clear();
                allSelected = false;
                // Clearing the whole selection leaves multi-select mode entirely, in the same way
                // as deselecting the last artist in artistClicked.
                returnToMain();
            } else {
                selectedArtists.clear();
                selectedSongIds.clear();
                for (int i = 0; i < artists.size(); i++) {
                    selectArtist(artists.get(i).getName());
                }
                reselectArtists();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            // Header shows the selected artist count, for example 0 after clearing or the full
            // artist count after selecting all.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stores the new intent so the next onResume can pick its tmp1, tmp2 and tmp3 extras
            // up in restoreSelectionFromIntent.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    /**
     * Row tap handler: toggles the artist named in the row's tag and recolours that row in place
     * instead of redrawing the whole list.
     */
    public void artistClicked(View view) {
        try {
            // The holder's name is the artist name; all lookups on it are case-insensitive through
            // findArtist and findSelectedArtist.
            SongViewHolder holder = (SongViewHolder) view.getTag();
            if (isArtistSelected(holder.name)) {
                deselectArtist(holder.name);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.GONE);
            } else {
                selectArtist(holder.name);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.VISIBLE);
            }
            // Rebuilds both selection lists in display order, so the song id order does not depend
            // on the order of taps.
            reselectArtists();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));

            // Removing the last selected artist exits multi-select mode.
            if (selectedArtists.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the action popup for the current selection; each item hands off to the same method as
     * its toolbar button.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu selectionMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_artists, selectionMenu.getMenu());

            Menu menu = selectionMenu.getMenu();
            // The select all entry is taken out of this popup before it is shown.
            menu.removeItem(R.id.select_all);

            selectionMenu.show();

            selectionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            selectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(view);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void openPlaylistChooserSelectedItems(View view) {

        try {
            if (selectedArtists.size() > 0) {

                PopupMenu playlistChooser = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, playlistChooser.getMenu());

                try {
                    // Playlists are added with their list index as item id and index plus one as
                    // order, so addToPlaylist can map the clicked id straight back to
                    // getPlaylists().
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        playlistChooser.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) {
                }

                playlistChooser.show();

                playlistChooser.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The make playlist entry comes from the inflated menu resource; every
                            // other id is taken to be a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }

                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the queue with all selected songs and starts the first one, then leaves the screen.
     */
    public void playSelectedItems(View view) {

        try {
            if (selectedArtists.size() > 0) {

                // The ids are copied into a primitive array in selection order; for artists A (ids
                // 7, 9) and B (id 4) this gives [7, 9, 4].
                long[] ids = new long[selectedSongIds.size()];

                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }

                // The first id in selection order starts playing; the guard above checks selected
                // artists, not ids, so this relies on each selected artist adding at least one
                // song id.
                service.playSong(ids[0]);
                // The queue is labelled as an artists queue with an empty title and marked
                // unmodified and selected.
                service.resetQueue2(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItemsNext(View view) {
        try {
            if (selectedArtists.size() > 0) {

                long[] ids = new long[selectedSongIds.size()];

                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }

                // Inserts the selected songs after the current track, leaving the rest of the
                // queue in place.
                service.addToQueueNext(ids);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedArtists.size() > 0) {

                long[] ids = new long[selectedSongIds.size()];

                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }

                // Appends the selected songs to the end of the existing queue.
                service.addToQueueLast(ids);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shuffle play of the selection: starts at a random selected song, replaces the queue like
     * playSelectedItems, and sets the service's repeat mode to 3.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];

                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }

                Random r = new Random();
                // nextInt(n) gives an index from 0 to n minus 1, so any selected song can be the
                // first one played.
                long startId = selectedSongIds.get(r.nextInt(selectedSongIds.size()));

                service.playSong(startId);
                service.resetQueue2(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception e) {
        }
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Which action to take depends on the flag the timer last synced from the service, so
            // a tap in the 200 ms between a state change and the next tick acts on the old state.
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent queueIntent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // REORDER_TO_FRONT brings an existing queue screen to the top instead of stacking
                // a second copy.
                queueIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(queueIntent);
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void openPlayer() {
        try {
            Intent playerIntent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(playerIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Shares the selected songs as media content URIs through the system chooser. This screen is
     * finished first, and the chooser is then started from the finishing activity.
     */
    public void shareSelectedItems(View view) {
        try {
            if (selectedArtists.size() > 0) {

                returnToMain();

                final ArrayList<Uri> list = new ArrayList<>();

                for (int i = 0; i < selectedSongIds.size(); i++) {
                    list.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
                }

                Intent sh = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sh.setType("audio/*");
                // Each URI is built from the song id under the external audio collection, so the
                // receiving app reads through the media provider rather than a file path.
                sh.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                startActivity(Intent.createChooser(sh, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds the artist and all its song ids from the service. Calling it twice for one artist adds
     * duplicates, which reselectArtists later collapses.
     */
    public void selectArtist(String artistName) {
        selectedArtists.add(findArtist(artistName));
        selectedSongIds.addAll(service.toSongIds(service.getArtistSongs(artistName)));
    }

    /**
     * removeAll drops every occurrence of each of this artist's song ids from the selected list.
     */
    public void deselectArtist(String artistName) {
        selectedArtists.remove(findArtist(artistName));
        selectedSongIds.removeAll(service.toSongIds(service.getArtistSongs(artistName)));
    }

    public boolean isArtistSelected(String name) {
        return findSelectedArtist(name) != null;
    }

    /**
     * Linear, case-insensitive search over the artist list; it returns the first match or null, so
     * names differing only in case resolve to one artist.
     */
    public Artist findArtist(String name) {
        for (int i = 0; i < artists.size(); i++) {
            if (artists.get(i).getName().equalsIgnoreCase(name)) {
                return artists.get(i);
            }
        }
        return null;
    }

    /**
     * Same case-insensitive search as findArtist, but over the selection only; isArtistSelected
     * uses the null result to mean not selected.
     */
    public Artist findSelectedArtist(String name) {
        for (int i = 0; i < selectedArtists.size(); i++) {
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name)) {
                return selectedArtists.get(i);
            }
        }
        return null;
    }

    /**
     * Normalises the selection: keeps only selected names that still exist in the artist list,
     * then rebuilds both lists from scratch in display order. Duplicates collapse, because each
     * artist in the list is checked once.
     */
    public void reselectArtists() {
        try {
            ArrayList<Artist> array = new ArrayList<>();
            for (int i = 0; i < artists.size(); i++) {
                if (findSelectedArtist(artists.get(i).getName()) != null) {
                    array.add(artists.get(i));
                }
            }
            // Both lists are cleared before re-adding, since selectArtist appends and would
            // otherwise double every id.
            selectedArtists.clear();
            selectedSongIds.clear();
            for (int i = 0; i < array.size(); i++) {
                selectArtist(array.get(i).getName());
            }

        } catch (Exception e) {
        }
    }

    /**
     * Back behaves like the back button: it hands the scroll position to ActivityMain and closes
     * this screen.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    /**
     * Rebuilds songs, artists and the adapter from the service. Each stage has its own try, so a
     * failure in one stage leaves the earlier results in place.
     */
    public void loadArtists() {

        // save scroll position
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            // get all songs
            songs = new ArrayList<>();
            songs.addAll(service.getAllSongs());
            // Sorting by title first and then by the chosen order works as a tie-break, because
            // Collections.sort is stable: songs added at the same time stay in title order.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song s1, Song s2) {
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });

            // sort song
            String songsSortOrder = service.getSongsSortOrder();
            // Date order is newest first because s2 is compared against s1; any sort value other
            // than date, album or artist keeps the plain title order.
            if (songsSortOrder.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song s1, Song s2) {
                        return Long.compare(s2.getDateAdded(), s1.getDateAdded());
                    }
                });
            } else if (songsSortOrder.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song s1, Song s2) {
                        return s1.getAlbum().toUpperCase().compareTo(s2.getAlbum().toUpperCase());
                    }
                });
            } else if (songsSortOrder.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song s1, Song s2) {
                        return s1.getArtist().toUpperCase().compareTo(s2.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            // make artists list
            artists = new ArrayList<>();
            // Artists are grouped by a case-insensitive name match, so each song joins the first
            // artist whose name matches or starts a new one.
            for (int i = 0; i < songs.size(); i++) {
                if (findArtist(songs.get(i).getArtist()) != null) {
                    findArtist(songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    // A new artist takes the album id of the first song seen for it, which depends
                    // on the song sort above.
                    Artist newArtist = new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist());
                    newArtist.addSong(songs.get(i));
                    artists.add(newArtist);
                }
            }
            // Name order is applied first; the count sorts below are stable, so artists with equal
            // counts stay alphabetical.
            Collections.sort(artists, new Comparator<Artist>() {
                public int compare(Artist s1, Artist s2) {
                    return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
                }
            });

            // sort artist
            String artistsSortOrder = service.getArtistsSortOrder();
            if (artistsSortOrder.equalsIgnoreCase("songs_count")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    public int compare(Artist s1, Artist s2) {
                        // Descending by song count: an artist with 5 songs against one with 3
                        // gives 3 minus 5, which is negative, so the 5-song artist comes first.
                        return s2.getSongCount() - s1.getSongCount();
                    }
                });
            } else if (artistsSortOrder.equalsIgnoreCase("albums_count")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    public int compare(Artist s1, Artist s2) {
                        return s2.getAlbumCount() - s1.getAlbumCount();
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            // set adapter
            adapter = new ArtistMultiSelectAdapter(this, artists);
            listView.setAdapter(adapter);

        } catch (Exception e) {
        }

        // restore scroll position
        try {
            // Restores the scroll state saved at the top of this method onto the new adapter.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    // dialog for creating new playlist
    public void showCreatePlaylistDialog() {

        // Asks for a playlist name and creates the playlist from the selected song ids.
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder alert_box = new AlertDialog.Builder(ActivityMultiSelectArtists.this);
            alert_box.setView(layout);
            alert_box.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String newName = input.getText().toString().trim();
                    // The name is trimmed first, so whitespace-only input counts as empty and only
                    // shows a toast.
                    if (!newName.isEmpty()) {
                        service.createPlaylistWithSongs(selectedSongIds, newName);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert_box.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert_box.show();
        } catch (Exception e) {
        }
    }

    public void addToPlaylist(int id) {
        try {
            // The id is the list index given to the menu item in openPlaylistChooserSelectedItems,
            // used here to look up the playlist name.
            service.addSongsToPlaylist(service.getPlaylists().get(id).getName(), selectedSongIds);
            returnToMain();
        } catch (Exception e) {
        }
    }

    public void openArtistMenu(View v) {

        // The menu icon sits inside the row, so the tap is forwarded to the parent row view, which
        // carries the SongViewHolder tag.
        artistClicked((View) v.getParent());
    }

    /**
     * Leaves multi-select mode: sends ActivityMain the first visible position and its pixel offset
     * so that screen can line up its own list, then finishes. finish runs even if building or
     * starting the intent throws.
     */
    public void returnToMain() {
        // save scroll position
        try {
            int i = listView.getFirstVisiblePosition();
            // With an empty list getChildAt(0) is null, so this throws, ActivityMain is not
            // started, and the activity only finishes.
            int topOffset = listView.getChildAt(0).getTop();

            Intent main = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                main.putExtra("tmp1", i);
                main.putExtra("tmp2", topOffset);
                // Tags the return so ActivityMain can tell it came back from artist multi-select.
                main.putExtra("intent_extra", "multiselect_artists");
                main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(main);
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binding is requested from onResume rather than onCreate; the selection is re-applied here
     * only if the service is already bound, otherwise onServiceConnected does it.
     */
    @Override
    public void onResume() {

        try {
            // bindRequested keeps later resumes from starting and binding the service again.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                // BIND_AUTO_CREATE creates the service if needed; the result is stored so
                // onDestroy unbinds only a binding that was accepted.
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        applyTheme();

        if (serviceBound) {
            restoreSelectionFromIntent();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Tears down in reverse of setup: removes the listener, unbinds, then stops the timer so no
     * further ticks post to a dead activity.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaybackListener((SelectionListener) this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // service connection
    ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, the service reference is stored, this activity registers as a listener, the
        // list is built, and then the intent selection is applied; loadArtists must run first so
        // findArtist can see the artists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                service.addPlaybackListener((SelectionListener) ActivityMultiSelectArtists.this);
            } catch (Exception e) {
            }
            loadArtists();
            restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; service keeps its old reference, and calls through it keep
            // their try blocks.
            serviceBound = false;
        }
    };

    /**
     * Applies the one-shot extras from ActivityMain: tmp1 and tmp2 restore the scroll position and
     * tmp3 names the artist to preselect.
     */
    public void restoreSelectionFromIntent() {
        try {
            // reselect items
            int pos1 = getIntent().getIntExtra("tmp1", -1);
            int pos2 = getIntent().getIntExtra("tmp2", -1);
            // A top offset of -1 is a valid pixel value, so whether tmp2 is present is checked
            // directly instead of comparing it against the default.
            boolean hasPos2 = getIntent().hasExtra("tmp2");
            String artist = getIntent().getStringExtra("tmp3");
            // The extras are removed so a later onResume does not scroll back or re-add the same
            // artist.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // restore scroll position
            if (pos1 != -1 && hasPos2) {
                // Puts item pos1 at pos2 pixels from the top, matching the position ActivityMain
                // was showing.
                listView.setSelectionFromTop(pos1, pos2);
            }

            // The artist is selected and then normalised, so a repeat delivery of the same name
            // still leaves a single entry.
            if (artist != null) {
                selectArtist(artist);
                reselectArtists();
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the theme preference on every resume and applies the night mode and window
     * background; a changed value recreates the activity.
     */
    public void applyTheme() {
        try {
            themeMode = prefs.getInt("theme", 0);

            applyWindowTheme(this);

            // apply theme
            if (themeMode == 1) {
                // In AppCompatDelegate, 1 is MODE_NIGHT_NO and 2 is MODE_NIGHT_YES, so theme 1
                // gets the light resources and all other themes, wallpaper included, get the dark
                // ones.
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            }

            // For example, if the stored theme changed from 0 to 1 while this screen was in the
            // background, the values differ and recreate rebuilds the screen with the new
            // resources.
            if (appliedTheme != themeMode) {
                appliedTheme = themeMode;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Colours the system bars and sets the window background from themeMode.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Mode -1 uses the saved custom wallpaper for the current orientation, loaded through
            // AppUtils.
            if (themeMode == -1) {
                Drawable wallpaper = new BitmapDrawable(this.getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), this.getResources().getConfiguration().orientation));
                window.setBackgroundDrawable(wallpaper);
            } else if (themeMode >= 0 && themeMode < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[themeMode]);
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception e) {
        }
    }

}
