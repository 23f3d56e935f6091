/*
 * Shows the playing queue kept by MainService and lets the user reorder, remove, play and manage
 * its songs, with transport buttons and the current track's title, artist and album art. Playback
 * state lives in the service: onStart starts and binds it, the connection callback builds the
 * queue list, and onStop unbinds. A timer polls the service every 100 ms and posts to the UI
 * thread, updating the play/pause icon and reloading text and art only when the track changes.
 * Queue edits from the drag-sort list go back to the service as an id array, and refreshQueue then
 * rebuilds the list from the service's copy. Popup menus and dialogs call back into the service
 * for playlists, favourites, deletion, sharing, ringtones and the sleep timer.
 */
package renvania.musicplayer;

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
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import renvania.musicplayer.pro.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose fields mirror service state (play flag, current song id and URI, queue) so the UI
 * can spot changes between polls without querying the service on every redraw.
 */
public class PlayingSongs extends android.support.v7.app.c {

    MainService service;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; most handlers
     * check it before using service.
     */
    boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStop still unbinds if it runs before the connection
     * callback has set serviceBound.
     */
    private boolean bindRequested = false;
    Intent serviceIntent;

    /**
     * Local copy of the service's play state; the polling task and the play/pause button keep it
     * in step with the button icon.
     */
    boolean isPlaying = false;

    Timer timer;
    Handler handler;
    TimerTask updateTask;

    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    TextView queueHeader;

    DragSortListView listView;
    SongAdapter adapter;
    ArrayList<Song> songs;
    /**
     * Queue in the service's order, resolved from its id array against songs; drag and remove
     * listeners index into this list directly.
     */
    ArrayList<Song> queue;

    /**
     * Copied from the service on each track change; playSong and playingSongClicked use it to
     * decide whether a matching id may just be resumed.
     */
    boolean isLocalTrack = false;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor prefsEditor;
    int themeIndex = 0;

    ImageView backImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    LinearLayout rootLayout;

    Intent launchIntent;

    /**
     * Scroll state saved before refreshQueue swaps the adapter and restored after, so rebuilding
     * the list does not jump back to the top.
     */
    Parcelable listState = null;

    ViewPager pager;
    SongPagerAdapter pagerAdapter;
    LayoutInflater inflater;

    boolean artLoaded = false;
    /**
     * Starts at -1 so the first poll sees a changed song id and loads the title, artist and art.
     */
    long currentSongId = -1;

    Bitmap albumBitmap;

    boolean keepScreenOn = false;
    ImageView dotsButton;

    int pendingIndex = 0;

    /**
     * Scratch id array rebuilt from queue after each edit and sent to the service, and overwritten
     * with the service's ids in refreshQueue.
     */
    long[] queueIds;

    /**
     * Compared as a string with the service's URI on each poll; together with currentSongId it
     * detects a track change.
     */
    Uri currentUri;

