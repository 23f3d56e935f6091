/*
 * Lets the user pick several albums in a grid and then play, shuffle, queue, share, add to a
 * playlist or delete every song of the chosen albums. Album data and every action go through
 * MainService, bound in onResume; only after it connects are the albums loaded and any album named
 * in the launching intent preselected. The selection is held in two lists kept in step:
 * selectedAlbums holds Album objects and selectedIds the song ids of those albums, and the actions
 * work on the ids. Most actions end in returnToSearch, which reopens the search screen with the
 * grid's scroll position and closes this one. A timer refreshes the now-playing bar from the
 * service every 200 ms.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * Passed to the service through addPlaybackListener once bound. A selection-change callback simply
 * finishes the screen, and a visibility callback reloads the grid.
 */
public class ActivityMultiSelectSearchAlbums extends LocaleActivity implements VisibilityListener, SelectionListener {

    ImageView playPauseButton, albumArtView;
    TextView headerText, songNameView, artistNameView;
    GridView gridView;
    LayoutInflater layoutInflater;
    MainService service;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Settings store read for the "theme" key; mode 0 is Context.MODE_PRIVATE.
     */
    SharedPreferences preferences7;
    /**
     * The timer thread fires timerTask, which posts its UI work to handler so views are only
     * touched on the main thread.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder mLocalBinder = (MainService.LocalBinder) binder;
                service = mLocalBinder.getService();
                serviceBound = true;
                // If the cast or the call throws, the remaining steps still run, with service
                // possibly null and serviceBound false; the later steps catch their own failures.
                service.addPlaybackListener(ActivityMultiSelectSearchAlbums.this);

            } catch (Exception ex) {}

            try {
                searchQuery = getIntent().getStringExtra("search_query");
            } catch (Exception ex) {}

            // Albums must be loaded first: selectAlbum looks albums up in allAlbums, and
            // restoreSelectionFromIntent notifies the adapter that refreshAlbums creates.
            refreshAlbums();
            restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its last reference.
            serviceBound = false;
        }
    };
    Intent serviceIntent;

    /**
     * Window backgrounds indexed by themeMode; applyWindowTheme uses index 0 for any mode outside
     * 0..1 other than -1.
     */
    int[] themeBackgrounds;

    String searchQuery;
    /**
     * Id of the song last shown in the now-playing bar; the -1 set in onCreate makes the first
     * timer tick fill the bar.
     */
    long lastSongId;
    /**
     * themeMode is the stored setting, appliedTheme the one this instance was built with;
     * applyTheme recreates the activity when they differ.
     */
    int appliedTheme, themeMode;
    /**
     * isPlaying caches the service state for the play/pause icon; allSelected is set and cleared
     * only by toggleSelectAll.
     */
    boolean serviceBound, isPlaying, allSelected;
    /**
     * Set from bindService's result so the bind happens once per instance, not on every resume.
     */
    boolean bindRequested = false;

    /**
     * pendingDeleteIds is a snapshot of selectedIds taken when a system delete request is sent, so
     * the result handler removes exactly the songs that were asked about.
     */
    ArrayList<Long> selectedIds, pendingDeleteIds;
    ArrayList<Album> allAlbums, selectedAlbums;

