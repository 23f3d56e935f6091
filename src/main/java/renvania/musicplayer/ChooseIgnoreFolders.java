/*
 * Lists each folder that holds a song known to the bound MainService, plus each folder the service
 * already ignores, and lets the user tick or untick a folder to include or exclude it. onStart
 * starts and binds the service. When the connection arrives, refreshFolders pulls the songs and
 * the ignored list, rebuilds a sorted list of folders and hands it to a ListView shown as the only
 * page of a ViewPager. Tapping a row flips that folder's ignored state in the service and rebuilds
 * the list. A timer polls the service every 100 ms on the main thread and reloads album art into
 * albumArt whenever the song or its art URI changes.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class ChooseIgnoreFolders extends AppCompatActivity {

    MainService mainService;
    Intent serviceIntent;
    /**
     * Set true only after onServiceConnected has run refreshFolders, and set false in onStop and
     * onServiceDisconnected; the timer makes no service calls while it is false.
     */
    boolean serviceBound = false;
    ArrayList<Song> folderItems;
    ArrayList<String> folderPaths;
    /**
     * Filled from the service by refreshFolders and read by isIgnored, so it stays null until the
     * first refresh reaches the getIgnoredFolders call.
     */
    ArrayList<String> ignoredFolders;
    FolderPagerAdapter pagerAdapter;
    ViewPager viewPager;
    ListView folderList;
    FolderListAdapter2 folderAdapter;
    LayoutInflater inflater;
    ImageView backImage;
    TextView headerText;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    int themeIndex = 0;
    /**
     * Scroll position of folderList, taken before each rebuild and restored after the new adapter
     * is set, so toggling a folder does not jump the list back to the top.
     */
    Parcelable listState = null;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    boolean keepScreenOn=false;
    Bitmap albumArt;
    Uri currentSongUri;
    /**
     * Starts at -1, so the first timer tick that sees any other song id treats it as a change and
     * loads art.
     */
    long lastSongId=-1;
    TimerTask refreshTask;
    Timer refreshTimer;
    Handler handler;

    /**
     * Indexed by the "theme" preference; applyTheme treats -1 as a custom image and any other
     * out-of-range value as entry 0.
     */
    int[] themeWallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};


    /**
     * Linear scan with exact string equality, so "/a/b" and "/a/b/" count as different folders. It
     * needs ignoredFolders to have been loaded by refreshFolders; its caller wraps it in a try
     * block.
     */
    public boolean isIgnored(String path)
    {
        for(int a=0;a<ignoredFolders.size();a++)
        {
            if(path.equals(ignoredFolders.get(a)))
                return true;
        }
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast has its own try so that refreshFolders still runs even if the binder is not
            // a MainService.LocalBinder; mainService then keeps its old value, and the service
            // calls inside refreshFolders fail into their own catch blocks.
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
            } catch (Exception e) {
            }
            refreshFolders();
            // serviceBound flips only after the first refresh, so the timer cannot poll the
            // service before folder data has been requested.
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };



    /**
     * Directory that onBackPressed walks upward; onCreate starts it at rootDir.
     */
    String currentPath = "";
    File rootDir;
    /**
     * Each stage has its own try, so a failure in one stage, such as a null mainService, still
     * lets the later stages run with whatever lists they already hold.
     */
    public void refreshFolders() {
        try {
            listState = folderList.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            folderItems = mainService.getSongs();
            // Songs are ordered by upper-cased title before folders are collected. The folder list
            // is sorted again below, so this order affects only which song reveals a folder first.
            Collections.sort(folderItems, new Comparator() {
                public int compare(Object obj1, Object obj2) {
                    return compareTitles((Song) obj1, (Song) obj2);
                }

                int compareTitles(Song song1, Song song2) {
                    return song1.getTitle().toUpperCase().compareTo(song2.getTitle().toUpperCase());
                }
            }); // sort the list
        } catch (Exception e) {
        }

        try {
            folderPaths = new ArrayList<>();
            // Keeps the parent directory of each song path once, in first-seen order. For example,
            // /m/a/x.mp3, /m/b/y.mp3 and /m/a/z.mp3 give [/m/a, /m/b]. The inner loop rescans the
            // list for every song.
            for (int a = 0; a < folderItems.size(); a++) {

                String fp = new File(folderItems.get(a).getPath()).getParent();
                boolean exists = false;

                for (int b = 0; b < folderPaths.size(); b++) {
                    if (fp.equals(folderPaths.get(b))) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    folderPaths.add(fp);
                }

            }

            // Ignored folders are appended as they are, without checking them against the song
            // folders, so an ignored folder is listed even if no song from it is returned.
            ignoredFolders = mainService.getIgnoredFolders();
            for (int c = 0; c < ignoredFolders.size(); c++) {
                folderPaths.add(ignoredFolders.get(c));
            }


            // Compares upper-cased copies, so "/Music" and "/music" compare equal, and the stable
            // Collections.sort keeps them in their existing order.
            Collections.sort(folderPaths, new Comparator() {
                public int compare(Object obj1, Object obj2) {
                    return compareFolders((String) obj1, (String) obj2);
                }

                int compareFolders(String fp1, String fp2) {
                    return fp1.toUpperCase().compareTo(fp2.toUpperCase());
                }
            }); // sort the list


        } catch (Exception e) {
        }

        try {
            // A new adapter replaces the old rows on every refresh, which is why listState is
            // restored right after.
            folderAdapter = new FolderListAdapter2(this, folderPaths);
            folderList.setAdapter(folderAdapter);
        } catch (Exception e) {
        }

        try {
            folderList.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }

    }

    /**
     * Closes the screen directly, without the folder walk that onBackPressed performs.
     */
    public void backClicked(View view)
    {

        finish();
    }

    /**
     * The row's tag is a FolderHolder carrying the folder path. An ignored folder is removed from
     * the ignore list and its box is checked; any other folder is added and its box is unchecked.
     * A checked box therefore means the folder is included. The refresh that follows rebuilds
     * every row from the service's updated list.
     */
    public void chooseFolderClicked(View view)
    {
        try
        {
            String fp = ((FolderHolder)view.getTag()).path;

            if(isIgnored(fp))
            {
                mainService.removeIgnoredFolder(fp);
                ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(true);
            }
            else
            {
                mainService.addIgnoredFolder(fp);
                ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(false);
            }
            refreshFolders();

        }catch(Exception e){}
    }

    /**
     * Chooses the background from the "theme" preference; each branch also gives the header the
     * same translucent colour.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);

            if (themeIndex >= 0 && themeIndex < themeWallpapers.length) {
                backImage.setImageResource(themeWallpapers[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else if(themeIndex==-1){
                // The custom wallpaper is read from a fixed file on external storage. If the file
                // is missing, the image view keeps whatever it showed before.
                File img = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");

                if(img.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bitmap));
                }

                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else
            {
                // Any other stored value, for example 7, falls back to the first wallpaper.
                backImage.setImageResource(themeWallpapers[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }


        }catch(Exception e){}
    }

    /**
     * Pager with exactly one page, whose view is always folderList.
     */
    public class FolderPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the container at index 0 and returned as the page key, so
            // isViewFromObject can match it by identity.
            View itemView = getPageView(position);
            ((ViewPager) container).addView(itemView, 0);
            return itemView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        public View getPageView(int index) {
            return ChooseIgnoreFolders.this.getPageView(index);
        }

    }

    /**
     * Both branches return the same ListView, so any index the pager asks for gets the one folder
     * list.
     */
    public View getPageView(int index) {
        switch (index) {
            case 0:
                return folderList;
            default:
                return folderList;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooseignorefolders);

        try{
            currentSongUri = Uri.parse("one://one");
        }catch(Exception e){}

        rootLayout = (LinearLayout)findViewById(R.id.root);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        backImage = (ImageView)findViewById(R.id.back_img);
        headerText = (TextView)findViewById(R.id.headertxt);
        inflater = LayoutInflater.from(this);
        // Inflated without a parent because FolderPagerAdapter adds it to the ViewPager itself.
        folderList = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new PageTransformer());
        pagerAdapter = new FolderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);


        try{
            // Mode 0 is Context.MODE_PRIVATE.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
        }catch(Exception e){}
        try
        {
            if (keepScreenOn)
                this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Exception e){}
        try {
            // From API 24 on, the root is the primary emulated storage path; older versions use
            // the file-system root.
            rootDir = Build.VERSION.SDK_INT >= 24 ? new File("/storage/emulated/0") : new File("/");
            currentPath = rootDir.getPath();
        } catch (Exception e) {
        }








        refreshTimer = new Timer();
        handler = new Handler();

        // The TimerTask runs on the timer's own thread and only posts to handler, which was
        // created in onCreate on the main thread. Service calls and bitmap decoding therefore run
        // on the UI thread.
        refreshTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {

                    public void run() {
                        if (serviceBound) {
                            try {

                                // Art is reloaded only when the song id or the art URI string
                                // differs from the previous tick.
                                if (lastSongId != mainService.getSongId() || !currentSongUri.toString().equals(mainService.getArtUri().toString())) {

                                    artworkPending = false;


                                    // The id and URI are recorded before loading, so a failed or
                                    // unsupported load is not retried until the song or URI
                                    // changes again.
                                    lastSongId = mainService.getSongId();
                                    currentSongUri = mainService.getArtUri();


                                    if (!currentSongUri.toString().equals("one://one")) {

                                        if(currentSongUri.getScheme().equals("content"))
                                        {
                                            //album art

                                            final Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the art at full
                                            // resolution.
                                            options.inSampleSize = 1;

                                            // Content URIs look up the MediaStore album-art entry
                                            // for the album id from getSongAlbumId.
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getSongAlbumId());

                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                // The stream is closed only on the success path; the
                                                // catch blocks set albumArt to null.
                                                in.close();

                                            } catch (FileNotFoundException ex) {
                                                albumArt = null;
                                            } catch (IOException io) {
                                                albumArt = null;
                                            } catch (Exception ie) {

                                                albumArt = null;
                                            }




                                        }

                                        else if(currentSongUri.getScheme().equals("file"))
                                        {
                                            //album art

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;

                                            // File URIs read the picture embedded in the audio
                                            // file itself.
                                            MediaMetadataRetriever retriver = new MediaMetadataRetriever();

                                            try {
                                                retriver.setDataSource(currentSongUri.getPath());
                                            } catch (Exception e) {
                                            }

                                            byte[] albumArtByte;
                                            try {
                                                albumArtByte = retriver.getEmbeddedPicture();
                                            } finally {
                                                // The retriever is released in finally even if
                                                // getEmbeddedPicture throws.
                                                retriver.release();
                                            }


                                            try {


                                                // When the file has no embedded picture,
                                                // albumArtByte is null; the exception that follows
                                                // is caught and albumArt becomes null.
                                                albumArt = BitmapFactory.decodeByteArray(albumArtByte, 0, albumArtByte.length, options);


                                            } catch (Exception ex) {

                                                albumArt = null;
                                            }

                                        }

                                        else
                                        {
                                            // Any other scheme leaves albumArt unchanged; this
                                            // return ends only the posted Runnable, not the timer.
                                            return;
                                        }






                                    } else {


                                        //album art

                                        final Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        // The sentinel branch uses getAlbumId rather than
                                        // getSongAlbumId, which the content branch uses.
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());

                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();

                                        } catch (FileNotFoundException ex) {
                                            albumArt = null;
                                        } catch (IOException io) {
                                            albumArt = null;
                                        } catch (Exception ie) {

                                            albumArt = null;
                                        }


                                    }


                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        };

        // First run immediately, then every 100 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 0,100);

    }

    /**
     * Cleared on every detected song or art change.
     */
    boolean artworkPending=false;
    int retryCount=0;





    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        applyTheme();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks; a Runnable already posted to handler can still run
            // once.
            refreshTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Zero animation resources remove the transition when this screen is left.
            overridePendingTransition(0, 0);
        }catch(Exception e){}
    }

    @Override
    public void onStop() {
        try {
            // Unbinding here and clearing serviceBound makes onStart bind again, so the folder
            // list is rebuilt each time the activity comes back to the foreground.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 the service must be started with startForegroundService, and the service
            // must then call startForeground within a short time limit.
            if (Build.VERSION.SDK_INT >= 26)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
            if (!serviceBound) {
                // BIND_AUTO_CREATE creates the service if it is not already running. serviceBound
                // is still false here until onServiceConnected sets it.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Each press moves currentPath one level up until it equals rootDir, then falls through to the
     * default back action. Any exception, for example a null rootDir, also falls back to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {

        try {
            if (!currentPath.equals(rootDir.getPath())) {

                currentPath = new File(currentPath).getParent();
                refreshFolders();
            }
            else{
                super.onBackPressed();
            }




        } catch (Exception e) {
            super.onBackPressed();
        }

    }

}
