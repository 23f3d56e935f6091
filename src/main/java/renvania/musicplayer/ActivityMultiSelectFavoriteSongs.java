/*
 * Shows the favorite songs as a multi-select list and applies a bulk action to the chosen song
 * IDs: play, shuffle, queue, add to a playlist, unfavorite, share or delete. After each action it
 * goes back to ActivityFavoriteSongs. onResume starts and binds MainService. When the connection
 * arrives, it registers this activity as a playback listener, rebuilds the song list from the
 * service's favorite IDs, then applies the scroll position and preselected song carried in the
 * launching intent. selectedIds is the shared state that every action, the row toggles and the
 * header count read. A Timer polls the service every 200 ms and updates the mini player on the
 * main thread. On Android 11 and later, deletion goes through a system consent request answered in
 * onActivityResult; earlier versions use a confirm dialog and a background thread.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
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
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

public class ActivityMultiSelectFavoriteSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Main-thread handler that the polling TimerTask posts UI updates through, since Timer runs
     * its tasks on its own thread.
     */
    Handler handler;

    Intent serviceIntent;
    /**
     * Null until onServiceConnected runs; every call on it before then throws, and the surrounding
     * try blocks swallow that.
     */
    MainService mainService;

    /**
     * Becomes true only after the binder cast and listener registration succeed; onDestroy uses it
     * to decide whether to unregister.
     */
    boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so onResume binds only once and onDestroy unbinds
     * only when a bind was actually requested.
     */
    boolean bindRequested = false;

    SharedPreferences settings;
    ListView songListView;
    MultiSelectSongAdapter songAdapter;

    /**
     * IDs of the checked songs. refreshSelection reorders them to match the list and drops IDs no
     * longer in it.
     */
    ArrayList<Long> selectedIds;

    /**
     * Favorite songs currently shown, rebuilt by reloadSongs; the select-all and refreshSelection
     * loops read it.
     */
    ArrayList<renvania.musicplayer.model.Song> songs;

    ImageView playPauseImage;

    Timer timer;
    TimerTask updateTask;
    ImageView albumArtImage;
    TextView songNameText;
    TextView artistNameText;

    /**
     * Last play state seen by the poller; the play/pause icon is swapped only when the service's
     * state differs from this.
     */
    boolean isPlaying = false;

    /**
     * -1 until the first successful poll, so the first poll always fills in title, artist and art.
     */
    long currentSongId = -1;

    LayoutInflater inflater;

    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Theme index read from the "theme" setting: 0 and 1 pick a bundled background, -1 picks the
     * custom wallpaper, and any other value falls back to the first background.
     */
    int theme13 = 0;
    /**
     * Theme in effect when the activity was built; updateTheme recreates the activity when the
     * stored setting no longer matches it.
     */
    int appliedTheme = 0;

    /**
     * Whether the last toggleSelectAll call selected everything; the next call then clears the
     * selection instead.
     */
    boolean allSelected = false;

    /**
     * Scroll state saved before the adapter is replaced in reloadSongs and restored afterwards.
     */
    Parcelable listState;

    TextView headerText;

    /**
     * Snapshot of the selection taken when a system delete request is sent, consumed in
     * onActivityResult once the user agrees.
     */
    ArrayList<Long> pendingDeleteIds;

    /**
     * The callback order matters: reloadSongs creates songAdapter, and restoreFromIntent needs it
     * to show a preselected song. Both calls sit outside the try, so they run even if the binder
     * cast fails.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                renvania.musicplayer.MainService.LocalBinder localBinder = (renvania.musicplayer.MainService.LocalBinder) service;
                mainService = localBinder.getService();
                serviceBound = true;
                mainService.addPlaybackListener(ActivityMultiSelectFavoriteSongs.this);
            } catch (Exception ex) {

            }
            reloadSongs();
            restoreFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds a MediaStore content URI for each selected ID and asks the system to let the user
     * confirm deleting them all. The request code 1236 ties the answer to onActivityResult. Below
     * Android 11 the method only builds the lists.
     */
    private void startDeleteRequest() {

        pendingDeleteIds = new ArrayList<>();

        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uriArrayList = new ArrayList<>();

        for (int i = 0; i < selectedIds.size(); i++) {

            uriArrayList.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    selectedIds.get(i)
            ));
        }

        // subList over the full range is a view of every URI built above.
        List<Uri> uriList = uriArrayList.subList(0, uriArrayList.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);

            try {
                // Any failure to launch the consent screen is swallowed, leaving pendingDeleteIds
                // filled but unused until the next request replaces it.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Alternates between selecting every loaded song and clearing the selection. Clearing leaves
     * the screen through returnToFavorites, because an empty selection has nothing to act on. In
     * both branches the header count is then rewritten from selectedIds.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedIds.clear();
                allSelected = false;
                returnToFavorites();
            } else {
                selectedIds.clear();
                // Adds IDs in list order, so a later refreshSelection keeps the same order.
                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }
                allSelected = true;
                songAdapter.notifyDataSetChanged();
            }
            refreshSelection();
            headerText.setText(
                    String.format(
                            Locale.getDefault(),
                            getString(R.string.this_many_selected),
                            selectedIds.size()
                    )
            );
        } catch (Exception ex) {

        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing player activity forward instead of
     * stacking another copy.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {

            }
            startActivity(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Colours the status and navigation bars and picks the window background from theme13. For
     * example, 1 gives z_bk_2, -1 gives the custom wallpaper loaded for the current orientation,
     * and 7 falls back to z_bk_1.
     */
    public void applyTheme(Activity activity) {

        try {
            Window window = activity.getWindow();

            int[] backgrounds = {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2
            };

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));

            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // The range check keeps the array index in bounds; -1 is handled separately because it
            // is not an index.
            if (theme13 >= 0 && theme13 < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[theme13]);
            } else if (theme13 == -1) {
                window.setBackgroundDrawable(
                        new BitmapDrawable(getResources(), renvania.musicplayer.AppUtils.loadCustomWallpaper(getApplicationContext(), this.getResources().getConfiguration().orientation))
                );
            } else {
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Deletes the given songs directly through ContentResolver, for versions that have no system
     * delete request. A non-cancelable waiting dialog stays up while a background thread works
     * through the URIs. The result is posted back to the main thread, which closes the dialog,
     * reports the outcome and removes the deleted IDs from the service library.
     */
    public void deleteSongFiles(ArrayList<Long> ids) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout alertDialogView = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(alertDialogView);

        alert.setCancelable(false);

        AlertDialog alertDialog = alert.show();

        ArrayList<String> paths = new ArrayList<>();

        ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < ids.size(); i++) {

            // Runs on the calling thread before the worker starts, so a song the service cannot
            // find stops the method here, with the waiting dialog already showing.
            paths.add(mainService.findSongById(ids.get(i)).getPath());

            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ids.get(i)
            ));
        }

        // A Handler created here attaches to the calling thread's Looper, which is the main thread
        // when this is called from the confirm dialog, so the posted result can touch views.
        Handler handler = new Handler();

        BatchDeleteThread deleteThread = new BatchDeleteThread(this, ids, uris, paths, "null") {
            public void run() {
                int totalCount = 0;
                int failedCount = 0;

                ArrayList<Long> removingIds = new ArrayList<>();

                // paths and uris are filled in the same loop, so index i names the same song in
                // both lists and in ids.
                for (int i = 0; i < paths.size(); i++) {

                    totalCount++;

                    try {

                        Uri uri = uris.get(i);

                        ContentResolver contentResolver = context.getContentResolver();

                        // A call that returns normally counts as success even if it reports zero
                        // rows deleted; only a thrown exception counts as a failure.
                        contentResolver.delete(uri, null, null);

                        removingIds.add(ids.get(i));


                    } catch (Exception ex) {
                        failedCount++;
                    }
                }

                // Example: with 5 IDs where 2 deletions throw, totalCount is 5, failedCount is 2
                // and removingIds holds the other 3.
                handler.post(new IdListTask(totalCount, failedCount, removingIds) {
                    public void run() {

                        alertDialog.cancel();
                        if (failures != 0) {
                            Toast.makeText(getApplicationContext(),
                                    String.format(
                                            Locale.getDefault(),
                                            getString(R.string.delete_failed_for_this_many_files_permission_denied),
                                            failures
                                    ),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }

                        // Only IDs whose delete call did not throw are removed from the library,
                        // so failed files stay listed.
                        mainService.removeSongsFromLibrary(removingIds);

                        returnToFavorites();
                    }
                });
            }
        };

        deleteThread.start();
    }

    /**
     * Closes the activity on every call, whatever the flag's value.
     */
    @Override
    public void onSelectionChanged(boolean isSelecting) {
        finish();
    }

    /**
     * Linear search over boxed Longs, compared by value through equals.
     */
    public boolean isSelected(long songId) {
        return selectedIds.contains(songId);
    }


    /**
     * Copies the selection into a long array in selection order, appends it to the end of the play
     * queue, then leaves the screen. An empty selection only shows a toast.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedIds.size() > 0) {

                long[] tmpSongIds = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {
                    tmpSongIds[i] = selectedIds.get(i);
                }

                mainService.addToQueueLast(tmpSongIds);

                returnToFavorites();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * menuItemId is the playlist's index, because openPlaylistChooserSelectedSongs gives each
     * playlist item its position as its ID. For example, item 2 adds to the third playlist. An
     * index with no playlist throws, and the exception is swallowed without leaving the screen.
     */
    public void addSelectedToPlaylist(int menuItemId) {
        try {

            String playlist = mainService.getPlaylists().get(menuItemId).getName();

            mainService.addSongsToPlaylist(playlist, selectedIds);

            returnToFavorites();

        } catch (Exception ex) {

        }
    }

    /* ************************************************************************************************
     * Implemented Interfaces
     * ************************************************************************************************/

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Rebuilds the list on every visibility change, whether the flag is true or false.
        reloadSongs();
    }

    /* ************************************************************************************************
     * Adapter Callbacks
     * ************************************************************************************************/

    public boolean isCurrentSong(long songId) {
        // currentSongId is refreshed by the poller, so this answer can lag the service by up to
        // one poll interval.
        return songId == currentSongId;
    }

    /* ************************************************************************************************
     * UI Callbacks
     * ************************************************************************************************/

    public void backButtonClicked(View view) {
        // Leaving through returnToFavorites instead of finish alone passes the scroll position
        // back to the favorites screen.
        returnToFavorites();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Android 11 and later use the system consent request; older versions show this activity's own
     * confirm dialog followed by direct deletion.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedIds.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startDeleteRequest();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    showDeleteConfirmDialog();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the overflow menu from the shared multi-select menu, minus the entries that do not
     * apply to the favorites list, and routes each choice to its action. The anchor view is reused
     * so the playlist chooser pops up in the same place.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());

            // remove unnecessary menu items
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(view);
                        } else if (item.getItemId() == R.id.remove_selected_from_favorites) {
                            removeSelectedSongsFromFavorites(null);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception ex) {

                    }
                    // Returning false reports the click as not consumed; every action has already
                    // run by then.
                    return false;
                }
            });
        } catch (Exception ex) {

        }
    }

    public void nextButtonClicked(View view) {
        try {
            mainService.playNextTrack();
        } catch (Exception ex) {

        }
    }

    /**
     * Only request 1236 with RESULT_OK is handled; by then the system has deleted the files, so
     * only the library entries and the snapshot are left to clear. A cancelled request leaves
     * pendingDeleteIds as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1236) {
            if (resultCode == RESULT_OK) {
                try {
                    mainService.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();

                    returnToFavorites();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Replaces the default back behaviour so the favorites screen reopens at the same scroll
     * position.
     */
    @Override
    public void onBackPressed() {
        returnToFavorites();
    }

    /**
     * Sets up the view tree and the polling timer only. The song list stays empty until the
     * service connects, because it is built from service data.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_favorite_songs);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout topLayout2 = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and handed to the pager as its single page, not looked
        // up in the activity layout.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(
                1,
                new String[]{getString(R.string.songs)},
                new View[]{songListView}
        );

        viewPager.setAdapter(pagerAdapter);

        try {
            // Mode 0 is Context.MODE_PRIVATE. appliedTheme records the theme this instance was
            // built with, for the comparison in updateTheme.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0); // 0 - for private mode
            theme13 = settings.getInt("theme", 0);
            appliedTheme = theme13;
        } catch (Exception ex) {

        }

        try {
            selectedIds = new ArrayList<>();
        } catch (Exception ex) {

        }

        albumArtImage = (ImageView) findViewById(R.id.album_art);

        headerText = (TextView) findViewById(R.id.header_txt);

        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);

        playPauseImage = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();

        handler = new Handler();

        // The timer thread must not touch views, so each tick only posts a Runnable to the
        // main-thread handler. Until the service is bound, every check throws and is swallowed, so
        // polling stays silent.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {


                        try {
                            // Compares against the cached value so the icon is set only when
                            // playback starts or stops, not every 200 ms.
                            if (isPlaying != mainService.isPlaying()) {
                                isPlaying = mainService.isPlaying();

                                if (isPlaying) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {

                        }

                        try {
                            // Title, artist and album art are reloaded only when the playing song
                            // changes.
                            if (currentSongId != mainService.getCurrentSongId()) {

                                currentSongId = mainService.getCurrentSongId();

                                songNameText.setText(mainService.getCurrentTitle());
                                artistNameText.setText(mainService.getCurrentArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options o = new BitmapFactory.Options();
                                // inSampleSize 2 decodes the art at half width and half height, a
                                // quarter of the pixels.
                                o.inSampleSize = 2;

                                Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                Bitmap bitmap = null;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, o);
                                    in.close();
                                } catch (Exception e) {

                                }

                                // A null bitmap covers both an unopenable URI and undecodable
                                // data, and falls back to the bundled artwork.
                                if (bitmap == null) {
                                    albumArtImage.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtImage.setImageBitmap(bitmap);
                                }

                                // Redraws the rows so the newly current song can be marked through
                                // isCurrentSong.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        };

        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);

    }

    /**
     * The listener is removed before unbinding, while the service reference is still valid. Both
     * flags are reset so a repeated call does nothing.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                mainService.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ex) {

        }

        try {
            timer.cancel();
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    /**
     * setIntent makes the next restoreFromIntent, run from onResume, read the extras of this new
     * intent instead of the original one.
     */
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception ex) {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The service is started as a foreground service before binding, and bindRequested keeps later
     * resumes from binding again. Because updateTheme runs on every resume, a theme change made
     * elsewhere is picked up on return.
     */
    public void onResume() {
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {

        }

        updateTheme();

        // Once bound, extras from a new intent are applied here; on the first resume the
        // connection callback applies them instead.
        if (serviceBound) {
            restoreFromIntent();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a popup with the menu resource's entries plus one item per service playlist, each in
     * group 1 with its index as ID and index plus one as order. The make-playlist entry opens the
     * name dialog; any other entry is treated as a playlist index.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {
                final PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try {
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                    }
                } catch (Exception ex) {

                }

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception ex) {

                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The tapped view sits inside the row view that carries the SongViewHolder tag, so the parent
     * is passed on to toggle that row.
     */
    public void openSongMenu(View view) {
        View songView = (View) view.getParent();
        songClicked(songView);
    }

    /**
     * Acts on the cached isPlaying from the poller, so the decision can lag the real state by one
     * poll interval.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) {
                mainService.pausePlayback();
            } else {
                mainService.resumePlayback();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Starts the first selected song, then replaces the queue with every selected song in
     * selection order, labelled with the favorites title.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {

                long[] tmpIds = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {
                    tmpIds[i] = selectedIds.get(i);
                }

                mainService.playSong(tmpIds[0]);

                mainService.resetQueue2(tmpIds);

                mainService.setQueueTitle("");

                mainService.setQueueType(getString(R.string.favorites));

                mainService.setQueueModified(false);

                mainService.setQueueSelected(true);

                returnToFavorites();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Inserts the selection, in selection order, right after the current song in the queue.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedIds.size() > 0) {

                long[] selectedSongIds = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {
                    selectedSongIds[i] = selectedIds.get(i);
                }

                mainService.addToQueueNext(selectedSongIds);

                returnToFavorites();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    public void prevButtonClicked(View view) {
        try {
            mainService.skipToPrevious();
        } catch (Exception ex) {

        }
    }

    /**
     * Removes the selected songs from favorites, then leaves the screen.
     */
    public void removeSelectedSongsFromFavorites(View view) {
        try {
            if (selectedIds.size() > 0) {

                mainService.removeFavorites(selectedIds);

                returnToFavorites();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * finish inside returnToFavorites does not stop this method, so the share chooser still
     * launches after the screen is closed.
     */
    public void shareSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {

                returnToFavorites();

                ArrayList<Uri> uris = new ArrayList<>();

                for (int i = 0; i < selectedIds.size(); i++) {

                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            selectedIds.get(i)
                    );

                    uris.add(contentUri);
                }

                // ACTION_SEND_MULTIPLE sends all MediaStore content URIs at once through the
                // EXTRA_STREAM list, typed as any audio.
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Plays a random selected song and queues the whole selection. Random.nextInt(n) returns 0 to
     * n-1; with 4 songs selected, any of indices 0 to 3 can start. The method also passes repeat
     * mode 3 to the service.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedIds.size() > 0) {

                long[] tmpIds = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {
                    tmpIds[i] = selectedIds.get(i);
                }

                Random random = new Random();

                long newSongId = selectedIds.get(random.nextInt(selectedIds.size()));

                mainService.playSong(newSongId);

                mainService.resetQueue2(tmpIds);

                mainService.setQueueTitle("");

                mainService.setQueueType(getString(R.string.favorites));

                mainService.setQueueModified(false);

                mainService.setQueueSelected(true);

                mainService.setRepeatMode(3);

                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Toggles one row's selection through the SongViewHolder in its tag and recolours that row
     * directly, without redrawing the rest of the list. Removing the last selection leaves the
     * screen.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((SongViewHolder) view.getTag()).songId)) {
                // Long.valueOf makes this call remove(Object), which removes by value, not
                // remove(int), which removes by position.
                selectedIds.remove(Long.valueOf(((SongViewHolder) view.getTag()).songId));

                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);

                ImageView checkBox = (ImageView) view.findViewById(R.id.check_box_img);

                checkBox.setVisibility(View.GONE);

            } else {
                selectedIds.add(((SongViewHolder) view.getTag()).songId);

                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);

                ImageView checkBox = (ImageView) view.findViewById(R.id.check_box_img);

                checkBox.setVisibility(View.VISIBLE);
            }

            // Reorders the selection to list order before the count is shown.
            refreshSelection();

            headerText.setText(
                    String.format(
                            Locale.getDefault(),
                            getString(R.string.this_many_selected),
                            selectedIds.size()
                    )
            );

            if(selectedIds.size() == 0){
                returnToFavorites();
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Re-reads the stored theme, repaints the window, and sets the app-wide night mode: theme 1 is
     * light and every other value dark. The activity is recreated only when the stored theme
     * differs from the one in effect. Because onCreate then records the new value, the recreated
     * activity does not loop.
     */
    public void updateTheme() {
        try {
            theme13 = settings.getInt("theme", 0);

            applyTheme(this);

            if (theme13 == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (appliedTheme != theme13) {
                appliedTheme = theme13;
                recreate();
            }
        } catch (Exception ex) {

        }
    }

    /*
     * Creates a new playlist from the selected songs
     * */
    public void showCreatePlaylistDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout alertDialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) alertDialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(alertDialogView);

            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlistName = editText.getText().toString().trim();

                    if (!playlistName.isEmpty()) {

                        mainService.createPlaylistWithSongs(selectedIds, playlistName);

                        returnToFavorites();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alert.show();

        } catch (Exception ex) {

        }
    }

    /**
     * Asks for confirmation before direct deletion of the selection; this path is used below
     * Android 11.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getResources().getString(R.string.delete_songs));

                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Passes the live selection list, not a copy, to deleteSongFiles.
                        deleteSongFiles(selectedIds);
                    }
                });

                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert.show();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reopens the favorites screen at the same scroll point. tmp1 is the first visible row and
     * tmp2 is that row's top edge in pixels; for example, row 12 scrolled 40 px out of view gives
     * tmp1 12 and tmp2 -40. finish sits outside the try, so this screen closes even when the
     * launch fails.
     */
    public void returnToFavorites() {
        try {

            int tmp1 = songListView.getFirstVisiblePosition();
            // With no visible rows getChildAt(0) returns null; the resulting exception skips the
            // launch, but finish still runs.
            int tmp2 = songListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);

            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect_favorite_songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {

            }
            startActivity(intent);

        } catch (Exception ex) {

        }
        finish();
    }

    /**
     * Keeps only the selected IDs that are still in songs, in list order. For example, songs [5,
     * 8, 9] with selection [9, 3, 5] becomes [5, 9]. If songs is null, the exception leaves the
     * selection unchanged.
     */
    public void refreshSelection() {
        try {
            ArrayList<Long> tmpIds = new ArrayList<Long>();

            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getId())) {
                    tmpIds.add((songs.get(i).getId()));
                }
            }

            selectedIds.clear();
            selectedIds.addAll(tmpIds);

        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds songs from the service's favorite IDs, skipping any ID the service cannot find, and
     * installs a new adapter. The scroll state is saved before and restored after, so replacing
     * the adapter does not jump the list to the top. If the service is not ready, songs stays the
     * empty list created first.
     */
    public void reloadSongs() {

        // save list scroll state
        try {
            listState = songListView.onSaveInstanceState();
        } catch (Exception ex) {

        }

        try {
            songs = new ArrayList<>();

            ArrayList<Long> songsIds = mainService.getFavoriteIds();

            for (int i = 0; i < songsIds.size(); i++) {

                if (mainService.findSongById(songsIds.get(i)) != null) {
                    songs.add(mainService.findSongById(songsIds.get(i)));
                }
            }
        } catch (Exception ex) {

        }

        try {
            songAdapter = new MultiSelectSongAdapter(this, songs);
            songListView.setAdapter(songAdapter);
        } catch (Exception ex) {

        }

        // restore list to previous state
        try {
            songListView.onRestoreInstanceState(listState);
        } catch (Exception ex) {

        }
    }

    /**
     * Applies the extras carried in the intent once: the scroll position (tmp1, tmp2) and a song
     * to preselect (tmp3). Each extra is removed after reading, so a later resume does not apply
     * it again.
     */
    public void restoreFromIntent() {
        try {
            int tmpN1 = getIntent().getIntExtra("tmp1", -1);
            int tmpN2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmpN2 = getIntent().hasExtra("tmp2");

            long tmpN3 = getIntent().getLongExtra("tmp3", -1);

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");


            // -1 means tmp1 is absent; tmp2 is checked for presence, since any offset is valid.
            // For example, tmp1 = 12 and tmp2 = -40 put row 12 at 40
            // px above the list's top edge.
            if (tmpN1 != -1 && hasTmpN2) {
                songListView.setSelectionFromTop(tmpN1, tmpN2);
            }

            // -1 means no tmp3 was sent. The ID is appended without a duplicate check, and the
            // adapter is redrawn so the row shows as checked.
            if (tmpN3 != -1) {
                selectedIds.add(tmpN3);

                songAdapter.notifyDataSetChanged();

                headerText.setText(
                        String.format(
                                Locale.getDefault(),
                                getString(R.string.this_many_selected),
                                selectedIds.size()
                        )
                );
            }

        } catch (Exception ex) {

        }
    }
}
