/*
 * Shows a web search for the lyrics of whatever song the bound MainService is playing, with a
 * small player bar for play/pause, previous, next and seeking. onResume starts and binds the
 * service, and onCreate schedules a Timer task every 200 ms that posts to the main thread. There
 * it compares the service's play state, song id and position with the last values seen, and
 * updates the icon, titles, search page and seek bar only on change. The fields playing,
 * lastSongId and seeking carry that state between ticks and the seek listener. Any
 * playback-listener notification from the service closes the screen, and a changed "theme"
 * preference recreates it on resume.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.pro.R;

public class ActivityLyrics extends LocaleActivity implements SelectionListener {

    WebView lyricsWebView;
    ImageView playPauseImage;
    TextView artistNameView, songNameView;
    SeekBar seekBar;
    Handler handler;
    Timer timer;
    SharedPreferences settings;
    TimerTask progressTask;

    MainService service;
    /**
     * Set when onServiceConnected has stored the service; onDestroy removes the playback listener
     * only while this is true.
     */
    boolean serviceBound = false;
    /**
     * Holds the result of bindService, kept apart from serviceBound because a bind can be
     * registered before any connection callback arrives, and unbinding depends on the registration
     * alone.
     */
    boolean bindRequested = false;
    Intent serviceIntent;

    /**
     * Last play state seen by the timer tick; the icon is swapped only when the service reports
     * something different.
     */
    boolean playing = false;
    /**
     * Starts at -1, so the first tick that sees any other song id counts as a song change and
     * loads the first search.
     */
    long lastSongId = -1;
    /**
     * True while the user drags the seek bar; the timer then skips its position update so it does
     * not pull the thumb away from the finger.
     */
    boolean seeking = false;

    /**
     * The page loaded is searchUrl + encodedQuery + searchSuffix; with the suffix empty, the URL
     * ends with the encoded query.
     */
    String encodedQuery = "";
    String searchUrl = "https://www.google.com/search?q=";
    String searchSuffix = "";

    //------------------------------------------------------------------------------------------
    // monitors the service connection
    ServiceConnection serviceConnection = new ServiceConnection() {

        // Casts the binder to the service's LocalBinder and registers this activity as a playback
        // listener, so the service can call onSelectionChanged. If anything here throws, service
        // may stay null and later calls fail inside their own try blocks.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityLyrics.this);
            } catch (Exception e) {
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; the service reference itself is kept.
            serviceBound = false;
        }
    };

    //------------------------------------------------------------------------------------------
    public String formatSubtitle(String artist, String album) {
        // An empty artist gives an empty subtitle even when the album is known; otherwise artist
        // "A" and album "B" become "A  •  B", two spaces either side of a bullet.
        if (artist.isEmpty()) return "";
        return artist + "  \u2022  " + album;
    }

    //----------------------------------------------------------------------------------------------
    int themeIndex = 0;

    //0 - black, 1 - white, -1 - custom wallpaper

    public void applyWindowStyle(Activity activity) {
        // Status and navigation bar colours are set on every call. Index 0 or 1 picks a background
        // drawable, -1 loads the custom wallpaper for the current orientation, and any other value
        // falls back to the first drawable; for example, 2 ends in the else branch.
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

            if (themeIndex >= 0 && themeIndex < backgrounds.length) {
                //normal solid color
                window.setBackgroundDrawableResource(backgrounds[themeIndex]);

            } else if (themeIndex == -1) {

                //customImage
                window.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation)));

            } else {
                //default if unrecognized
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e) {
        }

    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onSelectionChanged(boolean refreshFromPlaybackEvent) {
        // Called by the service as a playback listener; every notification closes this screen,
        // whatever the flag says.
        finish();
    }

    //------------------------------------------------------------------------------------------
    public void backButtonClicked(View v) {
        finish();
    }

    //------------------------------------------------------------------------------------------
    public void nextButtonClicked(View v) {
        try {
            // If the service has not connected yet, service is null and the call throws into the
            // empty catch.
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        try {
            // Back first walks the web view's page history and leaves the activity only when there
            // is none. The history is cleared on each song change, so this only covers pages
            // visited since then.
            if (lyricsWebView.canGoBack()) {
                lyricsWebView.goBack();
            } else super.onBackPressed();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    //------------------------------------------------------------------------------------------
    int appliedTheme = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        try {
            settings = getApplicationContext().getSharedPreferences(
                    "my_settings",
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
        }

        try {
            // If settings is null this throws, and themeIndex keeps its default of 0.
            themeIndex = settings.getInt("theme", 0);
            // Records the theme this instance was built with; applyTheme compares against it to
            // decide whether to recreate.
            appliedTheme = themeIndex;
        } catch (Exception e) {
        }

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);

        lyricsWebView = (WebView) findViewById(R.id.lyrics_web_view);
        ProgressBar myLoadProgressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
        // A load error shows a toast and closes the screen.
        lyricsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link inside this web view instead of handing it to another
                // app; returning true tells WebView the load was handled here.
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = lyricsWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        lyricsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        playPauseImage = (ImageView) findViewById(R.id.play_pause);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        songNameView = (TextView) findViewById(R.id.song_name);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        try {
            // Selected text views can run a marquee for long titles, if their layout asks for one.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        } catch (Exception e) {
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    seeking = false;
                    // Treats progress as thousandths of the track: progress 250 on a 200000 ms
                    // track seeks to 250 * 200000 / 1000 = 50000 ms.
                    service.seekTo((int) (seekBar.getProgress() * service.getCurrentDuration() / 1000L));
                } catch (Exception e) {
                }
            }
        });
        timer = new Timer();
        // The handler is created on the main thread in onCreate, so runnables posted from the
        // Timer's own thread touch the views on the UI thread.
        handler = new Handler();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        //Playing Events
                        try {
                            // Only a change of state swaps the icon, so an unchanged state costs
                            // one service call per tick.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            //Change song
                            if (lastSongId != service.getCurrentSongId()) {
                                // Saves the new id first, so a failure further down in this block
                                // does not retry the same song on every tick.
                                lastSongId = service.getCurrentSongId();
                                artistNameView.setText(formatSubtitle(service.getCurrentArtist(), service.getCurrentAlbum()));
                                songNameView.setText(service.getCurrentTitle());
                                // Form-encodes "artist title lyrics" as UTF-8, so spaces become
                                // "+"; artist "A" and title "B" give the query "A+B+lyrics".
                                encodedQuery = URLEncoder.encode(service.getCurrentArtist() + " " + service.getCurrentTitle() + " lyrics", "utf-8");
                                lyricsWebView.loadUrl(searchUrl + encodedQuery + searchSuffix);
                                // Clears the back history on each song change, so onBackPressed's
                                // canGoBack check concerns only pages from the new search.
                                lyricsWebView.clearHistory();
                            }
                        } catch (Exception e) {
                        }

                        //Seek Events
                        try {
                            if (!seeking) {
                                // Multiplies in long before dividing, so large positions do not
                                // overflow int. Position 50000 ms of 200000 ms with a bar max of
                                // 1000 gives 250.
                                long progress = ((long) service.getCurrentPosition() * seekBar.getMax()) / service.getCurrentDuration();
                                seekBar.setProgress((int) progress);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms, until onDestroy cancels the timer.
        timer.schedule(progressTask, 100, 200);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        try {
            // Only removes the listener when a connection was made.
            if (serviceBound) {
                service.removePlaybackListener(this);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        try {
            // Only unbinds when a bind was registered, since unbindService on an unbound
            // connection throws.
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
        try {
            // Stops further ticks; a runnable already posted to the handler may still run once.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent, so later getIntent calls see the newest one.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        try {
            // Each resume retries the start and bind until the bind is registered. Starting the
            // service as well as binding keeps it running after this screen unbinds.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        // Runs on every resume, so a theme changed on another screen takes effect when returning
        // here.
        applyTheme();
        super.onResume();
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
    }

    //------------------------------------------------------------------------------------------
    public void playPauseButtonClicked(View v) {
        try {
            // Uses the play state cached by the timer, not a fresh query to the service.
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------------------------------------
    public void prevButtonClicked(View v) {
        try {
            service.skipToPrevious();
        } catch (Exception e) {
        }
    }

    //----------------------------------------------------------------------------------------------
    public void applyTheme() {
        try {
            // Rereads the preference each time instead of trusting the value loaded in onCreate.
            this.themeIndex = settings.getInt("theme", 0);
            applyWindowStyle(this);
            // Force AppCompatDelegate to match the actual setting
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // Recreates only when the preference differs from the theme this instance was built
            // with; for example, built with 0 and now 1, night mode is switched off and the
            // activity restarts. Updating appliedTheme first stops a second call before the
            // restart from recreating again.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    //----------------------------------------------------------------------------------------------
}
