/*
 * Multi-select screen for the songs of one genre: the user taps rows to build a list of song IDs,
 * then plays, queues, shares, adds to a playlist or deletes that selection through the bound
 * MainService. The service connection reads the genre from the launching intent, loads its songs
 * into the list and applies any scroll position or pre-selected song carried as extras. A
 * repeating timer posts to the main thread to keep the bottom player bar in step with the service.
 * Most actions end in returnToGenreSongs, which hands the scroll position back to
 * ActivityGenreSongs and finishes this activity. Deletion uses a system confirmation request on
 * Android R and later, and a background thread with its own dialog before that.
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

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements VisibilityListener so a visibility callback reloads the genre's songs, and
 * SelectionListener so a selection callback from the service closes this screen.
 */
public class ActivityMultiSelectGenreSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * The timer fires on its own thread, so each tick goes through the handler to touch views on
     * the main thread.
     */
    Timer refreshTimer;
    Handler handler;
    TimerTask refreshTask;

    /**
     * Saved across reloadSongs, so replacing the adapter does not reset the user's scroll.
     */
    Parcelable listState;

    /**
     * theme16 is reread from settings on every resume, while appliedTheme keeps the value this
     * instance was built with; a difference between them triggers a recreate.
     */
    int theme16;
    int appliedTheme;

    /**
     * Set from the intent extras once the service connects; -1 and the empty name stand until
     * then.
     */
    long genreId = -1L;
    String genreName = "";

    /**
     * songs is the current genre list from the service, and selectedIds holds the chosen song IDs
     * in the order they were picked or synced.
     */
    ArrayList<Song> songs;
    ArrayList<Long> selectedIds;

    SharedPreferences settings;

    MainService playerService;
    Intent serviceIntent;

    /**
     * Only toggleSelectAll reads and flips this flag; tapping rows one by one does not set it.
     */
    boolean allSelected;
    boolean playing;

    /**
     * Starts at -1 so the first refresh tick sees a change and fills in the title, artist and
     * artwork.
     */
    long currentSongId = -1L;

    TextView songNameText, headerText, artistNameText;
    ImageView albumArtImage;
    ImageView playPauseImage;

    MultiSelectSongAdapter songAdapter;
    /**
     * serviceBound reports a live connection, while bindRequested reports that bindService
     * succeeded and still needs unbindService; onResume and onDestroy rely on keeping the two
     * apart.
     */
    boolean serviceBound;
    boolean bindRequested = false;

    ListView listView;

    LayoutInflater layoutInflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    /**
     * Indexed by theme16 in applyWindowTheme; any index outside this array other than -1 falls
     * back to the first entry.
     */
    int[] backgroundResIds = { R.drawable.z_bk_1, R.drawable.z_bk_2 };

    /**
     * Everything that needs the service or the genre runs from onServiceConnected, because
     * onCreate finishes before the bind completes.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast holds only for a binder from MainService in this process; registering
                // as a listener lets the service call onSelectionChanged.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
                serviceBound = true;
                playerService.addPlaybackListener((SelectionListener) ActivityMultiSelectGenreSongs.this);
            } catch (Exception ignored) { }

            // The genre extras are read here rather than in onCreate, so a new intent set by
            // onNewIntent is picked up whenever the service reconnects.
            try {
                // genre ID
                genreId = getIntent().getLongExtra("genre_id", -1);
                // genre name
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception e) { }
            // Loading must come first: restoreStateFromIntent scrolls the list and calls
            // songAdapter, which do not exist until reloadSongs has built them.
            reloadSongs();
            restoreStateFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; bindRequested stays true, so onResume does not bind a second
            // time while the system may still reconnect.
            serviceBound = false;
        }
    };

    /**
     * Keeps a copy of the selection while the system delete dialog is open, because the outcome
     * arrives later in onActivityResult.
     */
    ArrayList<Long> pendingDeleteIds;

    // ask the system to delete the selected songs; the result arrives in onActivityResult
    private void requestMediaDelete() {
        // A separate list, so changes to selectedIds while the dialog is showing do not alter what
        // gets removed from the library on success.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            // Each song ID becomes a MediaStore audio URI; for example ID 42 becomes the external
            // audio content URI ending in /42.
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
        }

        List<Uri> list = uris.subList(0, uris.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // createDeleteRequest exists only from Android R on, and checkAndDeleteSelectedSongs
            // calls this method only on those versions.
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), list);
            try {
                // The request code has to match the one onActivityResult checks, or the confirmed
                // deletion never reaches the library.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ex) { }
        }
    }

    /**
     * Switches between selecting every song in the genre and clearing the selection; clearing
     * leaves the screen, since an empty selection has nothing to act on.
     */
    public void toggleSelectAll() {
        try {
            // unselect all songs
            if (allSelected) {
                // returnToGenreSongs below finishes the activity, but the code after it still runs
                // on this instance before it goes away.
                selectedIds.clear();
                allSelected = false;
                // return to songs page
                returnToGenreSongs();
            }
            // select all songs
            else {
                // Clearing first keeps IDs from being added twice when some were already selected.
                selectedIds.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }
                allSelected = true;
                songAdapter.notifyDataSetChanged();
            }
            // Runs in both branches and reorders the selection to match the song list, so the
            // header count is read after that sync.
            syncSelectionWithSongs();
            headerText.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()
            ));
        } catch (Exception e) { }
    }

    public void openNowPlaying() {
        try {
            // bring the player page to front
            Intent nowPlaying = new Intent(getApplicationContext(), ActivityPlayer.class);
            // REORDER_TO_FRONT brings an existing player screen forward instead of stacking a new
            // one.
            try { nowPlaying.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(nowPlaying);
        } catch (Exception e) { }
    }

    /**
     * Picks the window background from theme16: 0 or 1 choose an entry of backgroundResIds, -1
     * loads the custom wallpaper for the current orientation, and anything else, for example 5,
     * uses the first entry.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // status and navigation bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The bar colours are set every time, whichever background gets chosen.
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // background
            // 0 to background_count: static background
            if (theme16 >= 0 && theme16 < backgroundResIds.length)
                window.setBackgroundDrawableResource(backgroundResIds[theme16]);
            // -1: custom wallpaper
            else if (theme16 == -1) {
                // The wallpaper is chosen by orientation, so a rotation that recreates the
                // activity loads the matching image.
                BitmapDrawable backgroundDrawable = new BitmapDrawable(
                        getResources(),
                        AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation));
                window.setBackgroundDrawable(backgroundDrawable);
            }
            // use static background
            else window.setBackgroundDrawableResource(backgroundResIds[0]);
        } catch (Exception e) { }
    }

    /**
     * Deletion path for versions before R: a non-cancelable waiting dialog stays up while a
     * background thread deletes each song through the content resolver, then the result is posted
     * back to the main thread.
     */
    public void deleteSongs(ArrayList<Long> ids) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        builder.setCancelable(false);
        // The dialog reference is captured by the posted task, which is the only place it gets
        // dismissed.
        AlertDialog dialog = builder.show();

        ArrayList<String> fileNames = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < ids.size(); i++) {
            // Needs a connected service, since the file paths come from its library; fileNames and
            // uris stay index-aligned with ids.
            fileNames.add(playerService.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the calling main thread, so the task posted to it later runs on that thread
        // and can touch the dialog, the toast and the service.
        Handler h = new Handler();

        // The overridden run replaces the thread's body and works on the lists passed in here.
        new BatchDeleteThread(this, ids, uris, fileNames, "null") {
            @Override
            public void run() {
                // Only IDs whose delete call returned without an exception go here, so the library
                // drops just those songs.
                ArrayList<Long> deletedIds = new ArrayList<>();
                int deletedCount = 0, unDeletedCount = 0;
                for (int i = 0; i < fileNames.size(); i++) {
                    // Counts every attempt, whether or not it succeeds; with 3 songs and 1 refusal
                    // this gives 3 attempts and 1 failure.
                    deletedCount++;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedIds.add(ids.get(i));
                    }
                    // permission needed
                    catch (Exception e) { unDeletedCount++; }
                }
                // run on main thread
                h.post(new IdListTask(deletedCount, unDeletedCount, deletedIds) {
                    @Override
                    public void run() {
                        // Dismisses the waiting dialog before the toast, and the toast picks
                        // between the success text and the failure count.
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(),
                                        failures == 0 ?
                                                getString(R.string.deleted_successfully)
                                                :
                                                String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures),
                                Toast.LENGTH_SHORT)
                                .show();
                        // delete songs from library
                        playerService.removeSongsFromLibrary(deletedIds);
                        // return to songs page
                        returnToGenreSongs();
                    }
                });
            }
        }.start();
    }

    /**
     * The service calls this through the registered listener, and whatever the flag says, this
     * screen closes.
     */
    @Override
    public void onSelectionChanged(boolean c) {
        finish();
    }

    /**
     * A linear search through the list; syncSelectionWithSongs calls it once per song, so its cost
     * grows with both list sizes.
     */
    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    /**
     * Appends the selection to the end of the service queue in selection order, then leaves; with
     * nothing selected it only shows a toast.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            // add to queue
            if (selectedIds.size() > 0) {
                // put selected songs to array
                long arr[] = new long[selectedIds.size()];
                // The service API takes a primitive long array, so the boxed IDs are copied one by
                // one.
                for (int i = 0; i < selectedIds.size(); i++)
                    arr[i] = selectedIds.get(i);

                // add selected songs to end of queue
                playerService.addToQueueLast(arr);
                // return to songs page
                returnToGenreSongs();
            }
            // no song selected
            else Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.no_song_selected),
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) { }
    }

    /**
     * position is a playlist index matching the menu item IDs built in
     * openPlaylistChooserSelectedSongs, so the name is looked up in that same list.
     */
    public void addSelectedToPlaylistAt(int position) {
        try {
            // get playlist name
            String playlistName = playerService.getPlaylists().get(position).getName();
            // add selected songs to playlist by playlist name
            playerService.addSongsToPlaylist(playlistName, selectedIds);
            // return to songs page
            returnToGenreSongs();
        } catch (Exception e) { }
    }

    /**
     * A visibility change rebuilds the adapter from the service's current genre songs, with the
     * scroll state kept by reloadSongs.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        reloadSongs();
    }

    /**
     * currentSongId is updated by the refresh task, so this reflects the song that was playing at
     * the last tick that saw a change.
     */
    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    public void backButtonClicked(View view) {
        returnToGenreSongs();
    }

    public void bottomClicked(View view) {
        openNowPlaying();
    }

    /**
     * Picks the delete path by platform version: a system confirmation request from R on, or the
     * app's own dialog and thread before that.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedIds.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                // From R on, nothing else happens here; library removal waits for onActivityResult
                // with RESULT_OK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) requestMediaDelete();
                else {
                    // show dialog and delete
                    showDeleteConfirmDialog();
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Builds a popup from the shared multi-select menu and removes the entries that do not apply
     * to genre songs, then sends each choice to the matching action.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            // The shared menu is inflated and then trimmed, so select all and the favourites and
            // playlist-removal entries never show on this screen.
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());
            // remove menu items not used on this page
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);

            // show popupMenu
            popupMenu.show();
            // handle menu item clicks
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Actions get a null view except the playlist chooser, which needs the anchor
                    // view to place its own popup.
                    try {
                        // select all songs
                        if (menuItem.getItemId() == R.id.select_all)
                            toggleSelectAll();
                            // play selected
                        else if (menuItem.getItemId() == R.id.play_selected)
                            playSelectedSongs(null);
                            // play selected next
                        else if (menuItem.getItemId() == R.id.play_selected_next)
                            playSelectedSongsNext(null);
                            // add selected to queue
                        else if (menuItem.getItemId() == R.id.add_selected_to_queue)
                            addSelectedSongsToQueue(null);
                            // show dialog to choose playlist
                        else if (menuItem.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedSongs(view);
                            // share selected songs
                        else if (menuItem.getItemId() == R.id.share_selected)
                            shareSelectedSongs(null);
                            // delete selected songs
                        else if (menuItem.getItemId() == R.id.delete_selected)
                            checkAndDeleteSelectedSongs(null);
                    } catch (Exception e) { }
                    // Returning false reports the click as not consumed, after the action has
                    // already run.
                    return false;
                }

            });
        } catch (Exception e) { }
    }

    /**
     * Player bar control that skips ahead in the service; failures such as an unbound service are
     * swallowed.
     */
    public void nextButtonClicked(View view) {
        try {
            playerService.playNextTrack();
        } catch (Exception e) { }
    }

    /**
     * Handles only the system delete confirmation; a cancel or any other request code leaves the
     * selection and pendingDeleteIds as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // delete song result
        if (requestCode == 1236 && resultCode == RESULT_OK) {
            // Only a confirmed request reaches this point, so every pending ID is removed from the
            // library without checking each file.
            try {
                // delete songs from library
                playerService.removeSongsFromLibrary(pendingDeleteIds);
                // Emptied after use, so a later result cannot remove the same songs again.
                pendingDeleteIds.clear();
                // return to songs page
                returnToGenreSongs();

                Toast.makeText(getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception ex) { }
        }
    }

    /**
     * Back goes through returnToGenreSongs so the genre page gets the scroll position and genre
     * extras instead of only finishing.
     */
    @Override
    public void onBackPressed() {
        returnToGenreSongs();
    }

    /**
     * Builds views, the one-page pager and the refresh timer; songs load later, once the service
     * binds in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genre_songs);

        // init layouts
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        // init list view
        layoutInflater = LayoutInflater.from(this);
        // The list view is inflated without a parent and handed to the pager as its only page.
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        // init viewpager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // init viewpager_adapter
        pagerAdapter = new ViewPagerAdapter(
                1,
                new String[]{getString(R.string.songs)},
                new View[]{listView}
        );
        // The adapter gets one title and one view, both arrays of length 1 to match its first
        // argument.
        viewPager.setAdapter(pagerAdapter);

        // load theme
        try {
            // Reads the same my_settings store as applyTheme, which rereads the theme key on each
            // resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", Activity.MODE_PRIVATE);
            // Both fields start equal, so the first applyTheme does not recreate unless the
            // setting changed after onCreate.
            theme16 = appliedTheme = settings.getInt("theme", 0);
        } catch (Exception e) { }

        // init elements
        try { selectedIds = new ArrayList<>(); } catch (Exception e) { }
        // These views belong to the bottom player bar that the refresh task keeps up to date.
        albumArtImage = (ImageView) findViewById(R.id.album_art);
        headerText = (TextView) findViewById(R.id.header_txt);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseImage = (ImageView) findViewById(R.id.play_pause);

        // song refresher every 200ms
        // set refresh timer task
        refreshTimer = new Timer();
        // The Handler is created on the main thread, so the Runnables posted from the timer thread
        // run there.
        handler = new Handler();
        // Each tick compares cached values with the service and touches views only when something
        // changed, so at five ticks a second idle ticks do no view work.
        refreshTask = new TimerTask() {
            public void run() {
                // refresh view
                handler.post(new Runnable() {
                    public void run() {
                        // update playPause
                        try {
                            // Before the service binds, playerService is null and the catch skips
                            // the update; the icon stays as set in the layout.
                            if (playing != playerService.isPlaying()) {
                                playing = playerService.isPlaying();
                                if (playing) playPauseImage.setImageResource(R.drawable.pause_1);
                                else playPauseImage.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception e) { }

                        // update current song id and its details
                        try {
                            // A change of song updates the title, artist and artwork once and
                            // refreshes the rows so the adapter can mark the new current song.
                            if (currentSongId != playerService.getCurrentSongId()) {
                                currentSongId = playerService.getCurrentSongId();
                                // update song details
                                songNameText.setText(playerService.getCurrentTitle());
                                artistNameText.setText(playerService.getCurrentArtist());
                                // Album art is read from the MediaStore album art URI with the
                                // current album ID appended.
                                Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Sample size 2 halves each dimension, so a 500 by 500 picture
                                // decodes to 250 by 250, a quarter of the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(artworkUri, playerService.getCurrentAlbumId());
                                Bitmap bm = null;
                                try {
                                    InputStream inputStream = res.openInputStream(uri);
                                    Bitmap decoded = BitmapFactory.decodeStream(inputStream, null, options);
                                    inputStream.close();
                                    bm = decoded;
                                } catch (Exception e) { }
                                // A missing file, an open error or an undecodable stream all leave
                                // bm null, which shows the default artwork.
                                if (bm == null) albumArtImage.setImageResource(R.drawable.albumart_1);
                                else albumArtImage.setImageBitmap(bm);
                                // refresh songs
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }

                    }
                });
            }
        };
        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * Removes the listener and unbinds, then stops the refresh timer, so no posted tick runs
     * against a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // unbind service
        try {
            // The listener is removed while the binding is still live. bindRequested false then
            // lets onResume bind again.
            if (serviceBound) {
                playerService.removePlaybackListener((SelectionListener) this);
                serviceBound = false;
            }
            // Unbinds only when bindService had succeeded, since unbindService on a connection
            // that was never bound throws.
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ignored) {  }
        // cancel timer tasks
        try { refreshTimer.cancel(); } catch (Exception ignored) { }
        // The framework's teardown runs last, after the service links and the timer are released.
        super.onDestroy();
    }

    /**
     * Replacing the intent lets onServiceConnected and restoreStateFromIntent read the extras of
     * the latest launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try { setIntent(intent); } catch (Exception e) { }
        super.onNewIntent(intent);
    }

    /**
     * No work is stopped on pause; the refresh timer keeps running until onDestroy.
     */
    @Override
    public void onPause() {


        super.onPause();
    }

    /**
     * Binds once per bind cycle, applies the theme, and reapplies intent extras when the service
     * is already connected.
     */
    @Override
    public void onResume() {
        try {
            // bind main service and call onServiceConnected
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service before binding keeps it running beyond this binding;
                // restoreStateFromIntent runs here only when already bound, otherwise
                // onServiceConnected runs it.
                startForegroundService(serviceIntent);
                // bindService returns false when the bind cannot be made, which leaves
                // bindRequested false so the next resume tries again.
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) { }

        // apply theme
        applyTheme();

        // other operations // if service bound
        if (serviceBound) restoreStateFromIntent();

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
     * With a selection, shows a popup with a create-playlist entry followed by one entry per
     * existing playlist; with none, shows a toast.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    for (int i = 0; i < playerService.getPlaylists().size(); i++) {
                        // Item ID i is the playlist's index, which addSelectedToPlaylistAt uses to
                        // look the playlist up again; the order i + 1 keeps the list order.
                        popupMenu.getMenu().add(1, i, (i + 1), playerService.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) { }

                // show popupMenu
                popupMenu.show();
                // handle menu item clicks
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // create new playlist
                            if (item.getItemId() == R.id.make_playlist) {
                                // The create entry comes from the menu resource, and any other
                                // item ID is taken as a playlist index.
                                showCreatePlaylistDialog();
                            } else {
                                // add selected songs to playlist // by playlist position
                                addSelectedToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception e) { }
                        // Returns false after the action, as in the main menu.
                        return false;
                    }

                });
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) { }
    }

    /**
     * A row's inner menu button is passed its parent view, so it acts as a tap on the row and
     * toggles that song.
     */
    public void openSongMenu(View view) {
        songClicked((View) (view.getParent()));
    }

    /**
     * Decides from the cached playing flag, which can trail the service by up to one refresh tick.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) playerService.pausePlayback();
            else playerService.resumePlayback();
        } catch (Exception e) { }
    }

    /**
     * Starts the first selected song, then makes the whole selection the queue, titled with the
     * genre name and typed as a genre queue.
     */
    public void playSelectedSongs(View view) {
        try {
            // play selected
            if (selectedIds.size() > 0) {
                // put selected songs to array
                long arr[] = new long[selectedIds.size()];
                // The order is fixed: playSong takes the first selected ID before resetQueue2
                // replaces the queue with the full selection.
                for (int i = 0; i < selectedIds.size(); i++)
                    arr[i] = selectedIds.get(i);

                // play song
                playerService.playSong(arr[0]);
                // set queue
                playerService.resetQueue2(arr);
                // set queue title
                playerService.setQueueTitle(genreName);
                // set queue type
                playerService.setQueueType(getString(R.string.genre));
                // set queue not modified
                playerService.setQueueModified(false);
                // selected by user
                playerService.setQueueSelected(true);
                // return to songs page
                returnToGenreSongs();

                // toast
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.playing_selected_songs),
                        Toast.LENGTH_SHORT)
                        .show();
            }
            // no song selected
            else {
                Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.no_song_selected),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) { }
    }

    /**
     * Inserts the selection right after the current queue position, unlike
     * addSelectedSongsToQueue, which appends at the end.
     */
    public void playSelectedSongsNext(View view) {
        try {
            // play next
            if (selectedIds.size() > 0) {
                // put selected songs to array
                long arr[] = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++)
                    arr[i] = selectedIds.get(i);

                // add selected songs to next of current position
                playerService.addToQueueNext(arr);
                // return to songs page
                returnToGenreSongs();
            }
            // no song selected
            else Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.no_song_selected),
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) { }
    }

    /**
     * Player bar control that asks the service for the previous track.
     */
    public void prevButtonClicked(View view) {
        try {
            playerService.skipToPrevious();
        } catch (Exception e) { }
    }

    /**
     * Sends the selected songs as MediaStore audio URIs through the system share chooser.
     */
    public void shareSelectedSongs(View view) {
        // share
        try {
            // The page switch starts before the chooser; the URIs are still built from
            // selectedIds, which is still filled while this call runs.
            if (selectedIds.size() > 0) {
                // return to songs page
                returnToGenreSongs();

                ArrayList<Uri> list = new ArrayList<>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    list.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }
                // share
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // A wildcard audio type with SEND_MULTIPLE lets any app that takes several audio
                // streams receive the list.
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            }
            // no song selected
            else Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.no_song_selected),
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) { }
    }

    /**
     * Like playSelectedSongs, but the first song is picked at random and the service is given
     * repeat mode 3 after the queue is set.
     */
    public void shuffleButtonClicked(View view) {
        try {
            // shuffle
            if (selectedIds.size() > 0) {
                // put selected songs to array
                long arr[] = new long[selectedIds.size()];
                // The queue keeps the selection order; only the starting song is random.
                for (int i = 0; i < selectedIds.size(); i++)
                    arr[i] = selectedIds.get(i);

                // choose song
                // random object
                Random random = new Random();
                // generate random index
                int index = random.nextInt(selectedIds.size());
                // generate random ID
                long randomId = selectedIds.get(index);
                // play song by song id
                playerService.playSong(randomId);
                // set queue
                playerService.resetQueue2(arr);
                // set queue title
                playerService.setQueueTitle(genreName);
                // set queue type
                playerService.setQueueType(getString(R.string.genre));
                // set queue not modified
                playerService.setQueueModified(false);
                // selected by user
                playerService.setQueueSelected(true);
                // shuffle mode
                playerService.setRepeatMode(3);
                // return to songs page
                returnToGenreSongs();
            }
            // no song selected
            else Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.no_song_selected),
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) { }
    }

    /**
     * Toggles the tapped row's song ID, updating its background and check mark in place without
     * rebuilding the adapter.
     */
    public void songClicked(View view) {
        try {
            // unselect
            if (isSelected(((SongViewHolder) view.getTag()).songId)) {
                // unselect song
                selectedIds.remove(((SongViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.selector))
                        .setBackgroundResource(R.color.multiUnselectedColor);
                // uncheck checkbox
                ((ImageView) view.findViewById(R.id.check_box_img))
                        .setVisibility(View.GONE);
            }
            // select
            else {
                // select song
                selectedIds.add(((SongViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.selector))
                        .setBackgroundResource(R.color.multiSelectedColor);
                // check checkbox
                ((ImageView) view.findViewById(R.id.check_box_img))
                        .setVisibility(View.VISIBLE);
            }
            // The count is shown after syncing, so IDs no longer in the genre are not counted;
            // reaching zero selected leaves the screen.
            syncSelectionWithSongs();
            headerText.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()
            ));
            // return to songs page if selected songs == 0
            if (selectedIds.size() == 0) returnToGenreSongs();
        } catch (Exception e) { }
    }

    /**
     * Rereads the theme setting, applies the window background and night mode, and recreates the
     * activity when the theme differs from the one it was built with.
     */
    public void applyTheme() {
        try {
            // Rereading here picks up a theme changed on another screen while this one was paused.
            theme16 = settings.getInt("theme", 0);

            // theme
            applyWindowTheme(this);

            // white theme
            if (theme16 == 1)
                AppCompatDelegate.setDefaultNightMode(1);
                // black theme
            else
                AppCompatDelegate.setDefaultNightMode(2);

            // The recreated instance reads the same setting in onCreate, so both fields match
            // there and this does not repeat.
            if (appliedTheme != theme16) {
                appliedTheme = theme16;

                // recreate activity to apply new theme
                ActivityMultiSelectGenreSongs.this.recreate();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Asks for a name and creates a playlist holding the current selection; a blank name shows a
     * toast and creates nothing.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) linearLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linearLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Trimming makes a name of only spaces count as empty.
                    String playlistName = editText.getText().toString().trim();
                    if (!playlistName.isEmpty()) {
                        //    create playlist by name and selected songs
                        playerService.createPlaylistWithSongs(selectedIds, playlistName);
                        // return to songs page
                        returnToGenreSongs();
                    } else
                        Toast
                                .makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT)
                                .show();
                    // The dialog closes in both cases, so an empty name means opening the chooser
                    // again.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) { }
    }

    /**
     * Confirmation step for the deletion path used before Android R.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // The same selectedIds list object is passed on, so deleteSongs reads the
                        // selection as it stands when OK is pressed.
                        deleteSongs(selectedIds);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            // no song selected
            else {
                Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.no_song_selected),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) { }
    }

    // return to genre songs page (ActivityGenreSongs.java)
    public void returnToGenreSongs() {
        // Hands the first visible row and its top offset to ActivityGenreSongs with the genre
        // extras, and finishes in every case.
        try {
            // tmp1 gets the adapter position of the first visible row and tmp2 that row's top
            // offset in pixels, which is negative when the row is partly scrolled off.
            int tmp1;
            int tmp2;

            // save list position
            tmp1 = listView.getFirstVisiblePosition();
            // save list position top
            tmp2 = listView.getChildAt(0).getTop();

            // return to genre songs page
            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect_genre_songs");
                intent.putExtra("genre_name", genreName);
                intent.putExtra("genre_id", genreId);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }
            startActivity(intent);
        } catch (Exception e) { }

        // Outside the try, so this activity closes even when reading the list or starting the
        // genre page throws; with no rows, getChildAt(0) is null and only this line takes effect.
        finish();
    }

    // remove IDs of unknown songs from selected IDs (such as removed songs)
    public void syncSelectionWithSongs() {
        // Rebuilds the selection in song-list order and drops IDs that are no longer in the genre;
        // for songs 5, 7, 9 and selection 9, 4, 5 the result is 5, 9.
        try {
            // A new list is built before selectedIds is touched, because isSelected reads
            // selectedIds while the loop runs.
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getId()))
                    ids.add(songs.get(i).getId());
            }
            // Cleared and refilled in place instead of replaced, so any holder of this list object
            // sees the synced contents.
            selectedIds.clear();
            selectedIds.addAll(ids);
        } catch (Exception e) { }
    }

    // reload genre songs
    public void reloadSongs() {
        // save state
        try { listState = listView.onSaveInstanceState(); } catch (Exception e) { }

        // reload songs
        try { songs = new ArrayList<>(); } catch (Exception e) { }
        // With no bound service, the list stays empty and the adapter below shows no rows.
        try { songs.addAll(playerService.getGenreSongs(genreName)); } catch (Exception e) { }

        // update listview
        try {
            // A new adapter for each reload; the listState saved above puts the scroll position
            // back afterwards.
            songAdapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(songAdapter);
        } catch (Exception e) { }

        // restore state
        try { listView.onRestoreInstanceState(listState); } catch (Exception e) { }
    }

    // restore scroll and selection position
    public void restoreStateFromIntent() {
        // Reads the one-time extras, removes them, then restores the scroll and adds the song
        // carried in tmp3 to the selection.
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // The presence of tmp2 is checked rather than its value, because a top offset of -1 is
            // a real position that the default would hide.
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            long tmp3 = getIntent().getLongExtra("tmp3", -1);
            // Removing the extras makes them apply once; later resumes with the service bound
            // would otherwise scroll back or re-add the song.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // restore selection position
            if (tmp1 != -1 && hasTmp2) listView.setSelectionFromTop(tmp1, tmp2);
            // item added to selection
            if (tmp3 != -1) {
                // The check avoids a duplicate ID when the song is already selected, for example
                // after onNewIntent brings the same extras again.
                if (!isSelected(tmp3)) {
                    selectedIds.add(tmp3);
                }
                // The whole adapter refreshes because the row for tmp3 may or may not be on
                // screen.
                songAdapter.notifyDataSetChanged();
                headerText.setText(String.format(
                        Locale.getDefault(),
                        getString(R.string.this_many_selected),
                        selectedIds.size()
                ));
            }
        } catch (Exception e) { }
    }

}
