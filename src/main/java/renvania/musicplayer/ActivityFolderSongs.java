/*
 * Shows the songs of one storage folder and acts as a remote control for MainService. onResume
 * starts and binds the service; when the connection arrives, the "folder_path" intent extra
 * selects which folder's songs reloadSongs copies from the service into the list, and playback,
 * queue, playlist, sleep-timer and sort actions are then forwarded to that service reference. A
 * Timer posts a main-thread refresh every 200 ms that copies the service's play state, title,
 * artist and album art into the bottom bar. Deleting asks the system on Android 11 and later;
 * otherwise it confirms in a dialog and deletes on a DeleteSongTask thread whose result returns as
 * DeleteCompleteTask. Until the service is bound, many handlers hit a null service inside their
 * try blocks and quietly do nothing.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.UriLoaderThread;

/**
 * Registered with the service as a VisibilityListener, which rebuilds the list, and as a
 * SelectionListener, which closes the screen.
 */
public class ActivityFolderSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Null until onServiceConnected, and still set after a disconnect, so isBound rather than a
     * null check tells whether a connection is live.
     */
    MainService service;
    Intent serviceIntent;
    SharedPreferences settings;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy; it gates listener
     * removal and the exit button.
     */
    boolean isBound = false;
    /**
     * Holds bindService's return value so onResume binds once per activity instance; a false
     * return leaves it false and the next onResume tries again. Only onDestroy resets it, just
     * before unbinding.
     */
    boolean bindRequested = false;
    /**
     * Window backgrounds indexed by the saved theme number: 0 and 1 pick an entry here, -1 picks
     * the custom wallpaper in applyWindowTheme, and any other value falls back to the first entry.
     */
    int[] themeBackgrounds = { R.drawable.z_bk_1, R.drawable.z_bk_2 };
    /**
     * Read from the intent's "folder_path" extra when the service connects; it is the key for
     * getFolderSongs and the queue title, and its last path segment becomes the header text.
     */
    String folderPath;
    /**
     * Song ids in the same order as songs, rebuilt by reloadSongs; handed to resetQueue2 so the
     * play queue follows the list order.
     */
    long[] songIds;
    int sleepMinutes = 0;                 // selected sleep time in minutes
    boolean sleepMinutesChanged = false;  // was the seekbar moved?
    boolean isPlaying = false;       // cached playback state
    long currentSongId = -1;         // cached current playing song
    /**
     * Theme number read from preferences on every resume; appliedThemeIndex keeps the number the
     * current window was built with, and a difference between the two triggers recreate().
     */
    int themeIndex = 0;
    int appliedThemeIndex = 0;
    /**
     * Scroll position saved just before reloadSongs swaps the adapter and restored right after, so
     * a reload does not jump to the top.
     */
    Parcelable listState = null;
    String folderName = "";
    /**
     * Drives only refreshTask and is cancelled in onDestroy, so no refresh runs against a
     * destroyed activity; the sleep timer itself is kept by the service.
     */
    Timer sleepTimer;
    TimerTask refreshTask;
    Handler handler;      // cached handler for posting UI updates
    LayoutInflater inflater;
    /**
     * Ids waiting on the system delete dialog; filled by requestDeleteSong and cleared only after
     * a RESULT_OK answer.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Song id read when request code 1239 succeeds, then reset to 0.
     */
    long pendingDeleteSongId;
    // --- UI elements ---
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    ListView songListView;
    /**
     * Replaced by a new list on each reloadSongs; null until the service first connects.
     */
    ArrayList<Song> songs;
    SongAdapter songAdapter;
    /**
     * Adapter with a single empty-string row, shown instead of songAdapter when the folder has no
     * songs.
     */
    EmptyListAdapter emptyAdapter;
    TextView headerTextView;
    TextView songNameView;
    TextView artistNameView;
    ImageView albumArtView;
    ImageView playPauseButton;
    /**
     * Non-cancellable dialog opened by refreshButtonClicked and closed by onVisibilityChanged.
     */
    AlertDialog loadingDialog;

    /**
     * Builds the views and starts the refresh timer without touching the service; binding waits
     * for onResume and the list fills only after onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated with no parent because the pager adapter, not the layout, places it; it is the
        // pager's only page.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1,
            new String[]{getString(R.string.songs)},
            new View[]{songListView});
        // set pager for viewpager
        viewPager.setAdapter(pagerAdapter);
        /* get theme settings */
        try {
            // Mode 0 is Context.MODE_PRIVATE and a missing "theme" key reads as 0; both theme
            // fields start equal, so the first applyTheme recreates the activity only if the
            // stored value has changed since.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            appliedThemeIndex = themeIndex;
        } catch (Exception e) { }
        // init other views
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        headerTextView = (TextView) findViewById(R.id.header_txt);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        // Set long click listener for songListView
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty folder shows the placeholder row from emptyAdapter instead of songs, so
                // there is no song to multi-select and the press is ignored.
                if (songs.size() > 0) {
                    SongViewHolder holder = (SongViewHolder) view.getTag();
                    openMultiSelect(holder.songId);
                }
                // Returning true consumes the long press, so the row's normal click is not also
                // fired.
                return true;
            }
        });
        // Init timer task
        sleepTimer = new Timer();
        handler = new Handler();
        // run() executes on the Timer's background thread, so all view work is posted through
        // handler, which was created on the main thread in onCreate.
        refreshTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // update play button
                        try {
                            // The icon is set only when the state flips. Before binding, service
                            // is null and the exception is swallowed, so the icon keeps its layout
                            // default.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                }
                                else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) { }
                        // update album art and text
                        try {
                            // currentSongId starts at -1, so the first successful tick fills
                            // title, artist and art; after that they reload only when the service
                            // moves to another song.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                // set album art
                                Uri art = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver rslv = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and half height: a 600x600 cover becomes a
                                // 300x300 bitmap, a quarter of the memory.
                                options.inSampleSize = 2;
                                Uri albumArtUri = ContentUris.withAppendedId(art, service.getCurrentAlbumId());
                                InputStream inputStream = null;
                                Bitmap cover  = null;
                                try {
                                    inputStream = rslv.openInputStream(albumArtUri);
                                    Bitmap decoded = BitmapFactory.decodeStream(inputStream, null, options);
                                    inputStream.close();
                                    cover = decoded;
                                } catch (Exception e) { }
                                if (cover == null) {
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                }
                                else {
                                    albumArtView.setImageBitmap(cover);
                                }
                                // refresh the song list
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms, so the bar trails the service by roughly a
        // fifth of a second.
        sleepTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * Replacing the stored intent lets restoreListPosition read scroll extras sent with the new
     * intent; folderPath is read only when the service connects.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) { }
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached through the playback-listener registration; any call closes this screen, whatever
     * value is passed.
     */
    @Override
    public void onSelectionChanged(boolean playing) {
        // close this screen
        finish();
    }

    /**
     * Reached through the playlist-listener registration; it rebuilds the list from the service
     * and closes any loading dialog left open by refreshButtonClicked.
     */
    @Override
    public void onVisibilityChanged(boolean show) {
        // reload the list and close the loading dialog
        reloadSongs();
        dismissLoadingDialog();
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
    public void onPause() {
        super.onPause();
    }

    /**
     * Starting the service as a foreground service before binding keeps it running after this
     * activity unbinds; startForegroundService exists only from API 26, and any exception here is
     * swallowed.
     */
    @Override
    public void onResume() {
        // bind service
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, this.BIND_AUTO_CREATE);
            }
        } catch (Exception e) { }
        // applyTheme may call recreate(), which destroys this instance; its binding is then
        // released in onDestroy.
        applyTheme();
        // On the first resume the connection has not arrived yet, so onServiceConnected restores
        // the position; later resumes do it here.
        if (isBound) {
            restoreListPosition();
        }
        super.onResume();
    }

    /**
     * Listeners are removed while the service is still bound so it keeps no reference to this
     * activity; the binding is then released and the refresh timer stopped.
     */
    @Override
    public void onDestroy() {
        // kill service binding
        try {
            if (isBound) {
                service.removePlaylistListener((VisibilityListener) this);
                service.removePlaybackListener((SelectionListener) this);
                isBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) { }
        // cancel refresh timer
        try { sleepTimer.cancel(); } catch (Exception e) { }
        super.onDestroy();
    }

    /**
     * Routes answers to delete requests. After approval of 1236 the system has already removed the
     * files, so only the service library is updated; 1237 does the same and also closes the
     * screen; 1239 deletes pendingDeleteSongId through the content resolver before updating the
     * library. A cancelled request leaves the pending ids untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // handle confirmed delete requests
        try {
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 1237 && resultCode == RESULT_OK) {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 1239 && resultCode == RESULT_OK) {
                Uri audioUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        pendingDeleteSongId
                );
                getContentResolver().delete(audioUri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.removeSongFromLibrary(pendingDeleteSongId);
                pendingDeleteSongId = 0;
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) { }
    }

    /**
     * Android 11 and later only: createDeleteRequest shows the system dialog for one media-store
     * Uri, and the answer returns to onActivityResult with code 1236. On older versions nothing
     * happens; deleteSong sends those to confirmDeleteSong instead.
     */
    private void requestDeleteSong(long songId) {
        // store the ids for later
        pendingDeleteIds = new ArrayList<Long>();
        pendingDeleteIds.add(songId);
        // build list of Uris
        List<android.net.Uri> uriList = java.util.Collections.singletonList(
                ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId
                )
        );
        // ask the system to delete them
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ex) { }
        }
    }

    /**
     * These screen-opening handlers take a View only to match the click-handler signature;
     * menuButtonClicked calls several with null, and none of them reads it.
     */
    public void eqButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        } catch (Exception e) { }
    }

    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception e) { }
    }

    public void queueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception e) { }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * The loading dialog cannot be cancelled by the user; it stays open until onVisibilityChanged
     * runs.
     */
    public void refreshButtonClicked(View view) {
        try {
            service.reloadLibrary();
            showLoadingDialog();
        } catch (Exception e) { }
    }

    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception e) { }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(intent);
        } catch (Exception e) { }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a second
     * one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) { }
            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Decides from the cached isPlaying, which can trail the service by one refresh tick.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) {
                service.pausePlayback();
            }
            else {
                service.resumePlayback();
            }
        } catch (Exception e) { }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) { }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception e) { }
    }

    /**
     * Does nothing unless a connection is live.
     */
    public void exitButtonClicked(View view) {
        try {
            if (isBound) {
                service.closeService();
            }
        } catch (Exception e) { }
    }

    /**
     * Popup with the static make-playlist item plus one item per service playlist. Each playlist
     * item's id is its index in getPlaylists(), so the listener treats any id other than
     * make_playlist as an index for addAllToPlaylist.
     */
    public void openPlaylistChooserWholeList(View view) {
        try {
            // An empty list gets a toast and no menu.
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            // print dynamic items
            try {
                for (int i=0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) { }
            popupMenu.show();
            // set on click listener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistAndAddWholeList(null);
                        }
                        else {
                            addAllToPlaylist(item.getItemId());
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }

    /**
     * view is the row's menu button; the SongViewHolder sits on its grandparent, so the row layout
     * must keep the button exactly two levels below the tagged row view.
     */
    public void openSongMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();
            // get the row layout
            final View container = (View) view.getParent().getParent();
            // get the clicked song
            SongViewHolder holder = (SongViewHolder) container.getTag();
            // Captured before the listener, so the menu acts on the song the row showed when it
            // opened, even if the row is recycled meanwhile.
            final long songId = holder.songId;
            // set on click listener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        }
                        else if (item.getItemId() == R.id.play_next) {
                            playSongNext(songId);
                        }
                        else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songId);
                        }
                        else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddToPlaylistMenu(songId, view);
                        }
                        else if (item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(songId);
                        }
                        else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        }
                        else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        }
                        else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        }
                        else if (item.getItemId() == R.id.edit_tags) {
                            editSongTags(songId);
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }

    public void playAllButtonClicked(View view) {
        playAllSongs();
    }

    /**
     * Starts at a random song: for 5 songs nextInt(5) yields an index from 0 to 4. If that song is
     * already current it is only resumed, not restarted.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            Random random = new Random();
            final long id = songs.get(random.nextInt(songs.size())).getId();
            if (service.getCurrentSongId() == id) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            }
            else {
                service.playSong(id);
            }
            // The queue is then replaced by the whole folder in list order and marked as an
            // unmodified, unselected folder queue.
            service.resetQueue2(songIds);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { }
    }

    /**
     * Same steps as playSong, with the id taken from the tapped row's SongViewHolder tag.
     */
    public void songClicked(View view) {
        try {
            SongViewHolder holder = (SongViewHolder) view.getTag();
            if (service.getCurrentSongId() == holder.songId) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            }
            else {
                service.playSong(holder.songId);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) { }
    }

    /**
     * Each menu item calls the matching button handler with a null view.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_folder_songs, popupMenu.getMenu());
            popupMenu.show();
            // set on click listener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.sort) {
                            sortButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.exit) {
                            exitButtonClicked(null);
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) { }
            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * An empty list gets a toast instead of the sort dialog.
     */
    public void sortButtonClicked(View view) {
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    /**
     * Builds the sleep dialog from the service's remaining time and sends a new duration only if
     * the seekbar was moved.
     */
    public void sleepTimerButtonClicked(View view) {
        try {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView txt = (TextView) linearLayout.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.sleep_timer_seekbar);
            // init values
            sleepMinutesChanged = false;
            // Remaining milliseconds become seconds, capped at 10,800 s (3 hours) before
            // AppUtils.secondsToMinutes converts them; e.g. 12,000,000 ms gives 12,000 s, capped
            // to 10,800.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 3 * 60 * 60) {
                sleepMinutes = 3 * 60 * 60;
            }
            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);
            // Set before the change listener is attached, so this initial value does not mark the
            // time as changed.
            seekBar.setProgress(sleepMinutes);
            if (sleepMinutes == 0) {
                txt.setText(getString(R.string.off));
            }
            else {
                txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            }
            // seek bar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress counts minutes directly; any move, even back to the starting value,
                    // sets the changed flag.
                    sleepMinutes = seekBar.getProgress();
                    sleepMinutesChanged = true;
                    if (sleepMinutes == 0) {
                        txt.setText(getString(R.string.off));
                    }
                    else {
                        txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Repeats the label update when the finger lifts; the changed flag was already
                    // set by onProgressChanged.
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        txt.setText(getString(R.string.off));
                    }
                    else {
                        txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(linearLayout);
            // Back and outside taps do not close it; only OK or Cancel do.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     if (sleepMinutesChanged) {
                         // Minutes to milliseconds in long arithmetic: 30 minutes become 1,800,000
                         // ms.
                         service.startSleepTimer(sleepMinutes * 60 * 1000L);
                     }
                     // Reports sleepMinutes whether or not it changed, so an untouched dialog
                     // repeats the remaining minutes it opened with.
                     Toast.makeText(
                             getApplicationContext(),
                             (sleepMinutes != 0) ?
                                 String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes) :
                                 getString(R.string.sleep_timer_is_off),
                             Toast.LENGTH_SHORT
                     ).show();
                     dialog.cancel();
                 }
            });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                 }
            });
            dialogBuilder.show();
        } catch (Exception e) { }

    }

    /**
     * Compares against the cached currentSongId, so it can trail the service by one refresh tick.
     */
    public boolean isCurrentSong(long id) {
        return (id == currentSongId);
    }

    /**
     * Shows tag data and file size for a song the service finds by id; an unknown id shows
     * nothing.
     */
    public void showSongDetails(long id) {
        try {
            Song song = service.findSongById(id);
            if (song != null) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView name = (TextView) linearLayout.findViewById(R.id.name);
                TextView album = (TextView) linearLayout.findViewById(R.id.album);
                TextView artist = (TextView) linearLayout.findViewById(R.id.artist);
                TextView duration = (TextView) linearLayout.findViewById(R.id.dur);
                TextView filePath = (TextView) linearLayout.findViewById(R.id.file_path);
                TextView size = (TextView) linearLayout.findViewById(R.id.size);
                long dur = song.getDuration();
                // Splits the duration: 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5
                // s, printed as 01:02:05.
                String timeString = String.format(
                        Locale.getDefault(),
                        "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(dur),
                        TimeUnit.MILLISECONDS.toMinutes(dur) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(dur) % TimeUnit.MINUTES.toSeconds(1)
                );
                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                duration.setText(timeString);
                filePath.setText(song.getPath());
                // calculate song size in MB
                float sizeMB=(new File(song.getPath()).length()/(1024f*1024f));
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeMB));
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setView(linearLayout);
                dialog.show();
            }
        } catch (Exception e) { }
    }

    /**
     * Setting the default ringtone needs the WRITE_SETTINGS grant. Without it the user gets a
     * toast and the system page for granting it to this package; the ringtone is not set, so the
     * action has to be repeated after granting.
     */
    public void setAsRingtone(long id) {
        try {
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) { }
    }

    /**
     * Shares the song's media-store content Uri, not its file path, through a chooser.
     */
    public void shareSong(long id) {
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        } catch (Exception e) { }
    }

    /**
     * A tap on the current song resumes it if paused instead of restarting it. Either way the
     * queue is reset to songIds, so it matches the list order from the last reloadSongs.
     */
    public void playSong(long id) {
        try {
            if (service.getCurrentSongId() == id) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            }
            else {
                service.playSong(id);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) { }
    }

    /**
     * Unlike playSong, this and addToQueue only hand the id to the service and leave the queue's
     * title and flags as they are.
     */
    public void playSongNext(long id) {
        try {
            service.addToQueueNext(id);
        } catch (Exception e) { }
    }

    public void addToQueue(long id) {
        try {
            service.addToQueueLast(id);
        } catch (Exception e) { }
    }

    /**
     * playlistId is the popup item id, i.e. the playlist's index in getPlaylists(); the service is
     * then addressed by the playlist's name. An index out of range throws and is swallowed.
     */
    public void addSongToPlaylist(long songId, int playlistId) {
        try {
            Playlist playlist = service.getPlaylists().get(playlistId);
            service.addSongToPlaylist(playlist.getName(), songId);
        } catch (Exception e) { }
    }

    /**
     * Collects ids in the list's current order; the local songIds shadows the field of the same
     * name.
     */
    public void addAllToPlaylist(int playlistId) {
        try {
            ArrayList<Long> songIds = new ArrayList<Long>();
            for (int i=0; i < songs.size(); i++) {
                songIds.add(songs.get(i).getId());
            }
            Playlist playlist = service.getPlaylists().get(playlistId);
            service.addSongsToPlaylist(playlist.getName(), songIds);
        } catch (Exception e) { }
    }

    /**
     * The id list is final so the OK handler can read it after this method returns.
     */
    public void createPlaylistWithSong(long songId) {
        try {
            final ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.add(songId);
            // inflate the dialog layout with the name field
            LinearLayout lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText name = (EditText) lay.findViewById(R.id.edit_text);
            // build alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // set layout
            builder.setView(lay);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     // get text
                     String txt = name.getText().toString().trim();
                     // The trimmed name must be non-empty; a blank name gets a toast and no
                     // playlist, and the dialog closes in both cases.
                     if (!txt.isEmpty()) {
                         service.createPlaylistWithSongs(songIds, txt);
                     }
                     else {
                         Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                     }
                     dialog.cancel();
                 }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     //  Action for 'Cancel Button'
                     dialog.cancel();
                 }
            });
            builder.show();
        } catch (Exception e) { }
    }

    /**
     * Ids are collected when the dialog opens, so a reload while it is open does not change what
     * gets added.
     */
    public void createPlaylistAndAddWholeList(View view) {
        try {
            final ArrayList<Long> ids = new ArrayList<Long>();
            for (int i=0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }
            // inflate the dialog layout with the name field
            LinearLayout lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText name = (EditText) lay.findViewById(R.id.edit_text);
            // build alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // set layout
            builder.setView(lay);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     // get text
                     String txt = name.getText().toString().trim();
                     if (!txt.isEmpty()) {
                         service.createPlaylistWithSongs(ids, txt);
                     }
                     else {
                         Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                     }
                     dialog.cancel();
                 }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     //  Action for 'Cancel Button'
                     dialog.cancel();
                 }
            });
            builder.show();
        } catch (Exception e) { }
    }

    /**
     * Creates an empty playlist from the typed name, with the same blank-name rule.
     */
    public void createPlaylistButtonClicked(View view) {
        try {
            // inflate the dialog layout with the name field
            LinearLayout lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText name = (EditText) lay.findViewById(R.id.edit_text);
            // build alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // set layout
            builder.setView(lay);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     // get text
                     String txt = name.getText().toString().trim();
                     if (!txt.isEmpty()) {
                         service.createPlaylist(txt);
                     }
                     else {
                         Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                     }
                     dialog.cancel();
                 }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     //  Action for 'Cancel Button'
                     dialog.cancel();
                 }
            });
            builder.show();
        } catch (Exception e) { }
    }

    /**
     * Same item-id scheme as openPlaylistChooserWholeList, but the chosen item adds a single song
     * or creates a playlist holding it.
     */
    public void showAddToPlaylistMenu(long id, View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            // print dynamic items
            try {
                for (int i=0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) { }
            // set item click listener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(id);
                        }
                        else {
                            addSongToPlaylist(id, item.getItemId());
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
            popupMenu.show();
        } catch (Exception e) { }
    }

    /**
     * Delete path below Android 11: the file is removed only after OK.
     */
    public void confirmDeleteSong(long id) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.delete_song));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     // The confirmation closes before deleteSongFile opens its waiting dialog.
                     dialog.cancel();
                     deleteSongFile(id);
                 }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                 }
            });
            dialog.show();
        } catch (Exception e) { }
    }

    public void deleteSong(long id) {
        // Android 11+ asks the system to delete, older versions ask the user first
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                requestDeleteSong(id);
            }
            else {
                confirmDeleteSong(id);
            }
        } catch (Exception e) { }
    }

    /**
     * Opens a non-cancellable waiting dialog, then deletes on a DeleteSongTask thread;
     * DeleteCompleteTask later closes the dialog and updates the library.
     */
    public void deleteSongFile(long id) {
        LinearLayout lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(lay);
        dialog.setCancelable(false);
        AlertDialog dialogWindow = dialog.show();
        // get the song path before deleting
        String albumArtPath = service.findSongById(id).getPath();
        // get file Uri
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        // Created on the main thread, so the completion the worker posts runs on the main thread.
        Handler handler = new Handler();
        DeleteSongTask thread = new DeleteSongTask(this, this, uri, albumArtPath, "null", handler, dialogWindow, id);
        thread.start();
    }

    public void editSongTags(final long id) {
        try {
            openTagEditor(id);
        } catch (Exception e) { }
    }

    /**
     * The id travels in the "sent_song_id" extra; REORDER_TO_FRONT brings an open editor forward
     * instead of stacking another.
     */
    public void openTagEditor(long id) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_id", id);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) { }
            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Preselects the stored order; checking a button saves the new order at once through
     * sortSongs, but the list is rebuilt only when OK is pressed.
     */
    public void showSortDialog() {
        try {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_folder_songs, null);
            RadioGroup group = (RadioGroup) linearLayout.findViewById(R.id.sort_folder_songs_chooser);
            // select saved value
            String selectedValue = service.getFolderSongsSortOrder();
            // Children 0, 2, 4 and 6 of the group are cast to buttons; an unknown stored value
            // leaves none checked.
            if (selectedValue.equalsIgnoreCase("name")) {
                RadioButton rb = (RadioButton) group.getChildAt(0);
                rb.setChecked(true);
            }
            else if (selectedValue.equalsIgnoreCase("date")) {
                RadioButton rb = (RadioButton) group.getChildAt(2);
                rb.setChecked(true);
            }
            else if (selectedValue.equalsIgnoreCase("album")) {
                RadioButton rb = (RadioButton) group.getChildAt(4);
                rb.setChecked(true);
            }
            else if (selectedValue.equalsIgnoreCase("artist")) {
                RadioButton rb = (RadioButton) group.getChildAt(6);
                rb.setChecked(true);
            }
            // setting a listener on the radio buttons to get user selection
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        sortSongs("name");
                    }
                    else if (checkedId == R.id.date) {
                        sortSongs("date");
                    }
                    else if (checkedId == R.id.album) {
                        sortSongs("album");
                    }
                    else if (checkedId == R.id.artist) {
                        sortSongs("artist");
                    }
                }
            });
            // build dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(linearLayout);
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                     // reloadSongs reads getFolderSongs again after the new order has been stored.
                     reloadSongs();
                 }
            });
            dialog.show();
        } catch (Exception e) { }
    }

    /**
     * Only stores the order in the service; nothing on screen changes until reloadSongs runs.
     */
    public void sortSongs(String by) {
        try {
            service.setFolderSongsSortOrder(by);
        } catch (Exception e) { }
    }

    /**
     * Uses a fresh getFolderSongs result, not the cached songs list, for both the first song and
     * the queue, and starts at its first entry even if that song is already playing.
     */
    public void playAllSongs() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            String name = folderPath;
            service.playSong(service.getFolderSongs(name).get(0).getId());
            service.resetQueue2(service.toSongIdArray(service.getFolderSongs(name)));
            service.setQueueTitle(name);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { }
    }

    /**
     * Each step has its own try block, so one failure does not stop the rest. With no service,
     * songs becomes an empty list, songIds gets length 0 and the placeholder adapter is shown.
     */
    public void reloadSongs() {
        // save scroll state
        try {
            listState = songListView.onSaveInstanceState();
        } catch (Exception e) { }
        // load songs
        try {
            songs = new ArrayList<Song>();
            songs.addAll(service.getFolderSongs(folderPath));
        } catch (Exception e) { }
        // update songIds
        try {
            // Length follows songs, so an empty folder gives a zero-length array rather than null.
            songIds = new long[songs.size()];
            for (int i=0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) { }
        // songs list
        try {
            songAdapter = new SongAdapter(this, songs);
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(java.util.Collections.singleton("")));
            // An empty folder shows the one-row placeholder; the long-press handler checks
            // songs.size for this case.
            songListView.setAdapter((songs.size() > 0) ? songAdapter : emptyAdapter);
        } catch (Exception e) { }
        // update header text
        try {
            // The header shows the last path segment: "/storage/emulated/0/Music/Rock" gives
            // "Rock"; a path without '/' makes lastIndexOf return -1 and keeps the whole string.
            folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            headerTextView.setText(getString(R.string.folder) + "  •  " + folderName);
        } catch (Exception e) { }
        // restore scroll state
        try {
            // Applies the position saved at the start to the new adapter.
            songListView.onRestoreInstanceState(listState);
        } catch (Exception e) { }
    }

    /**
     * Sends the scroll position along with the long-pressed song: tmp1 is the first visible
     * position, tmp2 the pixel top of the first row (negative when it is partly scrolled off),
     * tmp3 the song id and folder_path the folder.
     */
    public void openMultiSelect(long id) {
        // start MultiSelect activity
        try {
            int tmp1 = songListView.getFirstVisiblePosition();
            // With no rows getChildAt(0) returns null; the exception is swallowed and nothing
            // opens.
            int tmp2 = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFolderSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", id);
                intent.putExtra("intent_extra", "folder_songs");
                intent.putExtra("folder_path", folderPath);
            } catch (Exception e) { }
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) { }
            startActivity(intent);
        } catch (Exception e) { }
    }

    public void restoreListPosition() {
        try {
            // The extras are removed after reading, so later resumes do not jump back. A tmp1 of
            // -1 counts as absent; tmp2 is checked for presence, since any offset is valid.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            if (tmp1 != -1 && hasTmp2) {
                // Puts item tmp1 at tmp2 pixels below the list top; e.g. (12, -40) shows item 12
                // with 40 px hidden above the edge.
                songListView.setSelectionFromTop(tmp1, tmp2);
            }
        } catch (Exception e) { }
    }

    /**
     * Theme 1 turns AppCompat night mode off; every other value, including 0 and -1, turns it on.
     */
    public void applyTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(this);
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // theme changed since the activity was created: recreate it
            if (appliedThemeIndex != themeIndex) {
                // Updated before recreate() so this instance does not recreate again for the same
                // value.
                appliedThemeIndex = themeIndex;
                recreate();
            }
        } catch (Exception e) { }
    }

    /**
     * Colours both system bars, then picks the window background from themeIndex.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            try {
                if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                    window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
                }
                else if (themeIndex == -1) {
                    // -1 loads the custom wallpaper bitmap that AppUtils picks for the current
                    // orientation.
                    Bitmap bk = AppUtils.loadCustomWallpaper(
                            getApplicationContext(),
                            getResources().getConfiguration().orientation
                    );
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(), bk));
                }
                else {
                    // Theme numbers outside the table, other than -1, fall back to the first
                    // background.
                    window.setBackgroundDrawableResource(themeBackgrounds[0]);
                }
            } catch (Exception e) { }
        } catch (Exception e) { }
    }

    public void showLoadingDialog() {
        try {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(linearLayout);
            dialog.setCancelable(false);
            // Kept so dismissLoadingDialog can close it later.
            loadingDialog = dialog.show();
        } catch (Exception e) { }
    }

    public void dismissLoadingDialog() {
        try {
            // Null until a refresh has opened a dialog.
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) { }
    }

    /**
     * Connection callbacks arrive on the main thread, so they may touch views directly.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
         // Registers both listeners, then reads folder_path; folderPath has to be set before
         // reloadSongs because it is the lookup key, and restoreListPosition then applies any
         // scroll extras.
         public void onServiceConnected(ComponentName name, IBinder binder) {
             // Access to service API
             try {
                 MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                 service = localBinder.getService();
                 isBound = true;
                 service.addPlaybackListener((SelectionListener) ActivityFolderSongs.this);
                 service.addPlaylistListener((VisibilityListener) ActivityFolderSongs.this);
             } catch (Exception e) { }
             // get folder path
             try {
                 folderPath = getIntent().getStringExtra("folder_path");
             } catch (Exception e) { }
             // reload list and restore scroll state
             reloadSongs();
             restoreListPosition();
         }
         // Only clears the flag; service still points at the old instance.
         public void onServiceDisconnected(ComponentName name) {
            // When service is unexpectedly disconnected
            isBound = false;
         }
    };

    /**
     * Deletes one media-store entry on a background thread and hands the outcome to
     * DeleteCompleteTask through the main-thread handler. Being static, it reaches the activity
     * only through its activity field.
     */
    static class DeleteSongTask extends UriLoaderThread {

        final ActivityFolderSongs activity;
        final long songId;
        final Handler handler;
        final AlertDialog dialog;

        /**
         * filePath and defaultPath go to UriLoaderThread; handler must belong to the main thread
         * because DeleteCompleteTask shows toasts and closes the dialog.
         */
        DeleteSongTask(
            ActivityFolderSongs activity,
            Context context,
            Uri uri,
            String filePath,
            String defaultPath,
            Handler handler,
            AlertDialog dialog,
            long songId
        ) {
            super(context, uri, filePath, defaultPath);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.songId = songId;
        }

        @Override
        public void run() {
            // Becomes true when delete returns without throwing, whatever row count it reports.
            boolean deleted = false;
            try {
                context.getContentResolver().delete(uri, null, null);
                deleted = true;
            } catch (Exception e) { }
            // Completion is posted whether or not the delete call threw; it keeps the song on failure.
            handler.post(new DeleteCompleteTask(this, deleted));
        }

    }
}
