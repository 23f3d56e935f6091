/*
 * Shows the songs that MainService reports as selected, lets the user build a multi-selection over
 * them, and runs batch actions on it through the service: play, shuffle, queue, add to playlist,
 * share and delete. onResume starts and binds the service. Once onServiceConnected fires, the list
 * is loaded and the scroll position and first selected id carried as intent extras are restored.
 * selectedIds is the shared state that every action reads, and row clicks, select-all and
 * refreshSelection edit it. A timer mirrors play state and the current song into the bottom bar,
 * and most actions end in returnToSearch, which hands the list position back to ActivitySearch and
 * finishes.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * As a VisibilityListener the list reloads on visibility changes, and as a SelectionListener
 * registered with the service, any onSelectionChanged call closes the activity.
 */
public class ActivityMultiSelectSearchSongs extends LocaleActivity implements VisibilityListener, SelectionListener {
    // Service related variables
    MainService service;
    /**
     * Created in onResume and used for both startForegroundService and bindService, so both target
     * the same MainService component.
     */
    Intent serviceIntent;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy; the
     * service field is only meaningful while this is set.
     */
    boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so onResume binds at most once and onDestroy unbinds
     * only when a binding was actually registered.
     */
    boolean bindRequested = false;

    // Timer for periodic UI updates
    Timer timer;
    /**
     * Created on the main thread in onCreate, so runnables the timer thread posts here can touch
     * views.
     */
    Handler handler;
    TimerTask refreshTask;

    // Preferences
    SharedPreferences prefs;

    // UI components
    ListView listView;
    MultiSelectSongAdapter adapter;
    /**
     * Ids of the selected songs; after refreshSelection or select-all they follow the order of
     * songs, and the add paths check isSelected first so an id appears once.
     */
    ArrayList<Long> selectedIds;
    /**
     * Replaced on each reloadSongList with a fresh list filled from service.getSelectedSongs().
     */
    ArrayList<Song> songs;

    // Bottom bar components
    ImageView playPauseImage;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;

    // Utility
    LayoutInflater layoutInflater;

    // View pager components
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    // UI state
    TextView headerText;
    /**
     * Flipped only by toggleSelectAll; single row clicks do not change it.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the timer; the icon is only redrawn when it differs, and
     * playPauseButtonClicked uses it to pick pause or resume.
     */
    boolean playing = false;
    /**
     * Starts at -1, so the first timer tick that sees any other current song id fills in title,
     * artist and art.
     */
    long currentSongId = -1;

    // Theme related variables
    int theme21 = 0;
    /**
     * Theme seen at the last check; applyThemeSetting recreates the activity when the stored
     * preference no longer matches it.
     */
    int lastTheme = 0;
    /**
     * theme21 values 0 and 1 index this array, -1 selects the custom wallpaper, and any other
     * value falls back to the first drawable.
     */
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    // Other
    String searchQuery;
    /**
     * Snapshot of selectedIds taken when the system delete request is made, consumed in
     * onActivityResult once the user confirms.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * ListView state saved before the adapter is replaced and restored after, so reloading keeps
     * the scroll position.
     */
    Parcelable listState;

