/*
 * Lets the user pick several albums from a grid and then apply one bulk action to every song in
 * them: play, shuffle, play next, append to queue, add to a playlist, share or delete. onResume
 * starts and binds MainService. When the connection arrives, loadAlbums groups the service's songs
 * into albums and fills the grid, and restoreSelectionFromIntent applies any album and scroll
 * position passed in the launching intent. Selection lives in two lists kept in step:
 * selectedAlbums and selectedSongIds. They are changed through selectAlbum and deselectAlbum, and
 * reordered into grid order by rebuildSelection. A Timer polls the service every 200 ms to refresh
 * the now-playing bar, and most actions end in returnToMain, which hands the grid scroll position
 * back to ActivityMain and finishes.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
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

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * The two listener callbacks react differently. A visibility change rebuilds the album grid, while
 * a selection change closes this screen straight away through finish(), without passing scroll
 * extras back to ActivityMain.
 */
public class ActivityMultiSelectAlbums extends LocaleActivity implements VisibilityListener, SelectionListener {


    TextView headerText;
    GridView gridView;
    LayoutInflater inflater;
    /**
     * Snapshot of the selected song ids, taken when the system delete request is launched. It is
     * read back in onActivityResult under request code 1236 once the user confirms, so the ids to
     * drop from the library survive even if the selection changes while the prompt is open.
     */
    ArrayList<Long> pendingDeleteIds;

    MultiSelectAlbumAdapter albumAdapter;

    /**
     * allAlbums is rebuilt by every loadAlbums call. selectedAlbums holds the Album objects that
     * findAlbum returns from allAlbums. selectedSongIds is the concatenation of those albums' song
     * ids, and rebuildSelection puts it into grid order.
     */
    ArrayList<Album> allAlbums, selectedAlbums;
    ArrayList<Song> songs;
    ArrayList<Long> selectedSongIds;
    /**
     * Holds the grid's scroll state while loadAlbums swaps in a new adapter, so reloading does not
     * jump back to the top.
     */
    Parcelable gridState;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    MainService mainService;
    /**
     * serviceBound becomes true only after onServiceConnected casts the binder and obtains the
     * service. onResume tests it to decide whether to bind again. allSelected is flipped only by
     * toggleSelectAll.
     */
    boolean serviceBound = false, allSelected = false;
    /**
     * Becomes true when any bindService call succeeds. It is OR-ed with its old value, so a later
     * failed bind attempt cannot clear it, and onDestroy uses it to decide whether unbindService
     * is needed.
     */
    private boolean bindRequested = false;
    Intent serviceIntent;