    /**
     * Indexed by the stored theme number in applyTheme; valid indexes are 0 to 2.
     */
    int[] themeBackgrounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_songs);

        themeBackgrounds = new int[3];
        themeBackgrounds[0] = R.drawable.z_bk_1;
        themeBackgrounds[1] = R.drawable.z_bk_2;
        themeBackgrounds[2] = R.drawable.z_bk_3;

        try {
            // Starts as the same marker URI that the polling task treats as a track whose art is
            // looked up by album id.
            currentUri = Uri.parse("one://one");
        } catch (Exception ignored) {

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);

        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);

        // Inflated with no parent; the pager adapter adds it to the ViewPager when the page is
        // created.
        listView = (DragSortListView) inflater.inflate(R.layout.custom_listview, null);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.a(true, new PageTransformer());
        pagerAdapter = new SongPagerAdapter();
        pager.setAdapter(pagerAdapter);


        listView.setDropListener(dragListener);
        listView.setRemoveListener(removeListener);

        final com.mobeta.android.dslv.a float_manager = new com.mobeta.android.dslv.a(listView);
        float_manager.c(R.id.img1);
        float_manager.d(R.id.remove);
        float_manager.b(true);
        float_manager.b(0);
        float_manager.a(true);
        float_manager.a(1);
        listView.setFloatViewManager(float_manager);
        listView.setOnTouchListener(float_manager);

        listView.setDragEnabled(true);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            prefsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception ignored) {
        }

        try {
            if (keepScreenOn) {
                // Applied only at creation, so changing the keepscreenon setting takes effect the
                // next time the activity is created.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }
                } catch (Exception ignored) {
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        // Flips the local flag and icon at once instead of waiting for the next
                        // poll; the poll later corrects them if the service disagrees.
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.play();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception ignored) {
                }
            }
        });

        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popup = new PopupMenu(PlayingSongs.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu16, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sleeptimer) {
                                    confirmSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    // Equalizer type 2 opens the system audio effect panel when
                                    // some activity can handle it, otherwise a toast; any other
                                    // type opens the in-app Equalizer activity.
                                    if (service.getEqualizerType() == 2) {
                                        launchIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        try {
                                            launchIntent.addFlags(65536);
                                        } catch (Exception ignored) {
                                        }

                                        // Checking resolveActivity first avoids an
                                        // ActivityNotFoundException on devices with no system
                                        // equalizer.
                                        if (launchIntent.resolveActivity(getPackageManager()) != null) {
                                            startActivity(launchIntent);
                                        } else {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        launchIntent = new Intent(getApplicationContext(), Equalizer.class);
                                        try {
                                            launchIntent.addFlags(65536);
                                        } catch (Exception ignored) {
                                        }
                                        startActivity(launchIntent);
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    launchIntent = new Intent(getApplicationContext(), Settings.class);
                                    try {
                                        launchIntent.addFlags(65536);
                                    } catch (Exception ignored) {
                                    }
                                    startActivity(launchIntent);
                                } else if (item.getItemId() == R.id.search) {
                                    launchIntent = new Intent(getApplicationContext(), SearchActivity.class);
                                    try {
                                        launchIntent.addFlags(65536);
                                    } catch (Exception ignored) {
                                    }
                                    startActivity(launchIntent);
                                }
                            } catch (Exception ignored) {
                            }
                            // Returning false for every item, handled or not, leaves the menu's
                            // default handling in place.
                            return false;
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });

        queueHeader = (TextView) findViewById(R.id.headertxt);

        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);
        try {
            // Selecting the text views lets long titles and artist names marquee-scroll if the
            // layout enables it.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        } catch (Exception ignored) {

        }

        // polls the service every 100 ms to sync play state, song info and album art
        timer = new Timer();
        // Created on the UI thread in onCreate, so the runnables posted from the timer thread run
        // on the UI thread and may touch views.
        handler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Before binding finishes, or after onStop unbinds, the poll does nothing,
                        // so the timer keeps firing without touching the service.
                        if (serviceBound) {
                            try {
                                // The icon is replaced only when the service state differs from
                                // the local copy, not on every 100 ms tick.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();

                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            Drawable art;
                            try {
                                // A reload happens when either the song id or the URI string
                                // differs from the last seen values; art is therefore decoded once
                                // per track change, not on every poll.
                                if (!(currentSongId == service.getCurrentSongId()) || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    isLocalTrack = service.isLocalTrack();
                                    songNameView.setText(service.getSongName());
                                    artistNameView.setText(service.getArtistName());

                                    // Tracks reported with the marker URI take their art from the
                                    // media store's album art content URI keyed by the service's
                                    // album id.
                                    if (currentUri.toString().equals("one://one")) {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inSampleSize 2 decodes at half width and half height,
                                        // for example a 600x600 cover becomes 300x300, a quarter
                                        // of the memory.
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            // Any failure to open or decode, including no art
                                            // stored for the album, leaves albumBitmap null and
                                            // the default drawable is shown.
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap != null) {
                                            art = ArtUtils.createArtDrawable(albumBitmap, getApplicationContext());
                                            albumArtView.setImageDrawable(art);
                                        } else {
                                            art = getResources().getDrawable(R.drawable.albumart2);
                                            albumArtView.setImageDrawable(art);
                                        }
                                    } else if (currentUri.getScheme().equals("content")) {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap != null) {
                                            art = ArtUtils.createArtDrawable(albumBitmap, getApplicationContext());
                                            albumArtView.setImageDrawable(art);
                                        } else {
                                            art = getResources().getDrawable(R.drawable.albumart2);
                                            albumArtView.setImageDrawable(art);
                                        }
                                    } else if (currentUri.getScheme().equals("file")) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        byte[] artBytes;

                                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                        try {
                                            mmr.setDataSource(currentUri.getPath());
                                        } catch (Exception e) {
                                        }

                                        try {
                                            artBytes = mmr.getEmbeddedPicture();
                                        } finally {
                                            // Released in finally so the retriever is freed even
                                            // if reading the picture throws.
                                            mmr.release();
                                        }
                                        try {
                                            albumBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }

                                        if (albumBitmap != null) {
                                            art = ArtUtils.createArtDrawable(albumBitmap, getApplicationContext());
                                            albumArtView.setImageDrawable(art);
                                        } else {
                                            art = getResources().getDrawable(R.drawable.albumart2);
                                            albumArtView.setImageDrawable(art);
                                        }
                                    } else {
                                        art = getResources().getDrawable(R.drawable.albumart2);
                                        albumArtView.setImageDrawable(art);
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                        }
                    }
                });
            }
        };
        // No initial delay and a 100 ms period; the task keeps running until onDestroy cancels the
        // timer.
        timer.schedule(updateTask, 0, 100);

    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
            } catch (Exception ignored) {

            }

            // refreshQueue calls service directly rather than checking serviceBound, so it works
            // here even though the flag is set only afterwards.
            refreshQueue();

            try {
                // Scrolls so the current song sits near the top of the list once the queue is
                // filled.
                listView.smoothScrollToPositionFromTop(findCurrentPosition(), 1);
            } catch (Exception ignored) {

            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service process goes away unexpectedly; the poll and handlers then
            // stop using service until it reconnects.
            serviceBound = false;
        }
    };

    private DragSortListView.h dragListener = new DragSortListView.h() {
        @Override
        public void a_(int from, int to) {
            try {
                Song dragged_song = queue.get(from);
                queue.remove(from);
                queue.add(to, dragged_song);
                queueIds = new long[queue.size()];
                for (int i = 0; i < queue.size(); i++) {
                    queueIds[i] = queue.get(i).getId();
                }
                service.setQueue(queueIds);
                // Any manual reorder renames the service queue to the custom label.
                service.setQueueName(getString(R.string.custom));
                // Rebuilds the list from the service's ids, so the shown order is whatever the
                // service accepted.
                refreshQueue();
            } catch (Exception ignored) {

            }
        }
    };

    private DragSortListView.m removeListener = new DragSortListView.m() {
        @Override
        public void a(int which) {
            queue.remove(which);
            queueIds = new long[queue.size()];
            for (int i = 0; i < queue.size(); i++) {
                queueIds[i] = queue.get(i).getId();
            }
            service.setQueue(queueIds);
            service.setQueueName(getString(R.string.custom));
            refreshQueue();
        }
    };

    /**
     * Linear search of the queue for the service's current song id, returning its index; when
     * nothing matches or the lookup throws it returns 1.
     */
    public int findCurrentPosition() {
        try {
            long currentSongId = service.getCurrentSongId();
            for (int i = 0; i < queue.size(); i++) {
                if (currentSongId == queue.get(i).getId()) {
                    return i;
                }
            }
        } catch (Exception ignored) {

        }

        return 1;
    }

    /**
     * With no timer running it goes straight to the input dialog; otherwise it shows the remaining
     * minutes and asks whether to cancel the timer.
     */
    public void confirmSleepTimer() {
        try {
            if (serviceBound) {
                if (service.getSleepTimerRemaining() == 0) {
                    showSleepTimerInput();
                } else {
                    android.support.v7.app.b.a dialog = new android.support.v7.app.b.a(this);
                    dialog.a(getResources().getString(R.string.timer_already_set));
                    // Remaining milliseconds are divided by 60000 and truncated, so 150000 ms
                    // shows as 2 minutes.
                    dialog.b(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining() / 60000) + " " +
                            getResources().getString(R.string.minutes) + ", " +
                            getResources().getString(R.string.do_you_want_to_cancel_timer));
                    dialog.a(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // "Yes" cancels the timer, then opens the input dialog for a new one.
                            service.setSleepTimer(0);
                            showSleepTimerInput();
                            dialog.cancel();
                        }
                    });
                    dialog.b(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    dialog.c();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Numeric prompt for the sleep timer length in minutes; only values from 1 to 600 are sent to
     * the service.
     */
    public void showSleepTimerInput() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception ignored) {

            }

            android.support.v7.app.b.a dialog = new android.support.v7.app.b.a(this);
            dialog.a(getResources().getString(R.string.sleep_timer_2));
            dialog.b(input);

            dialog.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    long input_val = 0;

                    try {
                        // Empty or non-numeric text throws here and leaves input_val at 0, which
                        // sets nothing and shows no toast; an out-of-range number shows the range
                        // toast instead.
                        input_val = Long.parseLong(input.getText().toString());
                        if (input_val < 1 || input_val > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }

                    if (input_val > 0 && input_val <= 600) {
                        if (serviceBound) {
                            // Converts minutes to milliseconds, for example 45 becomes 2,700,000.
                            service.setSleepTimer(input_val * 60 * 1000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(input_val) + " " +
                                    getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }

                    dialog.cancel();
                }
            });
            dialog.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            dialog.c();
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens the full player screen with fixed intent flags; shared by bottomClicked.
     */
    public void openPlayerActivity() {
        try {
            launchIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                launchIntent.addFlags(196608);
            } catch (Exception ignored) {
            }
            startActivity(launchIntent);
        } catch (Exception ignored) {
        }
    }

    public void bottomClicked(View view) {
        try {
            openPlayerActivity();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the queue view from the service: fetches all songs, maps the service's queue ids to
     * Song objects, installs a new adapter and restores the saved scroll position. Each step has
     * its own try block, so a failure in one leaves the earlier fields as they were.
     */
    public void refreshQueue() {
        try {
            // Saved before the adapter is replaced, because setting a new adapter resets the
            // list's scroll position.
            listState = listView.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        try {
            songs = service.getSongs();
            // Case-insensitive title order; it affects only the search order in showDetails and
            // the id matching below, not the queue order.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception ignored) {

        }

        try {
            // The queue order comes from the service's id array; each id takes the first song with
            // that id, and ids with no matching song are left out.
            queueIds = service.getQueueIds();
            queue = new ArrayList<Song>();
            for (int i = 0; i < queueIds.length; i++) {
                for (int j = 0; j < songs.size(); j++) {
                    if (queueIds[i] == songs.get(j).getId()) {
                        queue.add(songs.get(j));
                        break;
                    }
                }
            }
        } catch (Exception ignored) {

        }

        try {
            adapter = new SongAdapter(this, queue);
            listView.setAdapter(adapter);
        } catch (Exception ignored) {

        }

        try {
            String songCount = Integer.toString(queue.size()) + " " +
                    (queue.size() == 1 ?
                            (getResources().getString(R.string.song)) :
                            (getResources().getString(R.string.songs)));

            // The header always shows the fixed queue label, regardless of how many songs are in
            // the queue.
            queueHeader.setText(getString(R.string.playing_queue));

        } catch (Exception ignored) {

        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {

        }
    }

    /**
     * Asks the service to reload songs, playlists and favourites when bound, then rebuilds the
     * list; refreshQueue runs either way.
     */
    public void refreshClicked(View view) {
        try {
            if (serviceBound) {
                service.refreshSongs();
                service.refreshPlaylists();
                service.refreshFavorites();
            }
            refreshQueue();
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates a playlist holding only the given song; an empty name or an unbound service does
     * nothing except close the dialog.
     */
    public void showCreatePlaylistDialog(long songId) {
        try {
            final ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.add(songId);

            final android.support.v7.app.b.a dialog = new android.support.v7.app.b.a(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            dialog.a(getResources().getString(R.string.create_playlist));
            dialog.b(input);
            dialog.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String playlist_name = input.getText().toString();
                    if (serviceBound && !playlist_name.equals("")) {
                        service.createPlaylist(songIds, playlist_name);
                        refreshQueue();
                    }

                    dialog.cancel();
                }
            });

            dialog.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            dialog.c();
        } catch (Exception ignored) {

        }
    }

    public void searchClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                launchIntent.addFlags(196608);
            } catch (Exception ignored) {
            }
            startActivity(launchIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the activity; onStop then unbinds the service.
     */
    public void backClicked(View view) {
        finish();
    }

    public void openMenu(final View view) {
        try {
            PopupMenu popup = new PopupMenu(PlayingSongs.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu1, popup.getMenu());
            popup.show();

            // These two items are removed from the shared menu before it is used, so they are
            // never offered for queue rows.
            popup.getMenu().removeItem(R.id.playnext);
            popup.getMenu().removeItem(R.id.addtoqueue);

            // The song id comes from the SongViewHolder stored as the tag of the clicked view's
            // parent row; the menu acts on that id.
            final long songId = ((SongViewHolder) ((View) view.getParent()).getTag()).songId;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        }  else if (item.getItemId() == R.id.addtofav) {
                            addToFavorites(songId);
                        }  else if (item.getItemId() == R.id.addtoplaylist) {
                            showAddToMenu(songId, view);
                        }  else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        }  else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        }  else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        }  else if (item.getItemId() == R.id.delete) {
                            confirmDelete(songId);
                        }
                    } catch (Exception ignored) {
                    }

                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Adds one menu item per playlist whose item id is the playlist's index in
     * service.getPlaylists(), and group 1 and order after the inflated items.
     */
    public void showAddToMenu(final long songId, View view) {
        try {
            final PopupMenu popup = new PopupMenu(PlayingSongs.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu7, popup.getMenu());
            try {
                if (serviceBound) {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " +
                                ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                }
            } catch (Exception ignored) {

            }

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Every item other than makeplaylist is treated as a playlist index, so
                        // item ids added here must match positions in the playlist list.
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylistDialog(songId);
                        } else {
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }

                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * The index is resolved against the service's playlist list at the moment of the click.
     */
    public void addSongToPlaylist(long songId, int i) {
        try {
            if (serviceBound) {
                service.addToPlaylist(songId, ((Playlist) service.getPlaylists().get(i)).getId());
            }
        } catch (Exception ignored) {

        }
    }

    public void addToFavorites(long songId) {
        try {
            if (serviceBound) {
                service.addToFavorites(songId);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Shares the song as a media store content URI built from its id, with an audio MIME type,
     * through the system chooser.
     */
    public void shareSong(long id) {
        try {
            Uri uri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id
            );

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("audio/*");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_song)));
        } catch (Exception ignored) {

        }
    }

    /**
     * Deletion happens only on confirmation and while bound; the queue list is then rebuilt from
     * the service.
     */
    public void confirmDelete(final long songId) {
        try {
            android.support.v7.app.b.a dialog = new android.support.v7.app.b.a(this);

            dialog.a(getResources().getString(R.string.delete_song));
            dialog.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (serviceBound) {
                        service.deleteSong(songId);
                        refreshQueue();
                    }
                    dialog.cancel();
                }
            });

            dialog.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            dialog.c();
        } catch (Exception ignored) {

        }
    }

    /**
     * Sets the song's media store URI as the default ringtone; if that throws on Android M or
     * later without the write-settings permission, it shows a toast and opens that permission page
     * for this package.
     */
    public void setAsRingtone(long songId) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:renvania.musicplayer.pro"));
                        startActivity(intent);
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * For the current song of a library track it only resumes when paused, so playback does not
     * restart; any other id, or a local track, asks the service to play by id.
     */
    public void playSong(long id) {
        try {
            if (serviceBound) {
                if (service.getCurrentSongId() == id && !isLocalTrack) {
                    if (!service.isPlaying()) {
                        service.play();
                    }
                } else {
                    service.playSongById(id);
                }
            }
        } catch (Exception ignored) {

        }
    }

    public void playingSongClicked(View view) {
        try {
            if (serviceBound) {
                // The row's SongViewHolder tag sits two levels above the clicked view; the same
                // resume-or-play rule as playSong follows.
                View v = (View) view.getParent().getParent();
                if (service.getCurrentSongId() == ((SongViewHolder) v.getTag()).songId && !isLocalTrack) {
                    if (!service.isPlaying()) {
                        service.play();
                    }
                } else {
                    service.playSongById(((SongViewHolder) v.getTag()).songId);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows a details dialog for a song found by id in songs; if no song matches, nothing is
     * shown.
     */
    public void showDetails(long songId) {
        try {
            boolean exists = false;
            Song s = null;

            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == songId) {
                    s = songs.get(i);
                    exists = true;
                    break;
                }
            }

            if (exists) {
                LinearLayout detailsLayout = (LinearLayout) LayoutInflater.
                        from(this).inflate(R.layout.detailslayout, null);

                TextView name = (TextView) detailsLayout.findViewById(R.id.name);
                TextView album = (TextView) detailsLayout.findViewById(R.id.album);
                TextView artist = (TextView) detailsLayout.findViewById(R.id.artist);
                TextView duration = (TextView) detailsLayout.findViewById(R.id.dur);
                TextView sampleRate = (TextView) detailsLayout.findViewById(R.id.samplerate);
                TextView channels = (TextView) detailsLayout.findViewById(R.id.chnls);
                TextView bitRate = (TextView) detailsLayout.findViewById(R.id.bitrate);

                TextView file = (TextView) detailsLayout.findViewById(R.id.file);
                TextView dir = (TextView) detailsLayout.findViewById(R.id.dir);
                TextView size = (TextView) detailsLayout.findViewById(R.id.size);

                // Milliseconds to m:ss with seconds padded to two digits; 185000 ms gives 185
                // seconds, then 3 minutes and 5 seconds, shown as 3:05.
                long sec = s.getDuration() / 1000;
                long min = sec / 60;
                sec = sec % 60;
                String dur = (sec < 10) ? (Long.toString(min) + ":0" + Long.toString(sec)) : (Long.toString(min) + ":" + Long.toString(sec));

                name.setText(s.getTitle());
                album.setText(s.getAlbum());
                artist.setText(s.getArtist());
                duration.setText(dur);

                File songFile = new File(s.getPath());
                // The integer division drops the remainder and dividing by 10f gives one decimal
                // place; a 5,000,000 byte file gives 47, shown as 4.7 MB.
                String fileSize = Float.toString((int) (songFile.length() / 104857L) / 10f) + " MB";
                file.setText(songFile.getName());
                dir.setText(songFile.getParent());
                size.setText(fileSize);

                MediaExtractor mex = new MediaExtractor();
                try {
                    mex.setDataSource(s.getPath());
                } catch (Exception ignored) {

                }
                MediaFormat mf;
                try {
                    // Only the first track's format is read, and the extractor is released even if
                    // reading it throws.
                    mf = mex.getTrackFormat(0);
                } finally {
                    mex.release();
                }
                int sRate = 0;
                int chnl = 0;
                int bRate = 0;
                try {
                    // Sample rate and channel count each stay 0 if the format lacks the key or
                    // reading it fails.
                    sRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } catch (Exception ignored) {

                }

                try {
                    chnl = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } catch (Exception ignored) {

                }

                try {
                    // Bit rate is estimated from file size and duration, not read from the stream:
                    // 4,000,000 bytes over 240,000 ms gives about 130 kbps. A zero duration throws
                    // on the division and leaves 0.
                    bRate = (int) (songFile.length() * 8000 / (1024 * s.getDuration()));
                } catch (Exception ignored) {

                }

                sampleRate.setText(Integer.toString(sRate) + " Hz");
                channels.setText(Integer.toString(chnl));
                bitRate.setText(Integer.toString(bRate) + " kbps");

                android.support.v7.app.b.a dialog = new android.support.v7.app.b.a(this);
                dialog.a(getResources().getString(R.string.details));
                dialog.b(detailsLayout);
                dialog.c();
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Every position returns the same queue list view.
     */
    public View pageView(int position) {
        if (position == 0) {
            return listView;
        } else {
            return listView;
        }
    }

    /**
     * Runs from onResume so a theme chosen elsewhere shows when the user returns; header and
     * bottom bar get the same translucent colour in every branch.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);

            // Indexes 0 to 2 use the bundled backgrounds.
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                backImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if (themeIndex == -1) {
                File f = new File(Environment.getExternalStorageDirectory().toString() +
                        "/.poweraudio/customwall.png");

                if (f.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                }

                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {
                // Any other stored value falls back to the first bundled background.
                backImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }

        } catch (Exception ignored) {
        }
    }


    /**
     * Pager adapter serving the single queue list page through pageView.
     */
    public class SongPagerAdapter extends android.support.v4.view.p {

        @Override
        public int a() {
            // Returns a constant 1.
            return 1;
        }

        @Override
        public Object a(final ViewGroup container, final int position) {
            // Adds the page view to the container at index 0 and returns the view itself as the
            // page's key object.
            View view = pageAt(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean a(View arg0, Object arg1) {
            // The key object is the view itself, so a view matches only by identity.
            return arg0 == ((View) arg1);
        }


        @Override
        public void a(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public View pageAt(int pos) {
            return pageView(pos);
        }
    }

    /**
     * Starts the service so it keeps running after this activity unbinds, then binds if not
     * already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(this, MainService.class);
            // API 26 and later need startForegroundService for a service started while the app may
            // be in the background.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindRequested = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unbinds whether the connection completed or was only requested, and clears both flags so the
     * poll stops using the service.
     */
    @Override
    public void onStop() {
        try {
            if (serviceBound || bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {

        }
        super.onStop();
    }

    @Override
    public void onResume() {
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancelling the timer stops the polling thread; without it the task would keep posting to a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        }
        catch (Exception ignored) {

        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passing 0 and 0 removes the transition animation when leaving this screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {

        }
    }
}