    // Service connection
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The steps run in this order because restoreSelectionFromIntent calls
            // adapter.notifyDataSetChanged, so reloadSongList must first build the adapter from
            // the bound service.
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityMultiSelectSearchSongs.this.service = binder.getService();
                serviceBound = true;
                // Registered here and removed in onDestroy while serviceBound is still true.
                ActivityMultiSelectSearchSongs.this.service.addPlaybackListener((SelectionListener) ActivityMultiSelectSearchSongs.this);
            } catch (Exception e) { }

            try {
                // The search query comes from the launching intent and is read only after the
                // service connects.
                searchQuery = getIntent().getStringExtra("search_query");
            } catch (Exception e) { }

            reloadSongList();
            restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Used on API 30 and above, where the app asks MediaStore to show the system delete dialog for
     * the selected songs instead of deleting them itself. The outcome arrives in onActivityResult
     * under request code 1236. The ids are copied first, so later edits to selectedIds do not
     * change which songs leave the library.
     */
    private void requestMediaDelete() {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            // Each id becomes a content URI by appending it to the external audio URI; id 42 gives
            // that URI with /42 at the end.
            uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
        }

        List<Uri> list = uriList.subList(0, uriList.size());

        // Below API 30 nothing happens here; checkAndDeleteSelectedSongs only calls this on API 30
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), list);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) { }
        }
    }

    /**
     * When everything is selected, the selection is cleared and the activity returns to search.
     * Otherwise every song id is added in list order and the rows are redrawn. Both branches then
     * run refreshSelection and the header update; with 3 songs, selecting all shows a count of 3.
     */
    public void toggleSelectAll(){
        try {
            if (allSelected) {
                // Unselect all
                selectedIds.clear();
                allSelected = false;
                returnToSearch();
            } else {
                // Select all
                selectedIds.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }

            refreshSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception e){ }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ActivityPlayer forward instead of stacking
     * a new one; this activity is not finished.
     */
    public void openPlayer(){
        try {
            Intent playerIntent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(playerIntent);
        } catch (Exception e){ }
    }

    /**
     * Colours both system bars, then sets the window background from theme21. Values 0 and 1 pick
     * a drawable, and -1 decodes the custom wallpaper for the current orientation and returns
     * early. Any other value, such as 5, uses z_bk_1.
     */
    public void applyTheme(Activity activity){
        try {
            Window window = activity.getWindow();
            // Setting the status and navigation bar colours requires
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int bkResId;
            if(theme21 >= 0 && theme21 < backgroundResIds.length){
                bkResId = backgroundResIds[theme21];
            } else if(theme21 == -1){
                Drawable d = new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation));
                window.setBackgroundDrawable(d);
                // Returning here keeps setBackgroundDrawableResource below from replacing the
                // wallpaper just set.
                return;
            } else {
                bkResId = backgroundResIds[0];
            }
            window.setBackgroundDrawableResource(bkResId);
        } catch (Exception e) { }
    }

    /**
     * Delete path for devices below API 30. A non-cancelable waiting dialog is shown, and the URIs
     * and paths are gathered on the calling thread. A background thread deletes each URI through
     * the ContentResolver. The counts are then posted back through a Handler so the dialog, toasts
     * and navigation run on the main thread.
     */
    public void deleteSongs(final ArrayList<Long> ids){
        LinearLayout popUpView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popUpView);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.show();

        final ArrayList<String> pathList = new ArrayList<>();
        final ArrayList<Uri> uriList = new ArrayList<>();

        for(int i = 0; i < ids.size(); i++){
            // Index i of ids, pathList and uriList always refers to the same song, which the
            // deletion loop relies on.
            Song s = service.findSongById(ids.get(i));
            pathList.add(s.getPath());
            uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Bound to the thread calling deleteSongs, the main thread when reached from the confirm
        // dialog, so the posted task can dismiss the dialog.
        final Handler mHandler = new Handler();

        BatchDeleteThread deleteThread = new BatchDeleteThread(this, ids, uriList, pathList, "null"){
            @Override
            public void run(){
                ArrayList<Long> removeFromLibraryIds = new ArrayList<>();

                int total = 0;

                int totalFailed = 0;

                // The loop runs over pathList, which has one entry per id. A delete call that
                // returns without throwing counts as success, whatever row count it returns, and
                // one that throws adds to totalFailed and leaves the id out of
                // removeFromLibraryIds.
                for(int i = 0; i < pathList.size(); i++){
                    total++;

                    try{
                        // Delete the file
                        context.getContentResolver().delete(uriList.get(i), null, null);

                        removeFromLibraryIds.add(ids.get(i));
                    }
                    catch (Exception e){
                        totalFailed++;
                    }
                }

                // With 5 ids where 2 deletes throw, this is built with total 5, totalFailed 2 and
                // a list of the 3 deleted ids.
                mHandler.post(new IdListTask(total, totalFailed, removeFromLibraryIds){
                    @Override
                    public void run(){
                        alertDialog.cancel();

                        // A nonzero failures value picks the toast that formats that count; zero
                        // picks the success message.
                        if(failures != 0){
                            // Failed
                            Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures), Toast.LENGTH_SHORT).show();
                        } else {
                            //Successful
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }

                        // Only the songs whose files were deleted leave the library
                        service.removeSongsFromLibrary(ids);

                        returnToSearch();
                    }
                });
            }
        };

        // start runs the overridden run on a new thread, so the UI stays responsive while files
        // are deleted.
        deleteThread.start();
    }

    /**
     * Any selection callback from the service closes this activity; the flag is not inspected.
     */
    @Override
    public void onSelectionChanged(boolean isSelected) {
        finish();
    }

    /**
     * A linear scan of selectedIds; the long argument is boxed to Long, and contains compares by
     * value.
     */
    public boolean isSelected(long songId){
        return selectedIds.contains(songId);
    }

    /**
     * Copies the selection into a long array in selection order, appends it to the end of the
     * service queue and returns to search. An empty selection only shows a toast.
     */
    public void addSelectedSongsToQueue(View v){
        try {
            if(selectedIds.size() > 0) {
                long[] idList = new long[selectedIds.size()];
                for(int i  = 0; i < selectedIds.size(); i++){
                    idList[i] = selectedIds.get(i);
                }

                service.addToQueueLast(idList);

                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * index is a position in service.getPlaylists(), matching the item ids given in
     * openPlaylistChooserSelectedSongs; an out-of-range index throws, and the activity stays open.
     */
    public void addSelectedToPlaylist(int index){
        try {
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(), selectedIds);
            returnToSearch();
        } catch (Exception e){ }
    }

    /**
     * Rebuilds the list whether or not isVisible is true.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        reloadSongList();
    }

    /**
     * Compares against the id cached by the timer, so a row highlight can trail the service by up
     * to one 200 ms tick.
     */
    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    /**
     * Behaves like the system back key: it returns to search instead of just finishing.
     */
    public void backButtonClicked(View v){
        returnToSearch();
    }

    /**
     * A tap on the bottom bar opens the player screen.
     */
    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * On API 30 and above the system asks the user through the MediaStore delete request. Older
     * versions show this activity's own confirmation and then call deleteSongs. With nothing
     * selected, only a toast is shown.
     */
    public void checkAndDeleteSelectedSongs(View v){
        try {
            if(selectedIds.size() > 0) {
                // Some songs are selected
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    requestMediaDelete();
                    return;
                }

                // Show confirm message to user
                showDeleteConfirmDialog();

            } else {
                // No song is selected
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Inflates the shared multi-select menu and removes the select-all, favorites and
     * remove-from-playlist items, so those entries are not offered here.
     */
    public void menuButtonClicked(final View v){
        try {
            // The popup is anchored on the tapped view, and the playlist chooser opened from it
            // reuses that same anchor.
            PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectSearchSongs.this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());

            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            // Select all
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            // Play
                            playSelectedSongs(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            // Play next
                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            // Add to queue
                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // Add to playlist
                            openPlaylistChooserSelectedSongs(v);
                        } else if (item.getItemId() == R.id.share_selected) {
                            // Share
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            // Delete
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) { }

                    return false;
                }
            });
        } catch (Exception e){ }
    }

    /**
     * Skips to the next track through the service; a call before binding throws and is ignored.
     */
    public void nextButtonClicked(View v){
        try {
            service.playNextTrack();
        } catch (Exception e){ }
    }

    /**
     * Handles the system delete dialog. Request code 1236 matches requestMediaDelete, and -1 is
     * Activity.RESULT_OK, so only a confirmed delete removes the snapshotted ids from the library
     * and returns to search. A cancel leaves the library and selection untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // User request on MediaStore.createDeleteRequest()

        if (requestCode == 1236 && resultCode == -1) {
            try {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();

                returnToSearch();

                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e) { }
        }
    }

    /**
     * Does not call super; returnToSearch finishes the activity itself after starting
     * ActivitySearch.
     */
    @Override
    public void onBackPressed(){
        returnToSearch();
    }

    /**
     * Builds a one-page ViewPager around a standalone ListView, reads the theme preference,
     * creates the empty selection and the bottom bar references, and starts the refresh timer.
     * Rows are not loaded here; that waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_search_songs);

        LinearLayout root = findViewById(R.id.root);

        // Header
        LinearLayout header = findViewById(R.id.header);

        // Bottom
        LinearLayout bottom = findViewById(R.id.bottom);

        headerText = findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);

        // Inflated on its own rather than found in the layout, because the pager adapter hosts it
        // as its only page.
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);

        String[] titles = {getString(R.string.songs)};

        View[] pagerData = {listView};

        // The page count of 1 matches the single entry in titles and pagerData.
        pagerAdapter = new ViewPagerAdapter(1, titles, pagerData);

        viewPager.setAdapter(pagerAdapter);

        // Initialize shared preferences
        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme21 = prefs.getInt("theme", 0);
            // lastTheme starts equal to the stored theme, so the first applyThemeSetting only
            // recreates if the preference changed in between.
            lastTheme = theme21;
        } catch (Exception e){ }

        // Initialize selected songs list
        try {
            // Must exist before any click or restoreSelectionFromIntent adds to it.
            selectedIds = new ArrayList<>();
        }
        catch (Exception e){ }

        // Get view references
        albumArt = findViewById(R.id.album_art);

        songNameText = findViewById(R.id.song_name);

        artistNameText = findViewById(R.id.artist_name);

        playPauseImage = findViewById(R.id.play_pause);

        // Initialize timer and handler
        timer = new Timer();
        // The timer below first fires after 100 ms and then every 200 ms until onDestroy cancels
        // it.
        handler = new Handler();

        // Create refresh task
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so all view work is posted to the
                // main-thread handler. Before the service is bound, the calls on the null service
                // throw inside the try blocks, and nothing changes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Update play/pause button
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (!playing) {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                }
                            }
                        } catch (Exception e) { }

                        try {
                            // Update current song display if changed
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2; // load the album art at half size

                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                Bitmap albumArtBitmap = null;
                                try {
                                    // A missing art entry throws, and an undecodable stream makes
                                    // decodeStream return null; either way albumArtBitmap stays
                                    // null and the placeholder is shown.
                                    InputStream in = res.openInputStream(uri);
                                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    albumArtBitmap = decoded;
                                } catch (Exception e) { }

                                if (albumArtBitmap == null) {
                                    albumArt.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArt.setImageBitmap(albumArtBitmap);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }
                    }
                });
            }
        };

        // Start the timer
        timer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding, while the service reference is still usable.
        try {
            // Remove listener and unbind service
            if (serviceBound) {
                // The listener is removed only while bound; the unbind below runs only while a
                // bind is registered, which keeps a second onDestroy path from unbinding twice.
                service.removePlaybackListener((SelectionListener) this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) { }

        // Cancelling stops future ticks, so no refresh runnable is posted after the activity is
        // gone.
        try {
            // Cancel timer
            timer.cancel();
        } catch (Exception e) { }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        try {
            // Without setIntent, getIntent would keep returning the first intent, and
            // restoreSelectionFromIntent in onResume would miss the new extras.
            setIntent(intent);
        } catch (Exception e) { }

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Bind to service
        try {
            // bindRequested stays true after a successful bind, so repeated resumes do not bind
            // again.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as well as bound, so it keeps running after this activity
                // unbinds.
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) { }

        applyThemeSetting();

        // On the first resume the service is not yet bound and restoring happens in
        // onServiceConnected; on later resumes, for example after a reorder with new extras, it
        // happens here.
        if (serviceBound) {
            restoreSelectionFromIntent();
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
     * Shows the menu_add_to_playlist resource plus one item per playlist. Each added item gets the
     * playlist's index as its item id, in group 1 with order index + 1. A click on make_playlist
     * opens the create dialog, and any other id is passed to addSelectedToPlaylist as an index.
     */
    public void openPlaylistChooserSelectedSongs(final View v){
        try {
            if(selectedIds.size() > 0) {
                // Some songs are selected
                PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectSearchSongs.this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) { }

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // New playlist
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                // Add to playlist
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) { }

                        return false;
                    }
                });
            } else {
                // No song is selected
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e){ }
    }

    /**
     * The tapped view's parent is the row that holds the SongViewHolder tag, so tapping the inner
     * button toggles selection like tapping the row.
     */
    public void openSongMenu(View v){
        songClicked((View) v.getParent());
    }

    /**
     * Uses the cached playing flag, so the action follows what the button currently shows.
     */
    public void playPauseButtonClicked(View v){
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e){ }
    }

    /**
     * Plays the first selected id, then replaces the queue with the whole selection in selection
     * order and sets the queue metadata. With a selection of 7, 3, 9, song 7 plays and the queue
     * is 7, 3, 9. The activity returns to search before the toast is shown.
     */
    public void playSelectedSongs(View v){
        try {
            if (selectedIds.size() > 0) {
                long[] idList = new long[selectedIds.size()];
                for(int i  = 0; i < selectedIds.size(); i++){
                    idList[i] = selectedIds.get(i);
                }

                // Play them
                service.playSong(idList[0]);
                service.resetQueue2(idList);

                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToSearch();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                // No song is selected
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Inserts the selection through addToQueueNext and returns to search; an empty selection only
     * shows a toast.
     */
    public void playSelectedSongsNext(View v){
        try {
            if(selectedIds.size() > 0) {
                long[] idList = new long[selectedIds.size()];
                for(int i  = 0; i < selectedIds.size(); i++){
                    idList[i] = selectedIds.get(i);
                }

                service.addToQueueNext(idList);

                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Goes to the previous track through the service; errors before binding are ignored.
     */
    public void prevButtonClicked(View v){
        try {
            service.skipToPrevious();
        } catch (Exception e){ }
    }

    /**
     * Opens the playing queue, bringing an existing instance forward with
     * FLAG_ACTIVITY_REORDER_TO_FRONT.
     */
    public void queueClicked(View v){
        try {
            Intent playingQueue = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                playingQueue.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e)
            { }
            startActivity(playingQueue);
        } catch (Exception e)
        { }
    }

    /**
     * returnToSearch calls finish, which does not stop this method, so the URIs are still built
     * from the intact selection and the share chooser is started afterwards.
     */
    public void shareSelectedSongs(View v) {
        try {
            if(selectedIds.size() > 0) {
                returnToSearch();

                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Starts a song picked uniformly from the selection, since with 4 selected nextInt(4) gives 0
     * to 3. The queue is still replaced in selection order, and setRepeatMode(3) is called
     * afterwards.
     */
    public void shuffleButtonClicked(View v){
        try {
            if (selectedIds.size() > 0) {
                long[] idList = new long[selectedIds.size()];
                for(int i  = 0; i < selectedIds.size(); i++){
                    idList[i] = selectedIds.get(i);
                }

                Random rand = new Random();
                long firstId = selectedIds.get(rand.nextInt(selectedIds.size()));

                service.playSong(firstId);
                service.resetQueue2(idList);

                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                service.setRepeatMode(3);

                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){
        }
    }

    /**
     * Toggles the tapped row's song and repaints that row's background and check image directly,
     * without a full adapter refresh. It then prunes the selection and updates the header count.
     * Removing the last selected song returns to search.
     */
    public void songClicked(View v){
        try{
            if(isSelected(((SongViewHolder) v.getTag()).songId)){
                // Unselect this song
                selectedIds.remove(((SongViewHolder) v.getTag()).songId);
                LinearLayout selector = v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);

                ImageView imgView = v.findViewById(R.id.check_box_img);
                imgView.setVisibility(View.GONE);
            }
            else {
                // Select this song
                selectedIds.add(((SongViewHolder) v.getTag()).songId);
                LinearLayout selector = v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);

                ImageView imgView = v.findViewById(R.id.check_box_img);
                imgView.setVisibility(View.VISIBLE);
            }

            refreshSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

            if(selectedIds.size() == 0){
                returnToSearch();
            }
        }
        catch (Exception e)
        { }
    }

    /**
     * Runs on every resume so a theme picked elsewhere takes effect. Theme 1 sets AppCompat night
     * mode 1 and any other value sets 2; these are the library's constants for night mode off and
     * on. A theme that differs from lastTheme triggers recreate.
     */
    public void applyThemeSetting(){
        try {
            theme21 = prefs.getInt("theme", 0);
            applyTheme(this);
            // Set the app-wide night mode for the chosen theme
            if(theme21 == 1){
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
            }
            else{
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            }
            if(lastTheme != theme21){
                lastTheme = theme21;
                recreate();
            }
        } catch (Exception e){ }
    }

    /**
     * The name is trimmed, so input made only of spaces counts as empty and shows a toast instead
     * of creating a playlist. The dialog closes in both cases.
     */
    public void showCreatePlaylistDialog(){
        try {
            LinearLayout popUpView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = popUpView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(popUpView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String playlistName = editText.getText().toString().trim();

                    if (!playlistName.isEmpty()) {
                        // Create the playlist and add the selected songs to it
                        service.createPlaylistWithSongs(selectedIds, playlistName);

                        returnToSearch();
                    } else {
                        // Playlist name is empty
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e){ }
    }

    /**
     * Passes the live selectedIds list itself to deleteSongs, not a copy.
     */
    public void showDeleteConfirmDialog() {
        try {
            if(selectedIds.size() > 0) {
                // Some songs are selected
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectSearchSongs.this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Delete the songs and edit the library
                        deleteSongs(selectedIds);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // No song is selected
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Passes the first visible row and its top offset as tmp1 and tmp2, and tags the intent with
     * multiselect_search_songs. finish sits outside the try, so the activity closes even if
     * building or starting the intent throws, for example when the list has no child view.
     */
    public void returnToSearch(){
        try {
            int x = listView.getFirstVisiblePosition();
            int y = listView.getChildAt(0).getTop();
            Intent searchIntent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                searchIntent.putExtra("tmp1", x);
                searchIntent.putExtra("tmp2", y);
                searchIntent.putExtra("intent_extra", "multiselect_search_songs");
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            { }
            startActivity(searchIntent);
        } catch (Exception e)
        { }
        finish();
    }

    /**
     * Keeps only selected ids that are still in songs, in list order, and drops stale ones. With
     * songs 1, 2, 3 and a selection of 3, 9, 1, the selection becomes 1, 3.
     */
    public void refreshSelection(){
        try{
            ArrayList<Long> verifiedIds = new ArrayList<>();
            for(int i = 0; i < songs.size(); i++){
                if(isSelected(songs.get(i).getId())){
                    verifiedIds.add(songs.get(i).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(verifiedIds);
        }
        catch (Exception e)
        { }
    }

    /**
     * The scroll state is saved before the adapter is replaced and restored after. If the service
     * is null, songs stays an empty list and the adapter shows no rows.
     */
    public void reloadSongList(){
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e)
        { }

        try{
            songs = new ArrayList<>();
            songs.addAll(service.getSelectedSongs());
        }
        catch (Exception e)
        { }

        try {
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception e)
        { }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e)
        { }
    }

    /**
     * Reads the scroll position from tmp1 and tmp2 and a first selected id from tmp3, then removes
     * all three. Because they are removed, calls from both onServiceConnected and onResume apply
     * them only once per intent.
     */
    public void restoreSelectionFromIntent(){
        try {
            // Restore scroll position
            int position = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            long firstSelectedId = getIntent().getLongExtra("tmp3", -1);

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // hasExtra is used for tmp2 because a top offset of -1 is a valid pixel value; tmp1 of
            // 12 with tmp2 of -30 puts row 12 thirty pixels above the top.
            if(position != -1 && hasTop){
                listView.setSelectionFromTop(position , top);
            }

            // Select first clicked song
            if(firstSelectedId != -1){
                if(!isSelected(firstSelectedId)){
                    selectedIds.add(firstSelectedId);
                }
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            }
        }
        catch(Exception e){ }
    }
}
