/*
 * Shows one playlist's songs in a drag-sortable list inside a one-page pager, and lets the user
 * reorder, remove, play, share, tag-edit or delete them through a bound MainService. When the
 * service connects, the playlist name is read from the launching intent, the songs are loaded and
 * any scroll position passed as extras is restored; only after that does serviceBound become true.
 * That flag gates the buttons and a 100 ms refresh timer, which mirrors play state, song name,
 * artist and album art into the bottom bar. Each edit goes to the service and is followed by
 * loadSongs, which rebuilds the adapter and pushes the new order to the queue when this playlist
 * is the one playing. Leaving hands the scroll offset back to ActivityPlaylistSongs.
 */
package renvania.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class ActivityModifyPlaylistSongs extends AppCompatActivity
{
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ImageView backImage;

    LayoutInflater inflater;

    ViewPager viewPager;
    PageAdapter pagerAdapter;

    DragSortListView listView;

    /**
     * Row index and pixel offset received as the tmp1/tmp2 extras. A value of -1 in either means
     * there is nothing to restore, and both are reset to -1 once applied.
     */
    int restorePosition = -1;
    int restoreTop = -1;

    /**
     * Starts empty and is replaced by the intent's playlistName extra on each service connection.
     * Drop, remove and menu actions pass it to the service as the playlist key.
     */
    String playlistName = "";
    /**
     * Copy of playlistName taken after loadSongs has built songIds. It supplies the title text,
     * the now-playing name check and the name given to setNowPlayingList.
     */
    String loadedPlaylistName;
    /**
     * Song ids in the playlist's current order, rebuilt by every loadSongs call. Each play,
     * shuffle or row tap hands this array to the service as the queue.
     */
    long[] songIds;
    Playlist2 playlistInfo;
    /**
     * Rows of the list in display order, so a row index from a remove gesture maps directly to a
     * song id. allSongs is the whole library sorted by title, searched by showSongDetails.
     */
    ArrayList<Song> songs;
    ArrayList<Song> allSongs;

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    TextView songNameView;
    TextView artistNameView;
    TextView playlistTitleView;
    ImageView albumArtView;
    Bitmap albumArt;
    boolean albumArtLoaded = false;
    /**
     * Song id the refresh task last read from the service. It stays -1 until the first tick after
     * binding and is what isCurrentSong compares against.
     */
    long currentSongId = -1;
    Uri currentUri;
    int unusedCounter = 0;

    boolean playing;
    /**
     * Mirrors service.isInQueue() as of the last detected track change. When true, tapping the
     * current song restarts it through playSongById instead of only resuming it.
     */
    boolean inQueue;
    /**
     * True only from the end of onServiceConnected until unbind in onStop or a disconnect.
     * Handlers check it before calling service, which is null before the first connection.
     */
    boolean serviceBound;

    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    Intent serviceIntent;
    Intent intent;
    SharedPreferences settings;
    SharedPreferences.Editor settingsEditor;

    SharedPreferences themePrefs;
    int themeIndex;
    int lastTheme;
    boolean keepScreenOn = false;

    MainService service;

    /**
     * Request code for the document tree picker. onActivityResult treats only this code combined
     * with RESULT_OK as a successful pick.
     */
    static final int REQUEST_LEVEL_UP = 1001;

    SongListAdapter adapter;
    /**
     * Scroll state saved at the start of loadSongs and restored at its end. Setting a fresh
     * adapter would otherwise jump the list back to the top after every edit.
     */
    Parcelable listState;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_playlist_songs);

        try
        {
            // Sentinel start value; the refresh task's equals check and the art branch both rely
            // on it being non-null.
            currentUri = Uri.parse("one://one");
        }
        catch (Exception e)
        {

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        backImage = (ImageView) findViewById(R.id.back_img);

        inflater = LayoutInflater.from(this);

        // The list is inflated without a parent and is not part of the activity layout.
        // PageAdapter attaches it as the pager's only page.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new PageAdapter();
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);

        DragSortController controller = new DragSortController(listView);
        controller.c(R.id.img1);
        controller.d(R.id.remove);
        controller.b(true);
        controller.b(0);
        controller.a(true);
        controller.a(1);
        controller.f(Color.argb(40, 80, 80, 80));

        // One controller object serves as both the list's float view manager and its touch
        // listener, so drag gestures and the dragged row's drawing come from the same
        // configuration.
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(1.0f);

        // The row's text_container is forwarded because songclicked reads the song id from the tag
        // on that view's parent.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                View v = view.findViewById(R.id.text_container);
                songclicked(v);
            }
        });

        try
        {
            // Theme and settings preferences are read once here. If this block throws, themePrefs
            // stays null and loadTheme fails inside its own catch, so no window theme is applied.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            themeIndex = themePrefs.getInt("theme", 0);
            lastTheme = themeIndex;

            settings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settings.edit();
            keepScreenOn = settings.getBoolean("keepscreenon", false);
        }
        catch (Exception e)
        {

        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        // Like the other transport buttons, this does nothing until the service is bound; any
        // exception from the service call is swallowed.
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if (serviceBound)
                    {
                        service.playPrevious();
                    }
                }
                catch (Exception e)
                {

                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if (serviceBound)
                    {
                        // The local flag and the icon flip before the service call so the button
                        // responds at once. The refresh task later resyncs playing with
                        // service.isPlaying() if the two disagree.
                        if (playing)
                        {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.play_selector);
                            service.pause();
                        }
                        else
                        {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pause_selector);
                            service.play();
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if (serviceBound)
                    {
                        service.playNext();
                    }
                }
                catch (Exception e)
                {

                }
            }
        });

        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);
        playlistTitleView = (TextView) findViewById(R.id.this_playlist_txt);

        try
        {
            songNameView.setSelected(true); // for marquee
            artistNameView.setSelected(true);
        }
        catch (Exception e)
        {

        }

        // TimerTask runs on the timer's own thread. Each tick therefore posts its work to this
        // Handler, which was created on the main thread where views may be touched.
        timer = new Timer();
        handler = new Handler();

        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (serviceBound)
                        {
                            try
                            {
                                // The icon is changed only when the service state differs from the
                                // cached flag, so steady playback causes no redraw every 100 ms.
                                if (playing != service.isPlaying())
                                {
                                    playing = service.isPlaying();

                                    if (playing)
                                    {
                                        playPauseButton.setImageResource(R.drawable.pause_selector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(R.drawable.play_selector);
                                    }
                                }
                            }
                            catch (Exception e)
                            {

                            }

                            try
                            {
                                // A differing song id or URI string counts as a new track. Name,
                                // artist, queue flag and art are then reloaded once, rather than
                                // on every tick.
                                if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString()))
                                {
                                    albumArtLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    inQueue = service.isInQueue();
                                    songNameView.setText(service.getSongName());
                                    artistNameView.setText(service.getArtistName());

                                    try
                                    {
                                        // A real URI picks art by scheme (content, file or other).
                                        // The sentinel instead uses MediaStore album art keyed by
                                        // service.getAlbumId().
                                        if (!(currentUri.toString()).equals("one://one"))
                                        {
                                            String scheme = currentUri.getScheme();

                                            if (scheme.equals("content"))
                                            {
                                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                                ContentResolver albumArtResolver = getContentResolver();
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // inSampleSize 2 decodes at half width and half
                                                // height; for example, a 600×600 cover becomes
                                                // 300×300, about a quarter of the memory.
                                                options.inSampleSize = 2;

                                                // Content URIs get art from the MediaStore album art
                                                // path, with the album id from getUriAlbumId
                                                // appended.
                                                Uri siu = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());
                                                InputStream ins;

                                                try
                                                {
                                                    ins = albumArtResolver.openInputStream(siu);
                                                    albumArt = null;
                                                    albumArt = BitmapFactory.decodeStream(ins, null, options);
                                                    ins.close();
                                                }
                                                catch (Exception e3)
                                                {
                                                    albumArt = null;
                                                }

                                                // Any failure to open or decode leaves albumArt
                                                // null, which shows the albumart_1 placeholder
                                                // instead.
                                                if (albumArt != null)
                                                {
                                                    albumArtView.setImageBitmap(albumArt);
                                                }
                                                else
                                                {
                                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                                }
                                            }
                                            else if (scheme.equals("file"))
                                            {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inSampleSize = 2;

                                                MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();

                                                try
                                                {
                                                    // Local files are read directly from their path. A
                                                    // failure here is ignored and handled by the null
                                                    // checks below.
                                                    mediaRetriever.setDataSource((currentUri).getPath());
                                                }
                                                catch (Exception e1)
                                                {

                                                }

                                                // With no embedded picture, album is null. Reading
                                                // album.length below then throws, and that catch
                                                // turns it into the placeholder art.
                                                byte[] album = mediaRetriever.getEmbeddedPicture();

                                                try
                                                {
                                                    // The retriever is released before decoding because
                                                    // the picture bytes have already been returned as an
                                                    // array.
                                                    mediaRetriever.release();
                                                }
                                                catch (Exception e2)
                                                {

                                                }

                                                try
                                                {
                                                    albumArt = null;
                                                    albumArt = BitmapFactory.decodeByteArray(album, 0, album.length, options);
                                                }
                                                catch (Exception e85)
                                                {
                                                    albumArt = null;
                                                }

                                                if (albumArt != null)
                                                {
                                                    albumArtView.setImageBitmap(albumArt);
                                                }
                                                else
                                                {
                                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                                }
                                            }
                                            else
                                            {
                                                // Schemes other than content and file get the
                                                // placeholder art.
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            }
                                        }
                                        else
                                        {
                                            // Sentinel branch: same MediaStore lookup as the
                                            // content case, but keyed by getAlbumId instead of
                                            // getUriAlbumId.
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver albumArtResolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            Uri siu = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            InputStream ins;

                                            try
                                            {
                                                ins = albumArtResolver.openInputStream(siu);
                                                albumArt = null;
                                                albumArt = BitmapFactory.decodeStream(ins, null, options);
                                                ins.close();
                                            }
                                            catch (Exception e3)
                                            {
                                                albumArt = null;
                                            }

                                            if (albumArt != null)
                                            {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                            else
                                            {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {

                                    }

                                    // Redraws the rows after a track change, so row state that
                                    // depends on the current song can follow the new
                                    // currentSongId.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                });
            }
        };

        // First tick after 10 ms, then every 100 ms until onDestroy cancels the timer. Ticks
        // before binding do nothing.
        timer.schedule(refreshTask, 10, 100);
    }

    /**
     * Runs on each bind, including rebinds after onStop/onStart, so the list reloads and any fresh
     * scroll extras are applied every time the activity comes back.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            try
            {
                // The cast succeeds only for MainService's own in-process binder; if it fails,
                // service stays as before and the calls below throw into their catches.
                MainService.ServiceBinder serviceBinder = (MainService.ServiceBinder) iBinder;
                service = serviceBinder.getService();
            }
            catch (Exception e)
            {

            }

            try
            {
                playlistName = getIntent().getStringExtra("playlistName");
            }
            catch (Exception e)
            {

            }

            // Loading before serviceBound turns true guarantees the adapter exists when the
            // refresh task first calls notifyDataSetChanged.
            loadSongs();

            try
            {
                restorePosition = getIntent().getIntExtra("tmp1", -1);
                restoreTop = getIntent().getIntExtra("tmp2", -1);

                // The extras are removed after reading so a later rebind does not jump back to a
                // stale scroll position.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
            }
            catch (Exception e)
            {

            }

            try
            {
                // Example: tmp1 = 12 and tmp2 = -40 show row 12 with its top 40 pixels above the
                // list's top edge.
                if (restorePosition != -1 && restoreTop != -1)
                {
                    listView.setSelectionFromTop(restorePosition, restoreTop);

                    restorePosition = -1;
                    restoreTop = -1;
                }
            }
            catch (Exception e)
            {

            }

            // Set last, so buttons and the refresh task start using service only after songs and
            // scroll state are ready.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only called when the service connection is lost unexpectedly; a normal unbind in
            // onStop clears the flag itself.
            serviceBound = false;
        }
    };

    /**
     * from and to are list positions. The service performs the move and the whole list is reloaded
     * from it, so the adapter is never edited in place.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            try
            {
                service.movePlaylistSong(playlistName, from, to);
                loadSongs();
            }
            catch (Exception e)
            {

            }
        }
    };

    /**
     * The id is read from songs before loadSongs replaces that list, because which indexes the
     * rows as they were before the removal.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
    {
        @Override
        public void remove(int which)
        {
            try
            {
                service.removeFromPlaylist(playlistName, songs.get(which).getId());
                loadSongs();
            }
            catch (Exception e)
            {

            }
        }
    };

    /**
     * Both branches return the same list view, which matches the pager's single page.
     */
    public View getListPage(int arg0)
    {
        if (arg0 == 0)
        {
            return listView;
        }
        else
        {
            return listView;
        }
    }

    /**
     * Single-page adapter. instantiateItem attaches the shared listView to the pager, and
     * destroyItem detaches it so it has no parent when it is added again.
     */
    public class PageAdapter extends PagerAdapter
    {
        public View createPageView(int position)
        {
            return getListPage(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount()
        {
            // One page only, so position is always 0 here.
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = createPageView(position);
            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(View container, Object view)
        {
            // The key object returned by instantiateItem is the view itself, so identity
            // comparison is enough.
            return container == ((View) view);
        }

        @Override
        public CharSequence getPageTitle(int arg0)
        {
            return "";
        }
    }

    /**
     * Rebuilds everything shown from the service in a fixed order: save scroll, reload and sort
     * the library, fetch the playlist, rebuild songIds, resync the playing queue, replace the
     * adapter, retitle, then restore scroll. Each step has its own catch, so one failure, such as
     * an unbound service, leaves that step's field at its previous value while the later steps
     * still run.
     */
    public void loadSongs()
    {
        try
        {
            listState = listView.onSaveInstanceState();
        }
        catch (Exception e)
        {

        }

        try
        {
            allSongs = service.getAllSongs();

            // Titles are compared in upper case, so "apple" sorts before "Banana" even though
            // plain comparison would put "B" first.
            Collections.sort(allSongs, new Comparator()
            {
                public int compareNames(Song obj1, Song obj2)
                {
                    return ((obj1.getTitle().toUpperCase()).compareTo(obj2.getTitle().toUpperCase()));
                }

                public int compare(Object obj1, Object obj2)
                {
                    return compareNames((Song) obj1, (Song) obj2);
                }
            });
        }
        catch (Exception e)
        {

        }

        try
        {
            // If the service is unbound or the playlist cannot be fetched, this throws and songs
            // keeps its previous contents.
            playlistInfo = service.getPlaylist(playlistName);
            songs = playlistInfo.getSongs();
        }
        catch (Exception e)
        {

        }

        try
        {
            songIds = new long[songs.size()];

            for (int i = 0; i < songs.size(); i++)
            {
                songIds[i] = songs.get(i).getId();
            }

            loadedPlaylistName = playlistName;

            // The queue is updated only when the service's now-playing name matches the label that
            // setNowPlayingList produces for this playlist. For example, with a playlist named
            // "Road" and the label resource reading "Playlist", the name must be "Road
            // (Playlist)". A reorder or removal then takes effect in playback at once.
            if ((service.getNowPlayingListName()).equals(loadedPlaylistName + " (" + getString(R.string.playlist) + ")"))
            {
                service.updateQueue(songIds);
            }
        }
        catch (Exception e)
        {

        }

        try
        {
            // A null list is replaced with an empty one so the adapter and the count below always
            // have a list to use.
            if (songs == null)
            {
                songs = new ArrayList<Song>();
            }

            adapter = new SongListAdapter(this, songs);
            listView.setAdapter(adapter);
        }
        catch (Exception e)
        {

        }

        try
        {
            String sng;
            String count = Integer.toString(songs.size());

            if (songs.size() == 1)
            {
                sng = count + " " + getResources().getString(R.string.song);
            }
            else
            {
                sng = count + " " + getResources().getString(R.string.songs);
            }

            // Shows the playlist name followed by the localized playlist label in parentheses.
            playlistTitleView.setText(loadedPlaylistName + " (" + getString(R.string.playlist) + ")");
        }
        catch (Exception e)
        {

        }

        try
        {
            // Restores the state captured at the top, because setAdapter above reset the scroll.
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Confirms before deleting the song from the library. OK deletes it and reloads the list only
     * while the service is bound; both buttons close the dialog.
     */
    public void showDeleteDialog(final long songId)
    {
        try
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(getResources().getString(R.string.delete_song));

            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    if (serviceBound)
                    {
                        service.deleteSong(songId);
                        loadSongs();
                    }

                    dialog.cancel();
                }
            });

            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Only on API 21 and later: makes the system bars take the zeroColor color and sets the window
     * background chosen by themeIndex.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyWindowTheme(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            int backgroundResource = 0;

            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(activity.getResources().getColor(R.color.zeroColor));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.zeroColor));

            //noinspection ConstantConditions
            if (themeIndex >= 0 && themeIndex < wallpapers.length)
            {
                // Example: themeIndex 2 selects z_bk_3.
                backgroundResource = wallpapers[themeIndex];
            }
            else if (themeIndex == -1)
            {
                // Index -1 means a custom wallpaper file. Both paths return before the shared
                // background call below, so a missing file leaves the current background
                // unchanged.
                File wall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/pro/customwall.png");

                if (wall.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(wall.getAbsolutePath());
                    Drawable d = new BitmapDrawable(myBitmap);
                    w.setBackgroundDrawable(d);
                    return;
                }
                else
                {
                    return;
                }
            }
            else
            {
                // Any other index, such as 7 or -2, falls back to the first wallpaper.
                backgroundResource = wallpapers[0];
            }

            w.setBackgroundDrawableResource(backgroundResource);
        }
    }

    /**
     * Non-cancelable dialog whose only button opens the document tree picker, whose result is
     * handled in onActivityResult.
     */
    public void showExternalSdHelp()
    {
        try
        {
            LayoutInflater dialogLoader = LayoutInflater.from(this);

            LinearLayout dialogLayout = (LinearLayout) dialogLoader.inflate(R.layout.layout_dialog_external_sd_help, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(getResources().getString(R.string.choose_external_sd_location));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    openDocumentTree();
                    dialog.cancel();
                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Shows title, album, artist, duration, sample rate, channels, bitrate, file name, folder and
     * size for a song found in allSongs. If the id is not found, it returns without showing a
     * dialog.
     */
    public void showSongDetails(long songId)
    {
        try
        {
            Song mySong = null;
            boolean found = false;

            for (int i = 0; i < allSongs.size(); i++)
            {
                if (allSongs.get(i).getId() == songId)
                {
                    mySong = allSongs.get(i);
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                return;
            }

            LayoutInflater dialogLoader = LayoutInflater.from(this);

            LinearLayout dialogLayout = (LinearLayout) dialogLoader.inflate(R.layout.layout_dialog_details, null);

            TextView name = (TextView) dialogLayout.findViewById(R.id.name);
            TextView album = (TextView) dialogLayout.findViewById(R.id.album);
            TextView artist = (TextView) dialogLayout.findViewById(R.id.artist);
            TextView dur = (TextView) dialogLayout.findViewById(R.id.dur);
            TextView samplerate = (TextView) dialogLayout.findViewById(R.id.samplerate);
            TextView chnls = (TextView) dialogLayout.findViewById(R.id.chnls);
            TextView bitrate = (TextView) dialogLayout.findViewById(R.id.bitrate);
            TextView file = (TextView) dialogLayout.findViewById(R.id.file);
            TextView dir = (TextView) dialogLayout.findViewById(R.id.dir);
            TextView size = (TextView) dialogLayout.findViewById(R.id.size);

            // Example: 185000 ms gives 185 s, which is 3 min and 5 s; because secs < 10, it is
            // padded to "3:05".
            long songdurinsec = mySong.getDuration() / 1000;

            String md = "00:00";
            long mins = songdurinsec / 60;
            long secs = songdurinsec % 60;

            if (secs < 10)
            {
                md = Long.toString(mins) + ":0" + Long.toString(secs);
            }
            else
            {
                md = Long.toString(mins) + ":" + Long.toString(secs);
            }

            name.setText(mySong.getTitle());
            album.setText(mySong.getAlbum());
            artist.setText(mySong.getArtist());
            dur.setText(md);

            File fl = new File(mySong.getPath());

            long lg = fl.length();

            // Tenths of a megabyte, truncated. Example: 5,242,880 bytes divided by 104857 is 50 in
            // integer division, and 50 / 10.0 gives "5.0 MB".
            String szs = Float.toString((int) (lg / 104857) / 10.0f) + " MB";

            file.setText(fl.getName());
            dir.setText(fl.getParent());
            size.setText(szs);

            MediaExtractor mextractor = new MediaExtractor();

            try
            {
                mextractor.setDataSource(mySong.getPath());
            }
            catch (Exception e1)
            {

            }

            android.media.MediaFormat mediaformat;

            try
            {
                // Format of track 0 only. The finally block releases the extractor even if reading
                // the format throws.
                mediaformat = mextractor.getTrackFormat(0);
            }
            finally
            {
                mextractor.release();
            }

            int songbitrat = 0;

            int samprat = 0;

            // A key missing from the format throws; the catch leaves the value at 0, which is
            // displayed as is.
            try
            {
                samprat = mediaformat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
            }
            catch (Exception e1)
            {

            }

            int numOfCh = 0;

            try
            {
                numOfCh = mediaformat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
            }
            catch (Exception e1)
            {

            }

            // duration is in milliseconds
            long fileInBits = lg * 8000;
            long songdurinsec1 = mySong.getDuration();

            try
            {
                // Approximate average bitrate from file size and duration. Example: 4,000,000
                // bytes over 250,000 ms gives 32,000,000,000 / 256,000,000 = 125 kbps. A zero
                // duration throws ArithmeticException and 0 is shown.
                songbitrat = (int) (fileInBits / (songdurinsec1 * 1024));
            }
            catch (Exception e1)
            {

            }

            samplerate.setText(Integer.toString(samprat) + " Hz");
            bitrate.setText(Integer.toString(songbitrat) + " kbps");
            chnls.setText(Integer.toString(numOfCh));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(getResources().getString(R.string.details));
            dialogBuilder.setView(dialogLayout);

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same exit path as the back key and the done button.
     */
    public void backClicked(View view)
    {
        returnToPlaylist();
    }

    public void bottomClicked(View view)
    {
        try
        {
            // REORDER_TO_FRONT brings an existing player activity forward instead of stacking a
            // second one.
            intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {

            }

            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Lets the user pick a document tree; the chosen URI arrives in onActivityResult under
     * REQUEST_LEVEL_UP.
     */
    public void openDocumentTree()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_LEVEL_UP);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * If the song is already current and not playing from the queue, it is only resumed when
     * paused. Otherwise it is started by id. Either way the queue becomes this playlist's order.
     */
    public void playSong(long songId)
    {
        try
        {
            if (serviceBound)
            {
                if (service.getCurrentSongId() == songId && !inQueue)
                {
                    if (service.isPlaying() == false)
                    {
                        service.play();
                    }
                    else
                    {
                        //do nothing
                    }
                }
                else
                {
                    service.playSongById(songId);
                }

                service.setQueue(songIds);

                // Current queue mode and order are read from the service and passed back, so
                // starting from this screen does not change them.
                service.setNowPlayingList(loadedPlaylistName, getString(R.string.playlist), false, service.getQueueMode(), service.getQueueOrder(), false);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Shown when the picked tree does not match the external SD name. OK reopens the picker and
     * Cancel just closes the dialog.
     */
    public void showWrongSdDialog()
    {
        try
        {
            LayoutInflater dialogLoader = LayoutInflater.from(this);

            LinearLayout dialogLayout = (LinearLayout) dialogLoader.inflate(R.layout.layout_dialog_external_sd_help, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(getResources().getString(R.string.wrong_sd_card_location));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    openDocumentTree();
                    dialog.cancel();
                }
            });

            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        catch (Exception e)
        {

        }
    }

    public void setAsRingtone(long songId)
    {
        try
        {
            // Points the default ringtone at the song's MediaStore content URI built from its id.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            try
            {
                // On API 23 and later, a failure caused by missing write-settings permission shows
                // a toast and opens this app's permission screen; the ringtone is not retried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!Settings.System.canWrite(this))
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "renvania.musicplayer.pro"));
                        startActivity(intent);
                    }
                }
            }
            catch (Exception e1)
            {

            }
        }
    }

    public void doneClicked(View view)
    {
        returnToPlaylist();
    }

    @Override
    public void onBackPressed()
    {
        returnToPlaylist();
    }

    /**
     * Captures the first visible row and its top offset and hands them to ActivityPlaylistSongs as
     * tmp1/tmp2, along with the playlist name, so that screen can restore the same scroll
     * position.
     */
    public void returnToPlaylist()
    {
        try
        {
            int index = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            int top = 0;

            if (view != null)
            {
                top = view.getTop();
            }

            intent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);

            intent.putExtra("playlistName", playlistName);

            try
            {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intentextra", "multiselectalbumsongs");

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {

            }

            startActivity(intent);
        }
        catch (Exception e)
        {

        }

        // Outside the try, so this activity closes even if starting the playlist screen fails.
        finish();
    }

    public void shareSong(long songId)
    {
        try
        {
            Uri uriToShare = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToShare);

            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Background drawables indexed by themeIndex in applyWindowTheme; the first one is the
     * fallback for unknown indexes.
     */
    int[] wallpapers =
            {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2,
                    R.drawable.z_bk_3,
                    R.drawable.z_bk_4
            };

    /**
     * Called from onResume, so a theme changed elsewhere is picked up when the user returns.
     * Rereads the theme index from preferences and applies it to the window.
     */
    public void loadTheme()
    {
        try
        {
            themeIndex = themePrefs.getInt("theme", 0);

            if (themeIndex < 0 || themeIndex >= wallpapers.length)
            {
                if (themeIndex == -1)
                {
                    File wall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/pro/customwall.png");

                    if (wall.exists())
                    {
                        BitmapFactory.decodeFile(wall.getAbsolutePath());
                    }
                }
            }

            applyWindowTheme(this);

            if (lastTheme != themeIndex)
            {
                lastTheme = themeIndex;
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Adds the song to play after the current one, only while the service is bound.
     */
    public void playNext(long songId)
    {
        try
        {
            if (serviceBound)
            {
                service.addNext(songId);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Opens multi-select on this playlist, passing the scroll position as tmp1/tmp2 and the
     * starting song id as tmp3.
     */
    public void openMultiSelect(long songId)
    {
        try
        {
            int index = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            int top = 0;

            if (view != null)
            {
                top = view.getTop();
            }

            intent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylistSongs.class);

            try
            {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intentextra", "playlist");
                intent.putExtra("playlistName", playlistName);
            }
            catch (Exception e)
            {

            }

            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * True when songId equals the id last seen by the refresh task; false for every id before the
     * first refresh.
     */
    public boolean isCurrentSong(long songId)
    {
        if (songId == currentSongId)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void editTags(long songId)
    {
        try
        {
            intent = new Intent(this, ActivityEditTags.class);

            try
            {
                intent.putExtra("sent_song_id", songId);
            }
            catch (Exception e)
            {

            }

            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * For songs under the external SD path, checks for a persisted URI grant. If there is none,
     * the help dialog leads to the tree picker and tag editing is not opened this time.
     */
    public void editTagsWithPermission(long songId)
    {
        try
        {
            String songPath = service.getSong(songId).getPath();

            if (songPath.startsWith(service.getExternalSdPath()))
            {
                List<UriPermission> myPermissions = getContentResolver().getPersistedUriPermissions();

                if (myPermissions == null || myPermissions.size() <= 0)
                {
                    showExternalSdHelp();
                    return;
                }
            }

            editTags(songId);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same external SD grant check as editTagsWithPermission, but it leads to the delete
     * confirmation.
     */
    public void deleteSongWithPermission(long songId)
    {
        try
        {
            String songPath = service.getSong(songId).getPath();

            if (songPath.startsWith(service.getExternalSdPath()))
            {
                List<UriPermission> myPermissions = getContentResolver().getPersistedUriPermissions();

                if (myPermissions == null || myPermissions.size() <= 0)
                {
                    showExternalSdHelp();
                    return;
                }
            }

            showDeleteDialog(songId);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Replaces the stored intent so the next service connection reads the new playlistName and
     * scroll extras. While the service is already bound, they take effect only after a rebind.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        }
        catch (Exception e)
        {

        }

        super.onNewIntent(intent);
    }

    /**
     * Only a successful pick with REQUEST_LEVEL_UP stores a grant. Every other result, including
     * results for other request codes, shows the canceled toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        try
        {
            if (requestCode == REQUEST_LEVEL_UP && resultCode == Activity.RESULT_OK)
            {
                Uri treeUri = resultData.getData();

                String sd = android.support.v4.f.a.a(this, treeUri).b();

                // The grant is taken only when the resolved name equals
                // service.getExternalSdName(), ignoring case. Otherwise the wrong-card dialog
                // offers the picker again.
                if (sd.equalsIgnoreCase(service.getExternalSdName()))
                {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                else
                {
                    showWrongSdDialog();
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            // Any exception, for example with no data in the result or an unbound service, shows a
            // generic error toast.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public void queueClicked(View view)
    {
        try
        {
            // Reorders an existing queue screen to the front instead of creating another one.
            intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {

            }

            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    public void multiClicked(View view)
    {
        // Opens multi-select with 0 passed in place of a song id.
        openMultiSelect(0);
    }

    public void shuffleClicked(View view)
    {
        try
        {
            if (serviceBound)
            {
                Random random = new Random();
                // Picks a random row. An empty playlist makes nextInt(0) throw, so the catch skips
                // everything and nothing plays.
                long songId = songs.get(random.nextInt(songs.size())).getId();

                if (service.getCurrentSongId() == songId && !inQueue)
                {
                    if (service.isPlaying() == false)
                    {
                        service.play();
                    }
                }
                else
                {
                    service.playSongById(songId);
                }

                service.setQueue(songIds);

                service.setNowPlayingList(loadedPlaylistName, getString(R.string.playlist), false, service.getQueueMode(), service.getQueueOrder(), false);

                // Shuffle is switched on after the queue is set, so it applies to this playlist's
                // ids.
                service.setShuffle(true);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * view is a row's text_container; the song id comes from the AlbumHolder tag on its parent.
     * The play and resume rules and the queue setup match playSong.
     */
    public void songclicked(View view)
    {
        try
        {
            if (serviceBound)
            {
                View v = (View) view.getParent();

                if (service.getCurrentSongId() == ((AlbumHolder) v.getTag()).songId && !inQueue)
                {
                    if (service.isPlaying() == false)
                    {
                        service.play();
                    }
                    else
                    {
                        //do nothing
                    }
                }
                else
                {
                    service.playSongById(((AlbumHolder) v.getTag()).songId);
                }

                service.setQueue(songIds);

                service.setNowPlayingList(loadedPlaylistName, getString(R.string.playlist), false, service.getQueueMode(), service.getQueueOrder(), false);
            }
        }
        catch (Exception e)
        {

        }
    }

    public void searchClicked(View view)
    {
        try
        {
            intent = new Intent(getApplicationContext(), ActivitySearch.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {

            }

            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    public void refreshClicked(View view)
    {
        try
        {
            if (serviceBound)
            {
                // loadSongs runs even when unbound; its steps then fail inside their own catches
                // and the list keeps its contents.
                service.refreshLibrary();
            }

            loadSongs();
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            serviceIntent = new Intent(this, MainService.class);

            if (Build.VERSION.SDK_INT >= 26)
            {
                // API 26 and later require startForegroundService to start a service from the
                // background. The service is started before binding so it keeps running after this
                // activity unbinds.
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }

            // Skips binding when already bound, so repeated onStart calls do not bind twice.
            if (!serviceBound)
            {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onStop()
    {
        try
        {
            if (serviceBound)
            {
                // Unbinds on every stop, so returning triggers onServiceConnected again and
                // reloads the list.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception e)
        {

        }

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Stops the 100 ms refresh ticks; without this they would keep posting work after the
            // activity is gone.
            timer.cancel();
        }
        catch (Exception e)
        {

        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override

    public void onResume()
    {
        // The theme is applied before super.onResume.
        loadTheme();
        super.onResume();
    }

    /**
     * Per-row popup menu; the song id comes from the AlbumHolder tag on the clicked view's parent,
     * as in songclicked.
     */
    public void openMenu(View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater menuInflater = getMenuInflater();

            menuInflater.inflate(R.menu.menu_playlist_song, popupMenu.getMenu());
            popupMenu.show();

            try
            {
                final long songId = ((AlbumHolder) ((View) view.getParent()).getTag()).songId;

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            if (item.getItemId() == R.id.play)
                            {
                                playSong(songId);
                            }
                            else if (item.getItemId() == R.id.playnext)
                            {
                                playNext(songId);
                            }
                            else if (item.getItemId() == R.id.addtoqueue)
                            {
                                if (serviceBound)
                                {
                                    service.addToQueue(songId);
                                }
                            }
                            else if (item.getItemId() == R.id.remfromplaylist)
                            {
                                // Removal from the playlist, like drag-to-remove, is followed by a
                                // full reload.
                                if (serviceBound)
                                {
                                    service.removeFromPlaylist(playlistName, songId);
                                    loadSongs();
                                }
                            }
                            else if (item.getItemId() == R.id.addtofav)
                            {
                                if (serviceBound)
                                {
                                    service.addToFavorites(songId);
                                }
                            }
                            else if (item.getItemId() == R.id.setring)
                            {
                                setAsRingtone(songId);
                            }
                            else if (item.getItemId() == R.id.share)
                            {
                                shareSong(songId);
                            }
                            else if (item.getItemId() == R.id.details)
                            {
                                showSongDetails(songId);
                            }
                            else if (item.getItemId() == R.id.delete)
                            {
                                deleteSongWithPermission(songId);
                            }
                            else if (item.getItemId() == R.id.edit_tags)
                            {
                                editTagsWithPermission(songId);
                            }
                        }
                        catch (Exception e)
                        {

                        }
                        // Returns false for every item, including handled ones.
                        return false;
                    }
                });
            }
            catch (Exception e)
            {

            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
