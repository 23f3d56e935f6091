/*
 * Hosts a three-page search screen (songs, albums, artists) over a library held by a bound
 * MainService, together with a mini player and popup menus that act on songs, albums and artists.
 * Typed text only records searchQuery and raises queryChanged; a 300 ms timer then calls
 * runSearch, whose SearchTask filters allSongs, allAlbums and allArtists and posts a
 * SearchResultApplier that swaps in new adapters on the UI thread. reloadLibrary rebuilds those
 * full lists from the service and searches again, both after binding and whenever the service
 * calls onVisibilityChanged. A second 200 ms timer polls the service to keep the play button,
 * title, artist and cover current. Deletion goes through the system approval dialog on Android R
 * and later, or through a local confirmation and a background delete below it.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.LibrarySearch;
import renvania.musicplayer.task.BatchDeleteThread;

@SuppressWarnings("all")
public class ActivitySearch extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Null until onServiceConnected; handlers and polls that reach it before binding throw, and
     * their catch blocks swallow the error, so early taps and ticks do nothing.
     */
    MainService musicService;
    Intent serviceIntent;
    boolean serviceBound = false;
    /**
     * Set from bindService's result in onResume so starting and binding happen once per instance;
     * onDestroy resets it before unbinding, so unbindService is only called for a bind that
     * succeeded.
     */
    boolean bindRequested = false;

    /**
     * Last play state and song id seen by the 200 ms poll; the views change only when the service
     * reports a different value. currentSongId starts at -1, so the first poll after binding
     * always fills in the bar, and isCurrentSong compares against it.
     */
    boolean isPlaying = false;
    long currentSongId = -1;

    LayoutInflater layoutInflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    ImageView playPauseButton;
    ImageView albumArtView;

    TextView songNameView;
    TextView artistNameView;

    ListView songListView;
    /**
     * The all* lists are the full library built by reloadLibrary; the search* lists are replaced
     * by SearchResultApplier with the matches for searchQuery, and they back the adapters and the
     * long-press handlers.
     */
    ArrayList<Song> searchSongs;
    ArrayList<Song> allSongs;
    SongAdapter songAdapter;

    GridView albumGridView;
    ArrayList<Album> searchAlbums;
    ArrayList<Album> allAlbums;
    AlbumAdapter albumAdapter;

    ListView artistListView;
    ArrayList<Artist> searchArtists;
    ArrayList<Artist> allArtists;
    ArtistAdapter artistAdapter;

    /**
     * Single-row adapter that SearchResultApplier sets on a page when a non-empty query has no
     * matches there.
     */
    EmptyListAdapter emptyAdapter;

    SearchView searchView;
    SharedPreferences prefs;
    /**
     * themeIndex is reread from prefs on each resume; appliedTheme is the index the current window
     * was built with, so a difference between them makes applyThemeFromPrefs call recreate().
     */
    int themeIndex = 0;
    int appliedTheme = 0;

    /**
     * Briefly holds the remaining sleep time in seconds while the dialog opens, then the seek bar
     * value in minutes; sleepTimerChanged keeps the OK button from restarting the timer when the
     * bar was never moved.
     */
    int sleepMinutes = 0;
    boolean sleepTimerChanged = false;

    /**
     * Raised by the query listener and cleared by the refresh poll, so several keystrokes inside
     * one 300 ms tick cause a single search.
     */
    boolean queryChanged = false;
    Timer refreshTimer;
    Handler refreshHandler;
    TimerTask refreshTask;
    boolean resumedOnce = false;
    /**
     * The text SearchResultApplier compares against; results produced for any other text are
     * dropped.
     */
    String searchQuery = "";
    long[]selectedSongIds;
    Timer queryTimer;
    Handler queryHandler;
    TimerTask queryTask;
    /**
     * Ids sent with the system delete request; onActivityResult removes them from the library only
     * after the user approves.
     */
    ArrayList<Long> pendingDeleteIds;
    long pendingDeleteSongId;
    /**
     * Scroll states saved by SearchResultApplier just before it replaces the adapters and restored
     * just after, so new results keep the position.
     */
    Parcelable songListState = null;
    Parcelable albumGridState = null;
    Parcelable artistListState = null;
    AlertDialog loadingDialog;

    /**
     * Window backgrounds indexed by themeIndex; applyTheme uses the first entry for any index
     * outside the array other than -1.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    /**
     * Builds the pages and listeners and starts both polling timers; the service is bound later in
     * onResume, so every use of musicService set up here runs in a callback or timer tick, after
     * binding or inside a try that absorbs the null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = (SearchView) findViewById(R.id.searchbox);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        tabLayout = (TabLayout)findViewById(R.id.tabs);

        try {
            // The theme is read before anything else so appliedTheme matches the theme this window
            // starts with; if reading fails, both stay 0.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefs.edit();
            themeIndex = prefs.getInt("theme", 0);
            appliedTheme = themeIndex;
        }catch (Exception ee){
        }

        // Both callbacks only record the text and raise the flag; the search itself waits for the
        // refresh timer, and returning false leaves the SearchView's default submit handling in
        // place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                queryChanged = true;
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                queryChanged = true;
                return false;
            }
        });

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        TextView numOfSongs = (TextView) findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);
        // The three pages are inflated without a parent and handed to ViewPagerAdapter in tab
        // order, songs, albums, artists, matching the titles below.
        songListView = (ListView)layoutInflater.inflate(R.layout.listview, null);
        albumGridView = (GridView)layoutInflater.inflate(R.layout.gridview, null);
        artistListView = (ListView)layoutInflater.inflate(R.layout.listview, null);

        String[]pageTitles = {getString(R.string.songs), getString(R.string.albums), getString(R.string.artists)};
        View[]views = {songListView, albumGridView, artistListView};
        pagerAdapter = new ViewPagerAdapter(3, pageTitles, views);
        viewPager.setAdapter(pagerAdapter);

        // Tabs take their labels from the adapter's page titles and stay in step with swipes.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int position) {
            }
            @Override
            public void onPageSelected(int state) {
            }
        });

        try {
            // A limit of 3 with three pages keeps every page alive, so adapters and scroll
            // positions survive tab switches.
            viewPager.setOffscreenPageLimit(3);
        }catch (Exception exx){
        }

        // A long press hands the current search results to the service and opens multi-select at
        // the pressed row, whose SongViewHolder tag gives the id; with no results nothing opens,
        // and returning true marks the long press as handled.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchSongs.size() > 0){
                    musicService.setSelectedSongs(searchSongs);
                    openSongMultiSelect(((SongViewHolder)view.getTag()).id);
                }
                return true;
            }
        });

        // Same flow for albums, keyed by the album and artist names held in the cell's tag.
        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAlbums.size() > 0){
                    musicService.setAlbums(searchAlbums);
                    openAlbumMultiSelect(((SongViewHolder)view.getTag()).albumName, ((SongViewHolder)view.getTag()).artistName);
                }
                return true;
            }
        });

        // Same flow for artists, keyed by the artist name in the row's tag.
        artistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchArtists.size() > 0){
                    musicService.setArtists(searchArtists);
                    openArtistMultiSelect(((SongViewHolder)view.getTag()).artistName);
                }
                return true;
            }
        });

        //polls for query changes and runs the search
        refreshTimer = new Timer();
        // A Handler made here binds to the main thread's looper, so the timer thread only posts
        // and the search is started on the UI thread.
        refreshHandler = new Handler();
        refreshTask = new TimerTask() {
            public void run() {
                refreshHandler.post(new Runnable() {
                    public void run() {
                        try{
                            // The flag is cleared before searching, so text typed while this
                            // search starts raises it again and is picked up on the next tick.
                            if (queryChanged){
                                queryChanged = false;
                                runSearch(searchQuery);
                            }
                        }catch (Exception ex){
                        }
                    }
                });
            }
        };
        // First check after 100 ms, then every 300 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 300);

        //updates play state and current song info
        queryTimer = new Timer();
        queryHandler = new Handler();
        queryTask = new TimerTask() {
            public void run() {
                queryHandler.post(new Runnable() {
                    public void run() {
                        try{
                            // Play state and song info sit in separate try blocks, so a failure in
                            // the first check does not skip the second on the same tick.
                            if (isPlaying != musicService.isPlaying()){
                                isPlaying = musicService.isPlaying();
                                if (isPlaying){
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                }else{
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }catch (Exception iex){
                        }
                        try{
                            // Title, artist and cover are reloaded only when the service's song id
                            // differs from the cached one, not on every tick.
                            if (currentSongId != musicService.getCurrentSongId()){
                                currentSongId = musicService.getCurrentSongId();

                                songNameView.setText(musicService.getCurrentTitle());
                                artistNameView.setText(musicService.getCurrentArtist());
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Bitmap artwork = null;
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // A sample size of 2 decodes at half width and half height, so a
                                // 600x600 cover becomes 300x300 with a quarter of the pixels.
                                opts.inSampleSize = 2;
                                // The cover is looked up by album id under the albumart content
                                // URI; a missing cover or a failed open leaves artwork null, which
                                // shows the default image below.
                                Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, musicService.getCurrentAlbumId());
                                try {
                                    InputStream in = res.openInputStream(artworkUri);
                                    artwork = BitmapFactory.decodeStream(in, null, opts);
                                    in.close();
                                } catch (Exception e) {
                                }
                                if (artwork == null){
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                }else{
                                    albumArtView.setImageBitmap(artwork);
                                }

                                // Redraws the song rows after currentSongId changes.
                                songAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception tex){
                        }
                    }
                });
            }
        };
        // Polls every 200 ms after a 100 ms delay; cancelled in onDestroy.
        queryTimer.schedule(queryTask, 100, 200);
    }
    /**
     * Binds the service, sets search-box focus, reapplies the theme and restores the scroll
     * position sent by a returning screen, in that order.
     */
    @Override
    public void onResume() {
        try{
            // Starts the service in the foreground and binds once per instance; BIND_AUTO_CREATE
            // creates it if needed, and the boolean result is kept so onDestroy unbinds only a
            // real bind.
            if (!bindRequested){
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception ex){
        }

        try{
            // The first resume expands the search box so typing can start at once; every later
            // resume, such as returning from another screen, clears its focus instead.
            if (!resumedOnce){
                resumedOnce = true;
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.onActionViewExpanded();
                    }
                }, 100);
            }else{
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.clearFocus();
                    }
                }, 100);
            }
        }catch (Exception yy){
        }

        // May call recreate() when the theme was changed while another screen was on top.
        applyThemeFromPrefs();

        // On the first resume the service is not yet bound; onServiceConnected restores the
        // position itself after loading the library.
        if (serviceBound){
            restoreScrollPosition();
        }

        super.onResume();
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
    /**
     * setIntent makes getIntent() return this intent, so restoreScrollPosition reads the extras
     * sent when the activity is brought back with REORDER_TO_FRONT.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{
            setIntent(intent);
        }catch (Exception ex){
        }
        super.onNewIntent(intent);
    }
    /**
     * Listeners are removed before unbinding so the service stops calling back into this activity,
     * and both timers are cancelled so their tasks stop posting to its views.
     */
    @Override
    public void onDestroy() {
        try{
            if (serviceBound){
                musicService.removePlaylistListener(this);
                musicService.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        }catch (Exception ex){
        }
        try{
            queryTimer.cancel();
            refreshTimer.cancel();
        }catch (Exception ex){
        }
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Index 1 selects light mode and every other index dark mode; colors and background are
     * applied on every call, while recreate() runs only when the index differs from appliedTheme.
     * Example: prefs go from 0 to 1 while away; on resume appliedTheme becomes 1 and the activity
     * is rebuilt once.
     */
    public void applyThemeFromPrefs(){
        try{
            themeIndex = prefs.getInt("theme", 0);
            applyTheme(this);
            if (themeIndex == 1){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedTheme != themeIndex){
                appliedTheme = themeIndex;
                recreate();
            }
        }catch (Exception ex){
        }
    }
    /**
     * Sets the status and navigation bar colors, then the window background: index 0 or 1 picks
     * the matching drawable, -1 sets a bitmap and returns early, and any other index, such as 5,
     * falls back to the first drawable.
     */
    public void applyTheme(Activity activity){
        try{
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int chosenBgResId = 0;
            if ((themeIndex >= 0) && (themeIndex < backgroundResIds.length)){
                chosenBgResId = backgroundResIds[themeIndex];
            }else{
                //-1 selects the custom wallpaper
                if (themeIndex == -1){
                    // The bitmap comes from AppUtils for the current orientation, so portrait and
                    // landscape can show different wallpapers.
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
                    return;
                }else{
                    chosenBgResId = backgroundResIds[0];
                }
            }
            window.setBackgroundDrawableResource(chosenBgResId);
        }catch (Exception ex){
        }
    }
    /**
     * Acts on the polled isPlaying, which can lag the service by up to one 200 ms tick.
     */
    public void playPauseButtonClicked(View v){
        try{
            if (isPlaying){
                musicService.pausePlayback();
            }else{
                musicService.resumePlayback();
            }
        }catch (Exception ex){
        }
    }
    /**
     * Tapping the song that is already loaded only resumes it if it is paused, so playback does
     * not restart; any other song starts fresh.
     */
    public void songClicked(View v){
        try{
            if (musicService.getCurrentSongId() == ((SongViewHolder)v.getTag()).id){
                if (!musicService.isPlaying()){
                    musicService.resumePlayback();
                }
            }else{
                musicService.playSong(((SongViewHolder)v.getTag()).id);
            }
            // Either way the queue becomes the service's full sorted song list under the all-songs
            // label, not the search results, and its modified and selected flags are reset.
            musicService.resetQueue2(musicService.toSongIdArray(musicService.getSortedSongs()));
            musicService.setQueueTitle("");
            musicService.setQueueType(getString(R.string.all_songs));
            musicService.setQueueModified(false);
            musicService.setQueueSelected(false);
        }catch (Exception ex){
        }
    }
    /**
     * The cell's SongViewHolder supplies album id, name and artist for ActivityAlbumSongs;
     * REORDER_TO_FRONT brings an existing instance of that screen forward instead of stacking a
     * new one.
     */
    public void albumClicked(View v){
        try {
            long albumId = ((SongViewHolder)v.getTag()).id;
            String albumName = ((SongViewHolder)v.getTag()).albumName;
            String artistName = ((SongViewHolder)v.getTag()).artistName;
            Intent intentAlbum = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intentAlbum.putExtra("album_name", albumName);
            intentAlbum.putExtra("artist_name", artistName);
            intentAlbum.putExtra("album_id" , albumId );
            try {
                intentAlbum.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intentAlbum);
        }catch (Exception ex){
        }
    }
    public void artistClicked(View v){
        try {
            String artistName = ((SongViewHolder)v.getTag()).artistName;
            Intent intentArtist = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            intentArtist.putExtra("artist_name", artistName);
            try {
                intentArtist.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intentArtist);
        }catch (Exception ex){
        }
    }
    /**
     * Same pattern as albumClicked, passing the genre id and name from the row tag to
     * ActivityGenreSongs.
     */
    public void genreClicked(View v){
        try{
            long genreId = ((SongViewHolder)v.getTag()).id;
            String genreName = ((SongViewHolder)v.getTag()).genreName;
            Intent intentPlaylists = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            intentPlaylists.putExtra("genre_id", genreId);
            intentPlaylists.putExtra("genre_name", genreName);
            try {
                intentPlaylists.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intentPlaylists);
        }catch (Exception ex){
        }
    }
    public void prevButtonClicked(View view) {
        try{
            musicService.skipToPrevious();
        }catch (Exception ex){
        }
    }
    public void nextButtonClicked(View view) {
        try{
            musicService.playNextTrack();
        }catch (Exception ex){
        }
    }
    public void backButtonClicked(View view){
        finish();
    }
    public void bottomClicked(View v){
        openPlayer();
    }
    public void openPlayer(){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    /**
     * The binder is cast to MainService.LocalBinder to reach the service object. After both
     * listeners are registered, the library is loaded and the scroll position restored; these two
     * calls sit outside the try, so they still run if registration throws.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try{
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;

                musicService.addPlaybackListener((SelectionListener) ActivitySearch.this);
                musicService.addPlaylistListener((VisibilityListener) ActivitySearch.this);
            }catch (Exception ex){
            }

            reloadLibrary();
            restoreScrollPosition();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; musicService keeps its old reference.
            serviceBound = false;
        }
    };
    /**
     * Asks the service to rescan and shows a non-cancellable dialog; dismissLoadingDialog, called
     * from onVisibilityChanged, closes it.
     */
    public void refreshButtonClicked(View v){
        try{
            musicService.reloadLibrary();
            showLoadingDialog();
        }catch (Exception ex){
        }
    }
    public void sleepTimerButtonClicked(View v){
        try{
            LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
            LinearLayout sleepTimerDialog = (LinearLayout)inflater.inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView sleepTimerText = (TextView) sleepTimerDialog.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) sleepTimerDialog.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            // Remaining time comes in milliseconds and becomes whole seconds, capped at 3 hours
            // (10,800 s) before AppUtils.secondsToMinutes gives the seek bar value. Example:
            // 5,400,000 ms left gives 5,400 s, under the cap.
            sleepMinutes = (int)(musicService.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 3 * 60 * 60){
                sleepMinutes = 3 * 60 * 60;
            }

            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);

            seekBar.setProgress(sleepMinutes);

            // Zero shows the off label instead of a count of minutes.
            if (sleepMinutes == 0){
                sleepTimerText.setText(getString(R.string.off));
            }else{
                sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            }

            // The listener is attached after the initial setProgress, so that call does not mark
            // the timer as changed; only a real move of the bar does.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0){
                        sleepTimerText.setText(getString(R.string.off));
                    }else{
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0){
                        sleepTimerText.setText(getString(R.string.off));
                    }else{
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySearch.this);
            builder.setView(sleepTimerDialog);
            // Back and outside taps cannot close it, so it ends only through OK or Cancel.
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (sleepTimerChanged){
                        // Sent only when the bar moved; minutes are multiplied in long arithmetic,
                        // so 45 gives 2,700,000 ms, and 0 is sent as 0 ms. The toast is shown
                        // either way, reading 0 as off.
                        musicService.startSleepTimer(((long)sleepMinutes) * 60 * 1000);
                    }
                    Toast.makeText(getApplicationContext(),
                            sleepMinutes == 0 ? getString(R.string.sleep_timer_is_off) : String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes),
                            Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }catch (Exception ex){
        }
    }
    /**
     * Each menu entry calls the same handler as its button and passes a null view, which those
     * handlers do not read.
     */
    public void menuButtonClicked(View view){
        try{
            PopupMenu popup;
            popup = new PopupMenu(ActivitySearch.this, view);
            getMenuInflater().inflate(R.menu.menu_main_search, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId() == R.id.refresh){
                            refreshButtonClicked(null);
                        }else if (item.getItemId() == R.id.sleep_timer){
                            sleepTimerButtonClicked(null);
                        }else if (item.getItemId() == R.id.equalizer){
                            eqButtonClicked(null);
                        }else if (item.getItemId() == R.id.settings){
                            settingsButtonClicked(null);
                        }else if (item.getItemId() == R.id.exit){
                            exitButtonClicked(null);
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception ex){
        }
    }
    public void favoritesListButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        }catch (Exception o){
        }
    }
    public void openAlbumMenu(View btn){
        try {
            PopupMenu popup;
            popup = new PopupMenu(ActivitySearch.this, btn);
            getMenuInflater().inflate(R.menu.menu_album, popup.getMenu());
            popup.show();
            // The button sits three levels below the grid cell whose tag holds the SongViewHolder;
            // if the item layout's nesting changes, this lookup throws after the popup is already
            // shown and the menu gets no listener.
            final String albumName = ((SongViewHolder)((View)((View)(btn.getParent().getParent())).getParent()).getTag()).albumName;
            final String artistName = ((SongViewHolder)((View)((View)(btn.getParent().getParent())).getParent()).getTag()).artistName;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId() == R.id.play){
                            // Plays the album's first track, then makes all its songs the queue
                            // under the album's title; an album with no songs makes get(0) throw,
                            // and the catch leaves playback untouched.
                            musicService.playSong(musicService.getAlbumSongs(albumName, artistName).get(0).getId());
                            musicService.resetQueue2(musicService.toSongIdArray(musicService.getAlbumSongs(albumName, artistName)));
                            musicService.setQueueTitle(albumName);
                            musicService.setQueueType(getString(R.string.album));
                            musicService.setQueueModified(false);
                            musicService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        }else if (item.getItemId() == R.id.play_next){
                            // Play-next and add-to-queue pass every song id of the album at once.
                            musicService.addToQueueNext(musicService.toSongIdArray(musicService.getAlbumSongs(albumName, artistName)));
                        }else if (item.getItemId() == R.id.add_to_queue){
                            musicService.addToQueueLast(musicService.toSongIdArray(musicService.getAlbumSongs(albumName, artistName)));

                        }else if (item.getItemId() == R.id.add_to_playlist){
                            // The menu button becomes the anchor of the playlist popup.
                            showAddSongsToPlaylistMenu(musicService.toSongIds(musicService.getAlbumSongs(albumName, artistName)), btn);
                        }else if (item.getItemId() == R.id.rename){
                            renameAlbum(albumName, artistName);
                        }else if (item.getItemId() == R.id.change_cover){
                            changeAlbumCover(albumName, artistName);
                        }else if (item.getItemId() == R.id.share){
                            shareSongs(musicService.toSongIds(musicService.getAlbumSongs(albumName, artistName)));
                        }else if (item.getItemId() == R.id.delete){
                            // Routed through deleteSongs, which picks the system request or the
                            // local confirmation by Android version.
                            deleteSongs(musicService.toSongIds(musicService.getAlbumSongs(albumName, artistName)));
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception ex){
        }
    }
    public void openArtistMenu(View btn){
        try {
            PopupMenu popup;
            popup = new PopupMenu(ActivitySearch.this, btn);
            getMenuInflater().inflate(R.menu.menu_artist, popup.getMenu());
            popup.show();
            // For artist rows the button's direct parent carries the tag.
            final String artistName = ((SongViewHolder)((View)(btn.getParent())).getTag()).artistName;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId() == R.id.play){
                            // Same play and queue rules as the album menu, with the artist's songs
                            // and the artist label.
                            musicService.playSong(musicService.getArtistSongs(artistName).get(0).getId());
                            musicService.resetQueue2(musicService.toSongIdArray(musicService.getArtistSongs(artistName)));
                            musicService.setQueueTitle(artistName);
                            musicService.setQueueType(getString(R.string.artist));
                            musicService.setQueueModified(false);
                            musicService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();
                        }else if (item.getItemId() == R.id.play_next){
                            musicService.addToQueueNext(musicService.toSongIdArray(musicService.getArtistSongs(artistName)));
                        }else if (item.getItemId() == R.id.add_to_queue){
                            musicService.addToQueueLast(musicService.toSongIdArray(musicService.getArtistSongs(artistName)));
                        }else if (item.getItemId() == R.id.add_to_playlist){
                            showAddSongsToPlaylistMenu(musicService.toSongIds(musicService.getArtistSongs(artistName)), btn);
                        }else if (item.getItemId() == R.id.rename){
                            renameArtist(artistName);
                        }else if (item.getItemId() == R.id.share){
                            shareSongs(musicService.toSongIds(musicService.getArtistSongs(artistName)));
                        }else if (item.getItemId() == R.id.delete){
                            deleteSongs(musicService.toSongIds(musicService.getArtistSongs(artistName)));
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception ex){
        }
    }
    public void openSongMenu(View btn){
        try {
            PopupMenu popup;
            popup = new PopupMenu(ActivitySearch.this, btn);
            getMenuInflater().inflate(R.menu.menu_song, popup.getMenu());
            popup.show();
            // For song rows the tag sits two levels above the button.
            final long songId = ((SongViewHolder)((View)(btn.getParent().getParent())).getTag()).id;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId() == R.id.play){
                            // Every entry delegates to a method taking only the song id;
                            // add-to-playlist also passes the button as anchor.
                            playSong(songId);
                        }else if (item.getItemId() == R.id.play_next){
                            playSongNext(songId);
                        }else if (item.getItemId() == R.id.add_to_queue){
                            addToQueue(songId);

                        }else if (item.getItemId() == R.id.add_to_playlist){
                            showAddToPlaylistMenu(songId, btn);
                        }else if (item.getItemId() == R.id.set_ringtone){
                            setRingtone(songId);
                        }else if (item.getItemId() == R.id.share){
                            shareSong(songId);
                        }else if (item.getItemId() == R.id.details){
                            showSongDetails(songId);
                        }else if (item.getItemId() == R.id.delete){
                            deleteSong(songId);
                        }else if (item.getItemId() == R.id.edit_tags){
                            openEditTags(songId);
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception ex){
        }
    }
    /**
     * True only for the id last seen by the poll, which is -1 before the first update, so no row
     * matches then.
     */
    public boolean isCurrentSong(long songId){
        return (songId == currentSongId);
    }
    public void eqButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    public void settingsButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    /**
     * Names are trimmed, so a whitespace-only name is refused with a toast; the dialog closes in
     * both cases.
     */
    public void createPlaylistButtonClicked(View btn){
        try{
            LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
            LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText txt = (EditText) layoutView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(layoutView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = txt.getText().toString().trim();
                            if (!(name.isEmpty())){
                                musicService.createPlaylist(name);
                            }else{
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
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

        }catch (Exception ex){
        }
    }
    public void lyricsButtonClicked(View btn){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    public void queueButtonClicked(View btn){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    /**
     * Does nothing before binding; otherwise it only asks the service to close.
     */
    public void exitButtonClicked(View btn){
        try{
            if (serviceBound){
                musicService.closeService();
            }
        }catch (Exception ex){
        }
    }
    /**
     * Registered through addPlaybackListener; every call closes this screen, whatever the flag.
     */
    @Override
    public void onSelectionChanged(boolean selected) {
        finish();
    }
    /**
     * Registered through addPlaylistListener; each call rebuilds the lists from the service and
     * closes the loading dialog from refreshButtonClicked, if one is open.
     */
    @Override
    public void onVisibilityChanged(boolean isCreated) {
        reloadLibrary();
        dismissLoadingDialog();
    }
    public void themesButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    /**
     * loadingDialog is null until the first showLoadingDialog, so before that there is nothing to
     * close.
     */
    public void dismissLoadingDialog(){
        try{
            if (loadingDialog != null){
                loadingDialog.cancel();
            }
        }catch (Exception ex){
        }
    }
    /**
     * Starts a SearchTask over the full lists and searchQuery; the Handler made here belongs to
     * the calling UI thread, so the SearchResultApplier it posts runs there. Several searches can
     * be in flight at once, and the applier ignores any result whose query is no longer current.
     */
    public void runSearch(String query){
        final Handler handler = new Handler();
        LibrarySearch runner = new SearchTask(this, getApplicationContext(), allSongs, allAlbums, allArtists, searchQuery, handler);
        runner.start();
    }
    /**
     * Copies the service's songs, then groups them: each song joins the first album whose title
     * matches its album title ignoring case, or starts a new Album with its album id, title and
     * artist. Example: songs on "Blue" and "BLUE" end up in one album, built from whichever comes
     * first. Each stage has its own try, so a failure in one leaves the others.
     */
    public void reloadLibrary(){
        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(musicService.getAllSongs());
        }catch (Exception ex){
        }

        try{
            allAlbums = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                if (findAlbum(allSongs.get(i).getAlbum(), allSongs.get(i).getArtist()) != null) {
                    findAlbum(allSongs.get(i).getAlbum(), allSongs.get(i).getArtist()).addTrack(allSongs.get(i));
                } else {
                    Album newAlbum = new Album(allSongs.get(i).getAlbumId(), allSongs.get(i).getAlbum(), allSongs.get(i).getArtist());
                    newAlbum.addTrack(allSongs.get(i));
                    allAlbums.add(newAlbum);
                }
            }
            // Titles are upper-cased before comparing, so "apple" sorts before "Zebra", which a
            // plain compare would put first.
            Collections.sort(allAlbums, new Comparator<Album>() {
                @Override
                public int compare(Album album, Album t1) {
                    int result = album.getTitle().toUpperCase().compareTo(t1.getTitle().toUpperCase());
                    return result;
                }
            });
        }catch (Exception ex){
        }
        // Artists are grouped by name ignoring case, each created with the album id of its first
        // song.
        try{
            allArtists = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                if (findArtist(allSongs.get(i).getArtist()) != null) {
                    findArtist(allSongs.get(i).getArtist()).addSong(allSongs.get(i));
                } else {
                    Artist newArtist = new Artist(allSongs.get(i).getAlbumId(), allSongs.get(i).getArtist());
                    newArtist.addSong(allSongs.get(i));
                    allArtists.add(newArtist);
                }
            }
            Collections.sort(allArtists, new Comparator<Artist>() {
                @Override
                public int compare(Artist artist, Artist t1) {
                    int result = artist.getName().toUpperCase().compareTo(t1.getName().toUpperCase());
                    return result;
                }
            });
        }catch (Exception ex){
        }
        // Runs the current query again so the visible results reflect the rebuilt lists.
        runSearch(searchQuery);
    }
    /**
     * Kept in loadingDialog so dismissLoadingDialog can close it; not cancelable, so it stays
     * until then.
     */
    public void showLoadingDialog(){
        try{
            LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
            LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutView);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        }catch (Exception ex){
        }
    }
    public void openEditTags(long songId){
        try{
            startEditTagsActivity(songId);
        }catch (Exception ex){
        }
    }
    public void startEditTagsActivity(long songId){
        try{
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_id", songId);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intent);
        }catch (Exception ex){
        }
    }
    /**
     * Confirmation used below Android R; deletion starts only on OK, and this dialog closes before
     * deleteSongsNow opens its wait dialog.
     */
    public void confirmDeleteSongs(ArrayList<Long> songIds){
        try {
            final ArrayList<Long> pIds = songIds;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            deleteSongsNow(pIds);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception ex){
        }
    }
    /**
     * Single-song counterpart, handing the id to deleteSongFile on OK.
     */
    public void confirmDeleteSong(long songId){
        try {
            final long pId = songId;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            deleteSongFile(pId);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception ex){
        }
    }
    /**
     * Shares the MediaStore content URI for the id rather than the file path, through a chooser.
     */
    public void shareSong(long songId){
        try {
            Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        }catch (Exception ex){
        }
    }
    /**
     * Every id becomes a content URI in one ACTION_SEND_MULTIPLE intent; an empty list still opens
     * the chooser with no streams.
     */
    public void shareSongs(ArrayList<Long> songIds){
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < songIds.size(); i++) {
                Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
                uris.add(audioUri);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }catch (Exception ex){
        }
    }
    /**
     * createDeleteRequest exists only from Android R, hence the version check; on older versions
     * this method only records the id. Ids are stored first so onActivityResult can drop exactly
     * these songs once the user approves.
     */
    private void requestDeleteSong(long songId){
        //show system approval dialog
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(songId);
        List uriList = Collections.singletonList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                // The system dialog's answer arrives in onActivityResult under request code 1236;
                // if launching fails, the ids stay recorded and nothing is shown.
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception jj) {
            }
        }
    }
    private void requestDeleteSongs(ArrayList<Long> songIds){
        //show system approval dialog
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(songIds);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < songIds.size(); i++) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i)));
        }
        // subList over the full range is a view of every URI in the list.
        List uriList = uris.subList(0, uris.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception jj) {
            }
        }
    }
    /**
     * Android R and later go through the system approval dialog; earlier versions show this app's
     * own confirmation and delete through the content resolver.
     */
    public void deleteSong(long songId){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSong(songId);
            }else{
                confirmDeleteSong(songId);
            }
        }catch (Exception ex){
        }
    }
    public void deleteSongs(ArrayList<Long> songIds){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSongs(songIds);
            }else{
                confirmDeleteSongs(songIds);
            }
        }catch (Exception ex){
        }
    }
    public void showSongDetails(long songId){
        try{
            Song song = musicService.findSongById(songId);
            // Unknown ids show no dialog.
            if (song != null) {
                LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
                LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);
                final TextView name = (TextView) dialog.findViewById(R.id.name);
                final TextView album = (TextView) dialog.findViewById(R.id.album);
                final TextView artist = (TextView) dialog.findViewById(R.id.artist);
                final TextView duration = (TextView) dialog.findViewById(R.id.dur);
                final TextView file_path = (TextView) dialog.findViewById(R.id.file_path);
                final TextView size = (TextView) dialog.findViewById(R.id.size);

                long millis = song.getDuration();
                // Duration in ms splits into hours, minutes within the hour and seconds within the
                // minute, so 3,725,000 ms shows 01:02:05.
                String time = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                duration.setText(time);
                file_path.setText(song.getPath());
                // Bytes over 1,048,576 give megabytes, so 5,242,880 bytes gives 5; File.length
                // returns 0 for a missing file, so such a song shows 0.
                float megaBytes = ((float)(new File(song.getPath()).length())) / (1024 * 1024);
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), megaBytes));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialog);
                builder.show();
            }

        }catch (Exception ex){
        }
    }
    public void setRingtone(long songId){
        try{
            // Writing the default ringtone needs the write-settings grant; without it the user is
            // told and sent to this app's page of that system setting, and no ringtone is set on
            // this call.
            if (Settings.System.canWrite(ActivitySearch.this)) {
                RingtoneManager.setActualDefaultRingtoneUri(ActivitySearch.this, RingtoneManager.TYPE_RINGTONE,  ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }else{
                Toast toast4 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG);
                toast4.show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }catch (Exception ex){
        }
    }
    /**
     * Shows a non-cancellable wait dialog, collects each song's file path and content URI, and
     * deletes the URIs on a BatchDeleteThread. The completion task runs on the UI thread with the
     * attempt count, the failure count and the ids actually deleted; only those ids leave the
     * library. Example: 4 ids with 1 failing delete gives a failure toast for 1 and removes 3.
     */
    public void deleteSongsNow(ArrayList<Long> songIds){
        LayoutInflater inflaterx = LayoutInflater.from(ActivitySearch.this);
        LinearLayout layoutViewx = (LinearLayout)inflaterx.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builderx = new AlertDialog.Builder(this);
        builderx.setView(layoutViewx);
        builderx.setCancelable(false);

        final AlertDialog waitDialog = builderx.show();

        final ArrayList<String>songTitles = new ArrayList<>();
        final ArrayList<Uri>uris = new ArrayList<>();
        final ArrayList<Long>ids = songIds;
        for (int i = 0; i < songIds.size(); i++) {
            songTitles.add(musicService.findSongById(songIds.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i)));
        }

        final Handler handler = new Handler();
        BatchDeleteThread deleteThread = new BatchDeleteThread(this, ids, uris, songTitles, "null") {
            public void run(){
                int index = 0;
                int failed = 0;
                ArrayList<Long>deletedIds = new ArrayList<>();
                for (int i = 0; i < songTitles.size(); i++) {
                    index += 1;
                    try{
                        // A delete that throws counts as a failure and its id stays in the
                        // library; the loop goes on with the next URI.
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedIds.add(ids.get(i));
                    }catch (Exception ex) {
                        failed += 1;
                    }

                }
                // Posting through the handler made on the UI thread lets the completion code close
                // the dialog, show the toast and update the service there.
                handler.post(new IdListTask(index, failed, deletedIds) {
                    public void run(){
                        waitDialog.cancel();
                        String exp = "";
                        // failures holds the failed count handed to IdListTask; zero shows the
                        // success toast.
                        if (failures == 0){
                            exp = getString(R.string.deleted_successfully);
                        }else{
                            exp = String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures) ;
                        }
                        Toast.makeText(getApplicationContext(),
                                exp, Toast.LENGTH_SHORT).show();

                        musicService.removeSongsFromLibrary(deletedIds);
                    }
                });
            }
        };
        deleteThread.start();
    }
    /**
     * Single-song delete: DeleteFileTask runs the delete and posts DeleteDoneTask, which closes
     * waitDialog and removes the song only when the delete did not throw.
     */
    public void deleteSongFile(long songId){
        LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
        LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layoutView);
        builder.setCancelable(false);

        final AlertDialog waitDialog = builder.show();
        String songTitle = musicService.findSongById(songId).getPath();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        final Handler handler = new Handler();
        DeleteFileTask deleteTask = new DeleteFileTask(this, this, uri, songTitle, "null", handler, waitDialog, songId);
        deleteTask.start();
    }
    /**
     * Stores the album's song ids through saveQueueSnapshot before opening ActivityEditTags2 with
     * edit_type rename_album; an album with no songs gets a toast instead.
     */
    public void renameAlbum(String albumName, String artistName){
        try {
            ArrayList<Long> selectedSongs = new ArrayList<>();
            ArrayList<Long> songIds = musicService.toSongIds(musicService.getAlbumSongs(albumName, artistName));
            selectedSongs.addAll(songIds);

            if (selectedSongs.size() > 0){
                musicService.saveQueueSnapshot(selectedSongs);
                Intent intent = new Intent(ActivitySearch.this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch (Exception ex2){
                }
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){
        }
    }
    /**
     * Sends the first visible row, its top offset in pixels, the pressed id and the query to the
     * multi-select screen so it opens at the same place. With no visible rows getChildAt(0)
     * returns null, getTop throws and nothing opens.
     */
    public void openSongMultiSelect(long songId){
        try {
            int tmp1 = songListView.getFirstVisiblePosition();
            int tmp2 = songListView.getChildAt(0).getTop();
            long tmp3 = songId;

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", tmp3);
                intent.putExtra("intent_extra", "search_songs");
                intent.putExtra("search_query", searchQuery);
            }catch (Exception ex2){
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intent);

        }catch (Exception ex){
        }
    }
    /**
     * Album version, also passing the album and artist names of the pressed cell.
     */
    public void openAlbumMultiSelect(String albumName, String artistName){
        try {
            int tmp1 = albumGridView.getFirstVisiblePosition();
            int tmp2 = albumGridView.getChildAt(0).getTop();
            String tmp3 = albumName;
            String tmp4 = artistName;

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchAlbums.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", tmp3);
                intent.putExtra("tmp4", tmp4);
                intent.putExtra("intent_extra", "search_albums");
                intent.putExtra("search_query", searchQuery);
            }catch (Exception ex2){
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intent);

        }catch (Exception ex){
        }
    }
    /**
     * Artist version, passing the pressed artist's name.
     */
    public void openArtistMultiSelect(String artistName){
        try {
            int tmp1 = artistListView.getFirstVisiblePosition();
            int tmp2 = artistListView.getChildAt(0).getTop();
            String tmp3 = artistName;

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchArtists.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", tmp3);
                intent.putExtra("intent_extra", "search_artists");
                intent.putExtra("search_query", searchQuery);
            }catch (Exception ex2){
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex2){
            }
            startActivity(intent);

        }catch (Exception ex){
        }
    }
    public void addToQueue(long songId){
        try{
            musicService.addToQueueLast(songId);
        }catch (Exception ex){
        }
    }
    public void playSongNext(long songId){
        try{
            musicService.addToQueueNext(songId);
        }catch (Exception ex){
        }
    }
    /**
     * Same queue rules as songClicked, for an id chosen from the song menu.
     */
    public void playSong(long songId){
        try{
            if (musicService.getCurrentSongId() == songId){
                if (!musicService.isPlaying()){
                    musicService.resumePlayback();
                }
            }else{
                musicService.playSong(songId);
            }
            musicService.resetQueue2(musicService.toSongIdArray(musicService.getSortedSongs()));
            musicService.setQueueTitle("");
            musicService.setQueueType(getString(R.string.all_songs));
            musicService.setQueueModified(false);
            musicService.setQueueSelected(false);
        }catch (Exception ex){
        }
    }
    /**
     * Creates a playlist holding the given ids under a trimmed, non-empty name.
     */
    public void createPlaylistDialog(final ArrayList<Long> songIds){
        try{
            LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
            LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText txt = (EditText) layoutView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(layoutView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = txt.getText().toString().trim();
                            if (!(name.isEmpty())){
                                musicService.createPlaylistWithSongs(songIds, name);
                            }else{
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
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
        }catch (Exception gg){
        }
    }
    /**
     * Wraps the single id in a list so the same createPlaylistWithSongs call serves one song.
     */
    public void createPlaylistWithSong(final long songId){
        try{
            final ArrayList<Long> songIds = new ArrayList<>();
            songIds.add(songId);

            LayoutInflater inflater = LayoutInflater.from(ActivitySearch.this);
            LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText txt = (EditText) layoutView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(layoutView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = txt.getText().toString().trim();
                            if (!(name.isEmpty())){
                                musicService.createPlaylistWithSongs(songIds, name);
                            }else{
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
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
        }catch (Exception gg){
        }
    }
    /**
     * Artist counterpart of renameAlbum, with edit_type rename_artist.
     */
    public void renameArtist(String artistName){
        try {
            ArrayList<Long> selectedSongs = new ArrayList<>();
            ArrayList<Long> songIds = musicService.toSongIds(musicService.getArtistSongs(artistName));
            selectedSongs.addAll(songIds);

            if (selectedSongs.size() > 0){
                musicService.saveQueueSnapshot(selectedSongs);
                Intent intent = new Intent(ActivitySearch.this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_artist");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch (Exception ex2){
                }
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){
        }
    }
    /**
     * Same snapshot step as renameAlbum, but opens ActivityEditTags3 with edit_type change_cover.
     */
    public void changeAlbumCover(String albumName, String artistName){
        try {
            ArrayList<Long> selectedSongs = new ArrayList<>();
            ArrayList<Long> songIds = musicService.toSongIds(musicService.getAlbumSongs(albumName, artistName));
            selectedSongs.addAll(songIds);

            if (selectedSongs.size() > 0){
                musicService.saveQueueSnapshot(selectedSongs);
                Intent intent = new Intent(ActivitySearch.this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch (Exception ex2){
                }
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){
        }
    }
    /**
     * Linear scan returning the first album whose title equals name ignoring case, or null; only
     * the title is compared. reloadLibrary calls it up to twice per song, so grouping costs about
     * songs times albums comparisons.
     */
    public Album findAlbum(String name, String artist){
        Album album = null;
        for (int i = 0; i < allAlbums.size(); i++) {
            if (name.equalsIgnoreCase(allAlbums.get(i).getTitle())){
                return allAlbums.get(i);
            }
        }
        return album;
    }
    /**
     * Linear scan by name ignoring case; returns the first match or null.
     */
    public Artist findArtist(String name){
        Artist artist = null;
        for (int i = 0; i < allArtists.size(); i++) {
            if (name.equalsIgnoreCase(allArtists.get(i).getName())){
                return allArtists.get(i);
            }
        }
        return artist;
    }
    /**
     * Each playlist becomes an item in group 1 whose id is its index in getPlaylists() and whose
     * order follows it; a click other than make_playlist uses that id as the index. Example: the
     * third playlist gets id 2 and calls addSongToPlaylistAt(songId, 2). If listing fails, the
     * menu still shows with the make_playlist entry.
     */
    public void showAddToPlaylistMenu(final long songId, final View anchorView){
        try{
            PopupMenu popup = new PopupMenu(this, anchorView);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                for (int i = 0; i < musicService.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i+1, musicService.getPlaylists().get(i).getName());
                }
            }catch (Exception ex){
            }
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId() == R.id.make_playlist){
                            createPlaylistWithSong(songId);
                        }else{
                            addSongToPlaylistAt(songId, item.getItemId());
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception ex){
        }
    }
    /**
     * The playlist is looked up by index again at click time and passed by name; if the list
     * shrank meanwhile, get throws and nothing is added.
     */
    public void addSongToPlaylistAt(long songId, int playlistIndex){
        try{
            musicService.addSongToPlaylist(musicService.getPlaylists().get(playlistIndex).getName(), songId);
        }catch (Exception ex){
        }
    }
    public void addSongsToPlaylistAt(ArrayList<Long> songIds, int playlistIndex){
        try{
            musicService.addSongsToPlaylist(musicService.getPlaylists().get(playlistIndex).getName(), songIds);
        }catch (Exception ex){
        }
    }
    /**
     * Multi-song version of showAddToPlaylistMenu, with the same index-as-item-id rule.
     */
    public void showAddSongsToPlaylistMenu(final ArrayList<Long> songIds, final View anchorView){
        try{
            PopupMenu popup = new PopupMenu(this, anchorView);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                for (int i = 0; i < musicService.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i+1, musicService.getPlaylists().get(i).getName());
                }
            }catch (Exception ex){
            }
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId() == R.id.make_playlist){
                            createPlaylistDialog(songIds);
                        }else{
                            addSongsToPlaylistAt(songIds, item.getItemId());
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception ex){
        }
    }
    /**
     * Reads the row position and pixel offset from the intent of the screen that brought this one
     * back, then removes them so a later resume does not apply them again.
     */
    public void restoreScrollPosition(){
        try{
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("intent_extra");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            // Nothing is restored without a position, without tmp2 or without intent_extra.
            if (tmp1 == -1 || !hasTmp2){
                return;
            }
            if (tmp3 == null){
                return;
            }
            // Albums use setSelection with the row alone; artists and songs also restore the
            // offset, so tmp1 12 and tmp2 -40 put row 12 40 pixels above the list's top edge.
            if (tmp3.equalsIgnoreCase("multiselect_search_albums")) {
                albumGridView.setSelection(tmp1);
            }else if (tmp3.equalsIgnoreCase("multiselect_search_artists")) {
                artistListView.setSelectionFromTop(tmp1, tmp2);
            }else{
                songListView.setSelectionFromTop(tmp1, tmp2);
            }
        }catch (Exception ex){
        }
    }
    /**
     * Handles delete approvals: for 1236 and 1237 an OK result removes pendingDeleteIds from the
     * library and clears them, and 1237 also closes this screen; for 1239 the song in
     * pendingDeleteSongId is deleted through the resolver and removed. Any other result, such as a
     * cancel, leaves the library unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            //result of the system delete request
            if (requestCode == 1236) {
                if (resultCode == Activity.RESULT_OK) {
                    musicService.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (requestCode == 1237) {
                if (resultCode == Activity.RESULT_OK) {
                    musicService.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    finish();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (requestCode == 1239) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteSongId);
                    getContentResolver().delete(uri, null, null);

                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    musicService.removeSongFromLibrary(pendingDeleteSongId);
                    pendingDeleteSongId = 0;
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }catch (Exception e){
        }
    }

}
