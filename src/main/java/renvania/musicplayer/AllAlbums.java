/*
 * Shows every album found in the song list that MainService returns, as a grid. The songs are
 * sorted, grouped into AlbumItem objects by album name and sorted by AllAlbumsDefaultComparator;
 * when the service's stored album sort order is "date" they are sorted again by
 * AllAlbumsDateComparator. onStart starts and binds the service through
 * AllAlbumsServiceConnection, and onStop unbinds it and clears isBound. updateSongInfo stores a
 * new sort order and rebuilds the grid only while isBound is true. onCreate applies theme
 * backgrounds, hooks up the playback buttons and runs AllAlbumsUpdateTask every 100 ms until
 * onDestroy cancels the timer.
 */
package renvania.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.a.s;
import android.support.v7.a.t;
import android.support.v7.a.u;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class AllAlbums extends u
{
    /**
     * Cleared by onStop after unbinding. onStart binds only while it is false, and updateSongInfo
     * does nothing while it is false.
     */
    boolean isBound = false;
    boolean isRefreshing = false;
    boolean isDestroyed = false;

    long selectedId = -1;

    /**
     * Starts as "first", but onCreate overwrites it with the stored preference, whose default is
     * "third". The "first" value survives only if reading the preferences throws, and it then
     * selects the z1 backgrounds like any unknown name.
     */
    String themeName = "first";

    GridView grid;
    ImageView backgroundImage;

    ArrayList songList;
    ArrayList albumList;

    AlbumGridAdapter adapter;

    /**
     * Scroll state of the grid, captured at the start of loadAlbums and restored after the new
     * adapter is set, so a reload keeps the user's place in the grid.
     */
    Parcelable gridState = null;

    SharedPreferences preferences;
    Typeface typeface;

    Intent launchIntent;

    boolean isLoaded = false;

    int count = 0;

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout headerMarginLayout;
    LinearLayout bottomMarginLayout;
    LinearLayout bottomLayout;

    ImageView previousButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;
    TextView headerText;
    ImageView albumArt;
    TextView songName;
    TextView artistName;

    MainService service;

    Intent intent;

    Uri uri;

    Bitmap bitmap;

    Handler handler;
    Thread thread;

    Timer timer;
    TimerTask timerTask;
    Handler uiHandler;

    /**
     * Creates a Handler on the calling thread, then starts AllAlbumsBlurThread with this activity
     * and the given bitmap, radius and scale factor, and returns at once. Each call replaces the
     * handler and thread fields, so only the latest thread stays referenced here.
     */
    public void applyBlur(final Bitmap bitmap, final float radius, final int scaleFactor)
    {
        handler = new Handler();
        thread = new AllAlbumsBlurThread(this, bitmap, radius, scaleFactor);
        thread.start();
    }

    /**
     * The argument is the sort order key, written to the service before the grid is rebuilt, so
     * loadAlbums reads it back within the same call. While unbound the key is dropped, not queued.
     * Any exception from the service or the reload is caught and ignored.
     */
    public void updateSongInfo(String info)
    {
        try
        {
            if (this.isBound)
            {
                service.setAlbumSortOrder(info);
                loadAlbums();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The tapped view's tag must be an ItemViewHolder, whose albumId travels to AlbumSongs as the
     * long extra "albumid". A view with a missing or different tag throws inside the try, and
     * nothing opens.
     */
    public void albumclicked(View v)
    {
        try
        {
            final ItemViewHolder artist = (ItemViewHolder) v.getTag();
            final long albumid = artist.albumId;
            launchIntent = new Intent(getApplicationContext(), AlbumSongs.class);
            // Together with overridePendingTransition(0, 0) in onPause, this flag switches screens
            // without a transition. A failure here is ignored and the launch still goes ahead.
            try {launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception exx){}
            launchIntent.putExtra("albumid", albumid);
            startActivity(launchIntent);
        }
        catch (Exception e)
        {
        }
    }

    public void bottomClicked(View v)
    {
        try
        {
            launchIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception exx){}
            startActivity(launchIntent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Each stage has its own try block, so one failure does not skip the later stages. For
     * example, if songList is still null on a first load because the service call failed,
     * albumList becomes a new empty list and the grouping loop throws at songList.size(). The grid
     * still gets an adapter over that empty list, and the header shows a count of 0.
     */
    public void loadAlbums()
    {
        try
        {
            gridState = grid.onSaveInstanceState();
        }
        catch (Exception e)
        {
        }

        try
        {
            songList = service.getSongs();

            // Sorting the songs first fixes the order in which albums are first met and the order
            // of the songs inside each AlbumItem.
            Collections.sort(songList, new AllAlbumsSongComparator(this));
        }
        catch (Exception e)
        {
        }

        try
        {
            albumList = new ArrayList();

            // group the songs by album name
            for (int i = 0; i < songList.size(); i++)
            {
                // Linear search over the albums found so far, matching the exact album name, so
                // the work grows with songs times albums. Example: songs A in "X", B in "Y" and C
                // in "X" yield X holding A and C, then Y holding B. A song whose getAlbum()
                // returns null throws here and leaves albumList only partly built.
                boolean found = false;

                for (int ii = 0; ii < albumList.size(); ii++)
                {
                    if (((SongItem) songList.get(i)).getAlbum().equals(((AlbumItem) albumList.get(ii)).getName()))
                    {
                        found = true;

                        ((AlbumItem) albumList.get(ii)).addSong((SongItem) songList.get(i));

                        break;
                    }
                }

                if (found == false)
                {
                    // A new album takes its id and artist from the first song bearing that name.
                    // Two albums that share a name but differ in id therefore merge into one
                    // entry.
                    AlbumItem album = new AlbumItem(((SongItem) songList.get(i)).getAlbumId(), ((SongItem) songList.get(i)).getAlbum(), ((SongItem) songList.get(i)).getArtist());

                    albumList.add(album);

                    ((AlbumItem) albumList.get(albumList.size() - 1)).addSong((SongItem) songList.get(i));
                }
            }

            // The default order is always applied, and the date order goes on top of it. Because
            // Collections.sort is stable, albums that tie under the date comparator keep their
            // default relative order.
            Collections.sort(albumList, new AllAlbumsDefaultComparator(this));

            // Starts empty, so a failing getAlbumSortOrder leaves the default order in place. A
            // null return throws at equals and also leaves the default order, since that sort has
            // already run.
            String sort = "";

            try
            {
                sort = this.service.getAlbumSortOrder();
            }
            catch (Exception exx)
            {
            }

            if (sort.equals("date")) {
            Collections.sort(albumList, new AllAlbumsDateComparator(this));}
        }
        catch (Exception e)
        {
        }

        try
        {
            // A fresh adapter is built on every reload instead of updating the old one, so the
            // scroll state has to be saved and restored around this step.
            adapter = new AlbumGridAdapter(this, albumList);

            grid.setAdapter(adapter);
        }
        catch (Exception ex)
        {
        }

        try
        {
            // The header reads the localized albums label, then " : ", then the count; 12 albums
            // give "<label> : 12".
            String count = Integer.toString(albumList.size());

            headerText.setText(getResources().getString(R.string.albums) + " : " + count);
        }
        catch (Exception e)
        {
        }

        try
        {
            // Restored only after the new adapter is in place, so the saved position applies to
            // the rebuilt grid.
            grid.onRestoreInstanceState(gridState);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Inflates the sortalbums RadioGroup, passes a title and that group to a new t, and hands the
     * result of c() to AllAlbumsSortChangeListener. The service's current order pre-checks child 0
     * for "name" or child 1 for "date". Any other value leaves no button checked, including the
     * empty default used when the service call fails.
     */
    public void showSortDialog()
    {
        try
        {
            RadioGroup layout = (RadioGroup) LayoutInflater.from(AllAlbums.this).inflate(R.layout.sortalbums, null);

            t builderdialog = new t(AllAlbums.this);

            builderdialog.a(getResources().getString(R.string.sortalbums));

            builderdialog.b(layout);

            s listdialog = builderdialog.c();

            String type = "";

            try
            {
                type = service.getAlbumSortOrder();
            }
            catch (Exception ex)
            {
            }

            try
            {
                if (type.equals("name"))
                {
                    ((RadioButton) layout.getChildAt(0)).setChecked(true);
                }
                else if (type.equals("date"))
                {
                    ((RadioButton) layout.getChildAt(1)).setChecked(true);
                }
            }
            catch (Exception ex)
            {
            }

            // The listener is attached only after the pre-check, so checking the initial button
            // does not fire a sort change.
            layout.setOnCheckedChangeListener(new AllAlbumsSortChangeListener(this, listdialog));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * setContentView must run before the findViewById calls below. The preference, typeface and
     * theme steps each sit in their own try, so a failure there leaves default styling and
     * creation goes on.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_allalbums);

        try
        {
            uri = Uri.parse("one://one");
        }
        catch (Exception exx)
        {
        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        headerMarginLayout = (LinearLayout) findViewById(R.id.headermargin);
        bottomMarginLayout = (LinearLayout) findViewById(R.id.bottommargin);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        grid = (GridView) findViewById(R.id.grid);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        try
        {
            // Mode 0 is private mode, and a missing "theme" entry falls back to "third".
            preferences = getApplicationContext().getSharedPreferences("themesettings", 0);

            themeName = preferences.getString("theme", "third");
        }
        catch (Exception e)
        {
        }

        try
        {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
        }
        catch (Exception e)
        {
        }

        try
        {
            // The names "second" to "fifth" select the z2 to z5 drawable sets; any other name,
            // "first" included, selects the z1 set. Each branch styles the same five views, so
            // styling another view means editing all five branches.
            if (themeName.equals("second"))
            {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z2headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z2headermarginbk));
                grid.setBackground(getResources().getDrawable(R.drawable.z2transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z2bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z2bottombk));
            }
            else if (themeName.equals("third"))
            {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z3headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z3headermarginbk));
                grid.setBackground(getResources().getDrawable(R.drawable.z3transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z3bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z3bottombk));
            }
            else if (themeName.equals("fourth"))
            {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z4headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z4headermarginbk));
                grid.setBackground(getResources().getDrawable(R.drawable.z4transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z4bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z4bottombk));
            }
            else if (themeName.equals("fifth"))
            {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z5headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z5headermarginbk));
                grid.setBackground(getResources().getDrawable(R.drawable.z5transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z5bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z5bottombk));
            }
            else
            {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z1headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z1headermarginbk));
                grid.setBackground(getResources().getDrawable(R.drawable.z1transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z1bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z1bottombk));
            }
        }
        catch (Exception ex)
        {
        }

        previousButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        // Each button handler is a separate listener class that receives this activity.
        previousButton.setOnClickListener(new AllAlbumsPrevClickListener(this));
        playPauseButton.setOnClickListener(new AllAlbumsPlayPauseClickListener(this));
        nextButton.setOnClickListener(new AllAlbumsNextClickListener(this));
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new AllAlbumsDotsClickListener(this));

        headerText = (TextView) findViewById(R.id.headertxt);
        albumArt = (ImageView) findViewById(R.id.albumart);
        songName = (TextView) findViewById(R.id.songname);
        artistName = (TextView) findViewById(R.id.artistname);

        try
        {
            headerText.setTypeface(typeface);
            songName.setTypeface(typeface);
            artistName.setTypeface(typeface);
        }
        catch (Exception ex)
        {
        }

        // The Timer runs AllAlbumsUpdateTask on its own background thread, starting at once and
        // repeating every 100 ms. uiHandler is assigned before scheduling, so it is already set
        // when the first run begins.
        timer = new Timer();

        uiHandler = new Handler();

        timerTask = new AllAlbumsUpdateTask(this);

        timer.schedule(timerTask, 0, 100);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            intent = new Intent(AllAlbums.this, MainService.class);

            // startService keeps MainService running apart from this binding, so unbinding in
            // onStop does not by itself end it. The bind is skipped while isBound is still true.
            startService(intent);

            if (!isBound)
            {
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            // Unbinding uses the same serviceConnection object that was bound, and isBound is
            // reset so that the next onStart binds again.
            if (isBound)
            {
                AllAlbums.this.unbindService(serviceConnection);
                isBound = false;
            }
        }
        catch (Exception ex)
        {
        }

        super.onStop();
    }

    /**
     * A field initializer, so it exists before onCreate. It is shared by bindService and
     * unbindService, which must receive the same object.
     */
    private ServiceConnection serviceConnection = new AllAlbumsServiceConnection(this);

    @Override
    public void onDestroy()
    {
        try
        {
            // Cancelling stops further runs of the update task; a run already in progress may
            // still finish.
            timer.cancel();
        }
        catch (Exception ex)
        {
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Zero animation resources suppress the transition when leaving this screen.
            overridePendingTransition(0, 0);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        // Runs on every resume, so a background image written to external storage while another
        // screen was showing appears when the user returns. If the file is absent, the previous
        // image stays.
        try
        {
            if (new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/tmp.png").exists())
            {
                Bitmap bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/tmp.png");

                backgroundImage.setImageBitmap(bm);
            }
        }
        catch (Exception e)
        {
        }

        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Adds nothing to the default behaviour; the grid position kept across reloads lives in
     * gridState, not in this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
