/*
 * Player screen that mirrors a bound MainService and forwards the user's taps, swipes and dialog
 * choices to it. onResume starts and binds the service, and the connection callback stores it in
 * the service field and registers this activity as a playback listener. A Timer scheduled in
 * onCreate polls the service every 200 ms; each field cached here is compared with the service's
 * value, and only changed ones redraw their views. Button handlers and dialogs call service
 * methods directly and leave redrawing to that poll. Each service call is wrapped in try/catch, so
 * calls made before binding or on missing data do nothing.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.frolo.waveformseekbar.WaveformSeekBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.pro.R;

public class ActivityPlayer extends LocaleActivity implements SelectionListener {

    //Service
    MainService service;
    /**
     * Built and used only in onResume, which passes the same intent to both startForegroundService
     * and bindService.
     */
    Intent serviceIntent;

    //Timer
    Timer timer;
    /**
     * Created in onCreate and cancelled in onDestroy; its task runs on the timer's own thread and
     * reaches the views only through handler.
     */
    Handler handler;
    TimerTask timerTask;

    //Views
    ImageView playPauseButton;
    ImageView repeatButton;
    ImageView albumArtView;
    TextView elapsedTimeView;
    TextView totalTimeView;
    WaveformSeekBar waveformSeekBar;
    TextView songNameView;
    TextView artistNameView;
    TextView nowPlayingView;
    ImageView favoriteButton;

    SharedPreferences settings;
    Toast toast;
    /**
     * Set by the connection callbacks; onDestroy and exitButtonClicked check it before calling
     * into the service.
     */
    boolean bound = false;
    /**
     * Keeps onResume from binding again on every resume, and tells onDestroy whether unbindService
     * is needed.
     */
    boolean bindRequested = false;
    boolean playing = false;
    int repeatMode = 0;
    /**
     * Starts at -1 so the first poll that reads a different current id fills in the title, artist,
     * favorite icon, album art and background.
     */
    long songId = -1;
    String nowPlayingTitle = "";
    /**
     * Zero-based index cached from getCurrentOriginalIndex; updateNowPlayingText shows it as
     * queuePosition + 1.
     */
    int queuePosition = -1;
    int queueSize = 0;

    /**
     * themeMode is reread from settings on each resume, while appliedTheme keeps the theme this
     * instance was built with, so applyTheme can detect a change.
     */
    int themeMode = 0;
    int appliedTheme = 0;

    /**
     * Despite their names, these two hold the queue's title and type from getQueueTitle and
     * getQueueType, not the current song's album and artist.
     */
    String albumName = "";
    String artistName = "";
    boolean modified = false;
    boolean selected = false;

    Bitmap albumBitmap = null;

    /**
     * Finger positions from the album-art touch listener; only the up minus down difference on
     * each axis is used.
     */
    float touchDownX = 0;
    float touchUpX = 0;
    float touchDownY = 0;
    float touchUpY = 0;
    /**
     * True while the user drags the waveform thumb, so the poll does not move the thumb back to
     * the playback position.
     */
    boolean seeking = false;

    /**
     * Minutes picked in the sleep dialog; the flag records whether the user moved the slider, so
     * OK only restarts the timer after a real change.
     */
    int sleepMinutes = 0;
    boolean sleepTimerChanged = false;

    /**
     * Gets the service from the local binder that MainService returns, and registers this activity
     * so onSelectionChanged is called on selection changes.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type would fail the cast; the catch leaves bound false and
            // service null.
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                bound = true;
                service.addPlaybackListener(ActivityPlayer.this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept and later calls go through
            // the try/catch blocks.
            bound = false;
        }
    };

    // Fixed decorative waveform, trimmed to the seek bar's resolution
    private int[] createWaveformData() {
        final int[] fakeWaveform = {80, 56, 78, 45, 98, 19, 67, 69, 69, 85, 73, 75, 37, 14, 13, 89, 50, 38, 56, 49, 11, 33, 75, 13, 59, 62, 48,
                46, 25, 19, 91, 47, 47, 79, 12, 71, 38, 86, 51, 72, 78, 19, 98, 82, 48, 52, 53, 92, 25, 36, 89, 29, 19, 41, 13, 20, 99, 78, 11, 27,
                23, 52, 20, 68, 90, 89, 79, 71, 83, 57, 20, 67, 41, 76, 89, 67, 18, 43, 36, 55, 80, 75, 86, 67, 42, 17, 98, 83, 63, 14, 79, 39, 64, 67,
                51, 88, 31, 97, 31, 18, 84, 75, 78, 99, 18, 82, 22, 82, 12, 71, 14, 23, 42, 53, 92, 74, 87, 57, 99, 61, 50, 28, 99, 64, 88, 80, 27, 42,
                18, 49, 13, 35, 67, 89, 30, 21, 92, 88, 41, 41, 98, 86, 55, 29, 23, 75, 69, 99, 82, 38, 35, 41, 61, 56, 54, 60, 11, 17, 26, 40, 98, 33,
                66, 39, 22, 89, 13, 45, 10, 55, 18, 80, 42, 77, 64, 98, 54, 21, 73, 26, 79, 52, 32, 42, 21, 52, 75, 29, 73, 38, 29, 68, 17, 18, 12, 90,
                19, 17, 19, 48, 28, 16, 45, 55, 29, 47, 18, 63, 93, 31, 52, 29, 79, 68, 77, 49, 73, 71, 22, 90, 86, 54, 46, 84, 75, 47, 37, 63, 26, 38,
                54, 61, 92, 70, 90, 53, 30, 64, 91, 96, 28, 58, 38, 42, 28, 91, 84, 86, 44, 72, 96, 48, 23, 81, 34, 95, 81, 79, 39, 45, 29, 24, 30, 41,
                13, 81, 90, 24, 33, 84, 87, 52, 77, 31, 82, 71, 74, 35, 44, 37, 20, 79, 83, 19, 12, 24, 58, 12, 47, 51, 54, 68, 86, 54, 13, 43, 43, 96,
                53, 38, 67, 97, 87, 32, 75, 58, 61, 89, 46, 91, 35, 94, 62, 65, 32, 84, 75, 57, 48, 96, 45, 30, 80, 92, 88, 58, 17, 82, 23, 88, 31, 31,
                27, 26, 37, 94, 43, 13, 65, 45, 13, 64, 38, 12, 42, 63, 81, 72, 94, 88, 12, 17, 58, 96, 61, 71, 92, 12, 92, 88, 16, 18, 55, 77, 26, 10,
                14, 49, 27, 75, 81, 67, 16, 16, 73, 71, 42, 31, 34, 65, 69, 27, 22, 30, 87, 70, 10, 47, 62, 50, 35, 72, 14, 98, 77, 29, 53, 15, 57, 34};
        // The seek bar's resolution comes from an integer resource, and the result array has
        // exactly that many entries, copied from the start of the fixed table.
        int seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        int[] result = new int[seekBarMax];
        // With a maximum of zero the copy still runs and copies nothing, leaving an empty array.
        if (seekBarMax >= 0) {
            System.arraycopy(fakeWaveform, 0, result, 0, seekBarMax);
        }
        return result;
    }

    /**
     * Asks for a name, then creates a playlist that holds this one song. A blank or
     * whitespace-only name creates nothing and shows the empty-name toast.
     */
    public void showAddToNewPlaylistDialog(long songId) {
        try {
            ArrayList<Long> idList = new ArrayList<>();
            idList.add(songId);

            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();

                        if (!text.isEmpty()) {
                            // idList is built before the dialog appears and is captured by this
                            // listener, so the song id is fixed when the menu is opened.
                            service.createPlaylistWithSongs(idList, text);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                        }

                        // Runs on both branches, so the dialog closes even after a rejected empty
                        // name.
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * position is the menu item id from showAddToPlaylistMenu, used as an index into the service's
     * current playlist list; the service is then given the playlist's name, not its index. An
     * index that no longer exists throws and is ignored.
     */
    public void addSongToPlaylist(long songId, int position) {
        try {
            // The list is read again at click time, so a playlist added or removed since the menu
            // was built can shift which name index i finds.
            String playlistName = service.getPlaylists().get(position).getName();

            service.addSongToPlaylist(playlistName, songId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pop-up menu with a fixed create-playlist item plus one item per playlist; clicks go either
     * to the name dialog or to addSongToPlaylist.
     */
    public void showAddToPlaylistMenu(final long songId, View anchor) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, anchor);

            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            // Each playlist's index doubles as its menu item id
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Group 1 keeps playlists apart from the inflated items, and order i + 1 lists
                    // them in the service's order.
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ignored) {
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Any id other than make_playlist is taken as a playlist index.
                        if (item.getItemId() == R.id.make_playlist) {
                            showAddToNewPlaylistDialog(songId);
                        } else {
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    // Returning false does not mark the click as handled; the action has already
                    // run above.
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Colors the status and navigation bars from resources and sets the window background to a
     * bitmap built from the current album art. Theme 1 uses the gradient builder and any other
     * theme the blurred one, each given the current orientation.
     */
    public void applyWindowColors(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorPlayer));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorPlayer));

            Bitmap b;
            // themeMode is the value last read by applyTheme or onCreate, so this follows the
            // stored theme, not appliedTheme.
            if (themeMode == 1) {
                b = AppUtils.createGradientBackground(this, albumBitmap, false, getResources().getConfiguration().orientation);
            } else {
                b = AppUtils.createBlurredBackground(this, albumBitmap, getResources().getConfiguration().orientation);
            }

            window.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels the previous toast before showing a new one, so quick repeated taps replace the
     * message instead of queueing several.
     */
    public void showToast(String text) {
        try {
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSelectionChanged(boolean state) {
        finish();
    }

    /**
     * Toggles the current song's favorite status in the service, then redraws the heart at once
     * instead of waiting for the poll. songId is the value the poll last cached.
     */
    public void addToFavoritesButtonClicked(View view) {
        try {
            if (service.isFavorite(songId)) {
                service.removeFavorite(songId);
            } else {
                service.addFavorite(songId);
            }

            updateFavoriteButton();
        } catch (Exception ignored) {
        }
    }

    public void addToPlaylistButtonClicked(View anchor) {
        showAddToPlaylistMenu(songId, anchor);
    }

    public void backButtonClicked(View view) {
        finish();
    }

    /**
     * Same name dialog as showAddToNewPlaylistDialog, but it creates an empty playlist.
     */
    public void createPlaylistButtonClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString().trim();

                    if (!text.isEmpty()) {
                        service.createPlaylist(text);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the service to close only while bound; with no binding the tap does nothing.
     */
    public void exitButtonClicked(View view) {
        try {
            if (bound) {
                service.closeService();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the album list for the service's current album, reusing a running copy of that screen
     * thanks to the reorder-to-front flag.
     */
    public void goToAlbum(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            intent.putExtra("album_id", service.getCurrentAlbumId());
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void goToArtist(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            // The fixed extra "intent_extra" = "artist" goes along with the artist name the
            // service reports.
            intent.putExtra("intent_extra", "artist");
            intent.putExtra("artist", service.getCurrentArtist());
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void goToFolder(View view) {
        try {
            // Looks up the current song by id, takes its file path and asks the service for the
            // folder part; a missing song throws and the tap does nothing.
            String folderPath = service.getFolderFromPath(service.findSongById(service.getCurrentSongId()).getPath());

            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            intent.putExtra("folder_path", folderPath);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the artist and title from the service at click time rather than using the text views,
     * so it matches the service even between polls.
     */
    public void lyricsButtonClicked(View anchor) {
        try {
            String artistName = service.getCurrentArtist();
            String songName = service.getCurrentTitle();

            Intent intent = new Intent(getApplicationContext(), ActivityLyricsEmbedded.class);
            intent.putExtra("artist_name", artistName);
            intent.putExtra("song_name", songName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Overflow menu whose items each call the matching button handler; handlers that ignore their
     * view get null, while add-to-playlist gets the menu's anchor so its own pop-up has a place to
     * appear.
     */
    public void menuButtonClicked(final View anchor) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, anchor);

            getMenuInflater().inflate(R.menu.menu_main_player, popupMenu.getMenu());

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The if-chain picks the action by item id; ids not listed do nothing.
                        if (item.getItemId() == R.id.add_to_playlist) {
                            addToPlaylistButtonClicked(anchor);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.play_speed) {
                            playbackSpeedButtonClicked(null);
                        } else if (item.getItemId() == R.id.lyrics) {
                            lyricsButtonClicked(null);
                        } else if (item.getItemId() == R.id.exit) {
                            exitButtonClicked(null);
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
     * The new track reaches the screen through the poll when it sees a new song id.
     */
    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views, listeners and the polling timer are set up here, but the service is not bound
        // until onResume, so the first polls run with a null service and change nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        LinearLayout root = findViewById(R.id.root);
        favoriteButton = findViewById(R.id.fav_button);

        try {
            // Mode 0 is Context.MODE_PRIVATE; the saved theme defaults to 0 when none is stored.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeMode = settings.getInt("theme", 0);
            // Records the theme this instance was built with, so a later applyTheme only recreates
            // when the stored value changes.
            appliedTheme = themeMode;
        } catch (Exception ignored) {
        }

        playPauseButton = findViewById(R.id.play_pause);
        repeatButton = findViewById(R.id.repeat);
        // Cycles: in order -> repeat list -> repeat song -> shuffle -> in order
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the service's mode changes here; the cached repeatMode and the icon
                    // follow on the next poll, so the next tap works from the state the poll last
                    // saw.
                    if (repeatMode == 0) {
                        service.setRepeatMode(1);
                        showToast(getString(R.string.repeating_this_list));
                    } else if (repeatMode == 1) {
                        service.setRepeatMode(2);
                        showToast(getString(R.string.repeating_this_song));
                    } else if (repeatMode == 2) {
                        service.setRepeatMode(3);
                        showToast(getString(R.string.shuffling_this_list));
                    } else if (repeatMode == 3) {
                        service.setRepeatMode(0);
                        showToast(getString(R.string.playing_in_order));
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // A long press on the heart opens the favorites list, while a short press (wired in the
        // layout to addToFavoritesButtonClicked) toggles the current song.
        favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } catch (Exception ignored) {
                    }
                    startActivity(intent);
                } catch (Exception ignored) {
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        albumArtView = findViewById(R.id.album_art);
        nowPlayingView = findViewById(R.id.now_playing);
        waveformSeekBar = findViewById(R.id.wave_form_seek_bar);
        elapsedTimeView = findViewById(R.id.elapsed_time);
        totalTimeView = findViewById(R.id.total_time);

        // Selected text views scroll (marquee) when too long
        try {
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
            nowPlayingView.setSelected(true);
        } catch (Exception ignored) {
        }

        // Horizontal swipes on the album art of more than 100 px change track
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The down position is saved so the up event can compute the swipe distance.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = event.getX();
                    touchUpY = event.getY();

                    // The swipe counts only when horizontal travel beats vertical travel and is
                    // over 100 px. For example, down at x=400, up at x=250 with 20 px of vertical
                    // travel gives -150, which calls fastForward; a rightward swipe of more than
                    // 100 px calls fastRewind.
                    float horizontalDiff = touchUpX - touchDownX;
                    float verticalDiff = touchUpY - touchDownY;
                    if (Math.abs(horizontalDiff) > Math.abs(verticalDiff)) {
                        if (horizontalDiff > 100) {
                            service.fastRewind();
                        } else if (horizontalDiff < -100) {
                            service.fastForward();
                        }
                    }

                    break;
                }
                // Returns false so the touch is not consumed here.
                return false;
            }
        });
        // The waveform is fixed and decorative, and the same bars are shown for every song.
        waveformSeekBar.setWaveform(createWaveformData(), true);
        waveformSeekBar.setCallback(new WaveformSeekBar.Callback() {

            @Override
            public void onProgressChanged(WaveformSeekBar seekBar, float percent, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(WaveformSeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(WaveformSeekBar seekBar) {
                seeking = false;
                // The thumb fraction is scaled by the current duration to get a position in
                // milliseconds; releasing at 0.5 of a 240000 ms song seeks to 120000.
                service.seekTo((int) (seekBar.getProgressPercent() * service.getCurrentDuration()));
            }

        });

        // Polls the service every 200 ms and refreshes the UI on the main thread
        timer = new Timer();
        // Built on the main thread in onCreate, so posting through it runs each poll on the UI
        // thread, where the views may be touched.
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The five try blocks are independent, so a failure in one, such as a null
                // service, does not stop the others.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The play/pause icon is changed only when the service's state differs
                            // from the cached flag.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_2);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_2);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // Rebuilds the title when the queue's title, type, modified flag or
                            // selected flag changes. Title and type are compared ignoring case, so
                            // a change only in case does not trigger it.
                            if (!albumName.equalsIgnoreCase(service.getQueueTitle()) || !artistName.equalsIgnoreCase(service.getQueueType()) ||
                                    (modified != service.isQueueModified()) || selected != service.isQueueSelected()) {
                                albumName = service.getQueueTitle();
                                artistName = service.getQueueType();
                                modified = service.isQueueModified();
                                selected = service.isQueueSelected();

                                // With an empty queue title the type stands alone; otherwise the
                                // result is "title (type)", followed by optional selected and
                                // modified suffixes in that order.
                                if (albumName.isEmpty()) {
                                    nowPlayingTitle = artistName;
                                } else {
                                    nowPlayingTitle = albumName + " (" + artistName + ")";
                                }

                                if (selected) {
                                    nowPlayingTitle += " (" + getString(R.string.selected) + ")";
                                }

                                if (modified) {
                                    nowPlayingTitle += " (" + getString(R.string.modified) + ")";
                                }

                                updateNowPlayingText();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // A new song id triggers a full refresh: texts, favorite icon, album
                            // art and the window background built from that art.
                            if (songId != service.getCurrentSongId()) {
                                songId = service.getCurrentSongId();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                updateNowPlayingText();
                                updateFavoriteButton();

                                // albumBitmap is kept in a field because applyWindowColors, also
                                // called from applyTheme, builds the background from it.
                                albumBitmap = service.loadAlbumArt(ActivityPlayer.this);
                                albumArtView.setImageBitmap(AppUtils.cropToSquare(albumBitmap));

                                // This runs only when the song changes, so the background is
                                // rebuilt once per track, not every 200 ms.
                                applyWindowColors(ActivityPlayer.this);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            String elapsedTime = "";
                            String totalTime = "";

                            // While not dragging, the thumb follows playback. The fraction is
                            // first worked out in thousandths with integer maths: 30000 ms into
                            // 120000 ms gives 250, shown as 0.25. A zero duration throws
                            // ArithmeticException, which the catch absorbs, keeping the last
                            // values shown.
                            if (!seeking) {
                                long progress = (service.getCurrentPosition() * 1000L) / service.getCurrentDuration();
                                waveformSeekBar.setProgressInPercentage(progress / 1000f);

                                long position = service.getCurrentPosition();
                                // Minutes are not wrapped at 60, so 3725000 ms shows as "62:05";
                                // seconds are the total seconds modulo 60.
                                elapsedTime = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(position),
                                        TimeUnit.MILLISECONDS.toSeconds(position) % 60);

                                elapsedTimeView.setText(elapsedTime);

                                long duration = service.getCurrentDuration();
                                totalTime = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                                        TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
                                totalTimeView.setText(totalTime);
                            } else {
                                // While dragging, show the time under the thumb
                                long progress = (long) (service.getCurrentDuration() * waveformSeekBar.getProgressPercent());

                                elapsedTime = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(progress),
                                        TimeUnit.MILLISECONDS.toSeconds(progress) % 60);

                                elapsedTimeView.setText(elapsedTime);

                                long duration = service.getCurrentDuration();
                                totalTime = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                                        TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
                                totalTimeView.setText(totalTime);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // Icon mapping: 0 in order, 1 repeat list, 2 repeat song, 3 shuffle;
                            // other values keep the old icon. The now-playing text is also redrawn
                            // here.
                            if (repeatMode != service.getRepeatMode()) {
                                repeatMode = service.getRepeatMode();
                                if (repeatMode == 0) {
                                    repeatButton.setImageResource(R.drawable.repeat_1);
                                } else if (repeatMode == 1) {
                                    repeatButton.setImageResource(R.drawable.repeat_4);
                                } else if (repeatMode == 2) {
                                    repeatButton.setImageResource(R.drawable.repeat_3);
                                } else if (repeatMode == 3) {
                                    repeatButton.setImageResource(R.drawable.shuffle_3);
                                }
                                updateNowPlayingText();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // Uses the original queue index and size, which updateNowPlayingText
                            // shows as "position/size".
                            if (queuePosition != service.getCurrentOriginalIndex() || queueSize != service.getOriginalQueueSize()) {
                                queuePosition = service.getCurrentOriginalIndex();
                                queueSize = service.getOriginalQueueSize();
                                updateNowPlayingText();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms, until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding, while the service reference is still usable.
        try {
            if (bound) {
                service.removePlaybackListener(this);
                bound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                // Unbinding lets a bound-only service stop; the service was also started with
                // startForegroundService, so it keeps running after this.
                unbindService(serviceConnection);
            }
        } catch (Exception ignored) {
        }

        try {
            // Stops the polling so no more UI updates are posted for views of a destroyed
            // activity.
            timer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent, so getIntent returns the one that brought this
            // already-running instance forward.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Binds once per activity instance; later resumes only reapply the theme.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service, not just binding to it, keeps it alive when this screen
                // unbinds.
                startForegroundService(serviceIntent);
                // bindService's result is stored, so a refused bind leaves bindRequested false and
                // the next resume tries again.
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        // Runs on each resume so a theme changed on the themes screen takes effect on return.
        applyTheme();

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

    public void openEQButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void openFavoritesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void openPlayingQueueButtonClicked(View view) {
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
     * Chooses pause or resume from the cached playing flag, which may lag the service by up to one
     * poll.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Speed dialog whose slider changes the service's speed live as it moves; OK only closes the
     * dialog, and it cannot be dismissed any other way.
     */
    public void playbackSpeedButtonClicked(View anchor) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_playback_speed_dialog, null);

            final TextView speedText = layout.findViewById(R.id.playback_speed_txt);
            final SeekBar speedSeekBar = layout.findViewById(R.id.playback_speed_seekbar);

            // Speed is in percent; each seek bar step is 25 %, starting at 50 %
            int currentPlaySpeed = service.getPlaySpeed();
            // Speed is a percentage; 125 maps to step (125 - 50) / 25 = 3 and displays "1.25". The
            // progress is set before the listener is attached, so opening the dialog does not call
            // setPlaySpeed.
            speedSeekBar.setProgress((currentPlaySpeed - 50) / 25);
            speedText.setText(new DecimalFormat("0.00").format(currentPlaySpeed / 100f));

            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Inverse mapping: step 0 gives 50 (0.50x) and step 6 gives 200 (2.00x).
                    int newPlaySpeed = 50 + seekBar.getProgress() * 25;
                    service.setPlaySpeed(newPlaySpeed);
                    speedText.setText(new DecimalFormat("0.00").format(newPlaySpeed / 100f));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            // Not cancellable, so the dialog closes only through OK.
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception ignored) {
        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void shareSongButtonClicked(final View anchor) {
        try {
            // Builds a MediaStore audio content URI from the cached song id and offers it to a
            // chooser as an audio stream.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Sleep dialog that shows the remaining time in minutes, lets the slider pick a new value, and
     * only restarts the service's timer on OK when the slider moved.
     */
    public void sleepTimerButtonClicked(View anchor) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView sleepText = layout.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepSeekBar = layout.findViewById(R.id.sleep_timer_seekbar);

            // Remaining time in seconds, capped at three hours, then converted to minutes
            sleepTimerChanged = false;
            // getSleepTimerRemaining is divided by 1000 to get seconds before the cap and minute
            // conversion.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 10800) {
                sleepMinutes = 10800;
            }
            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);
            // The progress is set before the listener is attached, so the initial value does not
            // set sleepTimerChanged.
            sleepSeekBar.setProgress(sleepMinutes);

            if (sleepMinutes == 0) {
                sleepText.setText(getString(R.string.off));
            } else {
                sleepText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            }

            sleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Any progress change, from the user or not, marks the timer as changed.
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;

                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    } else {
                        sleepText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Repeats the label update so the final value is shown when the drag ends.
                    sleepMinutes = seekBar.getProgress();

                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    } else {
                        sleepText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a slider move, the existing timer keeps running, but the toast still
                    // reports the minutes shown.
                    if (sleepTimerChanged) {
                        // Minutes become milliseconds: 30 gives 1800000. Zero is passed as 0,
                        // which the toast reports as the timer being off.
                        service.startSleepTimer(sleepMinutes * 60000L);
                    }

                    Toast.makeText(getApplicationContext(),
                            sleepMinutes != 0 ? String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes) :
                                    getString(R.string.sleep_timer_is_off), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rereads the stored theme, redraws window colors, sets the app-wide night mode, and recreates
     * the activity if the stored theme differs from the one it was built with.
     */
    public void applyTheme() {
        try {
            themeMode = settings.getInt("theme", 0);

            applyWindowColors(this);

            // Theme 1 is the light mode and every other value selects night mode.
            if (themeMode == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // appliedTheme is updated before recreate, so this instance does not trigger another
            // recreate for the same theme.
            if (appliedTheme != themeMode) {
                appliedTheme = themeMode;
                recreate();
            }
        } catch (Exception ignored) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the cached songId, so before the first poll it asks about id -1.
     */
    public void updateFavoriteButton() {
        try {
            if (service.isFavorite(songId)) {
                favoriteButton.setImageResource(R.drawable.favorite_3);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds the one-based queue position to the title built by the poll; index 4 of 20 gives "title
     * (5/20)". Before any queue data the counter reads "0/0".
     */
    public void updateNowPlayingText() {
        try {
            String modeText = String.format(Locale.getDefault(), "%d/%d", (queuePosition + 1), queueSize);
            String finalText = nowPlayingTitle + " (" + modeText + ")";
            nowPlayingView.setText(finalText);
        } catch (Exception ignored) {
        }
    }

    /**
     * Like the other screen launchers, this reuses a running copy of the target screen.
     */
    public void visualizerButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityVisualizer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

}
