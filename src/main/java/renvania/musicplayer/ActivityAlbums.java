/*
 * Shows a grid of album groups for either one artist or one playlist, chosen by the launching
 * intent, plus a bottom bar that mirrors playback in a bound MainService. onStart starts and binds
 * the service. When the binding arrives, the connection reads the intent extras and calls
 * loadAlbums. loadAlbums groups the Song list returned by service.n() into AlbumGroup entries,
 * sorts them, and filters them by artistName or by the playlist matching genreId. A 100 ms timer
 * posts to the main thread to poll the service, updating the play/pause icon, titles and artwork
 * only when they change. onResume reapplies the saved window background.
 */
package renvania.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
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

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class ActivityAlbums extends AppCompatActivity {
    GridView gridView;
    ArrayList<Song> songs;
    ArrayList<Playlist> playlists;
    ArrayList<AlbumGroup> albums;
    ArrayList<AlbumGroup> artistAlbums;
    ArrayList<AlbumGroup> filteredAlbums;
    /**
     * Holds the grid's scroll state, captured at the start of loadAlbums and restored at its end,
     * so a reload keeps the user's position.
     */
    Parcelable gridState;
    TextView headerText;
    String artistName;
    /**
     * -1 selects artist mode. Any other value selects the playlist whose a() equals it, both in
     * loadAlbums and in the header text.
     */
    long genreId;
    AlbumAdapter adapter;
    boolean serviceBound;
    /**
     * Starts at -1 and is compared with service.q() on every timer tick to detect a change of the
     * current song.
     */
    long currentSongId;
    MainService service;
    Intent serviceIntent;
    Intent intent;
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;
    ImageView albumArt;
    TextView songNameView;
    TextView artistNameView;
    TextView allSongsView;
    Bitmap bitmap;
    boolean artworkLoaded;
    boolean shuffleEnabled;
    Uri artUri;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    boolean playing;
    SharedPreferences mySettings;
    SharedPreferences.Editor settingsEditor;
    /**
     * 0 to 3 index wallpapers, -1 selects the custom image file on external storage, and any other
     * value falls back to wallpapers[0].
     */
    int themeIndex;
    int lastThemeIndex;
    int wallpaperIndex;
    boolean keepScreenOn;
    Playlist currentPlaylist;
    SharedPreferences themeSettings;
    String intentType;
    /**
     * Backgrounds indexed by themeIndex; its length bounds the range check in applyTheme.
     */
    int[] wallpapers = new int[] {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};

    /**
     * Sets defaults before onCreate runs. The -1 values for currentSongId and genreId are the
     * "none yet" and "artist mode" markers tested later.
     */
    public ActivityAlbums() {
        super();
        serviceBound = false;
        playing = false;
        shuffleEnabled = false;
        currentSongId = -1;
        artistName = "";
        themeIndex = 0;
        lastThemeIndex = 0;
        genreId = -1;
        gridState = null;
        artworkLoaded = false;
        wallpaperIndex = 0;
        keepScreenOn = false;
        intentType = "";
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyTheme(Activity activity) {
        // The bar colour and background calls sit behind an API 21 check. On older devices the
        // window is left as the layout theme made it.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.zeroColor));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.zeroColor));
            // The range check keeps the array index valid. For example, themeIndex 2 uses
            // wallpapers[2], while 4 falls to the last else.
            if((themeIndex >= 0) && (themeIndex < wallpapers.length)) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            }
            else if(themeIndex == -1) {
                // Custom wallpaper path. If the file is absent, nothing is set and the window
                // keeps whatever background it already had.
                File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/pro/customwall.png");
                if(imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            }
            else {
                // Reached for indexes such as 7 or -2, which are neither in range nor -1.
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        }
    }
    /**
     * Rebuilds the grid from the service's songs in stages. Each stage has its own try, so a
     * failure in one leaves the fields of the others as they were, such as songs still holding the
     * previous list.
     */
    public void loadAlbums() {
        try {
            // Captured before the adapter is replaced, because setAdapter resets the scroll
            // position.
            gridState = gridView.onSaveInstanceState();
        }catch(Exception e) {}
        try {
            songs = service.n();
            //sort songs by name
            Collections.sort(songs, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    String str1 = ((Song) arg0).b();
                    String str2 = ((Song) arg1).b();
                    // Uppercasing both keys makes the order case-insensitive, so "apple" sorts
                    // before "Banana" instead of after it.
                    return str1.toUpperCase().compareTo(str2.toUpperCase());
                }
            });
        }catch(Exception e) {}
        //now add albums
        try {
            // Groups by linear search. Each song joins the first group whose b() equals the song's
            // d() and whose c() equals the song's c(). Two songs with equal d() but different c()
            // therefore form two groups. The cost grows as songs × groups.
            albums = new ArrayList<AlbumGroup>();
            for(int i = 0; i < songs.size(); i++) {
                boolean albumFound = false;
                for(int j = 0; j < albums.size(); j++) {
                    if(songs.get(i).d().equals(albums.get(j).b()) && songs.get(i).c().equals(albums.get(j).c())) {
                        albumFound = true;
                        albums.get(j).a(songs.get(i));
                        break;
                    }
                }
                //if album not found, add the album
                if(!albumFound) {
                    // A new group takes the song's e(), d() and c(), and the song itself is then
                    // added through a(). Every group therefore holds at least one song.
                    AlbumGroup aGroup = new AlbumGroup(songs.get(i).e(), songs.get(i).d(), songs.get(i).c());
                    albums.add(aGroup);
                    albums.get(albums.size() - 1).a(songs.get(i));
                }
            }
            //sort albums by name now
            Collections.sort(albums, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    String str1 = ((AlbumGroup) arg0).b();
                    String str2 = ((AlbumGroup) arg1).b();
                    return str1.toUpperCase().compareTo(str2.toUpperCase());
                }
            });
        }catch(Exception e) {}
        // Playlist mode: only the playlist assignment is assigned on a match, so if no playlist
        // matches, currentPlaylist keeps its earlier value.
        if(genreId != -1) {
            //get current playlist first
            playlists = service.g();
            for(int i = 0; i < playlists.size(); i++) {
                if(genreId == playlists.get(i).a()) {
                    currentPlaylist = playlists.get(i);
                    break;
                }
            }
            //then get albums from the current playlist
            filteredAlbums = new ArrayList<AlbumGroup>();
            // Each group is scanned song by song. The group is added on its first song found in
            // the playlist, and hasAlbumNamed then stops its later matching songs from adding it
            // again.
            for(int i = 0; i < albums.size(); i++) {
                for(int j = 0; j < albums.get(i).d(); j++) {
                    if(isInPlaylist(albums.get(i).a(j).a()) && (hasAlbumNamed(albums.get(i).b()) == false)) {
                        filteredAlbums.add(albums.get(i));
                    }
                }
            }
        }
        else {
            //now load albums from that artist
            try {
                artistAlbums = new ArrayList<AlbumGroup>();
                for(int i = 0; i < albums.size(); i++) {
                    // Exact, case-sensitive match of the group's c() against the artist name taken
                    // from the intent.
                    if(albums.get(i).c().equals(artistName)) {
                        artistAlbums.add(albums.get(i));
                    }
                }
            }catch(Exception e) {}
        }
        try {
            if(genreId == -1) {
                // The adapter gets the list for the current mode, so genreId must already be set
                // before this runs, as the service connection does.
                adapter = new AlbumAdapter(ActivityAlbums.this, artistAlbums);
            }
            else {
                adapter = new AlbumAdapter(ActivityAlbums.this, filteredAlbums);
            }
            gridView.setAdapter(adapter);
        }catch(Exception e) {}
        try {
            String numberString = "";
            String string2 = "";
            if(genreId == -1) {
                numberString = Integer.toString(artistAlbums.size());
                if(artistAlbums.size() == 1) {
                    string2 = numberString + " " + getResources().getString(R.string.album);
                }
                else {
                    string2 = numberString + " " + getResources().getString(R.string.albums);
                }
                // The header shows the artist name here, and currentPlaylist.b() in playlist mode.
                headerText.setText(artistName);
            }
            else {
                numberString = Integer.toString(filteredAlbums.size());
                if(filteredAlbums.size() == 1) {
                    string2 = numberString + " " + getResources().getString(R.string.album);
                }
                else {
                    string2 = numberString + " " + getResources().getString(R.string.albums);
                }
                headerText.setText(currentPlaylist.b());
            }
        }catch(Exception e) {}
        //restore scrolling position
        try {
            // Restores the state captured at the top. If that capture failed, gridState still
            // holds the previous value or null.
            gridView.onRestoreInstanceState(gridState);
        }catch(Exception e) {}
    }
    /**
     * Linear scan of currentPlaylist.c(). The == against a Long element unboxes it, so values are
     * compared rather than object identity. If currentPlaylist is null, the exception is caught
     * and false is returned.
     */
    public boolean isInPlaylist(long songId) {
        boolean found = false;
        try {
            ArrayList<Long> songIds = currentPlaylist.c();
            for(int j = 0; j < songIds.size(); j++) {
                if(songId == songIds.get(j)) {
                    found = true;
                    break;
                }
            }
        }catch(Exception e) {}
        return found;
    }
    /**
     * Exact, case-sensitive comparison on b(). It returns false when filteredAlbums is null,
     * because the exception is caught.
     */
    public boolean hasAlbumNamed(String albumName) {
        boolean found = false;
        try {
            for(int i = 0; i < filteredAlbums.size(); i++) {
                if(filteredAlbums.get(i).b().equals(albumName)) {
                    found = true;
                    break;
                }
            }
        }catch(Exception e) {}
        return found;
    }
    /**
     * The clicked view must carry an AlbumHolder tag. Its h value is passed as the "albumid"
     * extra. Any other tag makes the cast fail, and the click is silently ignored.
     */
    public void albumclicked(View v) {
        try {
            AlbumHolder albumHolder = (AlbumHolder)v.getTag();
            long albumId = albumHolder.h;
            intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("albumid", albumId);
            startActivity(intent);
        }catch(Exception e) {}
    }
    public void allSongsClicked(View v) {
        try {
            // artistName is assigned only in the artist branch of the service connection, so in
            // playlist mode this click does nothing.
            if(artistName.equals("") == false) {
                intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
                intent.putExtra("artist", artistName);
                startActivity(intent);
            }
        }catch(Exception e) {}
    }
    /**
     * Does nothing until the service is bound. A nonzero service.aq() means a timer is running,
     * and its value is divided by 60000 for display with the minutes label. For example, 1,500,000
     * shows as 25, with integer division dropping any remainder.
     */
    public void showSleepTimer() {
        try {
            if(serviceBound) {
                if(service.aq() != 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbums.this);
                    alertDialog.setTitle(getResources().getString(R.string.timer_already_set));
                    alertDialog.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.aq() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes 0 to service.l() and then opens the prompt, so answering yes
                            // replaces the running timer rather than only cancelling it.
                            service.l(0);
                            promptSleepTimer();
                            dialog.cancel();
                        }
                    });
                    alertDialog.setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alertDialog.show();
                }
                else {
                    promptSleepTimer();
                }
            }
        }catch(Exception e) {}
    }
    public void backClicked(View view) {
        finish();
    }
    public void bottomClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e) {}
            startActivity(intent);
        }catch(Exception e) {}
    }
    /**
     * Asks for minutes in a numeric field. Accepted values, 1 to 600, are passed to service.l()
     * multiplied by 60000. For example, 45 becomes 2,700,000.
     */
    public void promptSleepTimer() {
        try {
            final EditText input = new EditText(ActivityAlbums.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(params);
            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }catch(Exception e) {}
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbums.this);
            alertDialog.setTitle(getResources().getString(R.string.sleep_timer_minutes));
            alertDialog.setView(input);
            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            long number = 0;
                            try {
                                // If parsing fails, for instance on an empty field, number stays
                                // 0. The range toast is then skipped and nothing is set.
                                number = Long.parseLong(input.getText().toString());
                                if(number < 1 || number > 600) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception e) {}
                            // This check is separate from the toast so that both out-of-range and
                            // unparsable input skip setting the timer.
                            if(number > 0 && number <= 600) {
                                if(serviceBound) {
                                    service.l(number * 60000);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(number) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.cancel();
                        }
                    });
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        }catch(Exception e) {}
    }
    /**
     * Rereads "theme" on every resume, so a theme chosen on another screen takes effect when the
     * user returns here.
     */
    public void loadTheme() {
        try {
            themeIndex = themeSettings.getInt("theme", 0);
            if(themeIndex == -1) {
                File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/pro/customwall.png");
                if(imgFile.exists()){
                    BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                }
            }
            applyTheme(this);
            if(lastThemeIndex != themeIndex) {
                lastThemeIndex = themeIndex;
            }
        }catch(Exception e) {}
    }
    /**
     * On connect, the service is taken from the binder, the intent extras set the mode, and
     * loadAlbums runs. serviceBound becomes true only after loadAlbums has finished.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder mBinder) {
            //we have bound to the service, so cast the IBinder and get instance
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) mBinder;
                service = binder.a();
            }catch(Exception e) {}
            try {
                // An "intentextra" of "artist" selects artist mode and shows the all-songs view.
                // Any other value reads "genreid", defaulting to -1, and hides that view.
                intentType = getIntent().getStringExtra("intentextra");
                if(intentType.equals("artist")) {
                    artistName = getIntent().getStringExtra("artist");
                    allSongsView.setVisibility(View.VISIBLE);
                }
                else {
                    genreId = getIntent().getLongExtra("genreid", -1);
                    allSongsView.setVisibility(View.GONE);
                }
            }catch(Exception e) {}
            loadAlbums();
            //mark our service bound
            serviceBound = true;
        }
        // The system calls this only when the connection is lost unexpectedly. A normal unbind
        // clears the flag in onStop instead.
        public void onServiceDisconnected(ComponentName arg0) {
            //mark our service unbound
            serviceBound = false;
        }
    };
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        try {
            // This initial value is equal to the string compared against in the timer's artwork
            // step.
            artUri = Uri.parse("one://one");
        }catch(Exception e) {}
        rootLayout = (LinearLayout)findViewById(R.id.root);
        backImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        gridView = (GridView)findViewById(R.id.grid);

        //read previous settings
        try {
            // Mode 0 is Context.MODE_PRIVATE. lastThemeIndex starts equal to themeIndex so that
            // the first loadTheme sees no change.
            themeSettings = getApplicationContext().getSharedPreferences("themesettings", 0);
            themeIndex = themeSettings.getInt("theme", 0);
            lastThemeIndex = themeIndex;
            mySettings = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = mySettings.edit();
            keepScreenOn = mySettings.getBoolean("keepscreenon", false);
        }catch(Exception e) {}

        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if(serviceBound) {
                        //get service to play previous track
                        service.x();
                    }
                }catch(Exception e) {}
            }
        });
        // The icon and the flag flip at once, before the service reports anything. The timer task
        // later resyncs both with service.w() if they differ.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if(serviceBound) {
                        if(playing) {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.play_selector);
                            //get service to pause playback
                            service.k();
                        }
                        else {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pause_selector);
                            //get service to start playing
                            service.j();
                        }
                    }
                }catch(Exception e) {}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if(serviceBound) {
                        //get service to play next track
                        service.m();
                    }
                }catch(Exception e) {}
            }
        });
        dotsButton = (ImageView)findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(ActivityAlbums.this, v);
                    getMenuInflater().inflate(R.menu.menu_main_3, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if(item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimer();
                                }
                                else if(item.getItemId() == R.id.equalizer) {
                                    // When service.ag() returns 2, the system audio-effect panel
                                    // is opened, and only if some activity resolves the intent.
                                    // Otherwise, the in-app equalizer screen is opened.
                                    if(service.ag() == 2) {
                                        intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        if(intent.resolveActivity(getPackageManager()) == null) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        startActivity(intent);
                                    }
                                    else {
                                        intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
                                        startActivity(intent);
                                    }
                                }
                                else if(item.getItemId() == R.id.settings) {
                                    intent = new Intent(getApplicationContext(), ActivitySettings.class);
                                    startActivity(intent);
                                }
                                else if(item.getItemId() == R.id.search) {
                                    intent = new Intent(getApplicationContext(), ActivitySearch.class);
                                    startActivity(intent);
                                }
                            }catch(Exception e) {}
                            // Returns false for every item, including the handled ones.
                            return false;
                        }
                    });
                }catch(Exception e) {}
            }
        });
        headerText = (TextView)findViewById(R.id.headertxt);
        albumArt = (ImageView)findViewById(R.id.albumart);
        songNameView = (TextView)findViewById(R.id.songname);
        artistNameView = (TextView)findViewById(R.id.artistname);
        allSongsView = (TextView)findViewById(R.id.all_songs);
        try {
            // The selected state is what lets TextViews with marquee ellipsizing scroll their
            // text.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
            headerText.setSelected(true);
        }catch(Exception e) {}

        // Timer runs its task on a background thread. The Handler created here is bound to the
        // main thread, so the posted Runnable can safely update the views.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if(serviceBound) {
                            try {
                                // The icon is changed only when the service's state differs from
                                // the cached flag, which also corrects the optimistic toggle made
                                // by the play/pause button.
                                if(playing != service.w()) {
                                    playing = service.w();
                                    if(playing) {
                                        playPauseButton.setImageResource(R.drawable.pause_selector);
                                    }
                                    else {
                                        playPauseButton.setImageResource(R.drawable.play_selector);
                                    }
                                }
                            }catch(Exception e) {}

                            try {
                                // Text and artwork are reloaded only when the song id or the art
                                // URI changes. While the same song plays, the ten ticks a second
                                // do no decoding.
                                if((currentSongId != service.q()) || (!artUri.toString().equals(service.P().toString()))) {
                                    artworkLoaded = false;
                                    currentSongId = service.q();
                                    artUri = service.P();
                                    shuffleEnabled = service.R();
                                    songNameView.setText(service.s());

                                    artistNameView.setText(service.u());
                                    // The art URI is handled by scheme: "content" is read through
                                    // the album-art provider using service.Q(), "file" is read
                                    // from embedded metadata, and any other scheme gets the
                                    // default image.
                                    if(artUri.toString().equals("one://one") == false) {
                                        if(artUri.getScheme().equals("content")) {
                                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // An inSampleSize of 2 halves each dimension, so a
                                            // 600×600 image decodes to 300×300, a quarter of the
                                            // memory.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.Q());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                bitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                //use default artwork
                                                bitmap = null;
                                            }
                                            if(bitmap != null) {
                                                albumArt.setImageBitmap(bitmap);
                                            }
                                            else {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            }
                                        }
                                        else if(artUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            // If the file has no embedded picture, art is null.
                                            // art.length then throws, and the catch falls back to
                                            // the default artwork.
                                            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                                            try {
                                                metaRetriver.setDataSource(artUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            byte[] art = metaRetriver.getEmbeddedPicture();
                                            metaRetriver.release();
                                            try {
                                                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception e) {
                                                //use default artwork
                                                bitmap = null;
                                            }
                                            if(bitmap != null) {
                                                albumArt.setImageBitmap(bitmap);
                                            }
                                            else {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            }
                                        }
                                        else {
                                            //unknown scheme, use default artwork
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                        }
                                    }
                                    else {
                                        // When the art URI equals the initial string, artwork is
                                        // looked up in the provider by service.p() rather than
                                        // service.Q().
                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.p());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            bitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            //use default artwork
                                            bitmap = null;
                                        }
                                        if(bitmap != null) {
                                            albumArt.setImageBitmap(bitmap);
                                        }
                                        else {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                        }
                                    }
                                }
                            }catch(Exception e) {}
                        }
                    }
                });
            }
        };
        // The first run is after 10 ms, then the task repeats every 100 ms.
        timer.schedule(timerTask, 10, 100);
    }
    @Override
    public void onDestroy() {
        try {
            // Stops the polling, so no further Runnables are posted after the activity is
            // destroyed.
            timer.cancel();
        }catch(Exception e) {}
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, so the background is set before the activity
        // resumes.
        loadTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        // On API 26 and up, startForegroundService is used. Binding happens only when not already
        // bound, which avoids a second connection.
        super.onStart();
        try {
            serviceIntent = new Intent(ActivityAlbums.this, MainService.class);
            if(Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            }
            else {
                startService(serviceIntent);
            }
            if(!serviceBound) {
                //bind service so we can communicate with the service
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }catch(Exception e) {}
    }
    /**
     * Unbinding clears serviceBound so the next onStart binds again. The timer keeps running
     * meanwhile, but its task does nothing while unbound.
     */
    @Override
    public void onStop() {
        try {
            if(serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch(Exception e) {}
        super.onStop();
    }
    /**
     * REORDER_TO_FRONT brings an existing queue screen forward instead of stacking a new one.
     */
    public void queueClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e) {}
            startActivity(intent);
        }catch(Exception e) {}
    }
    /**
     * service.a() runs only when bound, but loadAlbums runs either way and then reads the service
     * field it already holds.
     */
    public void refreshClicked(View view) {
        try {
            if(serviceBound) {
                service.a();
            }
            loadAlbums();
        }catch(Exception e) {}
    }
    /**
     * Like queueClicked, an existing search screen is reordered to the front rather than
     * recreated.
     */
    public void searchClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e) {}
            startActivity(intent);
        }catch(Exception e) {}
    }
}
