/*
 * Shows the About screen: a themed background, the app's version label, an overflow menu that
 * opens an email draft whose subject names the request type, and a handler that opens a store page
 * for a tagged app entry. In onStart it starts and binds MainService, and in onStop it unbinds. A
 * Timer ticks every 100 ms and posts work to a main-thread Handler. While bound, that work
 * compares the service's song id and URI with the last ones seen and reloads the album art into
 * albumArt when either changes. isBound, currentSongId and songUri are shared by the connection
 * callbacks and the timer work.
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
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class About extends AppCompatActivity {
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    ScrollView scrollView;
    TextView appNameText;
    TextView versionText;
    TextView headerText;
    ImageView menuButton;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    Intent serviceIntent;
    MainService service;
    /**
     * Set by onServiceConnected and cleared by onStop or onServiceDisconnected; the timer work
     * touches the service only while this is true.
     */
    boolean isBound = false;

    String versionName = "";
    int themeIndex = 0;
    boolean keepScreenOn = false;
    boolean artLoaded = false;
    int counter = 0;
    long currentSongId = -1; //song has not been set
    /**
     * Most recent art decoded for the current song, or null when decoding failed.
     */
    Bitmap albumArt;
    Timer timer;
    /**
     * True once bindService has accepted the request, even before onServiceConnected arrives, so
     * onStop can still unbind a connection that is pending.
     */
    boolean bindRequested = false;
    TimerTask updateTask;
    Handler handler;
    Uri songUri;
    /**
     * Indexed by the saved "theme" preference; applyTheme checks the bounds before indexing.
     */
    int [] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};

    /**
     * Reads the AppEntry stored in the clicked view's tag and opens its store listing, with the
     * intent limited to the store app's package. If no activity can handle it, startActivity
     * throws and an error toast is shown. A missing or wrong tag throws before that and is
     * swallowed by the outer catch.
     */
    public void appClicked(View v) {
        try {
            AppEntry entry = (AppEntry) v.getTag();
            String pckName = entry.packageName;


            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("market://details?id=" + pckName));
            intent.setPackage("com.android.vending");

            try {
                startActivity(intent);
            } catch (Exception ee) {
                Toast toas2 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG);
                toas2.show();
            }
        } catch (Exception edd) {

        }
    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Indexes 0 to 2 pick a bundled wallpaper, -1 loads a custom image from external storage, and
     * any other value falls back to the first wallpaper. For example, a saved index of 3 fails the
     * check against wallpapers.length 3 and lands in the last branch. The header gets the same
     * translucent color in all three cases.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);

            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                backImage.setImageResource(wallpapers[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if (themeIndex == -1) {
                //custom theme
                File wallFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // If the custom file is missing, backImage keeps the image it already had.
                if (wallFile.exists()) {
                    Bitmap wallImage = BitmapFactory.decodeFile(wallFile.getAbsolutePath());
                    BitmapDrawable dr = new BitmapDrawable(wallImage);
                    backImage.setImageDrawable(dr);
                }

                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {
                backImage.setImageResource(wallpapers[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));

            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


        try {
            // Gives songUri a non-null starting value before the timer starts, as explained on the
            // field.
            songUri = Uri.parse("one://one");
        } catch (Exception edx) {

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        scrollView = (ScrollView) findViewById(R.id.scrollview);


        try {
            // Both stores are opened through the application context; settingsEditor is created
            // here but nothing is written through it in this class.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);

        } catch (Exception ed) {
        }

        try {
            // The flag is only added, never cleared, and the preference is read once per onCreate.
            if (keepScreenOn) {
                //keep screen active
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception eov) {
        }

        menuButton = (ImageView) findViewById(R.id.dots);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(About.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu14, popup.getMenu());
                    popup.show();
                    // The listener is attached after show(), which still works because item clicks
                    // can only happen later on the main thread.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {
                                // All three items show the same toast and open an email draft;
                                // they differ only in the subject prefix. By the time any item is
                                // clicked, versionName already holds the full label built in
                                // onCreate, so a subject reads as the prefix, the app name, the
                                // localized version word and the number.
                                if (item.getItemId() == R.id.sendfeedback) {
                                    try {
                                        Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG);
                                        toast1.show();
                                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps.example"));
                                        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " " + versionName);
                                        startActivity(i);
                                    } catch (Exception exes) {
                                        Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.error_sending_message), Toast.LENGTH_SHORT);
                                        toast1.show();
                                    }
                                } else if (item.getItemId() == R.id.translate) {
                                    try {
                                        Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG);
                                        toast1.show();
                                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps.example"));
                                        i.putExtra(Intent.EXTRA_SUBJECT, "Translate " + getString(R.string.app_name) + " " + versionName);
                                        startActivity(i);
                                    } catch (Exception exes) {
                                        Toast toast1 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_sending_message), Toast.LENGTH_SHORT);
                                        toast1.show();
                                    }
                                } else if (item.getItemId() == R.id.report) {
                                    try {
                                        Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG);
                                        toast1.show();
                                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps.example"));
                                        i.putExtra(Intent.EXTRA_SUBJECT, "Report " + getString(R.string.app_name) + " " + versionName);
                                        startActivity(i);


                                    } catch (Exception exes) {
                                        Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.error_sending_message), Toast.LENGTH_SHORT);
                                        toast1.show();
                                    }
                                }

                            } catch (Exception error) {
                            }

                            // Returns false for every item, so the click is reported as not
                            // consumed.
                            return false;
                        }
                    });
                } catch (Exception eod) {
                }


            }
        });


        appNameText = (TextView) findViewById(R.id.appnametxt);
        versionText = (TextView) findViewById(R.id.appvertxt);
        headerText = (TextView) findViewById(R.id.headertxt);


        //get version name
        try {
            // getPackageInfo throws if the package cannot be found, and the version then falls
            // back to "1".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception end) {
            versionName = "1";
        }
        //show version name
        versionName = getResources().getString(R.string.version) + " " + versionName;
        versionText.setText(versionName);


        //update art
        timer = new Timer();
        // Created on the main thread, so runnables posted from the Timer's background thread run
        // on the UI thread, where the service fields are also updated.
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBound) {
                            try {
                                // A reload happens only when the id or the URI string differs from
                                // the last one seen. On the first bound tick, currentSongId is -1
                                // and songUri is the marker, so any real song triggers a load.
                                if (currentSongId != service.getSongId() || !songUri.toString().equals(service.getSongUri().toString())) {
                                    artLoaded = false;

                                    ///try load album art here
                                    currentSongId = service.getSongId();
                                    songUri = service.getSongUri();

                                    // A real content URI reads the MediaStore album-art entry, and
                                    // a file URI reads the picture embedded in the file. Any other
                                    // scheme leaves albumArt as it was.
                                    if (!(songUri.toString().equals("one://one"))) {

                                        if (songUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");

                                            ContentResolver res = About.this.getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            options.inSampleSize = 1;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getSongAlbumId());

                                            try {
                                                InputStream in = res.openInputStream(uri);

                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        } else {
                                            //URI is File
                                            if (songUri.getScheme().equals("file")) {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inSampleSize = 1;
                                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                                try {
                                                    // A failure here is ignored, and the following steps
                                                    // run anyway.
                                                    mediaMetadataRetriever.setDataSource(songUri.getPath());
                                                } catch (Exception ffg) {

                                                }
                                                // This is null when the file has no embedded
                                                // picture; data.length then throws inside the next
                                                // try, and albumArt becomes null.
                                                byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
                                                try {
                                                    // Released before decoding because only the byte
                                                    // array is needed from here on.
                                                    mediaMetadataRetriever.release();
                                                } catch (Exception er) {
                                                }

                                                try {

                                                    albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                                } catch (Exception ee) {
                                                    albumArt = null;
                                                }
                                            }

                                        }

                                    } else {
                                        // Reached when the service still reports the marker URI;
                                        // this path looks the art up by the service's getAlbumId
                                        // rather than getSongAlbumId.
                                        Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");

                                        ContentResolver res = About.this.getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());

                                        try {
                                            InputStream in = res.openInputStream(uri);

                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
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

        // No initial delay and a 100 ms period; ticks continue until onDestroy cancels the timer.
        timer.schedule(updateTask, 0, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing zero for both animations turns off the transition when this screen goes to
            // the background.
            overridePendingTransition(0, 0);
        } catch (Exception eer) {
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so a theme chosen elsewhere shows up without
        // recreating the activity.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
        try {
            // The service is started before it is bound, so it keeps running after onStop unbinds.
            // On API 26 and later, the platform requires a service started this way to call
            // startForeground shortly after it starts.
            serviceIntent = new Intent(this, MainService.class);

            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }


            // Prevents a second bind while a connection is already live.
            if (!isBound) {
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        } catch (Exception e) {
        }
    }


    @Override
    public void onStop() {

        try {
            // Unbinding a connection that was never bound throws, so the flags guard the call and
            // the catch absorbs anything left over. Both flags are reset so the next onStart binds
            // again.
            if (isBound || bindRequested) {
                unbindService(serviceConnection);
                isBound = false;
                bindRequested = false;
            }
        } catch (Exception e) {
        }


        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            // Cancelling stops future ticks, and removing the callbacks drops any runnables
            // already posted but not yet run, so none of them reaches the service after the
            // activity is gone.
            timer.cancel();
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {   //creating a service connection
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {   //on connected
            try {
                // The binder is cast to MainService's local binder type; this only holds when the
                // service runs in the same process.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();   //accessing the service methods with service

            } catch (Exception ex) {

            }

            isBound = true;    //mark the service as bound to the activity
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {  //on disconnect
            // Called when the service's process is lost. The service reference is kept, but
            // clearing the flag stops the timer work from using it.
            isBound = false;  //update connection state
        }
    };

}
