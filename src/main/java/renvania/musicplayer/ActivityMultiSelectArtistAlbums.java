/*
 * Shows one artist's albums in a grid where the user picks albums and then acts on every song in
 * them at once: play, shuffle, play next, queue, add to a playlist, share or delete. onResume
 * starts and binds MainService. Once it connects, the screen reads the artist name, rebuilds the
 * album grid from the service's songs and applies any scroll or preselection extras. Two lists,
 * selectedAlbums and selectedSongIds, are kept in step by selectAlbum, deselectAlbum and
 * refreshSelection, and every action reads the song ids from them. Nearly every action ends in
 * returnToArtistSongs, which passes the grid position back to the artist screen and finishes this
 * one. A timer polls the service to keep the bottom now-playing bar current.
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

import renvania.musicplayer.pro.R;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * Registered with the service as a SelectionListener once bound. Any onSelectionChanged callback
 * closes the screen, and onVisibilityChanged rebuilds the grid.
 */
public class ActivityMultiSelectArtistAlbums
        extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Null until onServiceConnected runs. Handlers that call it are wrapped in try/catch, so taps
     * made before binding do nothing.
     */
    MainService service;
    Intent serviceIntent;

    /**
     * bound is set by the connection callbacks. bindRequested stops onResume from binding a second
     * time and tells onDestroy whether an unbind is owed.
     */
    boolean bound = false;
    boolean bindRequested = false;
    /**
     * Changed only by toggleSelectAll. Clicking albums one by one does not reset it.
     */
    boolean allSelected = false;
    /**
     * Cached copy of the service's play state, so the refresh task changes the button image only
     * when the state flips.
     */
    boolean playing = false;

    /**
     * Starts at -1, so the first poll that returns any other id fills in the title, artist and
     * art.
     */
    long currentSongId = -1;

    /**
     * theme12 is the theme index last read from preferences. createdTheme is the index this
     * instance was built with, and applyTheme compares the two to decide whether to recreate.
     */
    int theme12 = 0;
    int createdTheme = 0;

    Timer timer;
    TimerTask refreshTask;
    Handler handler;

    SharedPreferences settings;

    LayoutInflater inflater;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    GridView albumGrid;
    MultiSelectAlbumAdapter albumAdapter;

    /**
     * Replaced from the launch intent in onServiceConnected. It is the key for getArtistSongs and
     * is sent back to the artist screen.
     */
    String artistName = "";

    /**
     * albums is built from albumRecords, the artist's raw song list, in reloadAlbums.
     */
    ArrayList<Album> albums;
    ArrayList<Song> albumRecords;
    /**
     * selectedSongIds holds the song ids of every selected album, in selection order.
     * pendingDeleteIds is a snapshot taken for the system delete request.
     */
    ArrayList<Long> selectedSongIds, pendingDeleteIds;
    ArrayList<Album> selectedAlbums;

    ImageView playPauseButton, albumArt;
    TextView songNameText, artistNameText, headerText;

    /**
     * Grid scroll state, saved before the adapter is replaced and restored after.
     */
    Parcelable gridState;

    /**
     * Indexed by theme12 in applyWindowTheme. Only indices 0 and 1 are valid, -1 means a custom
     * wallpaper, and any other value falls back to the first entry.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };


    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast relies on the service returning its LocalBinder, which works because
                // the service runs in this process.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityMultiSelectArtistAlbums.this.service = binder.getService();
                bound = true;
                // Paired with removePlaybackListener in onDestroy.
                ActivityMultiSelectArtistAlbums.this.service.addPlaybackListener(
                        (SelectionListener) ActivityMultiSelectArtistAlbums.this);
            } catch (Exception ignored) {
            }
            try {
                // Read only after binding so that reloadAlbums has its key. If the extra is
                // missing, artistName becomes null.
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception ignored) {
            }
            // Order matters: albums must exist before applyIntentExtras, because its preselection
            // looks the album up in that list.
            reloadAlbums();
            applyIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag. The service reference is kept.
            bound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_artist_albums);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent and handed to the pager as its only page.
        albumGrid = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // A one-page pager whose single title is the albums string.
        pagerAdapter = new ViewPagerAdapter(1,
                new String[]{
                        getString(R.string.albums)},
                new View[]{albumGrid});

        viewPager.setAdapter(pagerAdapter);

        try {
            // createdTheme snapshots the theme so that a later change made elsewhere can be
            // detected in applyTheme.
            settings = getApplicationContext().getSharedPreferences("my_settings",
                    Context.MODE_PRIVATE);
            theme12 = settings.getInt("theme", 0);
            createdTheme = theme12;
        } catch (Exception ignored) {
        }

        try {
            // The selection lists are created here so that clicks and extras always have lists to
            // fill. albums is created later, in reloadAlbums.
            selectedSongIds = new ArrayList<Long>();
            selectedAlbums = new ArrayList<Album>();
        } catch (Exception ignored) {
        }

        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        // The TimerTask runs on the Timer's background thread. Posting to a Handler created here
        // on the main thread moves all view updates onto the UI thread.
        refreshTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Before binding, service is null and the resulting exception is
                            // swallowed, so nothing changes until the connection exists.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();

                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // Title, artist and art are redrawn only when the playing song id
                            // changes, not on every tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());

                                Uri sArtworkUri = Uri
                                        .parse("content://media/external/audio/albumart");

                                Uri albumArtUri = ContentUris
                                        .withAppendedId(sArtworkUri, service.getCurrentAlbumId());

                                ContentResolver res = getContentResolver();

                                Bitmap bm = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 halves each dimension, so 600x600 art decodes
                                // at 300x300 using a quarter of the memory.
                                options.inSampleSize = 2;

                                try {
                                    InputStream in = res.openInputStream(albumArtUri);
                                    bm = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception ignored) {
                                }

                                // A missing cover or a failed open falls back to the default art
                                // image.
                                if (bm == null) {
                                    albumArt.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArt.setImageBitmap(bm);
                                }
                                // Redraws the cells so the grid reflects the new current song.
                                albumAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // The first check runs after 100 ms and then every 200 ms, up to five polls a second,
        // until onDestroy cancels the timer.
        timer.schedule(refreshTask, 100, 200);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Storing the new intent lets the next onResume hand its tmp extras to
            // applyIntentExtras when an existing instance is brought to the front.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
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
    public void onResume() {
        try {
            // Binds once per instance. startForegroundService keeps the service alive
            // independently of this binding. bindService's result is stored, so a failed bind is
            // retried on the next resume.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        // Runs on every resume so a theme changed on another screen takes effect here.
        applyTheme();

        // An existing binding produces no new connection callback, so extras from onNewIntent are
        // applied here. On the first resume, onServiceConnected applies them instead.
        if (bound) {
            applyIntentExtras();
        }
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        try {
            // Unregisters the listener before unbinding, and clears both flags so the steps are
            // not repeated.
            if (bound) {
                service.removePlaybackListener((SelectionListener) this);
                bound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ignored) {
        }

        try {
            // Stops further polls. A refresh already posted to the handler may still run.
            timer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back goes through returnToArtistSongs so the artist screen receives the scroll position
        // instead of the stack simply being popped.
        returnToArtistSongs();
    }


    @Override
    public void onSelectionChanged(boolean multiSelectOn) {
        // Ignores the flag and always closes the screen.
        finish();
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        reloadAlbums();
    }


    public void playPauseButtonClicked(View v) {
        try {
            // playing is the polled copy, so it can lag the real state by up to one 200 ms tick.
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ignored) {
        }
    }


    public void prevButtonClicked(View v) {
        try {
            service.skipToPrevious();
        } catch (Exception ignored) {
        }
    }


    public void nextButtonClicked(View v) {
        try {
            service.playNextTrack();
        } catch (Exception ignored) {
        }
    }


    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // REORDER_TO_FRONT brings an existing queue screen forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    public void bottomClicked(View v) {
        openPlayer();
    }


    /**
     * Saves the scroll, fetches the artist's songs, groups them into albums, sorts them, installs
     * a new adapter and restores the scroll. Each stage has its own try, so a failure keeps the
     * results of the stages before it. If the service is not bound, albumRecords stays empty and
     * so does the grid.
     */
    public void reloadAlbums() {
        try {
            gridState = albumGrid.onSaveInstanceState();
        } catch (Exception ignored) {
        }
        try {
            albumRecords = new ArrayList<Song>();
            albumRecords.addAll(service.getArtistSongs(artistName));
        } catch (Exception ignored) {
        }
        try {
            albums = new ArrayList<Album>();
            // group the artist's songs into albums
            for (int i = 0; i < albumRecords.size(); i++) {

                // Looks albums up by title only, ignoring case, with a linear scan per song. For
                // songs with albums "Blue", "blue" and "Red", this yields two albums, with "Blue"
                // holding two tracks. Each album's id and artist come from its first song.
                if (findAlbum(albumRecords.get(i).getAlbum(), albumRecords.get(i).getArtist()) != null) {
                    findAlbum(albumRecords.get(i).getAlbum(), albumRecords.get(i).getArtist()).addTrack(
                            albumRecords.get(i));
                } else {
                    Album newAlbum = new Album(albumRecords.get(i).getAlbumId(),
                            albumRecords.get(i).getAlbum(), albumRecords.get(i).getArtist());
                    newAlbum.addTrack(albumRecords.get(i));
                    albums.add(newAlbum);
                }
            }

            // Case-insensitive title order, so "abba" sorts before "Zed".
            Collections.sort(albums, new Comparator<Album>() {
                public int compare(Album v1, Album v2) {
                    return v1.getTitle().toUpperCase().compareTo(v2.getTitle().toUpperCase());
                }
            });
        } catch (Exception ignored) {
        }
        try {
            // A fresh adapter on each reload. Selection lives in this activity, not the adapter,
            // so it survives rebuilds.
            albumAdapter = new MultiSelectAlbumAdapter(this, albums);
            albumGrid.setAdapter(albumAdapter);
        } catch (Exception ignored) {
        }
        try {
            // Restored after setAdapter, because installing an adapter resets the grid position.
            albumGrid.onRestoreInstanceState(gridState);
        } catch (Exception ignored) {
        }
    }


    /**
     * tmp1 is a first visible position and the presence of tmp2 confirms it. tmp3 and tmp4 name an
     * album title and artist to preselect. All four are removed at once, so a later resume neither
     * scrolls again nor adds the same album a second time.
     */
    public void applyIntentExtras() {
        try {
            int firstVisiblePosition = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");

            String sName = getIntent().getStringExtra("tmp3");
            String sArtist = getIntent().getStringExtra("tmp4");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");

            // -1 is the default for a missing tmp1, so the grid only scrolls when both keys were
            // sent.
            if (firstVisiblePosition != -1 && hasTop) {
                albumGrid.setSelection(firstVisiblePosition);
            }
            if (sName != null && sArtist != null) {
                selectAlbum(sName, sArtist);
                albumAdapter.notifyDataSetChanged();
                // Fills the count placeholder of this_many_selected with the number of selected
                // albums.
                headerText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception ignored) {
        }
    }


    public void applyTheme() {

        try {

            theme12 = settings.getInt("theme", 0);

            applyWindowTheme(this);

            // AppCompat night mode 1 is MODE_NIGHT_NO and 2 is MODE_NIGHT_YES, so theme 1 is light
            // and every other value is dark.
            if (theme12 == 1) {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            }

            // Recreates only when the theme differs from the one this instance was created with.
            // Updating createdTheme first stops this instance from recreating again on a later
            // resume.
            if (createdTheme != theme12) {
                createdTheme = theme12;

                recreate();
            }
        } catch (Exception ignored) {
        }
    }


    public void applyWindowTheme(Activity activity) {
        try {
            Window w = activity.getWindow();
            // Needed for the status and navigation bar colours below to be drawn.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(
                    activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(
                    activity.getResources().getColor(R.color.bottomNavColorMax));

            // Theme 1 picks z_bk_2. Theme -1 loads the user's wallpaper for the current
            // orientation. An out-of-range value such as 5 falls through to z_bk_1.
            if (theme12 >= 0 && theme12 < backgroundResIds.length) {
                w.setBackgroundDrawableResource(backgroundResIds[theme12]);
            } else if (theme12 == -1) {
                // custom wallpaper chosen by the user
                w.setBackgroundDrawable(
                        new BitmapDrawable(getResources(),
                                AppUtils.loadCustomWallpaper(getApplicationContext(),
                                        getResources().getConfiguration().orientation)));
            } else {
                w.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Passes the grid's first visible position and the top offset of its first child as tmp1 and
     * tmp2, marks the source in intent_extra and brings the artist screen to the front. With an
     * empty grid, getChildAt(0) is null and the exception skips the launch.
     */
    public void returnToArtistSongs() {
        try {
            int firstVisiblePosition = albumGrid.getFirstVisiblePosition();
            int top = albumGrid.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try {
                intent.putExtra("tmp1", firstVisiblePosition);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_artist_albums");
                intent.putExtra("artist_name", artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
        // Outside the try, so the screen closes even when the launch fails.
        finish();
    }


    /**
     * Appends the album found by title along with all of its song ids, with no duplicate check, so
     * callers clear the lists or test isAlbumSelected first. An album of three songs adds one
     * album and three ids.
     */
    public void selectAlbum(String title, String artist) {
        selectedAlbums.add(findAlbum(title, artist));

        selectedSongIds.addAll(
                service.toSongIds(
                        service.getAlbumSongs(title, artist)
                )
        );
    }


    /**
     * remove drops the first matching album, and removeAll drops every copy of each of its song
     * ids.
     */
    public void deselectAlbum(String title, String artist) {
        selectedAlbums.remove(findAlbum(title, artist));

        selectedSongIds.removeAll(
                service.toSongIds(
                        service.getAlbumSongs(title, artist)
                )
        );
    }


    /**
     * Rebuilds the selection in grid order, keeping only albums still matched by title. If C and A
     * were picked in that order from a grid of A, B, C, the result is [A, C], with A's song ids
     * before C's.
     */
    public void refreshSelection() {
        try {
            ArrayList<Album> temp = new ArrayList<Album>();
            for (int i = 0; i < albums.size(); i++) {
                if (findSelectedAlbum(albums.get(i).getTitle(), albums.get(i).getArtist()) != null) {
                    temp.add(albums.get(i));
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


    public boolean isAlbumSelected(String title, String artist) {
        return (findSelectedAlbum(title, artist) != null);
    }


    /**
     * Returns the first album whose title matches ignoring case, or null. The artist argument is
     * not part of the comparison.
     */
    public Album findAlbum(String title, String artist) {

        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getTitle().equalsIgnoreCase(title)) {
                return albums.get(i);
            }
        }
        return null;
    }


    /**
     * Same title-only, case-insensitive match, but over the selected albums.
     */
    public Album findSelectedAlbum(String title, String artist) {

        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getTitle().equalsIgnoreCase(title)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }


    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                // The service takes a primitive array, so the boxed ids are copied one by one, in
                // selection order.
                long[] idList = new long[selectedSongIds.size()];

                for (int j = 0; j < selectedSongIds.size(); j++) {
                    idList[j] = selectedSongIds.get(j);
                }

                service.addToQueueLast(idList);

                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * index is the playlist's position in getPlaylists, set as the menu item id. An out-of-range
     * index throws, the exception is swallowed and the screen stays open.
     */
    public void addSelectedToPlaylistAt(int index) {
        try {
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(),
                    selectedSongIds);

            returnToArtistSongs();
        } catch (Exception ignored) {
        }
    }


    /**
     * Shows a non-cancelable wait dialog, then builds titles and content URIs in idList order so
     * that index i refers to the same song in all three lists. The deletions run on a background
     * thread and the results are posted back to the main thread.
     */
    public void deleteSongs(final ArrayList<Long> idList) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder builder;

        builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.show();

        final ArrayList<String> nameList = new ArrayList<String>();
        final ArrayList<Uri> uriList = new ArrayList<Uri>();

        for (int i = 0; i < idList.size(); i++) {
            nameList.add(service.findSongById(idList.get(i)).getTitle());

            uriList.add(ContentUris
                    .withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            idList.get(i)));
        }

        // Created on the calling main thread so the result task below runs there.
        final Handler handler = new Handler();
        // deletes the files off the UI thread, then reports back on it
        final BatchDeleteThread task = new BatchDeleteThread(
                this, idList, uriList, nameList, "null") {
            // Counts each attempt. A delete that throws counts as a failure and its id is not
            // recorded. A delete that matches no rows still counts as a success.
            @Override
            public void run() {

                ArrayList<Long> deletedSongIds = new ArrayList<Long>();

                int totalDeleteFailed = 0, total = 0;

                for (int i = 0; i < nameList.size(); i++) {
                    total++;
                    try {
                        context.getContentResolver().delete(
                                uriList.get(i), null, null);

                        deletedSongIds.add(ids.get(i));
                    } catch (Exception ignored) {
                        totalDeleteFailed++;
                    }
                }

                final int finalTotal = total;
                final int finalTotalDeleteFailed = totalDeleteFailed;
                final ArrayList<Long> finalDeletedSongIds = deletedSongIds;

                // Posts the totals back to the main thread, because the dialog and toasts must be
                // handled there.
                handler.post(new IdListTask(
                        finalTotal, finalTotalDeleteFailed, finalDeletedSongIds) {

                    @Override
                    public void run() {
                        // Dismisses the wait dialog before reporting the outcome.
                        dialog.cancel();

                        if (failures != 0) {
                            Toast.makeText(getApplicationContext(),
                                    String.format(Locale.getDefault(),
                                            getString(R.string.delete_failed_for_this_many_files_permission_denied),
                                            failures),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.deleted_successfully), Toast.LENGTH_SHORT)
                                    .show();
                        }

                        // Updates the service's library before leaving the screen.
                        service.removeSongsFromLibrary(ids);

                        returnToArtistSongs();
                    }
                });
            }
        };
        // start runs the overridden run on a new thread, leaving the UI responsive behind the
        // dialog.
        task.start();
    }


    public void openAlbumMenu(View v) {
        // Walks three levels up from the tapped button to the grid cell whose tag holds the
        // SongViewHolder. This depends on the cell layout's nesting depth.
        View parent = (View) v.getParent().getParent().getParent();

        albumClicked(parent);
    }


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


    /**
     * Starts a random selected song and then queues all selected songs in selection order. With 12
     * ids, nextInt(12) picks an index from 0 to 11.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] idList = new long[selectedSongIds.size()];

                for (int j = 0; j < selectedSongIds.size(); j++) {
                    idList[j] = selectedSongIds.get(j);
                }

                Random r = new Random();
                long targetId = selectedSongIds.get(r.nextInt(selectedSongIds.size()));

                // Same queue setup as playSelectedItems, apart from the random start and repeat
                // mode 3.
                service.playSong(targetId);
                service.resetQueue2(idList);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);

                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    public void openPlaylistChooserSelectedItems(View v) {

        try {
            if (selectedAlbums.size() > 0) {
                // The menu resource supplies the make_playlist entry. Playlists are added in group
                // 1 with their list index as item id and order index+1.
                final PopupMenu pMenu = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, pMenu.getMenu());

                try {
                    // item id is the playlist's index
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        pMenu.getMenu().add(1, i, i + 1,
                                service.getPlaylists().get(i).getName());
                    }
                } catch (Exception ignored) {
                }

                pMenu.show();

                // Registered after show, which is still in time because clicks arrive later.
                pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSelectedToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception ignored) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * A second call clears everything and leaves the screen. A first call selects every album,
     * reorders through refreshSelection and marks all selected.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedSongIds.clear();

                allSelected = false;
                returnToArtistSongs();
            } else {
                selectedAlbums.clear();
                selectedSongIds.clear();

                for (int i = 0; i < albums.size(); i++) {
                    selectAlbum(albums.get(i).getTitle(), albums.get(i).getArtist());
                }

                refreshSelection();

                allSelected = true;
                albumAdapter.notifyDataSetChanged();
            }

            // Runs on both branches, including after returnToArtistSongs has already finished the
            // screen.
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception ignored) {
        }
    }


    public void playSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] idList = new long[selectedSongIds.size()];

                for (int j = 0; j < selectedSongIds.size(); j++) {
                    idList[j] = selectedSongIds.get(j);
                }

                // Playback starts with the first song of the first selected album, then the queue
                // is replaced with all selected songs.
                service.playSong(idList[0]);
                service.resetQueue2(idList);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                // The toast below uses the application context, so it still shows after this
                // screen finishes.
                returnToArtistSongs();

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.playing_selected_albums),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    public void playSelectedItemsNext(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] idList = new long[selectedSongIds.size()];

                for (int j = 0; j < selectedSongIds.size(); j++) {
                    idList[j] = selectedSongIds.get(j);
                }

                // Inserts the songs after the current one, unlike addToQueueLast, which appends
                // them.
                service.addToQueueNext(idList);

                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    public void shareSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                // Finishes the screen first, then launches the chooser from the finishing
                // activity.
                returnToArtistSongs();

                ArrayList<Uri> uriList = new ArrayList<Uri>();

                for (int j = 0; j < selectedSongIds.size(); j++) {
                    uriList.add(ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            selectedSongIds.get(j)));
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

                startActivity(Intent.createChooser(intent,
                        getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    public void menuButtonClicked(final View v) {
        try {
            final PopupMenu pMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, pMenu.getMenu());
            // The select_all entry is removed right after inflating, so the listener sees only the
            // other actions.
            pMenu.getMenu().removeItem(R.id.select_all);

            pMenu.show();

            pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            // Passes v so the playlist popup anchors to the same menu button.
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }


    public void checkAndDeleteSelectedItems(View v) {
        try {
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // On API 30 and above the system shows its own delete confirmation. Older versions use
            // this app's dialog and delete directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSelected();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                confirmDelete();
            } else confirmDelete();
        } catch (Exception ignored) {
        }
    }


    /**
     * Hands deleteSongs the live selection list, not a copy.
     */
    public void confirmDelete() {
        try {
            if (selectedSongIds.size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                deleteSongs(selectedSongIds);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }


    // asks the system to confirm the deletion; the result arrives in onActivityResult
    private void requestDeleteSelected() {

        // Snapshot of the ids, so onActivityResult removes exactly the songs that were sent for
        // deletion.
        pendingDeleteIds = new ArrayList<Long>();
        pendingDeleteIds.addAll(selectedSongIds);

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (int j = 0; j < selectedSongIds.size(); j++) {
            uriList.add(ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    selectedSongIds.get(j)));
        }
        // A view covering the whole URI list.
        List<Uri> deleteUris = uriList.subList(0, uriList.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // createDeleteRequest returns a PendingIntent that shows the system's delete
            // confirmation for these URIs.
            PendingIntent pi = MediaStore.createDeleteRequest(
                    getContentResolver(), deleteUris);
            try {
                // Request code 1236 is matched in onActivityResult.
                startIntentSenderForResult(pi.getIntentSender(), 1236,
                        null, 0, 0, 0);
            } catch (Exception ignored) {
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);
        // Only a confirmed 1236 request acts. A cancel leaves the selection and the screen as they
        // were.
        if (requestCode == 1236) {
            if (resultCode == RESULT_OK) {

                try {
                    // The system has already deleted the files, so only the service's library
                    // needs updating here.
                    service.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();

                    returnToArtistSongs();

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.deleted_successfully), Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception ignored) {
                }
            }
        }
    }


    public void albumClicked(View view) {
        try {
            // The grid cell's tag carries the album title and artist.
            String sName = ((SongViewHolder) view.getTag()).albumName;
            String sArtist = ((SongViewHolder) view.getTag()).artistName;

            // Toggles the album and repaints this one cell's background and check mark directly,
            // without a full adapter refresh.
            if (isAlbumSelected(sName, sArtist)) {

                deselectAlbum(sName, sArtist);

                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(
                        R.color.multiUnselectedColor);

                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.GONE);
            } else {
                selectAlbum(sName, sArtist);

                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(
                        R.color.multiSelectedColor2);

                ((ImageView) view.findViewById(R.id.check_box_img)).setVisibility(View.VISIBLE);
            }
            // Reorders the selection into grid order after each toggle.
            refreshSelection();

            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedAlbums.size()));

            // Deselecting the last album leaves multi-select and returns to the artist screen.
            if (selectedAlbums.size() == 0) {
                returnToArtistSongs();
            }
        } catch (Exception ignored) {
        }
    }


    public void backButtonClicked(View v) {
        returnToArtistSongs();
    }


    public void showCreatePlaylistDialog() {
        try {
            View dialogLayout = LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The name is trimmed, so "  Road  " becomes "Road", and an all-space
                            // name is rejected with a toast.
                            String temp = editText.getText().toString().trim();
                            if (!temp.isEmpty()) {
                                service.createPlaylistWithSongs(selectedSongIds, temp);

                                returnToArtistSongs();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_name), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            // Closes the dialog whether or not the name was accepted.
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception ignored) {
        }
    }
}
