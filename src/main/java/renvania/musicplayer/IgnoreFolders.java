/*
 * Shows the folders the bound MainService reports as ignored, and lets the user remove them or
 * open ChooseIgnoreFolders to add one, over a themed wallpaper and header. onStart starts and
 * binds the service. Once connected, refreshFolders loads the list into a ListView, which a
 * one-page ViewPager hosts. A Timer fires every 100 ms and posts work to a main-thread Handler.
 * While bound, that work reloads album art into albumArt whenever the service's song id or URI
 * differs from lastSongId and currentUri. onStop unbinds and onDestroy cancels the timer.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class IgnoreFolders extends AppCompatActivity {

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    Handler handler;
    /**
     * Created and scheduled in onCreate with a 100 ms period, and cancelled in onDestroy; its task
     * does nothing while bound is false.
     */
    Timer artworkTimer;
    TimerTask artworkTask;

    MainService service;
    Intent serviceIntent;
    Intent chooseIntent;
    /**
     * Set true in onServiceConnected after refreshFolders, and cleared on disconnect and in
     * onStop; both the art poll and folder removal check it.
     */
    boolean bound = false;
    /**
     * Records that bindService was called, so onStop unbinds only after a bind request and then
     * clears it.
     */
    boolean bindRequested = false;
    /**
     * Read from themePrefs: 0 to wallpapers.length-1 picks a bundled wallpaper, -1 a custom image
     * file, and any other value falls back to the first wallpaper.
     */
    int theme = 0;

    ArrayList<String> folders;
    ListView folderList;
    FolderListAdapter folderAdapter;
    /**
     * Scroll state captured before the adapter is replaced and restored after, so removing a
     * folder does not jump the list back to the top.
     */
    Parcelable listState = null;
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    boolean keepScreenOn = false;
    boolean artworkChanged = false;
    int pageIndex = 0;
    /**
     * Starts at -1, so the first song id the service reports counts as a change and triggers a
     * load.
     */
    long lastSongId = -1;
    Bitmap albumArt;
    Uri currentUri;

    TextView headerText;
    ViewPager viewPager;
    FolderPagerAdapter pagerAdapter;
    LayoutInflater inflater;

    /**
     * Indexed directly by theme, so the bundled theme values are 0 to 2.
     */
    int[] wallpapers = new int[] {
        R.drawable.z_bk_1,
        R.drawable.z_bk_2,
        R.drawable.z_bk_3,
    };

    /**
     * Serves a single page, position 0, whose view is the folderList built in onCreate.
     */
    public class FolderPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is returned as the key object, which isViewFromObject matches
            // by identity.
            View page = createPage(position);
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((View) o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Delegates to the activity so the page content comes from the activity's own fields.
         */
        public View createPage(int position) {
            return IgnoreFolders.this.createPage(position);
        }
    }

    /**
     * Opens ChooseIgnoreFolders with no transition animation; any failure to launch is caught and
     * ignored.
     */
    public void addClicked(View v) {
        try {
            chooseIntent = new Intent(getApplicationContext(), ChooseIgnoreFolders.class);
            chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(chooseIntent);
        } catch (Exception ee) {

        }
    }

    /**
     * Returns folderList for every position; with getCount of 1 the pager only asks for position
     * 0.
     */
    public View createPage(int position) {
        View vi = null;

        if (position == 0) {
            vi = folderList;
        } else {
            vi = folderList;
        }

        return vi;
    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Each step has its own try so a failure in one, such as a null service before binding, still
     * lets the later steps run; if getIgnoredFolders throws, the previous folders list is shown
     * again.
     */
    public void refreshFolders() {
        try {
            listState = folderList.onSaveInstanceState();
        } catch (Exception ee) {

        }

        try {
            folders = service.getIgnoredFolders();
        } catch (Exception ee) {

        }
        try {
            // A new adapter replaces the old one rather than notifying it, which resets the scroll
            // position, hence the save before and restore after.
            folderAdapter = new FolderListAdapter(this, folders);
            folderList.setAdapter(folderAdapter);
        } catch (Exception ee) {

        }
        try {
            folderList.onRestoreInstanceState(listState);
        } catch (Exception ee) {

        }
    }

    /**
     * Runs from onResume so a theme changed on another screen shows when the user returns. For
     * theme 1 backImage gets wallpapers[1]; for -1 it decodes customwall.png under .poweraudio in
     * external storage if the file exists, otherwise the previous image stays; for 5 it falls back
     * to wallpapers[0]. The header gets the same translucent colour in every branch.
     */
    public void applyTheme() {
        try {
            theme = themePrefs.getInt("theme", 0);

            if (theme >= 0 && theme < wallpapers.length) {
                backImage.setImageResource(wallpapers[theme]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if (theme == -1) {
                File internalStorage = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                if (internalStorage.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(internalStorage.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                }
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {
                backImage.setImageResource(wallpapers[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }

        } catch (Exception ee) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ignorefolders);

        try {
            // Seeds currentUri with the marker the poll checks: when the service's URI equals it,
            // art is looked up by getAlbumId rather than from the URI.
            currentUri = Uri.parse("one://one");
        } catch (Exception ee) {

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the pager adapter attaches it as its page.
        folderList = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new PageTransformer());
        pagerAdapter = new FolderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        try {
            // Mode 0 is MODE_PRIVATE.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception ee) {

        }

        headerText = (TextView) findViewById(R.id.headertxt);

        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ee) {

        }

        artworkTimer = new Timer();
        handler = new Handler();

        // Polls the service for track changes and reloads the album art when the song changes
        artworkTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the check and the loading work are
                // posted to the Handler created on the main thread in onCreate.
                handler.post(new Runnable() {

                    public void run() {
                        if (bound) {
                            try {
                                // Either a new song id or a different URI string counts as a
                                // change; anything thrown here, including by the service calls, is
                                // absorbed by the outer catch for this tick.
                                if (lastSongId != service.getSongId() || !currentUri.toString().equals(service.getSongUri().toString())) {
                                    artworkChanged = false;
                                    // Recorded before loading, so a failed load is not retried on
                                    // later ticks; only a further change of song triggers another
                                    // attempt.
                                    lastSongId = service.getSongId();
                                    currentUri = service.getSongUri();
                                    if (!currentUri.toString().equals("one://one")) {
                                        // content URIs take art from the media store's albumart
                                        // table by getUriAlbumId, file URIs read the embedded
                                        // picture, and any other scheme leaves albumArt unchanged.
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

                                            final ContentResolver res = getContentResolver();

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes at full resolution.
                                            options.inSampleSize = 1;

                                            Uri uri = ContentUris.withAppendedId(ALBUM_ART, service.getUriAlbumId());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception ee) {
                                                // Any open or decode failure clears albumArt, so the
                                                // previous song's art is not kept.
                                                albumArt = null;
                                            }

                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;


                                            MediaMetadataRetriever retriver = new MediaMetadataRetriever();

                                            try {
                                                // A failure to open the file is ignored here, and
                                                // the steps below handle the result.
                                                retriver.setDataSource(currentUri.getPath());
                                            } catch (Exception ee) {

                                            }

                                            byte [] data = retriver.getEmbeddedPicture();

                                            try {
                                                // Released before decoding since only the byte array
                                                // is still needed.
                                                retriver.release();
                                            } catch (Exception ee) {

                                            }

                                            try {
                                                // When the file has no embedded picture, data is
                                                // null, data.length throws, and the catch sets
                                                // albumArt to null.
                                                albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception ee) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

                                        final ContentResolver res = getContentResolver();

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;


                                        // The marker case uses getAlbumId instead of getUriAlbumId
                                        // for the same albumart lookup.
                                        Uri uri = ContentUris.withAppendedId(ALBUM_ART, service.getAlbumId());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception ee) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception ee) {

                            }
                        }
                    }
                });
            }
        };

        // First run at once, then every 100 ms on the timer's background thread.
        artworkTimer.schedule(artworkTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        // Stops further timer runs; a Runnable already posted to the handler can still run once.
        artworkTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Suppresses the transition animation when this screen is paused.
            overridePendingTransition(0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Each row's remove button carries a FolderHolder tag holding the folder path; nothing happens
     * until the service is bound, and afterwards the list is reloaded so the removed entry
     * disappears.
     */
    public void onRemoveIgnoreFoldersClicked(View v) {
        try {
            FolderHolder holder = (FolderHolder) v.getTag();
            String p = holder.path;
            if (bound) {
                service.removeIgnoredFolder(p);
                refreshFolders();
            }
        } catch (Exception ee) {

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Reapplies the theme on each resume.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(this, MainService.class);

            // Starts the service before binding; on API 26 and later this goes through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // bound is cleared in onStop, so each return to the screen requests a fresh bind.
            if (!bound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindRequested = true;
            }
        } catch (Exception ee) {

        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinds only after a bind request, since unbinding a connection that was never bound
            // throws IllegalArgumentException.
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
                bound = false;
            }

        } catch (Exception ee) {

        }
        super.onStop();
    }

    /**
     * Connection callbacks arrive on the main thread, the same thread the poll's posted work runs
     * on.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
            } catch (Exception ee) {

            }
            // Runs before bound is set; refreshFolders uses the service field directly rather than
            // the flag.
            refreshFolders();
            bound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its old reference, while the poll
            // and removal stop because they check bound.
            bound = false;
        }
    };
}
