/*
 * Shows the songs of one album as a list the user taps to build a selection, then plays, queues,
 * favorites, adds to a playlist, shares or deletes the selected songs through the bound
 * MainService. onStart starts and binds the service, and onServiceConnected reads the album id
 * from the launching intent, shows the album art, builds the album's song list from the service's
 * full library, and restores the scroll position and one preselected id. The selection lives in
 * selectedIds, which the row tap handler, both menus and pruneSelection share. A timer posts a
 * refresh to the main thread every 100 ms, and it mirrors the service's play state, title, artist
 * and art in the bottom bar.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class MultiSelectAlbumSongs extends AppCompatActivity {

    ImageView backImage;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    AlbumSongAdapter songAdapter;
    TextView headerText;
    SharedPreferences themePrefs;
    /**
     * Last theme read from themesettings. Values 0 to 2 index themeBackgrounds, -1 selects the
     * custom wallpaper file, and any other value falls back to the first background.
     */
    int themeIndex = 0;
    LayoutInflater inflater;
    /**
     * Inflated without a parent and given to the pager as its only page; its adapter is attached
     * in loadAlbumSongs.
     */
    ListView listView;

    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    ImageView prevButton,dotsButton,playPauseButton,nextButton,albumArtView;
    TextView songNameText,artistNameText;
    boolean artLoaded=false;

    int placeholder=0;
    String sourceName="songs";

    /**
     * Holds the current song id reported by the service at the last change. Each tick compares it
     * with the service to detect a track change.
     */
    long currentAlbumId=-1;
    Bitmap albumBitmap;
    Uri currentUri;
    int[] themeBackgrounds={R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
    boolean keepScreenOn=false;
    /**
     * Song ids in the order the user selected them. The action methods copy this order into the
     * queue, playlist or share list. It is created in onCreate, so it exists before the service
     * connects.
     */
    ArrayList<Long> selectedIds;
    /**
     * Taken from the launching intent's albumid extra, and -1 when the extra is absent. It picks
     * the header art and the album name.
     */
    long albumId=0;
    ArrayList<Song> allSongs;
    /**
     * Songs of the chosen album, sorted by track number. The list adapter, select-all, isInAlbum
     * and the track count all read it.
     */
    ArrayList<Song> albumSongs;
    ViewPager viewPager;
    AlbumPagerAdapter pagerAdapter;
    ImageView miniArtView;
    TextView artistText,albumText,trackCountText;
    String albumName="",artistName="";
    MainService service;
    Intent serviceIntent,activityIntent;
    /**
     * Set true only at the end of onServiceConnected, after the list is built, so the buttons and
     * the refresh task ignore the service until setup is done. onStop and onServiceDisconnected
     * clear it.
     */
    boolean serviceBound=false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs the setup that needs the service, in this order: take the service from the binder,
        // read the album id, show the album art, build the song list, then restore scroll and
        // selection. loadAlbumSongs must come before the restore step, because setSelectionFromTop
        // and notifyDataSetChanged act on the adapter it creates.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            } catch (Exception e){ }
            // load source name
            try {
                Intent intent=getIntent();
                sourceName=intent.getStringExtra("intentextra");
                albumId=intent.getLongExtra("albumid",-1);
            } catch (Exception e){ }
            try{
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                ContentResolver res = getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 1 decodes the header art at full size, unlike the factor 2 used for
                // the bottom-bar art.
                options.inSampleSize=1;
                InputStream in = null;
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                Bitmap bitmap=null;
                try {
                    in = res.openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }catch(Exception e){
                    bitmap=null;
                }
                if(bitmap!=null){
                    miniArtView.setImageDrawable(ArtUtils.bitmapToDrawable(bitmap,getApplicationContext()));
                }else{
                    miniArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
                }
            } catch (Exception e){ }
            loadAlbumSongs();
            // set ui
            try {
                Intent intent = getIntent();
                // tmp1 and tmp2 are the list position and the pixel offset from the top, passed to
                // setSelectionFromTop to restore the scroll. When tmp3 is nonzero and not yet
                // selected, that id is added to the selection, so the screen can open with the
                // long-pressed song already marked.
                int index1 = intent.getIntExtra("tmp1", 0);
                int index2 = intent.getIntExtra("tmp2", 0);
                long iid = intent.getLongExtra("tmp3", 0);

                listView.setSelectionFromTop(index1, index2);
                if (iid != 0 && !isSelected(iid)) {
                    selectedIds.add(iid);
                }
                songAdapter.notifyDataSetChanged();
                // The header shows the selection count, so it must be rewritten after any change
                // to selectedIds.
                headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
            } catch (Exception e){ }


            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }};
    TimerTask refreshTask;
    Timer timer;
    Handler handler;
    /**
     * Play state last shown on the button. The refresh task resyncs it from the service, so a
     * guess made by a tap is corrected within one tick.
     */
    boolean isPlaying=false;
    boolean keepState=false;

    /**
     * Flips only in toggleSelectAll. It sets the title of the menu's first item and the direction
     * of the next toggle.
     */
    boolean allSelected=false;

    /**
     * Builds the views, reads the preferences, wires the player buttons and the dots menu, and
     * starts the 100 ms refresh timer. The song list itself waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_album_songs);
        try {
            currentUri = Uri.parse("one://one");
        } catch (Exception e){ }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list is inflated here but only enters the window when the pager instantiates its
        // single page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        // VIEWPAGER & PAGERADAPTER
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new CustomPageTransformer());
        pagerAdapter = new MultiSelectAlbumSongs.AlbumPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // PUT PREFERENCES
        try {
            // SETTINGS
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // The keepscreenon setting from mysettings decides whether the window keeps the screen
            // awake while this screen is shown.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e){ }
        try {
            if(keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e){ }
        // INIT ARRAYS
        try {
            selectedIds = new ArrayList<Long>();
        } catch (Exception e){ }

        // PUT UI
        albumArtView = (ImageView) findViewById(R.id.albumart);
        headerText = (TextView) findViewById(R.id.headertxt);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        // Starts at zero; onServiceConnected and the selection methods rewrite it with the real
        // count.
        headerText.setText(getResources().getString(R.string.selected) + " : 0");

        miniArtView = (ImageView) findViewById(R.id.img1);
        artistText = (TextView) findViewById(R.id.this_artist_txt);
        albumText = (TextView) findViewById(R.id.this_album_txt);
        trackCountText = (TextView) findViewById(R.id.tracks_txt);
        // SELECT (FOR MARQUEE)
        try {
            // A TextView set to marquee ellipsizing scrolls only while selected, so these calls
            // start the scrolling of long titles and names.
            songNameText.setSelected(true);
            artistNameText.setSelected(true);

            artistText.setSelected(true);
        } catch (Exception e){ }
        // BUTTONS
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }
                } catch (Exception e){ }
            }
        });
        // Flips the local state and icon first, then tells the service. If the service ends up in
        // the other state, the refresh task resets both on its next tick.
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        if(isPlaying){
                            isPlaying=false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        }else{
                            isPlaying=true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.play();
                        }
                    }
                } catch (Exception e){ }
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e){ }
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        // Opens the same menu as openMenu: popupmenu6 with the two remove items dropped and item 0
        // titled for the current select-all state. v is final so that the playlist chooser can
        // anchor to the same button.
        dotsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    PopupMenu popup = new PopupMenu(MultiSelectAlbumSongs.this, v);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu6, popup.getMenu());

                    try {
                        if(allSelected) {
                            popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                        } else {
                            popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                        }
                        popup.getMenu().removeItem(R.id.removefromfav);
                        popup.getMenu().removeItem(R.id.removefromplaylist);
                    } catch (Exception e){ }
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if(item.getItemId() == R.id.selectall) {
                                    toggleSelectAll();
                                } else if(item.getItemId() == R.id.playselected) {
                                    playSelected();
                                } else if(item.getItemId() == R.id.playnext) {
                                    playSelectedNext();
                                } else if(item.getItemId() == R.id.addtoqueue) {
                                    addSelectedToQueue();
                                } else if(item.getItemId() == R.id.addtofav) {
                                    addSelectedToFavorites();
                                } else if(item.getItemId() == R.id.addtoplaylist) {
                                    openPlaylistChooser(v);
                                } else if(item.getItemId() == R.id.share) {
                                    shareSelected();
                                } else if(item.getItemId() == R.id.delete) {
                                    confirmDelete();
                                }
                            } catch (Exception e){ }
                            // Returning false leaves the click unconsumed. The chosen action has
                            // already run by then.
                            return false;
                        }
                    });
                } catch (Exception e){ }
            }
        });
        // TIMERS
        timer = new Timer();
        handler = new Handler();
        // The timer thread wakes every 100 ms and posts the work to handler. The handler was
        // created on the main thread in onCreate, so every view update below runs there.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(serviceBound) {
                            // CHECK PLAY STATE
                            try {
                                // The icon changes only when the service's state differs from the
                                // last one seen, so steady playback causes no redraws.
                                if(isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if(isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e){ }
                            // IF SONG CHANGED
                            try {
                                // A track counts as changed when either the song id or the URI
                                // differs from the last one seen, which also catches a new URI
                                // that keeps the same id.
                                if (currentAlbumId != service.getCurrentSongId() || !(currentUri.toString().equals(service.getCurrentUri().toString()))) {
                                    artLoaded = false;
                                    currentAlbumId = service.getCurrentSongId();
                                    currentUri=service.getCurrentUri();
                                    keepState=service.getKeepState();
                                    // SET TITLE
                                    songNameText.setText(service.getSongTitle());
                                    // SET ARTIST
                                    artistNameText.setText(service.getSongArtist());
                                    // LOAD ALBUM ART
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 halves each side, so 600x600 art
                                            // decodes to 300x300, a quarter of the pixels, for the
                                            // small bottom-bar image.
                                            options.inSampleSize = 2;
                                            InputStream in = null;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());
                                            try {
                                                in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if(albumBitmap!=null){
                                                albumArtView.setImageDrawable(ArtUtils.bitmapToDrawable(albumBitmap,getApplicationContext()));
                                            }else{
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture gives null when there is no
                                            // picture or the source could not be set. data.length
                                            // then throws, and the catch falls back to the default
                                            // art.
                                            byte[] data = retriever.getEmbeddedPicture();
                                            try {
                                                retriever.release();
                                            } catch (Exception e) {
                                            }
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if(albumBitmap!=null){
                                                albumArtView.setImageDrawable(ArtUtils.bitmapToDrawable(albumBitmap,getApplicationContext()));
                                            }else{
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        InputStream in = null;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        try {
                                            in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }catch(Exception e){
                                            albumBitmap=null;
                                        }
                                        if(albumBitmap!=null){
                                            albumArtView.setImageDrawable(ArtUtils.bitmapToDrawable(albumBitmap,getApplicationContext()));
                                        }else{
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    }
                                }
                            } catch (Exception e){ }
                        }
                    }
                });
            }
        };
        // No initial delay, so the bottom bar fills on the first tick after the service binds.
        timer.schedule(refreshTask, 0, 100);
    }

    /**
     * Cancelling the timer stops further ticks; runnables already posted to the handler can still
     * run once.
     */
    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e){ }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            overridePendingTransition(0,0);
        } catch (Exception e){ }
    }

    @Override
    public void onResume() {
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // START SERVICE
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch(Exception e){ }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch(Exception e){ }
        super.onStop();
    }

    public void backClicked(View v) {
        finish();
    }

    public void bottomClicked(View v) {
        try {
            openPlayer();
        } catch (Exception e){ }
    }

    /**
     * A one-page adapter whose only page is listView. instantiateItem inserts it at index 0,
     * destroyItem removes it, and a page matches its object by identity.
     */
    public class AlbumPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 1;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = createPageView(position);
            container.addView(v, 0);
            return v;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View)object;
        }
        public View createPageView(int position) {
            return getPage(position);
        }
    }

    /**
     * Returns listView for every position; the adapter's count of 1 means only position 0 is
     * requested.
     */
    public View getPage(int position) {
        View v = listView;
        if(position==0) {
            v = listView;
        }
        return v;
    }

    /**
     * Rebuilds albumSongs from the service's whole library, prunes the selection, replaces the
     * adapter and rewrites the album, artist and track count texts. It runs on connect and from
     * refreshClicked.
     */
    public void loadAlbumSongs() {
        try {
            allSongs = service.getAllSongs();
            // Sorting the whole library by uppercase title first matters because Collections.sort
            // is stable. Songs of the album with equal track numbers therefore keep title order
            // after the track sort below.
            Collections.sort(allSongs, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Song song1 = (Song) o1;
                    Song song2 = (Song) o2;
                    return song1.getTitle().toUpperCase().compareTo(song2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e){ }

        // FIND ALBUMNAME
        try {
            // The first song whose album id matches supplies the album name and artist. If none
            // matches, both stay as they were, initially empty strings.
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getAlbumId() == albumId) {
                    albumName=allSongs.get(i).getAlbum();
                    artistName=allSongs.get(i).getArtist();
                    break;
                }
            }
        } catch (Exception e){ }
        // FORM ALBUM SONGS
        try {
            // Membership is by album name, not id. Any song whose album name equals albumName is
            // included, even one from another album id with the same name.
            albumSongs = new ArrayList<Song>();
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getAlbum().equals(albumName)) {
                    albumSongs.add(allSongs.get(i));
                }
            }
            Collections.sort(albumSongs, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Song song1 = (Song) o1;
                    Song song2 = (Song) o2;
                    // Ascending track order; for example, track 3 against track 5 gives -2, so 3
                    // comes first.
                    return (song1.getTrack() - song2.getTrack());
                }
            });
        } catch (Exception e){ }
        // PRUNE SELECTION
        pruneSelection();
        // SET ADAPTER
        try {
            songAdapter = new AlbumSongAdapter(MultiSelectAlbumSongs.this, albumSongs);
            listView.setAdapter(songAdapter);
        } catch (Exception e){ }
        try {
            String trackTxt = Integer.toString(albumSongs.size());
            // Count 1 takes the singular string; every other count, 0 included, takes the plural.
            if(albumSongs.size()==1) {
                trackTxt += " " + getResources().getString(R.string.song);
            } else {
                trackTxt += " " + getResources().getString(R.string.songs);
            }
            albumText.setText(albumName);
            artistText.setText(artistName);
            trackCountText.setText(trackTxt);
        } catch (Exception e){ }
    }

    /**
     * Both branches clear the selection first, so select-all never duplicates ids that were
     * already tapped. It then leaves the selection in the album's track order.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                // DESELECT ALL
                selectedIds.clear();
                songAdapter.notifyDataSetChanged();
                allSelected = false;
            } else {
                // SELECT ALL
                selectedIds.clear();
                for (int i = 0; i < albumSongs.size(); i++) {
                    selectedIds.add(albumSongs.get(i).getId());
                }
                songAdapter.notifyDataSetChanged();
                allSelected = true;
            }
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        } catch (Exception e){ }
    }

    /**
     * Replaces the queue with the selection in tap order. Shuffle is turned off, and the queue
     * position is set to 0 with the current song as the first id before setQueue, then the screen
     * closes. For example, taps on ids 12, 7 and 30 give the queue 12, 7, 30 with 12 current.
     */
    public void playSelected() {
        try {
            if (selectedIds.size() > 0) {
                long[] toPlayIds = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    toPlayIds[i] = selectedIds.get(i);
                }
                service.setShuffle(false);
                service.setQueuePosition(0);
                service.setCurrentSongId(toPlayIds[0]);
                service.setQueue(toPlayIds);
                service.setQueueName(getString(R.string.custom));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Row tap handler. The row's tag is a FolderHolder whose songId is toggled in selectedIds, and
     * the row's root background becomes a white tint at alpha 32 when selected or transparent when
     * not.
     */
    public void multiselect(View v) {
        try {
            if (isSelected(((FolderHolder) v.getTag()).songId)) {
                selectedIds.remove(((FolderHolder) v.getTag()).songId);
                ((LinearLayout)v.findViewById(R.id.root)).setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else {
                selectedIds.add(((FolderHolder) v.getTag()).songId);
                ((LinearLayout)v.findViewById(R.id.root)).setBackgroundColor(Color.argb(32, 255, 255, 255));
            }
            // set header
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        } catch (Exception e){ }
    }

    /**
     * A linear scan that compares the long against each unboxed entry, so a missing id costs a
     * pass over the whole selection.
     */
    public boolean isSelected(long iid) {
        try {
            for (int i = 0; i < selectedIds.size(); i++) {
                if (iid == selectedIds.get(i)) {
                    return true;
                }
            }
        } catch (Exception e){ }
        return false;
    }

    /**
     * Sends the selection in tap order to the end of the service's queue, then closes the screen;
     * an empty selection only shows a toast.
     */
    public void addSelectedToQueue() {
        try {
            if (selectedIds.size() > 0) {
                long[] toPlayIds = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    toPlayIds[i] = selectedIds.get(i);
                }
                service.addToQueue(toPlayIds);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Like addSelectedToQueue, but the service inserts the ids after the current song.
     */
    public void playSelectedNext() {
        try {
            if (selectedIds.size() > 0) {
                long[] toPlayIds = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    toPlayIds[i] = selectedIds.get(i);
                }
                service.addAfterCurrent(toPlayIds);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Builds the same menu and dispatch as the dots button, anchored to whichever view was passed
     * in.
     */
    public void openMenu(final View v) {
        try {
            PopupMenu popup = new PopupMenu(MultiSelectAlbumSongs.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu6, popup.getMenu());

            // REMOVE OPTIONS
            try {
                if(allSelected) {
                    popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                } else {
                    popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                }
                popup.getMenu().removeItem(R.id.removefromfav);
                popup.getMenu().removeItem(R.id.removefromplaylist);
            } catch (Exception e){ }
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.selectall) {
                            toggleSelectAll();
                        } else if(item.getItemId() == R.id.playselected) {
                            playSelected();
                        } else if(item.getItemId() == R.id.playnext) {
                            playSelectedNext();
                        } else if(item.getItemId() == R.id.addtoqueue) {
                            addSelectedToQueue();
                        } else if(item.getItemId() == R.id.addtofav) {
                            addSelectedToFavorites();
                        } else if(item.getItemId() == R.id.addtoplaylist) {
                            openPlaylistChooser(v);
                        } else if(item.getItemId() == R.id.share) {
                            shareSelected();
                        } else if(item.getItemId() == R.id.delete) {
                            confirmDelete();
                        }
                    } catch (Exception e){ }
                    return false;
                }
            });
        } catch (Exception e){ }
    }

    /**
     * popupmenu7 holds the create-playlist item. Each playlist is appended in group 1 with its
     * list index as item id, so a click's id maps back to the same index in service.getPlaylists()
     * in addToPlaylist. With an empty selection no menu opens.
     */
    public void openPlaylistChooser(View v) {
        try {
            if(selectedIds.size()>0) {
                PopupMenu popup = new PopupMenu(MultiSelectAlbumSongs.this, v);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.popupmenu7, popup.getMenu());

                // ADD PLAYLIST TO MENU FROM SERVICE
                try {
                    if (serviceBound) {
                        for (int i = 0; i < service.getPlaylists().size(); i++) {
                            // For example, the playlist at index 0 gets item id 0 and order 1, and
                            // the one at index 2 gets id 2 and order 3.
                            popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + ((Playlist) service.getPlaylists().get(i)).getName());
                        }
                    }
                } catch (Exception e){ }
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // Any id other than makeplaylist is treated as a playlist index.
                            if (item.getItemId() == R.id.makeplaylist) {
                                showNewPlaylistDialog();
                            } else {
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception e){ }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Passes the selection list itself to the service, then closes the screen.
     */
    public void addSelectedToFavorites() {
        try {
            if (selectedIds.size() > 0) {
                service.addToFavorites(selectedIds);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * position is an index into the service's current playlist list, read again at click time.
     */
    public void addToPlaylist(int position) {
        try {
            service.addToPlaylist(selectedIds, ((Playlist) service.getPlaylists().get(position)).getId());
            finish();
        } catch (Exception e){ }
    }

    public void shareSelected() {
        try {
            if (selectedIds.size() > 0) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Deletion runs only after OK, and only if the service is still bound when OK is pressed. Both
     * buttons close the dialog.
     */
    public void confirmDelete() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiSelectAlbumSongs.this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.delete_songs));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (serviceBound) {
                            deleteSelected();
                        }
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){ }
    }

    /**
     * Asks the service to reload songs, playlists and favorites, then rebuilds the album list so
     * that deleted or new tracks show. loadAlbumSongs also prunes the selection.
     */
    public void refreshClicked(View v) {
        try {
            if(serviceBound) {
                service.reloadSongs();
                service.reloadPlaylists();
                service.reloadFavorites();
            }
            loadAlbumSongs();
        } catch (Exception e){ }
    }

    /**
     * Hands the whole selection to the service for deletion and closes the screen.
     */
    public void deleteSelected() {
        try {
            service.deleteSongs(selectedIds);
            finish();
        } catch (Exception e){ }
    }

    /**
     * REORDER_TO_FRONT brings an existing search screen forward instead of stacking a new one, and
     * NO_ANIMATION skips the transition.
     */
    public void searchClicked(View v) {
        try {
            activityIntent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e){ }
            startActivity(activityIntent);
        } catch (Exception e){ }
    }

    /**
     * An empty name or an unbound service creates nothing; in every case OK only closes the
     * dialog. On success the new playlist is made from the selection and the screen closes.
     */
    public void showNewPlaylistDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiSelectAlbumSongs.this);
            final EditText input = new EditText(MultiSelectAlbumSongs.this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            alertDialogBuilder.setTitle(getResources().getString(R.string.create_playlist));
            alertDialogBuilder.setView(input);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String enteredName = input.getText().toString();
                    if (serviceBound && !(enteredName.equals(""))) {
                        service.createPlaylist(selectedIds, enteredName);
                        finish();
                    }
                    dialog.cancel();
                }
            });
            // set negative button
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception e){ }
    }

    /**
     * Matches by song id against albumSongs, and returns false while that list is missing.
     */
    public boolean isInAlbum(long id) {
        try {
            for (int i = 0; i < albumSongs.size(); i++) {
                if (id == albumSongs.get(i).getId()) {
                    return true;
                }
            }
        } catch (Exception e){ }
        return false;
    }

    /**
     * The index advances only when an entry is kept, because removal shifts the next entry into
     * position i. For example, [5, 9, 7] with 9 not in the album checks 5, removes 9, then checks
     * 7 at the same index.
     */
    public void pruneSelection() {
        try {
            int i = 0;
            while (i < selectedIds.size()) {
                if (!isInAlbum(selectedIds.get(i))) {
                    selectedIds.remove(i);
                } else {
                    i++;
                }
            }
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        } catch (Exception e){ }
    }

    /**
     * Opens the player screen, reusing an existing instance through REORDER_TO_FRONT.
     */
    public void openPlayer() {
        try {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e){ }
            startActivity(activityIntent);
        } catch (Exception e){ }
    }

    /**
     * Sets the background from the theme preference and gives the header and bottom bars the same
     * translucent color in every case.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                backImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if (themeIndex == -1) {
                // The custom wallpaper is read from a fixed file under external storage. If the
                // file is missing, the background image is left unchanged.
                File myimg = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (myimg.exists()) {
                    Bitmap bmap = BitmapFactory.decodeFile(myimg.getAbsolutePath());
                    BitmapDrawable bdrawable = new BitmapDrawable(bmap);
                    backImage.setImageDrawable(bdrawable);
                }
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {
                backImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        } catch (Exception e){ }
    }
}
