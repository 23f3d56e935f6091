/*
 * Shows the songs of one genre on a two-page pager, a song list and an album grid built from those
 * songs, and sends playback, queue, playlist, sharing, tag-editing and delete actions to a bound
 * MainService. onResume starts and binds the service once. onServiceConnected then reads the genre
 * from the intent and calls reloadData, which the sort dialog, library reloads and selection
 * callbacks also come back to. A 200 ms timer polls the service and refreshes the bottom player
 * bar. Deletes either go through a system delete request answered in onActivityResult, or through
 * a confirmation dialog and a worker thread that posts its result back through a Handler.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.UriLoaderThread;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

public class ActivityGenreSongs extends LocaleActivity implements VisibilityListener, SelectionListener
{
    /**
     * Set in onServiceConnected and used by nearly every action. Until then it is null, and the
     * surrounding try blocks swallow the resulting exceptions, so taps before binding do nothing.
     */
    MainService service;
    boolean bound = false;
    /**
     * Makes onResume start and bind the service only once per instance. onDestroy clears it when
     * it unbinds.
     */
    boolean bindRequested = false;

    /**
     * The timer thread runs timerTask every 200 ms, and the task hops onto the main thread through
     * handler before it touches any view.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * Rebuilt by reloadData from the service's genre list. albums is derived from it, and songIds
     * mirrors its ids in the same order for queue resets.
     */
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ListView songListView;
    SongAdapter songAdapter;
    GridView albumGridView;
    AlbumAdapter albumAdapter;
    EmptyListAdapter emptyAdapter;

    /**
     * The ids handed to resetQueue2 when a song is started from this screen, so the queue becomes
     * the whole genre list in its displayed order.
     */
    long[] songIds;
    Intent serviceIntent;
    SharedPreferences prefs;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    TextView songNameText;
    TextView artistNameText;
    TextView headerText;
    ImageView shuffleButton;
    ImageView albumArt;
    ImageView playPauseButton;
    boolean playing = false;
    TabLayout tabLayout;

    /**
     * Ids waiting for the result of a system delete request. onActivityResult removes them from
     * the library only when the user approves.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Read only by the request-code-1239 branch of onActivityResult, which deletes this single
     * song itself.
     */
    long pendingDeleteId;
    AlertDialog loadingDialog;

    /**
     * The song id the bottom bar last showed. The timer compares it with the service to detect
     * track changes, and isCurrentSong compares it with each row id.
     */
    long currentSongId = -1;
    /**
     * theme8 is the preference value read most recently, and appliedTheme is the value this
     * instance was drawn with. applyTheme recreates the activity when the two differ.
     */
    int theme8 = 0;
    int appliedTheme = 0;

    /**
     * Both are filled from the launching intent's extras. genreName is the key passed to
     * getGenreSongs, while genreId is only forwarded to the multi-select screens.
     */
    long genreId = -1;
    String genreName = "";

    /**
     * sleepMinutes holds the dialog's current seek bar value in minutes. sleepChanged records
     * whether the user moved the bar, so OK leaves a running timer untouched otherwise.
     */
    int sleepMinutes = 0;
    boolean sleepChanged = false;

    /**
     * Window backgrounds indexed by the theme preference. applyWindowStyle falls back to the first
     * entry for any index outside this array, except -1.
     */
    int[] backgrounds =
            {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2,
            };

    /**
     * Scroll states captured at the start of reloadData and restored at its end, so replacing the
     * adapters does not jump the lists back to the top.
     */
    Parcelable listState = null;
    Parcelable gridState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_genre_songs);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        headerText = findViewById(R.id.header_txt);
        shuffleButton = findViewById(R.id.shuffle_button);

        inflater = LayoutInflater.from(this);

        // The list and grid are inflated without a parent because the ViewPagerAdapter receives
        // them as its two page views, in this order: songs, then albums.
        songListView = (ListView) inflater.inflate(R.layout.listview,null);
        albumGridView = (GridView) inflater.inflate(R.layout.gridview,null);

        viewPager = findViewById(R.id.viewpager);

        tabLayout = findViewById(R.id.tabs);

        pagerAdapter = new ViewPagerAdapter(
                2,
                new String[] {getString(R.string.songs), getString(R.string.albums)
                },
                new View[] {songListView,albumGridView}
        );


        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // The shuffle button works on the song list only, so it is shown on page 0 and hidden on
        // the albums page. reloadData applies the same rule after each rebuild.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1){}

            @Override
            public void onPageSelected(int i)
            {
                try
                {
                    if(i == 0)
                    {
                        shuffleButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        shuffleButton.setVisibility(View.GONE);
                    }
                }
                catch (Exception e){}
            }

            @Override
            public void onPageScrollStateChanged(int i){}
        });

        try
        {
            // With only two pages, a limit of 2 keeps both views attached. Their adapters and
            // scroll positions then survive page switches.
            viewPager.setOffscreenPageLimit(2);
        }
        catch (Exception e){}

        try
        {
            // Only the theme is read here. applyTheme rereads it on every resume and compares it
            // against appliedTheme.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme8 = prefs.getInt("theme",0);
            appliedTheme = theme8;
        }
        catch (Exception e){}

        playPauseButton = findViewById(R.id.play_pause);
        albumArt = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);

        // A long press opens multi-select on the pressed song, with the id taken from the row's
        // SongViewHolder tag. It is skipped while the list shows the empty placeholder, and
        // returning true stops a normal click from following.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (songs.size() > 0) {
                    openMultiSelectSongs(((SongViewHolder) view.getTag()).id);
                }

                return true;
            }
        });

        // Album cells carry their album and artist names in the holder tag, and these are
        // forwarded so the multi-select screen can start on that album.
        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (albums.size() > 0) {
                    openMultiSelectAlbums(((SongViewHolder) view.getTag()).albumName,((SongViewHolder) view.getTag()).artistName);
                }

                return true;
            }
        });


        timer = new Timer();
        handler = new Handler();
        // TimerTask.run executes on the Timer's own thread, so all view work is posted to handler.
        // That handler was created in onCreate, so the posted work runs on the main thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            // The icon is updated only when the service's state differs from the
                            // last seen value, which avoids resetting the image five times a
                            // second.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch (Exception e){}

                        try
                        {
                            // A change of current song triggers the heavier refresh: title,
                            // artist, cover art, and a list redraw so rows can re-evaluate
                            // isCurrentSong.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());

                                Bitmap bitmap = null;

                                // Cover art is read from the media store's album-art path with the
                                // current album id appended. An inSampleSize of 2 decodes at half
                                // width and half height, so a 1000x1000 cover becomes 500x500.
                                Uri art_uri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2;
                                Uri albumUri = ContentUris.withAppendedId(art_uri, service.getCurrentAlbumId());
                                try {
                                    InputStream in = res.openInputStream(albumUri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                }

                                // A missing cover, or any failure while opening or decoding it,
                                // leaves bitmap null and shows the default artwork instead.
                                if (bitmap == null) {
                                    albumArt.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArt.setImageBitmap(bitmap);
                                }

                                songAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e){}
                    }
                });
            }
        };

        // The first tick comes after 100 ms and then every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask,100,200);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try {
            // Replacing the stored intent lets restoreScrollPosition, called from onResume, read
            // the scroll extras carried by this newer intent instead of the original ones.
            setIntent(intent);
        }
        catch (Exception e){}

        super.onNewIntent(intent);

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {

        try {
            if (!bindRequested) {
                // The service is started as a foreground service before binding, so it keeps
                // running after this activity unbinds. BIND_AUTO_CREATE covers the case where it
                // is not up yet.
                serviceIntent = new Intent(this, MainService.class);
                this.startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e){}

        // Runs before super.onResume. If the theme preference changed while this screen was
        // hidden, the activity is recreated here.
        applyTheme();

        // On the first resume the service is not bound yet, and onServiceConnected restores the
        // scroll position itself. This call handles later resumes, such as returning from a
        // multi-select screen.
        if(bound)
        {
            restoreScrollPosition();
        }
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

    @Override
    public void onDestroy()
    {
        // Listeners are removed before unbinding so the service stops calling back into a
        // destroyed activity. Both flags are cleared so the cleanup cannot repeat.
        try {
            if (bound) {
                service.removePlaylistListener(this);
                service.removePlaybackListener(this);
                bound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        }
        catch (Exception e){}


        try
        {
            timer.cancel();
        }
        catch (Exception e){}


        super.onDestroy();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            try {
                // The cast assumes MainService returns its LocalBinder, which means the bind
                // happens in-process.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) iservice;
                service = localBinder.getService();
                bound = true;
                service.addPlaybackListener(ActivityGenreSongs.this);
                service.addPlaylistListener(ActivityGenreSongs.this);
            } catch (Exception e) {
            }

            try
            {
                // The genre is read only after binding because reloadData needs the service to
                // fetch the genre's songs. A missing genre_name leaves genreName null.
                genreId = getIntent().getLongExtra("genre_id", -1);
                genreName = getIntent().getStringExtra("genre_name");
            }
            catch (Exception e){}

            reloadData();

            // Runs after reloadData so the adapters exist before the saved position from the
            // intent is applied.
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            bound = false;
        }
    };

    public void openMultiSelectSongs(long long_id1)
    {
        try
        {
            // The first visible position and the top offset of its view record the scroll
            // position, so the multi-select screen can open at the same spot. getChildAt(0)
            // returns null on a list with no visible rows.
            int tmp1 = songListView.getFirstVisiblePosition();
            int tmp2 = songListView.getChildAt(0).getTop();

            Intent in = new Intent(getApplicationContext(),ActivityMultiSelectGenreSongs.class);

            try
            {
                in.putExtra("tmp1",tmp1);
                in.putExtra("tmp2",tmp2);
                in.putExtra("tmp3",long_id1);
                in.putExtra("intent_extra","genre_songs");
                in.putExtra("genre_name",genreName);
                in.putExtra("genre_id",genreId);
            }
            catch (Exception e){}

            try
            {
                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}

            startActivity(in);
        }
        catch (Exception e){}
    }

    public void openMultiSelectAlbums(String album_name1, String artist_name1)
    {
        try
        {
            // A grid exposes the same first-visible-position and child-offset pair as the list.
            int tmp1 = albumGridView.getFirstVisiblePosition();
            int tmp2 = albumGridView.getChildAt(0).getTop();

            Intent in = new Intent(getApplicationContext(),ActivityMultiSelectGenreAlbums.class);

            try
            {
                in.putExtra("tmp1",tmp1);
                in.putExtra("tmp2",tmp2);
                in.putExtra("tmp3",album_name1);
                in.putExtra("tmp4",artist_name1);
                in.putExtra("intent_extra","genre_albums");
                in.putExtra("genre_name",genreName);
                in.putExtra("genre_id",genreId);
            }
            catch (Exception e){}

            try
            {
                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}

            startActivity(in);
        }
        catch (Exception e){}


    }

    /**
     * Reloads the lists and closes the loading dialog that refreshButtonClicked may have opened.
     * This is the point where a library reload is seen as finished.
     */
    @Override
    public void onVisibilityChanged(boolean visible)
    {
        reloadData();
        dismissLoading();
    }

    @Override
    public void onSelectionChanged(boolean play)
    {
        // Any selection change reported by the service closes this screen, whatever the value of
        // play.
        finish();
    }

    public void reloadData()
    {
        try
        {
            // Saved before the adapters are replaced and reapplied at the end of this method, so a
            // reload keeps the user's place.
            listState = songListView.onSaveInstanceState();
            gridState = albumGridView.onSaveInstanceState();
        }
        catch (Exception e){}

        try
        {
            songs = new ArrayList<>();
            // A fresh copy is made, so later library changes in the service do not alter this
            // screen's list until the next reload.
            songs.addAll(service.getGenreSongs(genreName));
        }
        catch (Exception e){}

        try
        {
            albums = new ArrayList<>();
            // Builds one Album per distinct title in song order, with the album id and artist
            // taken from the first song seen. Songs titled "Blue", "blue" and "Alpha" give two
            // albums, which the sort then orders as Alpha, Blue.
            for(int i=0;i<songs.size();i++)
            {
                if(!containsAlbum(songs.get(i).getAlbum(),songs.get(i).getArtist()))
                {
                    Album a = new Album(songs.get(i).getAlbumId(),songs.get(i).getAlbum(),songs.get(i).getArtist());
                    albums.add(a);
                }
            }

            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album album1, Album album2) {

                    // Titles are compared after upper-casing, so the order ignores case.
                    return album1.getTitle().toUpperCase().compareTo(album2.getTitle().toUpperCase());

                }
            });
        }
        catch (Exception e){}


        try
        {
            // Rebuilt together with songs so the queue ids always match the list on screen.
            songIds = new long[songs.size()];
            for(int i=0;i<songs.size();i++)
            {
                songIds[i] = songs.get(i).getId();
            }
        }
        catch (Exception e){}


        try
        {
            songAdapter = new SongAdapter(this,songs);
            albumAdapter = new AlbumAdapter(this,albums);
            // The placeholder adapter holds one empty string and stands in on whichever page has
            // no items. The grid drops to a single column in that case so the placeholder spans
            // the width.
            emptyAdapter = new EmptyListAdapter(this,new ArrayList<>(Collections.singleton("")));

            songListView.setAdapter(songs.size()>0 ? songAdapter : emptyAdapter);
            albumGridView.setAdapter(albums.size()>0 ? albumAdapter : emptyAdapter);
            albumGridView.setNumColumns(albums.size()>0 ? GridView.AUTO_FIT : 1);

        }
        catch (Exception e){}

        try
        {
            // The header reads the localized word for genre, a bullet, and the genre name.
            headerText.setText(getString(R.string.genre) + "  •  " + genreName);
        }
        catch (Exception e){}

        try
        {
            if(viewPager.getCurrentItem() == 0)
            {
                shuffleButton.setVisibility(View.VISIBLE);
            }
            else
            {
                shuffleButton.setVisibility(View.GONE);
            }
        }
        catch (Exception e){}


        try
        {
            songListView.onRestoreInstanceState(listState);
            albumGridView.onRestoreInstanceState(gridState);
        }
        catch (Exception e){}
    }

    /**
     * Matches on title alone, ignoring case, so the artist argument does not take part. Two albums
     * with the same title under different artists therefore collapse into one entry.
     */
    public boolean containsAlbum(String album_name1, String artist_name1)
    {
        try
        {
            for(int i=0;i<albums.size();i++)
            {
                if(albums.get(i).getTitle().equalsIgnoreCase(album_name1))
                {
                    return true;
                }
            }
        }
        catch (Exception e){}
        return false;
    }

    /**
     * Tapping the current song resumes it if paused and never restarts it. Any other song starts
     * playing. In both cases the queue is then replaced by this genre's full list and labelled
     * with the genre name and type.
     */
    public void songClicked(View view)
    {
        try
        {
            if(service.getCurrentSongId() == ((SongViewHolder)view.getTag()).id)
            {
                if(!service.isPlaying())
                {
                    service.resumePlayback();
                }
            }
            else
            {

                service.playSong(((SongViewHolder)view.getTag()).id);
            }
            // Resetting the queue after choosing the song makes the genre list the playback order
            // around the tapped song. The flags mark it as an unmodified queue that did not come
            // from a selection.
            service.resetQueue2(songIds);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }
        catch (Exception e){}
    }

    public void albumClicked(View view)
    {
        try
        {
            // The album cell's holder carries the album id and names, which ActivityAlbumSongs
            // receives as extras.
            long album_id = ((SongViewHolder)view.getTag()).id;
            String album_name = ((SongViewHolder)view.getTag()).albumName;
            String artist_name = ((SongViewHolder)view.getTag()).artistName;

            Intent i = new Intent(getApplicationContext(),ActivityAlbumSongs.class);
            i.putExtra("album_name",album_name);
            i.putExtra("artist_name",artist_name);
            i.putExtra("album_id",album_id);

            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}

            startActivity(i);

        }
        catch (Exception e){}
    }

    public void nextButtonClicked(View view)
    {
        try
        {
            service.playNextTrack();
        }
        catch (Exception e){}
    }

    public void prevButtonClicked(View view)
    {
        try
        {
            service.skipToPrevious();
        }
        catch (Exception e){}
    }

    public void eqButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(i);
        }
        catch (Exception e){}
    }

    public void lyricsButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(i);
        }
        catch (Exception e){}
    }

    public void favoritesListButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(i);
        }
        catch (Exception e){}
    }

    public void playPauseButtonClicked(View view)
    {
        try
        {
            // Uses the state the timer last saw rather than asking the service, so a tap within
            // 200 ms of an outside change can act on the previous state.
            if(playing)
            {
                service.pausePlayback();
            }
            else
            {
                service.resumePlayback();
            }
        }
        catch (Exception e){}
    }

    public void backButtonClicked(View view)
    {
        finish();
    }

    public void bottomClicked(View view)
    {
        openPlayer();
    }

    public void openPlayer()
    {
        try
        {
            Intent i = new Intent(getApplicationContext(),ActivityPlayer.class);
            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}

            startActivity(i);
        }
        catch (Exception e){}
    }

    /**
     * Compares a row id with the song the bottom bar last showed, which is how the adapter can
     * mark the playing row.
     */
    public boolean isCurrentSong(long long_id1)
    {
        return long_id1 == currentSongId;
    }

    public void showSongPlaylistMenu(long long_id1, View view)
    {
        try
        {
            // Playlists are added after the menu resource in group 1, with item id equal to their
            // index in getPlaylists and order index + 1. A click on anything other than
            // make_playlist is therefore read back as a playlist index.
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try
            {
                for(int i=0;i<service.getPlaylists().size();i++)
                {
                    popupMenu.getMenu().add(1,i,i+1,service.getPlaylists().get(i).getName());
                }
            }
            catch (Exception e){}


            popupMenu.show();

            // The listener is attached after show(), which is enough because clicks arrive only
            // after this method returns.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try
                    {
                        if (item.getItemId() == R.id.make_playlist)
                        {
                            createPlaylistWithSong(long_id1);
                        }
                        else
                        {
                            addSongToPlaylistAt(long_id1,item.getItemId());
                        }
                    }
                    catch (Exception e){}

                    return false;
                }
            });
        }
        catch (Exception e){}
    }

    public void openPlaylistChooserWholeList(View view)
    {
        try
        {

            // An empty genre shows a toast instead of a menu, because there would be no songs to
            // add.
            if(songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }

            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try
            {
                for(int i=0;i<service.getPlaylists().size();i++)
                {
                    popupMenu.getMenu().add(1,i,i+1,service.getPlaylists().get(i).getName());
                }
            }
            catch (Exception e){}


            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try
                    {
                        if (item.getItemId() == R.id.make_playlist)
                        {
                            createPlaylistFromAll();
                        }
                        else
                        {
                            addAllToPlaylistAt(item.getItemId());
                        }
                    }
                    catch (Exception e){}

                    return false;
                }
            });
        }
        catch (Exception e){}
    }

    public void openSongMenu(View v) {


        try {

            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();

            // The menu button sits two levels below the row view that holds the SongViewHolder
            // tag, so the song id is read from its grandparent.
            long long_id1 = ((SongViewHolder) ((View)v.getParent().getParent()).getTag()).id;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try
                    {
                        if (item.getItemId() == R.id.play) {
                            playSong(long_id1);
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(long_id1);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(long_id1);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showSongPlaylistMenu(long_id1, v);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setRingtone(long_id1);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(long_id1);
                        } else if (item.getItemId() == R.id.details) {
                            showDetails(long_id1);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(long_id1);
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editSongTags(long_id1);
                        }
                    }
                    catch (Exception e){}

                    return false;
                }
            });
        } catch (Exception e) {

        }

    }

    public void playSong(long long_id1)
    {
        try
        {
            if(service.getCurrentSongId() == long_id1)
            {
                if(!service.isPlaying())
                {
                    service.resumePlayback();
                }
            }
            else
            {

                service.playSong(long_id1);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }
        catch (Exception e){}
    }

    public void playNext(long long_id1)
    {
        try
        {
            service.addToQueueNext(long_id1);
        }
        catch (Exception e){}
    }

    public void addToQueue(long long_id1)
    {
        try
        {
            service.addToQueueLast(long_id1);
        }
        catch (Exception e){}
    }

    public void createPlaylistWithSong(long long_id1)
    {
        try
        {
            // The single id is wrapped in a list because the service creates playlists from a list
            // of songs.
            ArrayList<Long> song_ids1 = new ArrayList<>();
            song_ids1.add(long_id1);

            final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The name is trimmed, so an input of only spaces counts as empty and
                            // shows a toast instead of creating a playlist. The dialog closes in
                            // both cases.
                            String input = editText.getText().toString().trim();
                            if (!input.isEmpty()) {
                                service.createPlaylistWithSongs(song_ids1, input);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    public void addSongToPlaylistAt(long long_id1,int which)
    {
        try
        {
            // which is an index into the service's playlist list as it is at click time.
            service.addSongToPlaylist(service.getPlaylists().get(which).getName(),long_id1);
        }
        catch (Exception e){}
    }

    public void addAllToPlaylistAt(int which)
    {
        try
        {
            // Collects the ids of every song shown in the genre, in list order, and adds them to
            // the chosen playlist.
            ArrayList<Long> songs_ids1 = new ArrayList<>();
            for(int i=0;i<songs.size();i++)
            {
                songs_ids1.add(songs.get(i).getId());
            }
            service.addSongsToPlaylist(service.getPlaylists().get(which).getName(),songs_ids1);
        }
        catch (Exception e){}
    }

    public void editSongTags(long long_id1)
    {
        try
        {
            openEditTags(long_id1);
        }
        catch (Exception e){}
    }

    public void openEditTags(long long_id1)
    {
        try
        {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_id",long_id1);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch (Exception e){}
    }

    public void setRingtone(long long_id1)
    {
        try
        {
            // Writing the default ringtone requires the write-settings permission. Without it, the
            // app's own page of the system permission screen opens, and the user must choose the
            // song again afterwards.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(
                        this, RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_id1));

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.ringtone_set),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.write_settings_permission_required),
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
        catch (Exception e){}
    }

    public void shareSong(long long_id1)
    {
        try
        {
            // The song is shared as its media store content URI, not as a file path.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_id1);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_song)));
        }
        catch (Exception e){}
    }

    public void showDetails(long long_id1)
    {
        try
        {
            // The details come from the service's library copy of the song, and an id it cannot
            // find shows nothing.
            Song song = service.findSongById(long_id1);
            if(song != null) {

                final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);

                TextView name = dialogView.findViewById(R.id.name);
                TextView album = dialogView.findViewById(R.id.album);
                TextView artist = dialogView.findViewById(R.id.artist);
                TextView dur = dialogView.findViewById(R.id.dur);
                TextView file_path = dialogView.findViewById(R.id.file_path);
                TextView size = dialogView.findViewById(R.id.size);

                long dur1 = song.getDuration();

                // Splits the duration in milliseconds into hours, minutes past the hour and
                // seconds past the minute. For example, 3725000 ms gives 01:02:05.
                String duration = String.format(Locale.getDefault(),
                        "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(dur1),
                        TimeUnit.MILLISECONDS.toMinutes(dur1) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(dur1) % TimeUnit.MINUTES.toSeconds(1));
                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(duration);


                file_path.setText(song.getPath());
                File fe = new File(song.getPath());
                // Size in megabytes from the file length. A 5242880-byte file gives 5.0, and a
                // path that does not exist reads as 0.
                float s = fe.length() / (1024 * 1024.0f);
                size.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_megabytes),
                        s));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogView);

                builder.show();

            }
        }
        catch (Exception e){}
    }

    public void deleteSong(long long_id1)
    {

        try
        {
            // On Android R and later the system delete request is used. Both older branches show
            // the app's own confirmation dialog.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                requestDeleteSong(long_id1);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {

                    confirmDeleteSong(long_id1);
                }
                else
                {
                    confirmDeleteSong(long_id1);
                }
            }
        }
        catch (Exception e){}
    }

    // Lets the system ask the user to confirm the deletion; the result arrives in onActivityResult
    private void requestDeleteSong(long long_id1)
    {
        // The ids are stored before the request is launched because onActivityResult reads them
        // when the user answers. Request code 1236 is the one matched there.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(long_id1);
        List<Uri> uris = Collections.singletonList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_id1));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            try
            {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            }
            catch (Exception e){}
        }
    }

    public void confirmDeleteSong(long long_id1)
    {
        try
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The confirmation closes first, then the non-cancelable waiting
                            // dialog of deleteSingleSong takes its place.
                            dialog.cancel();

                            deleteSingleSong(long_id1);

                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();

        }
        catch (Exception e){}
    }

    public void deleteSingleSong(long long_id1)
    {
        // The waiting dialog cannot be dismissed by the user and stays open until the worker's
        // result closes it on the main thread.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();

        Song song1 = service.findSongById(long_id1);
        String path = song1.getPath();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_id1);
        String regex = "null";

        // The handler is created on the main thread, so the worker thread can post its result back
        // to the UI through it.
        Handler handler = new Handler();

        new DeleteSongTask(this, this, uri, path, regex, handler, dialog, long_id1).start();
    }

    public void deleteSongs(ArrayList<Long> long_ids1)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                requestDeleteList(long_ids1);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {

                    confirmDeleteList(long_ids1);
                }
                else
                {
                    confirmDeleteList(long_ids1);
                }
            }
        }
        catch (Exception e){}
    }

    // Lets the system ask the user to confirm the deletion; the result arrives in onActivityResult
    private void requestDeleteList(ArrayList<Long> long_ids1)
    {
        // Stores every requested id so onActivityResult can remove them all from the library once
        // the system request succeeds.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(long_ids1);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < long_ids1.size(); i++) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_ids1.get(i)));
        }
        // The sublist spans the whole list and is passed on as the required List of URIs.
        List<Uri> uriList = uris.subList(0, uris.size());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try
            {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            }
            catch (Exception e){}
        }
    }

    public void confirmDeleteList(ArrayList<Long> long_ids1)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                            // Runs the batch delete once the confirmation closes, using the same
                            // waiting-dialog and worker-thread pattern as the single delete.
                            deleteSongFiles(long_ids1);
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    /**
     * Posted to the main thread when a batch delete ends. It closes the waiting dialog, shows
     * either a failure count or a success toast, and then updates the service library.
     */
    class DeleteListTask extends IdListTask
    {
        ActivityGenreSongs activity;
        AlertDialog dialog;

        DeleteListTask(ActivityGenreSongs activity, int count, int index, ArrayList<Long> deleted, AlertDialog dialog)
        {
            super(count, index, deleted);
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void run()
        {
            dialog.cancel();

            // index holds the number of files that could not be deleted
            if(failures != 0)
            {
                Toast.makeText(activity.getApplicationContext(),
                        String.format(Locale.getDefault(),
                                activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                                failures),Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();


            }
            // Hands the base class's id list to the service so the library drops the songs.
            activity.service.removeSongsFromLibrary(ids);

        }
    }

    /**
     * A worker thread that deletes each URI through the content resolver. It counts attempts and
     * failures instead of stopping at the first error, then posts one DeleteListTask to the main
     * thread.
     */
    class DeleteListThread extends BatchDeleteThread
    {
        ArrayList<Long> deleted = new ArrayList<>();

        ActivityGenreSongs activity;
        int index = 0;
        int count = 0;
        Handler handler;
        AlertDialog dialog;

        DeleteListThread(ActivityGenreSongs activity, Context context, ArrayList<Long> ids, ArrayList<Uri> uris, ArrayList<String> track_names, String regex, Handler handler, AlertDialog dialog) {
            super(context, ids, uris, track_names, regex);

            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
        }

        @Override
        public void run() {


            // The loop bound is the base class's names list. deleteSongFiles builds it in step
            // with ids and uris, one entry per id.
            for (int i = 0; i < names.size(); i++) {
                count++;

                try {

                    context.getContentResolver().delete(uris.get(i), null, null);
                    // An id is recorded as deleted only when the resolver call did not throw. A
                    // throw increments index instead.
                    deleted.add(ids.get(i));
                } catch (Exception e)
                {
                    index++;
                }

            }

            handler.post(new DeleteListTask(activity, count, index, deleted, dialog));
        }
    }

    public void deleteSongFiles(ArrayList<Long> long_ids1)
    {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        // Paths and URIs are built in the same order as the ids, so position i refers to the same
        // song in all three lists.
        for (int i = 0; i < long_ids1.size(); i++) {
            Song song1 = service.findSongById(long_ids1.get(i));
            paths.add(song1.getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_ids1.get(i)));
        }
        String regex = "null";

        Handler handler = new Handler();

        new DeleteListThread(this, this, long_ids1, uris, paths, regex, handler, dialog).start();
    }

    public void addListToPlaylistAt(ArrayList<Long> ids,int which)
    {
        try
        {
            service.addSongsToPlaylist(service.getPlaylists().get(which).getName(),ids);
        }
        catch (Exception e){}
    }

    public void showListPlaylistMenu(ArrayList<Long> ids, View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try
            {
                for(int i=0;i<service.getPlaylists().size();i++)
                {
                    popupMenu.getMenu().add(1,i,i+1,service.getPlaylists().get(i).getName());
                }
            }
            catch (Exception e){}


            popupMenu.show();

            // Same menu layout as showSongPlaylistMenu. Item ids at or above zero from group 1
            // index the playlists, and make_playlist creates a new playlist from ids.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try
                    {
                        if (item.getItemId() == R.id.make_playlist)
                        {
                            createPlaylistFromList(ids);
                        }
                        else
                        {
                            addListToPlaylistAt(ids,item.getItemId());
                        }
                    }
                    catch (Exception e){}

                    return false;
                }
            });
        }
        catch (Exception e){}
    }

    public void openAlbumMenu(View v) {


        try {

            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
            popupMenu.show();

            // The album cell's holder tag sits three parent levels above the menu button.
            String album_name = ((SongViewHolder)((View)v.getParent().getParent().getParent()).getTag()).albumName;
            String artist_name = ((SongViewHolder)((View)v.getParent().getParent().getParent()).getTag()).artistName;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try
                    {
                        if (item.getItemId() == R.id.play) {
                            // Playing an album starts its first song and replaces the queue with
                            // the album's songs, labelled with the album name and type. The song
                            // lists come from the service each time, not from this screen's
                            // albums.
                            service.playSong(service.getAlbumSongs(album_name, artist_name).get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getAlbumSongs(album_name, artist_name)));
                            service.setQueueTitle(album_name);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.toSongIdArray(service.getAlbumSongs(album_name, artist_name)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.toSongIdArray(service.getAlbumSongs(album_name, artist_name)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showListPlaylistMenu(service.toSongIds(service.getAlbumSongs(album_name, artist_name)), v);
                        } else if (item.getItemId() == R.id.rename) {
                            renameAlbum(album_name, artist_name);
                        } else if (item.getItemId() == R.id.change_cover) {
                            changeAlbumCover(album_name, artist_name);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.toSongIds(service.getAlbumSongs(album_name, artist_name)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.toSongIds(service.getAlbumSongs(album_name, artist_name)));
                        }
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        } catch (Exception e) {

        }

    }

    public void shareSongs(ArrayList<Long> long_ids1)
    {
        try
        {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < long_ids1.size(); i++) {
                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_ids1.get(i)));
            }
            // Several songs are shared in one ACTION_SEND_MULTIPLE intent as a list of content
            // URIs, and a chooser lets the user pick the target app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share)));
        }
        catch (Exception e){}

    }

    public void renameAlbum(String album_name1, String artist_name1)
    {
        try
        {
            ArrayList<Long> songsToEdit = new ArrayList<>();
            songsToEdit.addAll(service.toSongIds(service.getAlbumSongs(album_name1,artist_name1)));
            if(songsToEdit.size()>0)
            {
                // The album's song ids are handed to the service before ActivityEditTags2 opens,
                // because the intent carries only the edit type.
                service.saveQueueSnapshot(songsToEdit);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type","rename_album");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e){}
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){}

    }

    public void changeAlbumCover(String album_name1, String artist_name1)
    {
        try
        {
            ArrayList<Long> songsToEdit = new ArrayList<>();
            songsToEdit.addAll(service.toSongIds(service.getAlbumSongs(album_name1,artist_name1)));
            if(songsToEdit.size()>0)
            {
                // As with renaming, the song ids go through saveQueueSnapshot and the intent
                // carries only the edit type.
                service.saveQueueSnapshot(songsToEdit);
                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type","change_cover");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e){}
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){}

    }

    public void queueButtonClicked(View view)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(), ActivityPlayingQueue.class));
        }
        catch (Exception e){}
    }

    public void exitButtonClicked(View view)
    {
        try
        {
            // The service is closed only while bound, because service is null before the first
            // connection.
            if(bound)
            {
                service.closeService();
            }
        }
        catch (Exception e){}

    }

    public void menuButtonClicked(View v) {


        try {

            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_main_genre_songs, popupMenu.getMenu());

            // Sorting applies to the song list only, so the menu drops the sort entry while the
            // albums page is showing.
            if(viewPager.getCurrentItem() == 1)
            {
                popupMenu.getMenu().removeItem(R.id.sort);
            }
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try
                    {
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
                    }
                    catch (Exception e){}

                    return false;
                }
            });
        } catch (Exception e) {

        }

    }

    public void settingsButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivitySettings.class);

            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}

            startActivity(i);
        }
        catch (Exception e){}
    }

    public void themesButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(i);
        }
        catch (Exception e){}
    }

    public void searchButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivitySearch.class);

            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}

            startActivity(i);
        }
        catch (Exception e){}
    }

    public void refreshButtonClicked(View view)
    {
        try
        {
            // The loading dialog stays open until the service reports back through
            // onVisibilityChanged, which reloads the lists and dismisses it.
            service.reloadLibrary();
            showLoadingDialog();
        }
        catch (Exception e){}
    }

    public void sleepTimerButtonClicked(View view)
    {
        try
        {
            final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);

            TextView sleepText = dialogView.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar = dialogView.findViewById(R.id.sleep_timer_seekbar);

            sleepChanged = false;

            // The remaining time in milliseconds becomes seconds, capped at 10800 seconds (three
            // hours), before AppUtils converts it to minutes for the seek bar.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > (60 * 60 * 3)) {
                sleepMinutes = (60 * 60 * 3);
            }

            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);

            seekBar.setProgress(sleepMinutes);



            if (sleepMinutes == 0) {
                sleepText.setText(getString(R.string.off));
            } else {
                sleepText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_minutes),
                        sleepMinutes));
            }


            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Every progress change, including the one set from code before this listener
                    // was attached, updates the label. Only changes after attachment set
                    // sleepChanged.
                    sleepMinutes = seekBar.getProgress();
                    sleepChanged = true;

                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    } else {
                        sleepText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes),
                                sleepMinutes));
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    } else {
                        sleepText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes),
                                sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The timer is restarted only when the user moved the bar. Minutes
                            // become milliseconds, so 45 gives 2700000, and 0 passes zero to
                            // startSleepTimer.
                            if (sleepChanged) {
                                service.startSleepTimer(sleepMinutes * 60 * 1000L);
                            }

                            // The toast reports the dialog's value even when unchanged, so with a
                            // running timer it repeats the current remaining minutes.
                            Toast.makeText(getApplicationContext(),
                                    sleepMinutes == 0 ?
                                            getString(R.string.sleep_timer_is_off) :
                                            String.format(Locale.getDefault(),
                                                    getString(R.string.music_will_stop_after_this_many_minutes),
                                                    sleepMinutes),
                                    Toast.LENGTH_SHORT).show();

                            dialog.cancel();

                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    public void playAllButtonClicked(View view)
    {
        playAllSongs();
    }

    public void playAllSongs()
    {
        try
        {
            if(songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }

            // The songs are fetched again from the service, not taken from this screen's list.
            // Playback starts at the first song and the queue holds the fetched order.
            service.playSong(service.getGenreSongs(genreName).get(0).getId());
            service.resetQueue2(service.toSongIdArray(service.getGenreSongs(genreName)));
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_list),Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){}
    }

    public void shuffleButtonClicked(View view)
    {
        try
        {

            if(songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }

            Random rand = new Random();

            // The starting song is chosen uniformly at random from the list on screen. The queue
            // is then reset to the genre in its listed order.
            long song_long_id1 = songs.get(rand.nextInt(songs.size())).getId();

            if(service.getCurrentSongId() == song_long_id1)
            {
                if(!service.isPlaying())
                {
                    service.resumePlayback();
                }
            }
            else
            {

                service.playSong(song_long_id1);
            }


            service.resetQueue2(songIds);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            // The repeat mode is set after the queue reset, so the new queue plays in that mode.
            service.setRepeatMode(3);

            Toast.makeText(getApplicationContext(),getString(R.string.shuffling_this_list),Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){}
    }

    public void sortButtonClicked(View view)
    {
        // No sort dialog opens for an empty list, because there is nothing to reorder.
        if(songs.size() == 0)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    public void showSortDialog()
    {
        try
        {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_genre_songs, null);

            RadioGroup rg = layout.findViewById(R.id.sort_genre_songs_chooser);

            // The saved order checks the radio button at child index 0, 2, 4 or 6 of the group for
            // name, date, album or artist. Any other value leaves none checked.
            String action2 = service.getGenreSongsSortOrder();
            if(action2.equalsIgnoreCase("name"))
            {
                RadioButton rb = (RadioButton)rg.getChildAt(0);
                rb.setChecked(true);
            }
            else
                if(action2.equalsIgnoreCase("date"))
                {
                    RadioButton rb = (RadioButton)rg.getChildAt(2);
                    rb.setChecked(true);
                }
            else
                    if(action2.equalsIgnoreCase("album"))
                    {
                        RadioButton rb = (RadioButton)rg.getChildAt(4);
                        rb.setChecked(true);
                    }
                    else
                        if(action2.equalsIgnoreCase("artist"))
                        {
                            RadioButton rb = (RadioButton)rg.getChildAt(6);
                            rb.setChecked(true);
                        }


            // Each choice is written to the service at once, and the OK button reloads the list in
            // that order. The dialog is not cancelable and has no cancel button, so a change
            // cannot be undone here.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {

                    if (checkedId == R.id.name)
                    {
                        setSortOrder("name");
                    }
                    else
                    if (checkedId == R.id.date)
                    {
                        setSortOrder("date");
                    }
                    else
                        if (checkedId == R.id.album)
                        {
                            setSortOrder("album");
                        }
                        else
                        if (checkedId == R.id.artist)
                        {
                            setSortOrder("artist");
                        }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                            reloadData();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    public void setSortOrder(String actionString1)
    {
        try
        {
            service.setGenreSongsSortOrder(actionString1);
        }
        catch (Exception e){}
    }

    public void restoreScrollPosition()
    {
        try
        {
            // The extras are removed after reading so a later resume with the same intent does not
            // jump again. A position is applied only when tmp1 is set and tmp2 exists.
            int tmp1 = getIntent().getIntExtra("tmp1",-1);
            int tmp2 = getIntent().getIntExtra("tmp2",-1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("intent_extra");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");

            if(tmp1 != -1 && hasTmp2)
            {
                if(tmp3 != null)
                {
                    // A return from the album multi-select screen restores only the grid's first
                    // position, because GridView takes no offset. Any other tag restores the list
                    // with its top offset.
                    if(tmp3.equalsIgnoreCase("multiselect_genre_albums"))
                    {
                        albumGridView.setSelection(tmp1);
                    }
                    else
                    {
                        songListView.setSelectionFromTop(tmp1,tmp2);
                    }
                }

            }
        }
        catch (Exception e){}

    }

    public void showLoadingDialog()
    {
        try
        {
            LinearLayout loading_view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(loading_view);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        }
        catch (Exception e){}
    }

    public void dismissLoading()
    {
        try
        {
            // Closes the loading dialog if one was ever shown. Calling this with no dialog open
            // does nothing.
            if(loadingDialog != null)
            {
                loadingDialog.cancel();
            }
        }
        catch (Exception e){}

    }

    public void applyTheme()
    {
        try
        {
            theme8 = prefs.getInt("theme",0);

            applyWindowStyle(this);

            // Theme value 1 selects light mode, and every other value, including the custom
            // wallpaper value -1, selects night mode.
            if(theme8 == 1)
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // recreate runs only when the preference differs from the value this instance was
            // built with. appliedTheme is updated first, so each change triggers a single
            // recreate.
            if(appliedTheme != theme8)
            {
                appliedTheme = theme8;
                recreate();
            }
        }
        catch (Exception e){}
    }

    public void applyWindowStyle(Activity act)
    {
        try
        {
            Window window = act.getWindow();

            // This flag lets the status and navigation bar colors set below take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(act.getResources()
                    .getColor(R.color.topStatusBarColorMax));

            window.setNavigationBarColor(act
                    .getResources().getColor(R.color.bottomNavColorMax));

            // Values 0 and 1 pick the matching background, -1 loads the user's wallpaper for the
            // current orientation, and any other value falls back to the first background.
            if(theme8 < 0 || theme8 >= backgrounds.length)
            {
                if(theme8 == -1)
                {
                    Bitmap theme_wallpaper = AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation);
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(),theme_wallpaper));
                }
                else
                {
                    window.setBackgroundDrawableResource(backgrounds[0]);
                }
            }
            else
            {
                window.setBackgroundDrawableResource(backgrounds[theme8]);
            }
        }
        catch (Exception e){}
    }

    public void createPlaylistFromList(ArrayList<Long> ids1)
    {
        try
        {
            final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Works like createPlaylistWithSong, but with a whole list of ids from
                            // an album or selection.
                            String input = editText.getText().toString().trim();
                            if (!input.isEmpty()) {
                                service.createPlaylistWithSongs(ids1, input);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    public void createPlaylistFromAll()
    {
        try
        {
            // The ids are captured when the dialog opens, so the playlist gets the genre list as
            // it was at that moment.
            ArrayList<Long> ids = new ArrayList<>();
            for(int i=0;i<songs.size();i++)
            {
                ids.add(songs.get(i).getId());
            }

            final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            String input = editText.getText().toString().trim();
                            if (!input.isEmpty()) {
                                service.createPlaylistWithSongs(ids, input);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    public void createPlaylistButtonClicked(View view)
    {
        try
        {
            final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            String input = editText.getText().toString().trim();
                            if (!input.isEmpty()) {
                                // Creates an empty playlist with the trimmed name, and only when
                                // the name is not blank.
                                service.createPlaylist(input);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}
    }

    /**
     * Same flow as deleteSongFiles, but the result task also finishes the activity, since this
     * path deletes the whole genre.
     */
    public void deleteFilesAndFinish(ArrayList<Long> long_ids1)
    {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < long_ids1.size(); i++) {
            Song song1 = service.findSongById(long_ids1.get(i));
            paths.add(song1.getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, long_ids1.get(i)));
        }
        String regex = "null";

        Handler handler = new Handler();

        new DeleteListThreadAndFinish(this, this, long_ids1, uris, paths, regex, handler, dialog).start();
    }

    /**
     * Same per-URI delete loop as DeleteListThread. It differs only in posting
     * DeleteListTaskAndFinish.
     */
    class DeleteListThreadAndFinish extends BatchDeleteThread
    {
        ArrayList<Long> deleted = new ArrayList<>();

        ActivityGenreSongs activity;
        int index = 0;
        int count = 0;
        Handler handler;
        AlertDialog dialog;

        DeleteListThreadAndFinish(ActivityGenreSongs activity, Context context, ArrayList<Long> ids, ArrayList<Uri> uris, ArrayList<String> track_names, String regex, Handler handler, AlertDialog dialog) {
            super(context, ids, uris, track_names, regex);

            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
        }

        @Override
        public void run() {


            for (int i = 0; i < names.size(); i++) {
                count++;

                try {

                    context.getContentResolver().delete(uris.get(i), null, null);
                    deleted.add(ids.get(i));
                } catch (Exception e)
                {
                    index++;
                }

            }

            handler.post(new DeleteListTaskAndFinish(activity, count, index, deleted, dialog));
        }
    }

    /**
     * Same result handling as DeleteListTask. It then finishes the activity once the library is
     * updated.
     */
    class DeleteListTaskAndFinish extends IdListTask
    {
        ActivityGenreSongs activity;
        AlertDialog dialog;

        DeleteListTaskAndFinish(ActivityGenreSongs activity, int count, int index, ArrayList<Long> deleted, AlertDialog dialog)
        {
            super(count, index, deleted);
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void run()
        {
            dialog.cancel();

            // index holds the number of files that could not be deleted
            if(failures != 0)
            {
                Toast.makeText(activity.getApplicationContext(),
                        String.format(Locale.getDefault(),
                                activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                                failures),Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();


            }
            activity.service.removeSongsFromLibrary(ids);
            activity.finish();

        }
    }

    public void deleteWholeList(View view)
    {
        try
        {
            // The ids are fetched when the confirmation opens, not when it is accepted.
            ArrayList<Long> ids = service.toSongIds(service.getGenreSongs(genreName));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                            deleteFilesAndFinish(ids);
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        catch (Exception e){}

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // 1236 is the code both system delete requests use. 1237 removes the pending ids the
            // same way and also finishes. Any cancelled result leaves pendingDeleteIds until the
            // next request replaces it.
            if(requestCode == 1236 && resultCode == Activity.RESULT_OK)
            {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if(requestCode == 1237 && resultCode == Activity.RESULT_OK)
            {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if(requestCode == 1239 && resultCode == Activity.RESULT_OK)
            {
                // Here the app deletes the single pending song itself through the resolver, then
                // drops it from the library and resets pendingDeleteId to 0.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                getContentResolver().delete(uri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.removeSongFromLibrary(pendingDeleteId);
                pendingDeleteId = 0;
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){}
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Deletes one song's URI on a worker thread and posts a DeleteResultTask to the main thread.
     * Being static, it reaches the activity only through its activity field.
     */
    static class DeleteSongTask extends UriLoaderThread
    {
        final ActivityGenreSongs activity;
        final Handler handler;
        final AlertDialog dialog;
        final long songId;

        DeleteSongTask(ActivityGenreSongs activity, Context context, Uri uri, String path, String regex, Handler handler, AlertDialog dialog, long songId)
        {
            super(context, uri, path, regex);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.songId = songId;
        }

        @Override
        public void run()
        {
            boolean deleted = false;
            try
            {
                context.getContentResolver().delete(uri, null, null);
                // Success means the resolver call returned without throwing. The number of rows it
                // reports as deleted is not checked.
                deleted = true;
            }
            catch (Exception e){}
            handler.post(new DeleteResultTask(this, deleted));

        }
    }
}