    MultiSelectAlbumAdapter adapter;
    /**
     * Scroll state of the grid saved before the adapter is replaced and restored afterwards, so
     * reloading does not jump back to the top.
     */
    Parcelable gridScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_albums);

        serviceBound = false;
        isPlaying = false;
        lastSongId = -1;
        appliedTheme = 0;
        themeMode = 0;
        allSelected = false;
        themeBackgrounds = new int[] {R.drawable.z_bk_1, R.drawable.z_bk_2};

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);
        // The grid is inflated without a parent and handed to the pager as its single page.
        gridView = (GridView) layoutInflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.albums)}, new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);

        try {
            preferences7 = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeMode = preferences7.getInt("theme", 0);
            // Starting appliedTheme at the stored value keeps the first applyTheme call in
            // onResume from recreating the activity.
            appliedTheme = themeMode;
        } catch (Exception ex) {}

        try {
            selectedIds = new ArrayList<Long>();
            selectedAlbums = new ArrayList<Album>();
        } catch (Exception ex) {}

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        // Created in onCreate, so it posts to the main thread's looper.
        handler = new Handler();
        timerTask = new RefreshTimerTask();

        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onResume() {
        try {
            // startForegroundService keeps MainService running on its own; bindService then
            // delivers the binder to serviceConnection asynchronously.
            if (!bindRequested) {
                serviceIntent = new Intent(ActivityMultiSelectSearchAlbums.this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {}

        applyTheme();

        // On the first resume the service is not yet connected and onServiceConnected restores the
        // selection; on later resumes, such as after onNewIntent, the new intent's extras are read
        // here.
        if (serviceBound) {
            restoreSelectionFromIntent();
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ex) {}
        try {
            // Stops further ticks, which would otherwise keep posting updates to views of a
            // destroyed activity.
            timer.cancel();
        } catch (Exception ex) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception ex) {}

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        returnToSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1236 is the request code passed to startIntentSenderForResult in requestDeleteFiles;
        // RESULT_OK means the user approved the system delete dialog.
        if (requestCode == 1236) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    service.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();

                    returnToSearch();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {}
            }
        }
    }

    @Override
    public void onSelectionChanged(boolean selectionMode) {
        finish();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        refreshAlbums();
    }

    /**
     * Toggles one album and paints the row directly, so the change shows without redrawing the
     * whole grid, then reorders the selection and updates the header count. Removing the last
     * selected album leaves the screen.
     */
    public void albumClicked(View view) {

        try {
            // The row's tag is its SongViewHolder, which carries the album and artist names shown
            // in that row.
            String title = ((SongViewHolder) view.getTag()).albumName;
            String artist = ((SongViewHolder) view.getTag()).artistName;

            // Matches on title only, so the artist name read above does not decide which branch
            // runs.
            if (isSelected(title, artist)) {
                deselectAlbum(title, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.GONE);

            } else {
                selectAlbum(title, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.VISIBLE);
            }

            // Reorders selectedAlbums and selectedIds to grid order after the add or remove.
            reselectAlbums();

            // The format string takes one integer, the number of selected albums.
            headerText.setText("" + String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            if (selectedAlbums.size() == 0) {
                returnToSearch();
            }

        } catch (Exception ex) {}
    }

    /**
     * Appends the album and all of its song ids without a duplicate check, so callers either test
     * isSelected first or clear both lists beforehand.
     */
    public void selectAlbum(String title, String artist) {
        selectedAlbums.add(findAlbum(title, artist));
        selectedIds.addAll(service.toSongIds(service.getAlbumSongs(title, artist)));
    }

    /**
     * ArrayList.remove drops the first equal Album, while removeAll drops every occurrence of each
     * of the album's song ids.
     */
    public void deselectAlbum(String title, String artist) {
        selectedAlbums.remove(findAlbum(title, artist));
        selectedIds.removeAll(service.toSongIds(service.getAlbumSongs(title, artist)));
    }

    /**
     * Compares titles ignoring case and ignores the artist: with "Intro" by one artist selected,
     * "intro" by another also counts as selected.
     */
    public boolean isSelected(String title, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getTitle().equalsIgnoreCase(title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first album in allAlbums whose title matches ignoring case, or null when none
     * does; the artist is not compared.
     */
    public Album findAlbum(String title, String artist) {
        for (int i = 0; i < allAlbums.size(); i++) {
            if (allAlbums.get(i).getTitle().equalsIgnoreCase(title)) {
                return allAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Same title-only lookup as findAlbum, but over selectedAlbums, returning the selected
     * instance.
     */
    public Album findSelectedAlbum(String title, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getTitle().equalsIgnoreCase(title)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Rebuilds both lists in grid order from the albums whose titles are selected. Example: grid
     * A, B, C with selection C then A gives selectedAlbums A, C and selectedIds with A's songs
     * before C's, which sets the play order used by playSelectedItems and the queue actions.
     */
    public void reselectAlbums() {
        try {
            ArrayList<Album> tmp = new ArrayList<Album>();
            for (int i = 0; i < allAlbums.size(); i++) {
                if (findSelectedAlbum(allAlbums.get(i).getTitle(), allAlbums.get(i).getArtist()) != null) {
                    tmp.add(allAlbums.get(i));
                }
            }
            // Both lists are cleared before re-adding because selectAlbum appends without checking
            // for duplicates.
            selectedAlbums.clear();
            selectedIds.clear();

            for (int i = 0; i < tmp.size(); i++) {
                selectAlbum(tmp.get(i).getTitle(), tmp.get(i).getArtist());
            }
        } catch (Exception ex) {}
    }

    public void openAlbumMenu(View view) {
        // Climbs three levels from the tapped button to the row view holding the SongViewHolder
        // tag, so the button toggles the album the same way a tap on the row does.
        View layout = (View) view.getParent().getParent().getParent();
        albumClicked(layout);
    }

    /**
     * When everything is selected this clears the selection and leaves; otherwise it selects every
     * album in the grid and redraws it so all rows show as checked.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedIds.clear();
                allSelected = false;

                returnToSearch();
            } else {
                selectedAlbums.clear();
                selectedIds.clear();

                for (int i = 0; i < allAlbums.size(); i++) {
                    selectAlbum(allAlbums.get(i).getTitle(), allAlbums.get(i).getArtist());
                }
                reselectAlbums();
                allSelected = true;
                // Needed because rows are only repainted individually in albumClicked; here every
                // row changes state.
                adapter.notifyDataSetChanged();
            }

            headerText.setText("" + String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

        } catch (Exception ex) {}
    }

    public void showCreatePlaylistDialog() {
        try {
            // The dialog's view is inflated fresh each time, and the button listener reads the
            // EditText captured from it.
            LinearLayout createPlaylistDialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) createPlaylistDialog.findViewById(R.id.edit_text);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(createPlaylistDialog);
            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Leading and trailing spaces are trimmed, so a name of only spaces counts as
                    // empty and creates nothing.
                    String name = editText.getText().toString().trim();

                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(selectedIds, name);
                        returnToSearch();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is closed in both cases, so an empty name needs the chooser
                    // opened again.
                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();
        } catch (Exception ex) {}
    }

    /**
     * which is a position in service.getPlaylists(), matching the item ids assigned in
     * openPlaylistChooserSelectedItems; an out-of-range index throws and is caught, leaving the
     * screen open.
     */
    public void addToPlaylist(int which) {
        try {
            service.addSongsToPlaylist(service.getPlaylists().get(which).getName(), selectedIds);
            returnToSearch();
        } catch (Exception ex) {}
    }

    public void backButtonClicked(View view) {
        returnToSearch();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void openPlayer() {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {}
            startActivity(i);
        } catch (Exception ex) {}
    }

    public void queueClicked(View view) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {}
            startActivity(i);
        } catch (Exception ex) {}
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception ex) {}
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception ex) {}
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the state cached by the timer, which may lag the service by up to one 200 ms
            // tick.
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ex) {}
    }

    /**
     * Starts a random song from the selection and loads every selected song as the queue, in
     * selection order.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                // The Long list is copied into a long array because the service's queue calls take
                // primitive ids.
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }

                Random rand = new Random();
                // Example: with 12 selected songs, nextInt(12) yields an index from 0 to 11.
                long songId = selectedIds.get(rand.nextInt(selectedIds.size()));

                // The chosen song is started before the queue is replaced with the full selection.
                service.playSong(songId);
                service.resetQueue2(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);

                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * Shows the actions menu; the select_all entry is removed before showing, so the popup offers
     * only the other actions.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popupMenu.getMenu());

            popupMenu.getMenu().removeItem(R.id.select_all);

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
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
                            // The menu button is passed as the anchor so the playlist chooser
                            // opens from the same place.
                            openPlaylistChooserSelectedItems(view);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception ex) {}
                    // Returning false leaves the event marked as not consumed; each action has
                    // already run.
                    return false;
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * Lists the existing playlists under a "make playlist" entry from the menu resource; picking
     * an existing one adds all selected songs to it.
     */
    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        // Group 1, item id i and order i + 1, so the clicked item's id is the
                        // playlist's index for addToPlaylist.
                        popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception ex) {}

                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception ex) {}
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * Plays the selection from its first song and makes it the queue; the guard checks album
     * count, not song count.
     */
    public void playSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }

                // After reselectAlbums this is the first song of the first selected album in grid
                // order.
                service.playSong(ids[0]);
                service.resetQueue2(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * Inserts all selected songs to play after the current one, without replacing the queue.
     */
    public void playSelectedItemsNext(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                service.addToQueueNext(ids);

                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * Appends all selected songs to the end of the queue.
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }

                service.addToQueueLast(ids);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * Builds one media content URI per selected song and opens the system share chooser with all
     * of them.
     */
    public void shareSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                // finish only schedules the close, so the chooser below is still started from this
                // activity.
                returnToSearch();

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
                    uris.add(uri);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // A wildcard audio type lets any app that accepts audio files receive the list.
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * On Android 11 (API 30) and later the system delete dialog is used; on every earlier version
     * both branches show this app's own confirmation dialog.
     */
    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestDeleteFiles();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showDeleteConfirmDialog();
                } else {
                    showDeleteConfirmDialog();
                }
            }
        } catch (Exception ex) {}
    }

    private void requestDeleteFiles() {

        // A copy, not the live list, so changes to the selection before the result arrives do not
        // change what onActivityResult removes from the library.
        pendingDeleteIds = new ArrayList<Long>();
        pendingDeleteIds.addAll(selectedIds);

        List<Uri> uris = new ArrayList<>();
        for (int j = 0; j < selectedIds.size(); j++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(j));
            uris.add(uri);
        }

        // A view over the whole list, so it holds every URI built above.
        List<Uri> urisToModify = uris.subList(0, uris.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The returned PendingIntent shows the system prompt that asks the user to allow
            // deleting these media files.
            PendingIntent pending = MediaStore.createDeleteRequest(getContentResolver(), urisToModify);
            try {
                // The outcome comes back to onActivityResult with request code 1236.
                startIntentSenderForResult(pending.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ex) {}
        }
    }

    /**
     * Asks for confirmation before deleteFiles runs on versions that do not use the system delete
     * request.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getResources().getString(R.string.delete_songs));
                alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Passes the live selectedIds list, not a copy.
                        deleteFiles(selectedIds);
                    }
                });
                alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertBuilder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    /**
     * Shows a blocking wait dialog, deletes each song's media entry on a background thread, then
     * posts the outcome to the main thread to close the dialog, report failures, update the
     * library and leave.
     */
    public void deleteFiles(ArrayList<Long> ids) {
        LinearLayout card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(card);
        // Not cancelable, so the user cannot dismiss it until the posted task cancels it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < ids.size(); i++) {
            // Titles are looked up on the main thread before the thread starts; an id the service
            // cannot find throws here, before any deletion.
            names.add(service.findSongById(ids.get(i)).getTitle());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the main thread, so the result task posted to it runs there and can touch
        // views and the service.
        Handler handler = new Handler();
        Thread thread = new BatchDeleteThread(this, ids, uris, names, "null") {
            @Override
            public void run() {
                ArrayList<Long> deletedItems = new ArrayList<Long>();
                int success = 0;
                int failed = 0;

                // One delete per song; a failed delete is counted and the loop goes on, so one
                // failure does not stop the rest.
                for (int i = 0; i < names.size(); i++) {
                    success++;
                    try {
                        // ContentResolver.delete removes the media entry for that content URI; a
                        // permission refusal surfaces as an exception.
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedItems.add(ids.get(i));
                    } catch (Exception ex) {
                        failed++;
                    }
                }
                // The counts and the ids that were deleted are handed to the task, which reads the
                // failure count as failures.
                handler.post(new IdListTask(success, failed, deletedItems) {
                    @Override
                    public void run() {

                        dialog.cancel();

                        String message;
                        if (failures == 0) {
                            message = getApplicationContext().getString(R.string.deleted_successfully);
                        } else {
                            // The format string takes one integer, the number of files that could
                            // not be deleted.
                            message = String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures);
                        }
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        // ids is this task's list of the songs that were actually deleted
                        service.removeSongsFromLibrary(ids);
                        returnToSearch();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Re-reads the stored theme on every resume, applies window colours and the night mode, and
     * recreates the activity if the theme changed since it was built.
     */
    public void applyTheme() {
        try {
            themeMode = preferences7.getInt("theme", 0);
            applyWindowTheme(this);

            // Theme 1 forces the day palette; every other value, including the custom-wallpaper
            // mode -1, uses night mode.
            if (themeMode == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // Example: built with theme 0 and the setting is now 1, so appliedTheme becomes 1 and
            // the activity is recreated; the new instance reads 1 in onCreate and does not
            // recreate again.
            if (appliedTheme != themeMode) {
                appliedTheme = themeMode;
                recreate();
            }
        } catch (Exception ex) {}
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window w = activity.getWindow();
            // This flag is needed for the status and navigation bar colours set below to take
            // effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Example: mode 1 uses the second drawable, mode -1 a custom wallpaper bitmap, and
            // mode 5 falls back to the first drawable.
            if (themeMode >= 0 && themeMode < themeBackgrounds.length) {
                w.setBackgroundDrawableResource(themeBackgrounds[themeMode]);
            } else if (themeMode == -1) {
                // The wallpaper is loaded for the current orientation, so portrait and landscape
                // can use different images.
                w.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            } else {
                w.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ex) {}
    }

    /**
     * Consumes the extras a caller put in the intent: tmp1 as a grid position to scroll to, and
     * tmp3 and tmp4 as the title and artist of an album to preselect.
     */
    public void restoreSelectionFromIntent() {
        try {
            int pos1 = getIntent().getIntExtra("tmp1", -1);
            int pos2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasPos2 = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");

            // Removing the extras makes them apply once, so a later onResume with the same intent
            // does not select the album again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");

            // Scrolls only when both position extras were supplied; the tmp2 value itself is not
            // used here.
            if (pos1 != -1 && hasPos2) {
                gridView.setSelection(pos1);
            }

            // The album is selected only if its title is not already selected, which keeps
            // selectAlbum from adding duplicates.
            if (tmp3 != null && tmp4 != null) {
                if (!isSelected(tmp3, tmp4)) {
                    selectAlbum(tmp3, tmp4);
                }

                adapter.notifyDataSetChanged();
                headerText.setText("" + String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception ex) {}
    }

    /**
     * Reopens the search screen with the grid's first visible position and that row's top offset,
     * tags the intent so the search screen knows where it came from, then always closes this
     * screen.
     */
    public void returnToSearch() {
        try {
            int pos1 = gridView.getFirstVisiblePosition();
            // With an empty grid there is no child, this throws, and no intent is started; finish
            // below still runs.
            int pos2 = gridView.getChildAt(0).getTop();
            Intent i = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                i.putExtra("tmp1", pos1);
                i.putExtra("tmp2", pos2);
                // Tells the search screen which screen sent it back.
                i.putExtra("intent_extra", "multiselect_search_albums");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {}
            startActivity(i);

        } catch (Exception ex) {}

        // Outside the try block so this screen closes even when starting the search screen fails.
        finish();
    }

    /**
     * Reloads the album list and installs a new adapter while keeping the grid's scroll position;
     * a failed service call leaves an empty list, so the grid shows no albums.
     */
    public void refreshAlbums() {
        try {
            gridScrollState = gridView.onSaveInstanceState();
        } catch (Exception ex) {}

        try {
            allAlbums = new ArrayList<Album>();
            allAlbums.addAll(service.getAlbums());
        } catch (Exception ex) {}

        try {
            adapter = new MultiSelectAlbumAdapter(this, allAlbums);
            gridView.setAdapter(adapter);
        } catch (Exception ex) {}

        try {
            // Restoring after setAdapter is needed because setting a new adapter resets the grid's
            // scroll.
            gridView.onRestoreInstanceState(gridScrollState);
        } catch (Exception ex) {}
    }

    /**
     * Timer task that keeps the now-playing bar in step with the service; it does no UI work
     * itself and posts everything to the main thread.
     */
    class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The icon is changed only when the state differs from the cached value,
                        // so most ticks do no view work.
                        if (isPlaying != service.isPlaying()) {
                            isPlaying = service.isPlaying();
                            if (isPlaying) {
                                playPauseButton.setImageResource(R.drawable.pause_1);
                            } else {
                                playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        }
                    } catch (Exception ex) {}

                    try {
                        // Title, artist and artwork are reloaded only when the current song id
                        // changes, which keeps bitmap decoding off most ticks.
                        if (lastSongId != service.getCurrentSongId()) {
                            lastSongId = service.getCurrentSongId();
                            songNameView.setText(service.getCurrentTitle());
                            artistNameView.setText(service.getCurrentArtist());

                            Uri uri = Uri.parse("content://media/external/audio/albumart");
                            ContentResolver res = getContentResolver();
                            InputStream in = null;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes at half width and half height, a quarter of the pixels,
                            // which is enough for the small cover view.
                            options.inSampleSize = 2;

                            // The album id of the current song is appended to the album-art
                            // content URI to address that album's cover.
                            Uri albumArtUri = ContentUris.withAppendedId(uri, service.getCurrentAlbumId());
                            Bitmap bitmap = null;

                            try {
                                in = res.openInputStream(albumArtUri);
                                Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                                bitmap = decoded;
                            } catch (Exception ex) {}

                            // A missing or unreadable cover leaves bitmap null, and the default
                            // artwork is shown instead.
                            if (bitmap == null) {
                                albumArtView.setImageResource(R.drawable.albumart_1);
                            } else {
                                albumArtView.setImageBitmap(bitmap);
                            }

                            // Redraws the grid whenever the current song changes.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {}

                }
            });
        }
    }
}
