/*
 * Activity that lists music genres taken from the bound MainService, one row per genre that has at
 * least one track, and shows the row count in the header. onStart starts and binds the service and
 * onStop unbinds it, and serviceBound gates the calls that need musicService. refreshGenres
 * rebuilds the list from the service's current data and sort order, which showSortDialog and
 * updateTrackInfo feed through the service. onCreate applies one of five background sets chosen by
 * the saved theme and starts a Timer that runs RefreshTask every 100 ms until onDestroy cancels
 * it.
 */
package renvania.musicplayer;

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
import android.support.v7.a.u;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class AllGenres extends u {

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout headerMarginLayout;
    LinearLayout bottomMarginLayout;
    LinearLayout bottomLayout;

    ImageView backgroundImageView;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;


    ImageView dotsButton;
    TextView headerText;
    TextView songNameView;
    TextView artistNameView;
    ImageView albumArt;

    Timer refreshTimer;
    Handler refreshHandler;
    TimerTask refreshTask;

    MainService musicService;
    Intent serviceIntent;
    Intent activityIntent;
    /**
     * Set to false again in onStop, so the next onStart binds afresh.
     */
    boolean serviceBound=false;

    private ServiceConnection serviceConnection=new GenresServiceConnection(this);


    Uri placeholderUri;

    Bitmap backgroundBitmap;
    Thread workerThread;
    Handler uiHandler;
    boolean isBlurred=false;
    boolean isUpdated=false;
    long artistId=-1;
    String themeName="first";
    SharedPreferences themePrefs;

    ListView genreListView;
    GenreAdapter genreAdapter;
    /**
     * Scroll state of the genre list, saved just before the adapter is replaced and restored right
     * after it.
     */
    Parcelable listState=null;
    boolean forceStopThread=false;

    ArrayList genres;
    ArrayList genreItems;

    int sortOrder=0;

    Typeface typeface;


    /**
     * Creates uiHandler on the calling thread, then hands the bitmap, intensity and pass count to
     * a new BitmapProcessThread and starts it at once, so each call replaces both uiHandler and
     * workerThread.
     */
    public void processBitmap(final Bitmap current, final float intensity, final int passes) {
        uiHandler=new Handler();
        workerThread=new BitmapProcessThread(this, current, intensity, passes);
        workerThread.start();
    }

    /**
     * Passes the string to the service as the genre sort order and rebuilds the list; does nothing
     * while the service is not bound.
     */
    public void updateTrackInfo(String title) {
        try {

            if(serviceBound) {

                musicService.setGenreSortOrder(title);
                refreshGenres();
            }
        } catch (Exception e) {
        }
    }

    public void bottomClicked(View view) {
        try {
            // Opens PlayerActivity with no opening animation.
            activityIntent=new Intent(getApplicationContext(),PlayerActivity.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    public void genreclicked(View view) {
        try {

            // The clicked row's tag must be a GenreTag; a missing or other tag throws, the catch
            // swallows it, and no screen opens.
            long genreId=((GenreTag) view.getTag()).genreId;

                activityIntent = new Intent(getApplicationContext(), Albums.class);
                try {
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                } catch (Exception e) {
                }
                // Albums receives the genre under the key "genreid" as a long.
                activityIntent.putExtra("genreid", genreId);
                startActivity(activityIntent);

        } catch (Exception e) {
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the later steps run with whatever
     * the fields held before.
     */
    public void refreshGenres() {
        try {
            listState=genreListView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            // The genres list is sorted here but the rows shown come from genreItems below.
            genres=musicService.getGenres();
            Collections.sort(genres,new GenreListComparator(this));
        } catch (Exception e) {
        }
        try {
            genreItems=musicService.getGenreItems();
            // drop genres that have no tracks
            for(int i=0;i<genreItems.size(); ++i) {
                // A removal shifts the next item into slot i, so i steps back to check that slot
                // again; counts 3,0,0,5 go to 3,5 with both zeros removed.
                if(((GenreInfo)genreItems.get(i)).getTrackCount()<=0) {
                    genreItems.remove(i);
                    --i;
                }
            }
            // Sorting by name first matters: Collections.sort is stable, so when the order is
            // "tracks" genres with equal counts stay in name order.
            Collections.sort(genreItems, new GenreNameComparator(this));
            // Starts empty so a failed service call falls back to name order only.
            String orderstr="";
            try {
                orderstr=musicService.getGenreSortOrder();
            } catch (Exception e) {
            }
            if(orderstr.equals("tracks")) {
                Collections.sort(genreItems, new GenreTrackComparator(this));
            }
        } catch (Exception e) {
        }
        try {
            genreAdapter=new GenreAdapter(this,genreItems);
            genreListView.setAdapter(genreAdapter);
        } catch (Exception e) {
        }
        try {
            String s=Integer.toString(genreItems.size());
            // Header reads the genres string, a colon and the row count, e.g. "Genres : 7" for
            // seven rows.
            headerText.setText(getResources().getString(R.string.genres)+" : "+s);
        } catch (Exception e) {
        }
        try {
            // Restoring after the new adapter is set keeps the user's scroll position across a
            // rebuild.
            genreListView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    public void showSortDialog() {
        try {
            // The inflated layout must have a RadioGroup as its root, with the name option as
            // child 0 and the track-count option as child 1.
            RadioGroup sortOptions= (RadioGroup) LayoutInflater.from(this).inflate(R.layout.sortgenre,null);
            android.support.v7.a.t alertBuilder=new android.support.v7.a.t(this);
            alertBuilder.a(getResources().getString(R.string.sortgenres));
            alertBuilder.b(sortOptions);
            android.support.v7.a.s sortDialog=alertBuilder.c();

            // An empty or unknown sort order leaves no option checked.
            String sortby="";
            try {
                sortby=musicService.getGenreSortOrder();
            } catch (Exception e) {
            }
            try {
                if(sortby.equals("name")) {
                    ((RadioButton)sortOptions.getChildAt(0)).setChecked(true);
                }
                else if(sortby.equals("tracks")) {
                    ((RadioButton)sortOptions.getChildAt(1)).setChecked(true);
                }

            } catch (Exception e) {
            }
            // The listener is attached only after the current option is pre-checked, so that
            // pre-check does not fire it.
            sortOptions.setOnCheckedChangeListener(new SortOptionListener(this, sortDialog));
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allgenres);


        try {
            placeholderUri=Uri.parse("one://one");
        } catch (Exception e) {
        }

        rootLayout=(LinearLayout) findViewById(R.id.root);
        headerLayout=(LinearLayout) findViewById(R.id.header);
        headerMarginLayout=(LinearLayout) findViewById(R.id.headermargin);
        bottomMarginLayout=(LinearLayout) findViewById(R.id.bottommargin);
        bottomLayout=(LinearLayout) findViewById(R.id.bottom);

        genreListView=(ListView) findViewById(R.id.list);
        backgroundImageView=(ImageView) findViewById(R.id.backgroundImage);



        try {
            // A missing "theme" key falls back to "third"; the field's own "first" stays only if
            // reading the preferences throws.
            themePrefs=getApplicationContext().getSharedPreferences("themesettings",MODE_PRIVATE);
            themeName=themePrefs.getString("theme","third");
        } catch (Exception e) {
        }


        try {
            typeface=Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
        } catch (Exception e) {
        }

        // "second" to "fifth" each pick their own drawables, and every other value, "first"
        // included, gets the z1 set.
        try {
            if(themeName.equals("second")) {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z2headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z2headermarginbk));
                genreListView.setBackground(getResources().getDrawable(R.drawable.z2transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z2bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z2bottombk));
            }
            else if(themeName.equals("third")) {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z3headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z3headermarginbk));
                genreListView.setBackground(getResources().getDrawable(R.drawable.z3transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z3bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z3bottombk));
            }
            else if(themeName.equals("fourth")) {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z4headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z4headermarginbk));
                genreListView.setBackground(getResources().getDrawable(R.drawable.z4transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z4bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z4bottombk));
            }
            else if(themeName.equals("fifth")) {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z5headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z5headermarginbk));
                genreListView.setBackground(getResources().getDrawable(R.drawable.z5transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z5bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z5bottombk));
            }
            else {
                headerLayout.setBackground(getResources().getDrawable(R.drawable.z1headerbk));
                headerMarginLayout.setBackground(getResources().getDrawable(R.drawable.z1headermarginbk));
                genreListView.setBackground(getResources().getDrawable(R.drawable.z1transparentbk));
                bottomMarginLayout.setBackground(getResources().getDrawable(R.drawable.z1bottommarginbk));
                bottomLayout.setBackground(getResources().getDrawable(R.drawable.z1bottombk));
            }
        } catch (Exception e) {
        }

        prevButton=(ImageView) findViewById(R.id.prev);
        playPauseButton=(ImageView) findViewById(R.id.playpause);
        nextButton=(ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new PrevClickListener(this));
        playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
        nextButton.setOnClickListener(new NextClickListener(this));

        dotsButton=(ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new DotsClickListener(this));

        headerText=(TextView) findViewById(R.id.headertxt);

        albumArt=(ImageView) findViewById(R.id.albumart);

        songNameView=(TextView) findViewById(R.id.songname);
        artistNameView=(TextView) findViewById(R.id.artistname);

        // If the font asset failed to load, typeface is null and the views keep their default
        // font.
        try {
            headerText.setTypeface(typeface);
            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
        } catch (Exception e) {
        }

        // periodic UI refresh every 100 ms
        refreshTimer=new Timer();
        // A Handler made here is tied to the main thread's looper, unlike the Timer's own
        // background thread that runs the task.
        refreshHandler=new Handler();
        refreshTask=new RefreshTask(this);
        // First run is immediate, then every 100 ms on the Timer thread.
        refreshTimer.schedule(refreshTask,0,100);
    }

    @Override
    public void onDestroy() {
        try {
            // Without this the Timer thread keeps running the task after the activity is
            // destroyed.
            refreshTimer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Zero resources turn off the transition animation when leaving this screen.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            // The background image is read again on every resume, so a newer file written
            // meanwhile is shown; if the file is absent the current image stays.
            File file=new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/tmp.png");
            if(file.exists()) {
                Bitmap decodedBlurrredBK=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/tmp.png");
                backgroundImageView.setImageBitmap(decodedBlurrredBK);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent=new Intent(this,MainService.class);
            // Starting the service as well as binding keeps it running after this activity
            // unbinds.
            startService(serviceIntent);
            // Skips binding when the activity is already marked as bound.
            if(!serviceBound) {
                bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onStop() {
        try {
            if(serviceBound) {
                // Unbinding here pairs with the bind in onStart, and the flag reset lets the next
                // onStart bind again.
                unbindService(serviceConnection);
                serviceBound=false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }


}
