/*
 * Shows the tracks of one album and drives a bound MainService for playback, queueing, playlists,
 * sorting, deletion and the sleep timer. The album is named by the album_name, artist_name and
 * album_id intent extras. onResume starts and binds the service, and onServiceConnected then
 * registers this activity as a listener, loads the header art and fills the list through
 * loadSongs, so nearly every other method needs playbackService to be set. A timer posts to the UI
 * thread every 200 ms to mirror the play state and the current song in the bottom bar. Each song
 * row carries a SongViewHolder tag whose songId feeds the per-song actions; deletions go either
 * through the platform delete request or through background threads that post their results back
 * to the main thread.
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

public class ActivityAlbumSongs extends LocaleActivity implements  VisibilityListener, SelectionListener{

    /**
     * Set in onServiceConnected. Until then, calls on it throw and are swallowed by the
     * surrounding catch blocks, so actions taken before binding do nothing.
     */
    MainService playbackService;
    Intent serviceIntent;
    /**
     * isServiceBound tracks a live connection. isPlaying caches the last play state the refresh
     * task drew, so the button image changes only when the service's state differs from it.
     */
    boolean isServiceBound = false, isPlaying = false;
    /**
     * Records that bindService succeeded, so onResume binds only once and onDestroy unbinds only
     * what it bound.
     */
    boolean bindRequested = false;
    /**
     * Id of the song last shown in the bottom bar. It starts at -1, so the first tick after
     * binding always loads the title, artist and art.
     */
    long currentSongId = -1;
    /**
     * themeIndex is the preference just read, and appliedThemeIndex is the one this instance was
     * created with. applyTheme recreates the activity when the two differ.
     */
    int themeIndex = 0, appliedThemeIndex = 0;
    ListView songListView;
    ArrayList<Song> songs;
    AlbumSongAdapter songAdapter;
    EmptyListAdapter emptyAdapter;
    /**
     * Scroll state that loadSongs captures just before swapping adapters and restores right after.
     */
    Parcelable listState = null;
    SharedPreferences preferences2;
    LayoutInflater inflater;
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    ImageView playPauseButton, albumArtView, albumArtImage;
    TextView headerText, songNameText, artistNameText;
    String albumName, artistName;
    long albumId;
    TimerTask refreshTask;
    Timer refreshTimer;
    Handler uiHandler;
    /**
     * Minutes chosen on the sleep timer seek bar. sleepTimerChanged tells the OK button whether
     * the bar was moved since the dialog opened.
     */
    int sleepMinutes = 0;
    boolean sleepTimerChanged = false;
    /**
     * Window backgrounds picked by themeIndex 0 and 1 in applyWindowTheme. Any other index except
     * -1 falls back to the first entry.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };
    /**
     * Ids of the displayed songs in list order, rebuilt by loadSongs. They are passed to
     * resetQueue2 so the queue matches the list on screen.
     */
    long[] songIds;
    /**
     * Ids handed to the platform delete request. On RESULT_OK, onActivityResult removes them from
     * the library and clears the list.
     */
    ArrayList<Long> pendingDeleteIds;
    AlertDialog loadingDialog;
    /**
     * Single song id read by onActivityResult for request code 1239, then reset to 0.
     */
    long pendingDeleteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_songs);
        LinearLayout layout = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);


        inflater = LayoutInflater.from(this);
        // The list is inflated with no parent because it is handed to the pager adapter as its
        // only page rather than placed in the layout directly.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);


        viewPager = findViewById(R.id.viewpager);
        // One page, titled with the songs string, whose view is the list.
        pagerAdapter = new ViewPagerAdapter(1,  new String[]{
                getString(R.string.songs)
        },  new View[]{
                songListView
        });
        viewPager.setAdapter(pagerAdapter);
        // If reading the preference fails, both theme indices stay 0.
        try {
            preferences2 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = preferences2.getInt("theme", 0);
            appliedThemeIndex = themeIndex;
        } catch (Exception e) { }
        playPauseButton = findViewById(R.id.play_pause);
        headerText = findViewById(R.id.header_txt);
        albumArtView = findViewById(R.id.album_art);
        albumArtImage = findViewById(R.id.img1);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);

        // A long press opens multi-select starting at that row's song. The size check keeps the
        // empty placeholder row from triggering it, and returning true consumes the press so no
        // click follows.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (songs.size() > 0) {
                        long songId = ((SongViewHolder) view.getTag()).songId;
                        openMultiSelect(songId);
                    }
                } catch (Exception e) { }
                return true;
            }
        });
        // The Timer runs on its own thread, so the task only posts work to uiHandler, which is
        // created here on the main thread where views may be touched.
        refreshTimer = new Timer();
        uiHandler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Before binding, playbackService is null; the exception is caught and
                            // that half of the tick is skipped.
                            if (isPlaying != playbackService.isPlaying()) {
                                isPlaying = playbackService.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) { }
                        try {
                            // Title, artist and art are reloaded only when the current song id
                            // changes, not on every 200 ms tick.
                            if (currentSongId != playbackService.getCurrentSongId()) {
                                currentSongId = playbackService.getCurrentSongId();
                                songNameText.setText(playbackService.getCurrentTitle());
                                artistNameText.setText(playbackService.getCurrentArtist());
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes the art at half width and half height, a
                                // quarter of the pixels, for the small bottom-bar image.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, playbackService.getCurrentAlbumId());
                                InputStream in = null;
                                Bitmap currentAlbumArtBitmap = null;
                                try {
                                    in = res.openInputStream(uri);
                                    currentAlbumArtBitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception ignored) { }
                                // A null bitmap, whether from a missing art entry or a failed
                                // open, shows the bundled placeholder.
                                if (currentAlbumArtBitmap == null) {
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtView.setImageBitmap(currentAlbumArtBitmap);
                                }
                                // Redraws the rows after the current song changes. isCurrentSong
                                // compares against the id stored just above.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }
                    }
                });
            }
        };
        // The first tick runs after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }
    /**
     * Binding callback. Everything that needs the service starts here, including the first list
     * load.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playbackService = binder.getService();
                isServiceBound = true;
                // Registers for playback and playlist callbacks; onDestroy removes both before
                // unbinding.
                playbackService.addPlaybackListener(ActivityAlbumSongs.this);
                playbackService.addPlaylistListener(ActivityAlbumSongs.this);
            } catch (Exception e) { }
            try {
                // The album name and artist select the songs in loadSongs, and albumId selects the
                // header art, so all three must be read before loadSongs below. A missing album_id
                // gives -1.
                albumName = getIntent().getStringExtra("album_name");
                artistName = getIntent().getStringExtra("artist_name");
                albumId = getIntent().getLongExtra("album_id", -1);
            } catch (Exception e) { }

            try {
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                ContentResolver res = getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The decode call below passes no options, so the header art is decoded at full
                // size, unlike the half-size bottom-bar art.
                options.inSampleSize = 1;
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                InputStream in = null;
                Bitmap albumArtBitmap = null;
                try {
                    in = res.openInputStream(uri);
                    albumArtBitmap = BitmapFactory.decodeStream(in, null, null);
                    in.close();
                } catch (Exception ignored) { }
                if (albumArtBitmap == null) {
                    albumArtImage.setImageResource(R.drawable.albumart_2);
                } else {
                    albumArtImage.setImageBitmap(albumArtBitmap);
                }
            } catch (Exception ignored) { }
            // The list is loaded before the scroll position is restored, since a position only
            // applies to rows that exist.
            loadSongs();
            restoreScrollPosition();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playbackService keeps its old reference.
            isServiceBound = false;
        }
    };
    /**
     * Records the id so onActivityResult can remove it from the library. On API 30 and up it then
     * asks the system to confirm deleting the MediaStore entry, with request code 1236 for the
     * result.
     */
    private void requestDeleteSong(long songId) {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(songId);
        List<Uri> uriList = Collections.singletonList(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(this.getContentResolver(), uriList);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ignored) { }
        }
    }
    /**
     * Non-cancelable spinner shown after a library reload; hideLoadingDialog closes it.
     */
    public void showLoadingDialog() {
        try {
            View dialogView = LayoutInflater.from(ActivityAlbumSongs.this)
                    .inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        }
        catch (Exception e) { }
    }
    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new one.
     * Every screen opened from here uses the same flag.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    public void addToQueue(long songId) {
        try {
            playbackService.addToQueueLast(songId);
        } catch (Exception e) { }
    }
    /**
     * playlistIndex is a position in getPlaylists(), and the name at that position is what the
     * service uses to find the playlist. An out-of-range index throws and is ignored.
     */
    public void addSongToPlaylist(long songId, int playlistIndex) {
        try {
            playbackService.addSongToPlaylist(
                    playbackService.getPlaylists().get(playlistIndex).getName(),
                    songId
            );
        } catch (Exception e) { }
    }
    /**
     * Builds a popup with a fixed entry that creates a new playlist, plus one entry per existing
     * playlist whose item id is the playlist's index, so the click handler can pass the id
     * straight to addSongToPlaylist.
     */
    public void showPlaylistMenu(long songId, View clickedView) {
        try {
            final PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, clickedView);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int i = 0; i < playbackService.getPlaylists().size(); i++) {
                    // Group 1, id i, order i+1: with three playlists the added items get ids 0, 1
                    // and 2, in that order.
                    popupMenu.getMenu().add(1, i, i + 1, playbackService.getPlaylists().get(i).getName());
                }
            } catch (Exception e) { }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // The fixed entry is checked first; any other id is taken as a playlist
                        // index into the list as it stands at click time.
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(songId);
                            return false;
                        }
                        addSongToPlaylist(songId, menuItem.getItemId());
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }
    /**
     * Colors the status and navigation bars and sets the window background from themeIndex. 0 or 1
     * picks a bundled drawable, -1 loads the custom wallpaper for the current orientation, and
     * anything else uses the first drawable.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                window.setBackgroundDrawableResource(backgroundResIds[themeIndex]);
            } else if (themeIndex == -1) {
                Bitmap wallpaperBitmap = AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), wallpaperBitmap);
                window.setBackgroundDrawable(drawable);
            } else {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception e) { }
    }
    /**
     * Only stores the order in the service; showSortChooser calls loadSongs afterwards to show it.
     */
    public void setSortOrder(String sortMode) {
        try {
            playbackService.setAlbumTracksSortOrder(sortMode);
        } catch (Exception e) { }
    }

    /**
     * Deletes a batch of songs on a background thread behind a non-cancelable waiting dialog. It
     * then reports the number of failures, drops the deleted ids from the library and closes the
     * activity.
     */
    public void deleteSongs(ArrayList<Long> idList) {
        final View dialogView = LayoutInflater.from(ActivityAlbumSongs.this)
                .inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlbumSongs.this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        final ArrayList<String> filePathList = new ArrayList<>();
        final ArrayList<Uri> fileUriList = new ArrayList<>();
        String exception = "null";
        // Paths and content URIs are built in id order, so index i of each list refers to the same
        // song.
        for (int i = 0; i < idList.size(); i++) {
            filePathList.add(playbackService.findSongById(idList.get(i)).getPath());
            fileUriList.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idList.get(i)));
        }
        // Created on the calling main thread, so results posted to it run where the dialog and
        // toasts can be touched.
        final Handler handler = new Handler();
        BatchDeleteThread deleteThread = new BatchDeleteThread(ActivityAlbumSongs.this, idList, fileUriList, filePathList, exception) {
            @Override
            public void run() {
                int processedCount = 0;
                int failedCount = 0;
                ArrayList<Long> deletedIds = new ArrayList<>();
                // Each delete is tried on its own; a throw counts one failure and the loop goes
                // on. For example, with 5 songs where 2 throw, 5 are processed, 2 fail and 3 ids
                // are passed on.
                for (int i = 0; i < names.size(); i++) {
                    processedCount += 1;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedIds.add(ids.get(i));
                    } catch (Exception e) {
                        failedCount += 1;
                    }
                }
                final int offset = processedCount;
                final int selectedIndex = failedCount;
                final ArrayList<Long> finalDeletedIds = deletedIds;
                // offset carries the processed count and selectedIndex the failure count; only the
                // failure count decides which toast is shown.
                handler.post(new IdListTask(offset, selectedIndex, finalDeletedIds) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (selectedIndex != 0) {
                            Toast.makeText(getApplicationContext(),
                                    String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), selectedIndex),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.deleted_successfully),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Only ids whose delete did not throw are removed from the library.
                        playbackService.removeSongsFromLibrary(finalDeletedIds);
                        finish();
                    }
                });
            }
        };
        deleteThread.start();
    }
    /**
     * Any selection callback closes this screen, whatever anyItemSelected holds.
     */
    @Override
    public void onSelectionChanged(boolean anyItemSelected) {
        finish();
    }
    /**
     * Appends the album's songs as the service returns them at this moment, not the cached list;
     * the cached list is used only for the empty check.
     */
    public void addWholeListToQueue(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            String album = albumName;
            String artist = artistName;
            playbackService.addToQueueLast(playbackService.toSongIdArray(playbackService.getAlbumSongs(album, artist)));
        } catch (Exception e) { }
    }
    /**
     * Adds the songs in displayed order to the playlist at playlistIndex in getPlaylists().
     */
    public void addListToPlaylist(int playlistIndex) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }
            playbackService.addSongsToPlaylist(
                    playbackService.getPlaylists().get(playlistIndex).getName(),
                    ids
            );
        } catch (Exception e) { }
    }
    /**
     * From API 30 the platform confirmation is used; older versions show this activity's own
     * dialog and then delete the entry on a background thread.
     */
    public void deleteSong(long songId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSong(songId);
            } else {
                confirmDeleteSong(songId);
            }
        } catch (Exception e) { }
    }

    @Override public void onStart() { super.onStart(); }
    @Override public void onPause() { super.onPause(); }
    @Override public void onStop() { super.onStop(); }
    /**
     * Replacing the intent lets onResume read the scroll extras carried by an intent that brings
     * this activity back to the front.
     */
    @Override protected void onNewIntent(Intent intent) {
        try { setIntent(intent); } catch (Exception e) {}
        super.onNewIntent(intent);
    }
    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Reloads the list and closes the reload spinner when the service reports a change.
     */
    @Override
    public void onVisibilityChanged(boolean playlistShown) {
        loadSongs();
        hideLoadingDialog();
    }
    public void backButtonClicked(View v) {
        try {
            finish();
        } catch (Exception e) { }
    }
    public void bottomClicked(View v) {
        openPlayer();
    }
    public void editSongTags(long songId) {
        try {
            openEditTags(songId);
        } catch (Exception e) { }
    }
    /**
     * Creates an empty playlist from the trimmed name; a blank name only shows a toast. The dialog
     * closes either way.
     */
    public void createPlaylistButtonClicked(View v) {
        try {
            final View dialogView = LayoutInflater.from(ActivityAlbumSongs.this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder1.setView(dialogView);
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        playbackService.createPlaylist(newPlaylistName);

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder1.show();
        } catch (Exception e) { }
    }
    /**
     * Same dialog as createPlaylistButtonClicked, but the new playlist starts with this one song.
     */
    public void createPlaylistWithSong(long songId) {
        try {
            final ArrayList<Long> ids = new ArrayList<>();
            ids.add(songId);

            final View dialogView = LayoutInflater.from(ActivityAlbumSongs.this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder1.setView(dialogView);
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        playbackService.createPlaylistWithSongs(ids, newPlaylistName);

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder1.show();
        } catch (Exception e) { }
    }
    /**
     * Fetches the album's ids from the service when pressed. After confirmation it passes them to
     * deleteSongs, which finishes the activity when done.
     */
    public void deleteWholeList(View v) {
        try {
            String album = albumName;
            String artist = artistName;
            final ArrayList<Long> ids = playbackService.toSongIds(playbackService.getAlbumSongs(album, artist));
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder1.setTitle(getResources().getString(R.string.delete));
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    deleteSongs(ids);
                }
            });
            builder1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder1.show();
        } catch (Exception e) { }
    }
    /**
     * Pre-API-30 path: after confirmation, deleteSongFile removes the entry on a background
     * thread.
     */
    public void confirmDeleteSong(long songId) {
        try {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder1.setTitle(getResources().getString(R.string.delete_song));
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    deleteSongFile(songId);
                }
            });
            builder1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder1.show();
        } catch (Exception e) { }
    }
    public void eqButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    /**
     * Closes the service only while bound; otherwise nothing happens.
     */
    public void exitButtonClicked(View v) {
        try {
            if (isServiceBound)
                playbackService.closeService();
        } catch (Exception e) { }
    }
    public void openEditTags(long songId) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            intent.putExtra("sent_song_id", songId);
            startActivity(intent);
        } catch (Exception e) { }
    }
    public void favoritesListButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    /**
     * Compares against the id the refresh task last stored, which can trail the service by up to
     * one 200 ms tick.
     */
    public boolean isCurrentSong(long songId) {
        if (songId == currentSongId) return true;
        return false;
    }
    /**
     * Passes the list's first visible position and its pixel offset as tmp1 and tmp2, plus the
     * pressed song as tmp3, so the multi-select screen can open at the same place. With no rows,
     * getChildAt(0) is null and the call ends in the catch.
     */
    public void openMultiSelect(long songId) {
        try {
            int index = songListView.getFirstVisiblePosition();
            int top = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectAlbumSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "album_songs");
                intent.putExtra("album_name", albumName);
                intent.putExtra("artist_name", artistName);
                intent.putExtra("album_id", albumId);
            } catch (Exception e) { }
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    /**
     * Resumes instead of restarting when the song is already current, then replaces the queue with
     * this album's ids in list order and labels it. songClicked and shuffleButtonClicked repeat
     * the same steps.
     */
    public void playSong(long songId) {
        try {
            if (playbackService.getCurrentSongId() == songId) {
                if (!playbackService.isPlaying()) {
                    playbackService.resumePlayback();
                }
            } else {
                playbackService.playSong(songId);
            }
            playbackService.resetQueue2(songIds);
            playbackService.setQueueTitle(albumName);
            playbackService.setQueueType(getString(R.string.album));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
        } catch (Exception e) { }
    }
    public void playNext(long songId) {
        try {
            playbackService.addToQueueNext(songId);
        } catch (Exception e) { }
    }


    /**
     * Pre-API-30 delete of one song. It shows a waiting dialog and hands the content URI to
     * DeleteSongTask, which deletes off the main thread and posts DeleteFinishedTask to close the
     * dialog and update the library.
     */
    public void deleteSongFile(long songId) {
        final View dialogView = LayoutInflater.from(ActivityAlbumSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlbumSongs.this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        String albumArtPath = playbackService.findSongById(songId).getPath();
        Uri fileUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        // Created here on the main thread so the finishing task posted to it can close the dialog
        // and show toasts.
        final Handler handler = new Handler();
        DeleteSongTask deleteTask = new DeleteSongTask(ActivityAlbumSongs.this, ActivityAlbumSongs.this, fileUri, albumArtPath, "null",handler, dialog, songId);
        deleteTask.start();
    }
    public void setAsRingtone(long songId) {
        try {
            // Setting the default ringtone needs the write-settings permission. Without it, the
            // user is sent to this package's settings page and nothing is changed.
            if (android.provider.Settings.System.canWrite(ActivityAlbumSongs.this)) {
                android.media.RingtoneManager.setActualDefaultRingtoneUri(
                        ActivityAlbumSongs.this, android.media.RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId
                        )
                );
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) { }
    }
    public void lyricsButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    public void shareSong(long songId) {
        try {
            Uri songUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId
            );
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, songUri);
            startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.share_song)));
        } catch (Exception e) { }
    }
    /**
     * Overflow menu that only dispatches to the matching button handlers, passing null as the
     * view.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, v);
            getMenuInflater().inflate(R.menu.menu_main_album_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.sort) {
                            sortButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        } else if (item.getItemId() == R.id.exit) {
                            exitButtonClicked(null);
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }
    /**
     * Dialog with the song's title, album, artist, duration, path and file size; nothing is shown
     * if the service returns no song for the id.
     */
    public void showSongDetails(long songId) {
        try {
            Song song = playbackService.findSongById(songId);
            if (song != null) {
                View dialogView = LayoutInflater.from(this)
                        .inflate(R.layout.layout_dialog_details, null);
                TextView sName = dialogView.findViewById(R.id.name);
                TextView sAlbum = dialogView.findViewById(R.id.album);
                TextView sArtist = dialogView.findViewById(R.id.artist);
                TextView sDur = dialogView.findViewById(R.id.dur);
                TextView sPath = dialogView.findViewById(R.id.file_path);
                TextView sSize = dialogView.findViewById(R.id.size);
                // The conversions below treat this value as milliseconds. For example, 3,725,000
                // gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as 01:02:05.
                long totalSeconds = song.getDuration();
                String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(totalSeconds),
                        TimeUnit.MILLISECONDS.toMinutes(totalSeconds) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(totalSeconds) % TimeUnit.MINUTES.toSeconds(1));
                sName.setText(song.getTitle());
                sAlbum.setText(song.getAlbum());
                sArtist.setText(song.getArtist());
                sDur.setText(duration);
                sPath.setText(song.getPath());
                // Bytes to mebibytes: a 5,242,880-byte file shows 5.0. A missing file has length
                // 0.
                float size = (float) new File(song.getPath()).length() / (1024f * 1024f);
                sSize.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), size));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogView);
                builder.show();
            }
        } catch (Exception e) { }
    }
    public void nextButtonClicked(View v) {
        try {
            playbackService.playNextTrack();
        } catch (Exception e) { }
    }
    /**
     * Request 1236 comes from requestDeleteSong: the system has already removed the entry, so only
     * the library and pendingDeleteIds are updated. 1237 does the same and also closes the screen.
     * 1239 deletes pendingDeleteId through the resolver itself before updating the library. Any
     * other code, or a result other than RESULT_OK, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                playbackService.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            } else if (requestCode == 1237 && resultCode == RESULT_OK) {
                playbackService.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            } else if (requestCode == 1239 && resultCode == RESULT_OK) {
                long songId = pendingDeleteId;
                Uri fileUri = ContentUris.withAppendedId(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId
                );
                getContentResolver().delete(fileUri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                playbackService.removeSongFromLibrary(songId);
                pendingDeleteId = 0;
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) { }
    }
    /**
     * Starts the service in the foreground and binds it once. On later resumes, with the list
     * already loaded, it only reapplies the theme and any scroll position carried by a new intent.
     */
    @Override
    public void onResume() {
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) { }
        applyTheme();
        if (isServiceBound) {
            restoreScrollPosition();
        }
        super.onResume();
    }
    /**
     * Listeners are removed while the binding is still alive. Then the connection is released and
     * the timer stopped, so no more ticks post to this activity.
     */
    @Override
    public void onDestroy() {
        try {
            if (isServiceBound) {
                playbackService.removePlaylistListener(ActivityAlbumSongs.this);
                playbackService.removePlaybackListener(ActivityAlbumSongs.this);
                isServiceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) { }
        try {
            refreshTimer.cancel();
        } catch (Exception e) { }
        super.onDestroy();
    }

    /**
     * Same playlist popup as showPlaylistMenu, but for the whole displayed list; the fixed entry
     * builds a new playlist from it.
     */
    public void openPlaylistChooserWholeList(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            final PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int i = 0; i < playbackService.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(1, i, i + 1, playbackService.getPlaylists().get(i).getName());
                }
            } catch (Exception e) { }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            createPlaylistWithList();
                            return false;
                        }
                        addListToPlaylist(menuItem.getItemId());
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }
    public void openSongMenu(View v) {
        try {
            final PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, v);
            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();
            // The tapped view's grandparent is the row whose tag holds the SongViewHolder, so this
            // relies on the row layout nesting the menu button exactly two levels down.
            final long songId = ((SongViewHolder) ((View) v.getParent().getParent()).getTag()).songId;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songId);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showPlaylistMenu(songId, v);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        }  else if (item.getItemId() == R.id.edit_tags) {
                            editSongTags(songId);
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }
    public void playAllButtonClicked(View v) {
        playAllSongs();
    }
    public void playPauseButtonClicked(View v) {
        try {
            // Uses the cached isPlaying, which can trail the service by one tick.
            if (isPlaying) {
                playbackService.pausePlayback();
            } else {
                playbackService.resumePlayback();
            }
        } catch (Exception e) { }
    }
    public void prevButtonClicked(View v) {
        try {
            playbackService.skipToPrevious();
        } catch (Exception e) { }
    }
    public void queueButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    /**
     * Asks the service to rescan the library and shows the spinner; onVisibilityChanged later
     * reloads the list and closes it.
     */
    public void refreshButtonClicked(View v) {
        try {
            playbackService.reloadLibrary();
            showLoadingDialog();

        } catch (Exception e) { }
    }
    public void searchButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    public void settingsButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    public void shuffleButtonClicked(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // Picks a random song from the displayed list: with 12 songs, nextInt returns 0 to 11.
            // The queue is then reset to the album as in playSong.
            Random random = new Random();
            int randomIndex = random.nextInt(songs.size());
            long songId = songs.get(randomIndex).getId();
            if (playbackService.getCurrentSongId() == songId) {
                if (!playbackService.isPlaying()) {
                    playbackService.resumePlayback();
                }
            } else {
                playbackService.playSong(songId);
            }
            playbackService.resetQueue2(songIds);
            playbackService.setQueueTitle(albumName);
            playbackService.setQueueType(getString(R.string.album));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
            playbackService.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { }
    }
    public void sleepTimerButtonClicked(View v) {
        try {
            View dialogView = LayoutInflater.from(ActivityAlbumSongs.this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepTimerText = dialogView.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar = dialogView.findViewById(R.id.sleep_timer_seekbar);
            // Reset on every open, so confirming without touching the bar keeps the running timer.
            sleepTimerChanged = false;
            // The remaining time divided by 1000 is capped at 10800 before AppUtils converts it
            // for the seek bar.
            sleepMinutes = (int)(playbackService.getSleepTimerRemaining()/1000);
            if (sleepMinutes>10800) sleepMinutes = 10800;
            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);
            seekBar.setProgress(sleepMinutes);
            if (sleepMinutes == 0) {
                sleepTimerText.setText(getString(R.string.off));
            } else {

                sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0) {
                        sleepTimerText.setText(getString(R.string.off));
                    } else {
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepTimerText.setText(getString(R.string.off));
                    } else {
                        sleepTimerText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (sleepTimerChanged) {
                        // Minutes to milliseconds: 30 becomes 1,800,000. A bar moved to 0 passes
                        // 0.
                        playbackService.startSleepTimer(sleepMinutes*60000L);
                    }
                    String message3 = (sleepMinutes != 0) ?
                            String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes) :
                            getString(R.string.sleep_timer_is_off);
                    Toast.makeText(getApplicationContext(), message3, Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) { }
    }
    /**
     * Row tap: same steps as playSong, with the id taken from the row's tag.
     */
    public void songClicked(View v) {
        try {
            long songId = ((SongViewHolder) v.getTag()).songId;
            if (playbackService.getCurrentSongId() == songId) {
                if (!playbackService.isPlaying()) {
                    playbackService.resumePlayback();
                }
            } else {
                playbackService.playSong(songId);
            }
            playbackService.resetQueue2(songIds);
            playbackService.setQueueTitle(albumName);
            playbackService.setQueueType(getString(R.string.album));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
        } catch (Exception e) { }
    }
    public void sortButtonClicked(View v) {
        // Sorting an empty list is refused with a toast.
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortChooser();
    }

    /**
     * Rereads the theme preference on every resume, so a change made on the themes screen applies
     * on return. Night mode is off only for theme 1. When the stored theme differs from the one
     * this instance was built with, the activity is recreated.
     */
    public void applyTheme() {
        try {
            themeIndex = preferences2.getInt("theme", 0);
            applyWindowTheme(this);
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedThemeIndex != themeIndex) {
                appliedThemeIndex = themeIndex;
                recreate();
            }
        } catch (Exception e) { }
    }

    public void themesButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) { }
    }
    public void hideLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) { }
    }
    public void createPlaylistWithList() {
        try {
            // The displayed ids are taken when the dialog opens and become the new playlist under
            // the typed name.
            final ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }

            final View dialogView = LayoutInflater.from(ActivityAlbumSongs.this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityAlbumSongs.this);
            builder1.setView(dialogView);
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        playbackService.createPlaylistWithSongs(ids, newPlaylistName);

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder1.show();
        } catch (Exception e) { }
    }
    /**
     * Preselects the radio button for the current order: child 0 for name, child 2 for track
     * number. Each change is stored at once, and OK, the only way out, reloads the list.
     */
    public void showSortChooser() {
        try {
            View chooserView = LayoutInflater.from(this)
                    .inflate(R.layout.chooser_sort_album_songs, null);
            final RadioGroup radioGroup = chooserView.findViewById(R.id.sort_album_songs_chooser);
            String currentSort = playbackService.getAlbumTracksSortOrder();
            if (currentSort.equalsIgnoreCase("name")) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (currentSort.equalsIgnoreCase("track_number")) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortOrder("name");
                    } else if (checkedId == R.id.track_number) {
                        setSortOrder("track_number");
                    }
                }
            });
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);
            alertDialogBuilder.setView(chooserView);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            loadSongs();
                        }
                    });
            alertDialogBuilder.show();
        } catch (Exception e) { }
    }
    /**
     * Plays the first song of the album as the service returns it now, then queues the whole album
     * in that order.
     */
    public void playAllSongs() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            String album = albumName;
            String artist = artistName;
            playbackService.playSong(playbackService.getAlbumSongs(album,artist).get(0).getId());
            playbackService.resetQueue2(playbackService.toSongIdArray(playbackService.getAlbumSongs(album,artist)));
            playbackService.setQueueTitle(album);
            playbackService.setQueueType(getString(R.string.album));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { }
    }
    /**
     * Rebuilds songs and songIds from the service and swaps in a fresh adapter, keeping the scroll
     * position across the swap.
     */
    public void loadSongs() {
        try {
            listState = songListView.onSaveInstanceState();
        } catch (Exception e) { }
        try {
            songs = new ArrayList<>();
            // If the fetch throws, the list stays empty rather than null, so later size checks
            // still work.
            songs.addAll(playbackService.getAlbumSongs(albumName, artistName));
        } catch (Exception e) { }
        try {
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) { }
        try {
            songAdapter = new AlbumSongAdapter(this, songs);
            // The empty adapter gets a single empty string, so one placeholder row appears.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            songListView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
        } catch (Exception e) { }
        try {
            // The header shows the album label, a bullet, then the album name.
            headerText.setText(getString(R.string.album) + "  \u2022  " + albumName);
        } catch (Exception e) { }
        try {
            songListView.onRestoreInstanceState(listState);
        } catch (Exception e) { }
    }
    public void restoreScrollPosition() {
        try {
            // Reads the scroll position carried in "tmp1" and "tmp2" and removes both keys, so it
            // applies only once per intent. A tmp1 of -1 counts as absent; tmp2 is checked for
            // presence, since a top offset of -1 is a real value.
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            if (index != -1 && hasTop) {
                songListView.setSelectionFromTop(index, top);
            }
        } catch (Exception e) { }
    }
}