    TimerTask timerTask;
    Timer timer;
    /**
     * The connection callbacks run on the main thread. loadAlbums and restoreSelectionFromIntent
     * sit outside the try, so they run even when the binder cast fails; their own try blocks then
     * absorb errors from a null mainService.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                mainService = binder.getService();
                serviceBound = true;
                mainService.addPlaybackListener(ActivityMultiSelectAlbums.this);
            } catch (Exception ignored) {
            }
            // The order matters. restoreSelectionFromIntent calls selectAlbum, which looks albums
            // up in allAlbums and then refreshes albumAdapter, and both are only created by
            // loadAlbums.
            loadAlbums();
            restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared and mainService keeps its old reference. Because
            // serviceBound is now false, the next onResume starts and binds the service again.
            serviceBound = false;
        }
    };
    Handler handler;
    SharedPreferences prefs;

    ImageView albumArtImage, playPauseImage;
    TextView songNameText, artistNameText;

    /**
     * theme11 mirrors the "theme" preference: 0 or 1 picks a built-in background, -1 picks the
     * custom wallpaper, and any other value falls back to background 0. appliedTheme is the value
     * this instance was built with, which applyTheme compares against to decide on recreate().
     */
    int theme11 = 0, appliedTheme = 0;
    /**
     * playing caches the last playback state the timer saw, so the play/pause icon is only reset
     * when that state changes; playPauseButtonClicked also reads this cache.
     */
    boolean playing = false;
    /**
     * Starts at -1 so the first timer tick whose service id differs fills in the title, artist and
     * art.
     */
    long currentSongId = -1;
    /**
     * Indexed directly by theme11 in applyWindowTheme, so built-in theme values must stay within 0
     * and length - 1.
     */
    int[] backgroundResources = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Used on Android 11 and later, where deleting shared media needs the user's consent through
     * MediaStore.createDeleteRequest. The library is not updated here; that happens only in
     * onActivityResult after the user confirms. Any failure to launch the prompt is swallowed and
     * nothing is deleted.
     */
    private void requestSystemDelete() {

        // Get the list of songs to delete
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedSongIds);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedSongIds.size(); i++) {
            // append the id of the songs to be deleted to the uri
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
        }
        // subList(0, size) is a view over the whole list, so it holds every URI built above.
        List<Uri> urisToDelete = uris.subList(0, uris.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // Show the confirmation dialog provided by the system for deleting song(s)
            PendingIntent pendingTrash = MediaStore.createDeleteRequest(getContentResolver(), urisToDelete);
            try {
                // Launch the intent that pops up the system "are you sure" prompt
                startIntentSenderForResult(pendingTrash.getIntentSender(), 1236,
                        null, 0, 0, 0);
            } catch (Exception ignored) {

            }

        }

    }

    /**
     * When everything is already selected, it clears both lists and leaves for the main screen.
     * Otherwise it rebuilds the selection from scratch with every album in allAlbums. The header
     * update after the branch still runs on the leaving path, because returnToMain only calls
     * finish() and does not stop execution.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedSongIds.clear();
                allSelected = false;
                returnToMain();
            } else {
                // Both lists are cleared first because selectAlbum does not check for duplicates.
                // Appending to a partial selection would repeat the song ids of albums that were
                // already chosen.
                selectedAlbums.clear();
                selectedSongIds.clear();
                for (int i = 0; i < allAlbums.size(); i++) {
                    selectAlbum(allAlbums.get(i).getTitle(), allAlbums.get(i).getArtist());
                }
                // selectedAlbums is already in grid order here, so this pass mainly refetches each
                // album's song ids in the same order.
                rebuildSelection();
                allSelected = true;
                albumAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception ignored) {
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ActivityPlayer in this task to the front
     * instead of stacking a second copy.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }

    }

    //applies theme on the provided Activity
    public void applyWindowTheme(Activity application) {
        try {
            //Getting the activity window
            Window window = application.getWindow();

            //Window Area Management
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(application.getResources().getColor(R.color.topStatusBarColorMax)); // changes color of the top status bar
            window.setNavigationBarColor(application.getResources().getColor(R.color.bottomNavColorMax)); // changes color of the bottom nav bar

            //Changing Background
            int resource;

            if (theme11 >= 0 && theme11 < backgroundResources.length) {
                // Built-in theme
                resource = backgroundResources[theme11];
            } else if (theme11 == -1) {
                // Custom wallpaper
                Drawable customWallpaper = (new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
                // setting window background
                window.setBackgroundDrawable(customWallpaper);
                return;  // early return since drawable set here
            } else {
                // fallback to default theme
                resource = backgroundResources[0];
            }

            // setting window background (this works fine for resource id too)
            window.setBackgroundDrawableResource(resource);

        } catch (Exception ignored) {
        }
    }

    /**
     * Appends one album and all of its song ids, with no duplicate check. Callers either test
     * isSelected first (albumClicked, restoreSelectionFromIntent) or clear both lists beforehand
     * (toggleSelectAll, rebuildSelection). The Album comes from findAlbum, which matches on title
     * only, while the song ids come from the service using both title and artist.
     */
    public void selectAlbum(String album, String artist) {
        selectedAlbums.add(findAlbum(album, artist));
        selectedSongIds.addAll(mainService.toSongIds(mainService.getAlbumSongs(album, artist)));
    }

    /**
     * Deletion path for devices below Android 11. A non-cancelable waiting dialog is shown, and
     * each id's file path and media URI are resolved on the calling thread. A worker thread then
     * deletes the rows and posts a result back to the main thread, which closes the dialog,
     * reports the result, updates the library and leaves.
     */
    public void deleteSongs(final ArrayList<Long> ids) {

        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();


        // paths and uris are filled in the same order as ids, so one index i refers to the same
        // song in all three lists. The worker loop depends on that.
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            paths.add(mainService.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the calling thread, which is the main thread since this runs from a dialog
        // button, so the posted result task can touch views and show toasts.
        final Handler uiHandler = new Handler();

        // context here is the field inherited from BatchDeleteThread, built from the activity
        // passed as the first constructor argument.
        BatchDeleteThread deleteTracksThread = new BatchDeleteThread(this, ids, uris, paths, "null") {
            @Override
            public void run() {

                int songsCount = 0;
                int filesNotFound = 0;

                ArrayList<Long> deletedSongIds = new ArrayList<>();

                // The loop runs once per path, and songsCount ends equal to paths.size(). An id is
                // counted as deleted whenever ContentResolver.delete returns without throwing, and
                // filesNotFound counts only the calls that threw.
                for (int i = 0; i < paths.size(); i++) {
                    songsCount = songsCount + 1;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedSongIds.add(ids.get(i));
                    } catch (Exception ignored) {
                        filesNotFound = filesNotFound + 1;
                    }
                }

                // The result task is posted through uiHandler, so it runs on the main thread and
                // not in the deleting thread.
                uiHandler.post(new IdListTask(songsCount, filesNotFound, deletedSongIds) {
                    @Override
                    public void run() {
                        Context appCtx = ActivityMultiSelectAlbums.this.getApplicationContext();
                        dialog.cancel();

                        if (failures != 0) {
                            Toast.makeText(appCtx, String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(appCtx, getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }

                        // Only ids whose delete did not throw are removed from the service's
                        // in-memory library, so songs that failed stay listed.
                        mainService.removeSongsFromLibrary(deletedSongIds);
                        returnToMain();
                    }

                });
            }

        };
        deleteTracksThread.start();

    }

    @Override
    public void onSelectionChanged(boolean playbackStartedFirstTime) {
        finish();
    }

    /**
     * The guard checks for selected albums, then converts the boxed id list to the long[] the
     * service expects and appends the songs at the end of the play queue.
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedAlbums.size() > 0) {

                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                mainService.addToQueueLast(ids);
                returnToMain();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The tile's tag is a SongViewHolder that carries the album and artist names. The tile's
     * highlight and check mark are flipped directly on the clicked view, without waiting for an
     * adapter refresh.
     */
    public void albumClicked(View view) {
        try {
            String album = ((SongViewHolder) view.getTag()).albumName;
            String artist = ((SongViewHolder) view.getTag()).artistName;
            // if already selected
            if (isSelected(album, artist)) {
                deselectAlbum(album, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.GONE);
            } else {
                selectAlbum(album, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.VISIBLE);
            }
            // Reorders the selection into grid order whatever the click order. With grid A, B, C,
            // clicking C then A gives selectedSongIds with A's songs first, then C's.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            // Deselecting the last album ends the multi-select screen.
            if (selectedAlbums.size() == 0) {
                returnToMain();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches on title alone, ignoring case. The artist argument is not consulted, so the first
     * album in allAlbums with that title is returned, or null when none matches. loadAlbums relies
     * on this to decide whether a song joins an existing album.
     */
    public Album findAlbum(String album, String artist) {
        for (int i = 0; i < allAlbums.size(); i++) {
            if (allAlbums.get(i).getTitle().equalsIgnoreCase(album)) {
                return allAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * index is the position in the service's playlist list; openPlaylistChooserSelectedItems gives
     * each playlist menu item that same position as its id.
     */
    public void addToPlaylistAt(int index) {
        try {
            mainService.addSongsToPlaylist(mainService.getPlaylists().get(index).getName(), selectedSongIds);
            returnToMain();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onVisibilityChanged(boolean movedToScreen) {
        loadAlbums();
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Uses the same title-only, case-insensitive rule as findAlbum, but searches selectedAlbums,
     * which is how isSelected decides membership.
     */
    public Album findSelectedAlbum(String album, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getTitle().equalsIgnoreCase(album)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * On Android 11 and later the system consent prompt handles confirmation. On older versions
     * the app's own dialog is shown, which then calls deleteSongs.
     */
    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestSystemDelete();
                } else {
                    showDeleteConfirmDialog();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isSelected(String album, String artist) {
        Album currentAlbum = findSelectedAlbum(album, artist);
        return currentAlbum != null;
    }

    /**
     * The Album is removed from selectedAlbums by object identity after a title lookup. removeAll
     * drops every occurrence of that album's song ids from selectedSongIds.
     */
    public void deselectAlbum(String album, String artist) {
        selectedAlbums.remove(findAlbum(album, artist));
        selectedSongIds.removeAll(mainService.toSongIds(mainService.getAlbumSongs(album, artist)));
    }

    /**
     * Inflates the bulk-action menu anchored to the tapped view and sends each item to the
     * matching action. Every action catches its own errors, and the outer try covers failures
     * while building the menu.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // The playlist chooser is anchored to the same menu button view, so it
                            // pops up in the same place.
                            openPlaylistChooserSelectedItems(view);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception ignored) {
                    }
                    // Returning false reports the click as not consumed; the chosen action has
                    // already run by this point.
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            mainService.playNextTrack();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the delete consent result with RESULT_OK changes anything. If the user cancels,
     * pendingDeleteIds stays filled and the activity stays open with its selection intact.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1236) {
            //If deleted successfully
            if (resultCode == RESULT_OK) {
                try {
                    mainService.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    returnToMain();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Goes through returnToMain instead of the default back handling, so ActivityMain receives the
     * grid scroll extras; finish() is called inside returnToMain.
     */
    @Override
    public void onBackPressed() {

        returnToMain();

    }

    /**
     * Builds the single-page pager that holds the album grid, reads the saved theme, creates the
     * selection lists and starts the now-playing poll. Binding the service and loading albums are
     * left to onResume and the connection callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Setting up albums view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_albums);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);

        // The grid is inflated without a parent and handed to the pager adapter as its only page.
        gridView = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.albums)}, new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // appliedTheme starts equal to theme11, so the applyTheme call in the first onResume
            // only recreates the activity if the preference changes in between.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme11 = prefs.getInt("theme", 0);
            appliedTheme = theme11;
        } catch (Exception ignored) {
        }
        try {
            // Both lists must exist before the service connects, because onServiceConnected
            // immediately calls restoreSelectionFromIntent, which may call selectAlbum.
            selectedSongIds = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception ignored) {
        }

        albumArtImage = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        // Timers
        timer = new Timer();
        handler = new Handler();
        // TimerTask.run executes on the Timer's background thread. All view work is posted to
        // handler, which was created here on the main thread. Before the service is bound,
        // mainService is null and each try block silently skips that tick.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Handler to run code on main thread (UI thread)
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Playing
                        try {
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                                if (playing) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {

                        }


                        // Album, title and artist data
                        try {
                            // The title, artist and art are refreshed only when the current song
                            // id changes, instead of on every 200 ms tick.
                            if (currentSongId != mainService.getCurrentSongId()) {
                                currentSongId = mainService.getCurrentSongId();
                                songNameText.setText(mainService.getCurrentTitle());
                                artistNameText.setText(mainService.getCurrentArtist());

                                Bitmap albumArt = null;
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes at half width and half height; for
                                // example, 600x600 art becomes a 300x300 bitmap.
                                options.inSampleSize = 2;
                                final Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    albumArt = decoded;
                                } catch (Exception ignored) {

                                }
                                // A missing artwork row, or a failed open or decode, leaves
                                // albumArt null, so the default art is shown.
                                if (albumArt == null) {
                                    albumArtImage.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtImage.setImageBitmap(albumArt);
                                }
                                // albumAdapter is null until loadAlbums has run; the resulting
                                // exception is caught, and the song id is already cached, so the
                                // text and art stay updated.
                                albumAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                        }

                    }
                });
            }
        };
        // The first run comes after 100 ms, then one run every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {

        try {
            // The listener is removed only if a bind succeeded, and the service is unbound
            // whenever a bind was requested; the flags are cleared so this cleanup runs once.
            if (serviceBound) {
                mainService.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ignored) {
        }

        // Timers
        try {
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();

    }

    /**
     * setIntent makes getIntent return the new intent, so the restoreSelectionFromIntent call in
     * the following onResume reads the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts MainService as a foreground service and binds to it whenever not yet bound; the
     * connection callback then loads albums and applies intent extras. If already bound,
     * onServiceConnected will not fire again, so intent extras are applied here. applyTheme may
     * call recreate() when the theme preference changed.
     */
    @Override
    public void onResume() {

        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE) || bindRequested;
            }
        } catch (Exception ignored) {
        }

        applyTheme();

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
     * The tapped image sits three levels below the grid tile, and the tile carries the
     * SongViewHolder tag, so this depends on the tile layout's nesting. Tapping the image toggles
     * selection just like tapping the tile.
     */
    public void openAlbumMenu(View imageViewa) {
        View v = (View) imageViewa.getParent().getParent().getParent();
        albumClicked(v);
    }

    /**
     * The chooser starts with the menu's make_playlist entry and adds one item per playlist. Each
     * item is in group 1, has its list index as id and index + 1 as order. For playlists [Gym,
     * Road], tapping Road gives id 1 and calls addToPlaylistAt(1).
     */
    public void openPlaylistChooserSelectedItems(final View view) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu popup = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                    }
                } catch (Exception ignored) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception ignored) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Decides from the cached playing flag that the timer keeps, so it reflects the service state
     * as of the last tick, at most about 200 ms old.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                mainService.pausePlayback();
            } else {
                mainService.resumePlayback();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Starts the first id, which is the first song of the first selected album in grid order. It
     * then replaces the queue with every selected id and sets the queue's title, type and flags
     * before leaving.
     */
    public void playSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] mload = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    mload[i] = selectedSongIds.get(i);
                }
                //Playing selected tracks
                mainService.playSong(mload[0]);
                mainService.resetQueue2(mload);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands all selected ids to the service's play-next insertion and leaves the existing queue
     * otherwise in place.
     */
    public void playSelectedItemsNext(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] mload = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    mload[i] = selectedSongIds.get(i);
                }
                //Playing next selected tracks
                mainService.addToQueueNext(mload);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            mainService.skipToPrevious();
        } catch (Exception ignored) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * returnToMain runs before the share intent is built. finish() does not clear fields, so
     * selectedSongIds is still read by the loop below and the chooser is still started from this
     * activity.
     */
    public void shareSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                returnToMain();
                ArrayList<Uri> uriArray = new ArrayList<>();
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    uriArray.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // Sends all selected songs as one ACTION_SEND_MULTIPLE with their media content
                // URIs under EXTRA_STREAM and a wildcard audio MIME type.
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Works like playSelectedItems, but the first song is picked at random from the selection. The
     * queue is still the full selection in grid order, and the repeat mode is set before leaving.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] mload = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    mload[i] = selectedSongIds.get(i);
                }
                //Playing selected tracks
                Random r = new Random();
                // nextInt(size) returns an index from 0 to size - 1; with 12 selected songs any of
                // indexes 0 to 11 can start.
                long first = (selectedSongIds.get(r.nextInt(selectedSongIds.size())));
                mainService.playSong(first);
                mainService.resetQueue2(mload);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                mainService.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rereads the theme preference on every resume, applies the window colours and background, and
     * sets night mode off only for theme 1. If the preference differs from the theme this instance
     * was built with, for example built with 0 and now 1, the activity is recreated to pick up the
     * change.
     */
    public void applyTheme() {
        try {
            theme11 = prefs.getInt("theme", 0);
            // applying background image and window status bars
            applyWindowTheme(this);
            // night mode off if theme is 1, otherwise on
            if (theme11 == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // this makes any dark mode checks as false
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); // this makes any dark mode checks as true
            }
            if (appliedTheme != theme11) {
                appliedTheme = theme11;
                recreate();// theme has been changed so restarting this activity to refresh
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The typed name is trimmed, and a blank name such as "   " only shows a toast. Either way the
     * dialog closes; a valid name creates a playlist from selectedSongIds and leaves.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(layout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String txt = editText.getText().toString().trim();
                    if (!txt.isEmpty()) {
                        mainService.createPlaylistWithSongs(selectedSongIds, txt);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other actions, this guards on selectedSongIds rather than selectedAlbums. The
     * live selectedSongIds list is what deleteSongs receives once the user confirms.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.delete_songs));
                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        deleteSongs(selectedSongIds);
                    }
                });
                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the grid's first visible position and that child's top offset as tmp1 and tmp2, and
     * tags the intent with the multiselect_albums marker for ActivityMain. If the grid has no
     * visible child, getChildAt(0) is null, the exception skips startActivity, and only finish()
     * runs.
     */
    public void returnToMain() {
        try {
            int firstViewIndex = gridView.getFirstVisiblePosition();
            int firstViewTop = gridView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", firstViewIndex);
                intent.putExtra("tmp2", firstViewTop);
                intent.putExtra("intent_extra", "multiselect_albums");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
        finish();
    }

    /**
     * Keeps the same set of selected albums but puts them into allAlbums order. Both lists are
     * then cleared and refilled through selectAlbum, so each album's song ids are fetched again
     * from the service. An album no longer present in allAlbums drops out of the selection.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Album> temp = new ArrayList<>();
            // Add existing selected albums
            for (int i = 0; i < allAlbums.size(); i++) {
                // if already selected
                if (findSelectedAlbum(allAlbums.get(i).getTitle(), allAlbums.get(i).getArtist()) != null) {
                    temp.add(allAlbums.get(i));
                }
            }
            selectedAlbums.clear();
            selectedSongIds.clear();
            for (int i = 0; i < temp.size(); i++) {
                selectAlbum(temp.get(i).getTitle(), temp.get(i).getArtist());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies all songs from the service, sorts them, and groups them into albums with findAlbum.
     * It then sorts the albums and installs a fresh adapter, restoring the saved scroll state
     * afterwards. The grid's tile order depends on both sort stages, and so does the order
     * rebuildSelection gives the selection.
     */
    public void loadAlbums() {
        //saving the state
        try {
            gridState = gridView.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        try {
            songs = new ArrayList<>();
            songs.addAll(mainService.getAllSongs());
            // Sorting with Song Names in case sort modes selected are other
            // like date added, artist, date, album etc.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            String sortMode1 = mainService.getSongsSortOrder();
            if (sortMode1.equalsIgnoreCase("date")) {
                // sorting with date
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Newest first: b minus a is positive when b was added later, which puts b
                        // ahead.
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sortMode1.equalsIgnoreCase("album")) {
                // sorting with album name
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });

            } else if (sortMode1.equalsIgnoreCase("artist")) {
                // sorting with artist name
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });

            }
        } catch (Exception ignored) {
        }

        try {
            //Adding albums from songs with current sort mode
            allAlbums = new ArrayList<>();
            // Songs join an album by title alone. A new Album takes its id, title and artist from
            // the first song with that title in the sorted song order.
            for (int i = 0; i < songs.size(); i++) {
                if (findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()) != null) {
                    findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()).addTrack(songs.get(i));
                } else {
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    album.addTrack(songs.get(i));
                    allAlbums.add(album);
                }
            }

            // Sorting with album Names in case sort modes selected are other
            // like date added, artist, date
            
            Collections.sort(allAlbums, new Comparator<Album>() {
                @Override
                public int compare(Album a, Album b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            String mode = mainService.getAlbumsSortOrder();
            if (mode.equalsIgnoreCase("date")) {
                // sorting with date
                Collections.sort(allAlbums, new Comparator<Album>() {
                    public int compare(Album f1, Album f2) {
                        // Compares each album's track 0, the first of its songs in the sorted song
                        // list, newest first.
                        return (int) (f2.getTrack(0).getDateAdded() - f1.getTrack(0).getDateAdded());
                    }
                });

            } else if (mode.equalsIgnoreCase("artist")) {
                // sorting with artist
                Collections.sort(allAlbums, new Comparator<Album>() {
                    @Override
                    public int compare(Album a, Album b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });

            } else if (mode.equalsIgnoreCase("songs_count")) {
                // sorting with size
                Collections.sort(allAlbums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        // Larger albums first; with 12 and 3 tracks, 3 - 12 = -9 puts the 12-track
                        // album ahead.
                        return (b.getTrackCount() - a.getTrackCount());
                    }
                });
            }
        } catch (Exception ignored) {
        }

        try {
            // A new adapter is built on every load, so per-tile views are redrawn from the new
            // allAlbums list.
            albumAdapter = new MultiSelectAlbumAdapter(this, allAlbums);
            gridView.setAdapter(albumAdapter);
        } catch (Exception ignored) {
        }
        // restoring state. gridState must be declared as parcelable
        try {
            gridView.onRestoreInstanceState(gridState);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the one-shot extras: tmp1 and tmp2 for scroll position, and tmp3 and tmp4 for an album
     * title and artist to preselect. They are removed from the intent before use, so a later
     * onResume or reconnect does not apply them again. Scrolling needs both tmp1 and tmp2 present,
     * and selection needs both names non-null.
     */
    public void restoreSelectionFromIntent() {
        try {
            // Restoring First Visible Item
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            String toSelect = getIntent().getStringExtra("tmp3");
            String toSelect1 = getIntent().getStringExtra("tmp4");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");
            if (tmp1 != -1 && hasTmp2) {
                // Restoring the index of first visible item
                gridView.setSelection(tmp1);
            }

            // selecting passed album as intent extra
            if (toSelect != null && toSelect1 != null) {
                // Guarded by isSelected so the same album's songs are not appended twice.
                // rebuildSelection is not called here, so the new album goes at the end of the
                // selection.
                if (!isSelected(toSelect, toSelect1)) {
                    selectAlbum(toSelect, toSelect1);
                }
                // Refreshes the grid so the preselected tile is redrawn, and the header shows the
                // new album count.
                albumAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }

        } catch (Exception ignored) {
        }
    }


}
