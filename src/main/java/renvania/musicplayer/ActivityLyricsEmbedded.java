/*
 * Shows the lyrics of the song the bound MainService is playing, with its title, artist and album,
 * a play/pause button and a seek bar. onResume starts and binds the service, and once it connects
 * a 200 ms timer posts work to a main-thread handler. That work syncs the play button, spots song
 * changes and moves the seek bar. A song change updates the labels and calls loadLyrics, which
 * reads a saved lyrics file or the audio tag on a worker thread and posts the text back through
 * the same handler. A changed theme preference recreates the activity, and onDestroy unregisters,
 * unbinds and stops the timer.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.task.ImportTask;
import renvania.musicplayer.task.PathTask;

/*  Class used to show the lyrics of the current song  */

public class ActivityLyricsEmbedded extends LocaleActivity implements SelectionListener {

    TextView lyricsView,songNameView,artistNameView;
    ImageView playPauseView;
    SeekBar seekBar;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    MainService service;
    /**
     * serviceBound tracks the live connection and bindRequested tracks a successful bindService
     * call, so onDestroy can unregister and unbind independently of each other.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;
    boolean isPlaying = false;
    /**
     * Starts at -1 so the first timer tick after binding sees a different id and loads the labels
     * and lyrics.
     */
    long currentSongId = -1;
    /**
     * While true the timer leaves the seek bar alone, so it does not pull the thumb away from the
     * user's finger.
     */
    boolean userSeeking = false;
    /**
     * lastThemeIndex holds the theme this instance was built with; applyTheme compares against it
     * to decide whether to recreate.
     */
    int themeIndex = 0,lastThemeIndex = 0;

    SharedPreferences preferences5;

    Intent serviceIntent;

    /**
     * Indexed by themeIndex 0 and 1; applyWindowStyle handles -1 and any other value separately.
     */
    int[] backgroundResIds = new int[]{R.drawable.z_bk_1,R.drawable.z_bk_2};


    /* Format the artist and album string */
    public String formatArtistAlbum(String artist,String album){
        // An empty artist hides the line entirely, even when an album is known.
        if(artist.isEmpty())
            return "";

        // For example artist "A" and album "B" give "A  •  B".
        return artist+"  •  "+album;
    }

    /* Apply Additional Window Style */
    public void applyWindowStyle(Activity windowActivity){
        try {
            Window w = windowActivity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(windowActivity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(windowActivity.getResources().getColor(R.color.bottomNavColorMax));

            // Theme 0 or 1 picks a built-in background, -1 means a user wallpaper chosen for the
            // current orientation, and any other value falls back to the first background.
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length)
                w.setBackgroundDrawableResource(backgroundResIds[themeIndex]);
            else if(themeIndex == -1){
                w.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation)));
            } else {
                w.setBackgroundDrawableResource(backgroundResIds[0]);
            }

        } catch (Exception ignored){ }
    }

    /* service callback (onSelectionChanged) : close this activity  */
    @Override
    public void onSelectionChanged(boolean intentSelection) {

        // The service calls this when its selection changes, and this screen simply closes rather
        // than following it.
        finish();
    }

    /* Show the lyrics edit activity  */
    public void editButtonClicked(View v){

        try {
            Intent intent = new Intent(this,ActivityLyricsEdit.class);
            // Passes -1 if the timer has not yet read a song from the service.
            intent.putExtra("sent_song_id", currentSongId);

            try {
                // REORDER_TO_FRONT brings an existing edit activity forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored){   }

            startActivity(intent);
        } catch (Exception ignored){ }
    }

    /* Search lyrics! Show the search activity  */
    public void searchLyricsClicked(View v){

        try {
            Intent intent = new Intent(this,ActivityLyrics.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored){   }

            startActivity(intent);
        } catch (Exception ignored){ }
    }

    /* Pause or resume the current song */
    public void playPauseButtonClicked(View v){

        try {
            // Relies on isPlaying as last synced by the timer; before the service connects,
            // service is null and the exception is swallowed.
            if (isPlaying)
                service.pausePlayback();
            else
                service.resumePlayback();
        } catch (Exception ignored){ }
    }

    /* Select the next track in the queue */
    public void nextButtonClicked(View v){

        try {
            service.playNextTrack();
        } catch (Exception ignored){ }
    }

    /* Select the previous track in the queue */
    public void prevButtonClicked(View v){

        try {
            service.skipToPrevious();
        } catch (Exception ignored){ }
    }

    /* Go back to the previous activity */
    public void backButtonClicked(View v){
        finish();
    }

    /* onCreate : Initialize User Interface */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics_embedded);

        try{
            preferences5 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            // Both start equal, so the first applyTheme call recreates only if the preference
            // changed meanwhile.
            lastThemeIndex = themeIndex = preferences5.getInt("theme", 0);
        } catch (Exception ignored){   }

        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);

        lyricsView = findViewById(R.id.lyrics_text_view);
        playPauseView = findViewById(R.id.play_pause);
        artistNameView = findViewById(R.id.artist_name);
        songNameView = findViewById(R.id.song_name);
        seekBar = findViewById(R.id.seek_bar);

        try {
            // Selecting the text views lets marquee scrolling run when the layout enables it.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        } catch (Exception ignored) {    }

        /* Initialize seek bar listener */
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    userSeeking = false;
                    // Treats progress as thousandths of the duration: progress 500 with duration
                    // 180000 seeks to 90000.
                    service.seekTo((int) ((seekBar.getProgress()*service.getCurrentDuration()) / 1000L));
                } catch (Exception ignored) { }
            }
        });

        /* schedule the update timer to update the play/pause button and the seek bar progress, and load new lyrics when the track is changed  */

        timer = new Timer();
        // Created on the main thread, so posted runnables update views there rather than on the
        // Timer thread.
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so all view work is handed to the
                // handler.
                handler.post(new Runnable(){
                    @Override
                    public void run() {

                        // pause button update
                        try {
                            // Only changes the icon when the state flips, avoiding a resource
                            // reload every 200 ms.
                            if(isPlaying != service.isPlaying())  {
                                isPlaying = service.isPlaying();

                                if (isPlaying)
                                    playPauseView.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseView.setImageResource(R.drawable.play_1);
                            }

                        } catch (Exception ignored) {  }

                        // lyrics update
                        try {
                            // Comparing ids means labels and lyrics reload once per track change,
                            // not on every tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                artistNameView.setText(formatArtistAlbum(service.getCurrentArtist(),service.getCurrentAlbum()));
                                songNameView.setText(service.getCurrentTitle());
                                loadLyrics();
                            }
                        } catch (Exception ignored) { }

                        // seek bar progress update
                        try {
                            if (!userSeeking) {
                                // The long cast keeps position times max from overflowing int:
                                // position 90000, max 1000, duration 180000 gives 500. A zero
                                // duration throws and the bar keeps its value.
                                long progress = (((long)service.getCurrentPosition()*(seekBar.getMax())) / service.getCurrentDuration());
                                seekBar.setProgress((int) progress);
                            }
                        } catch (Exception ignored) { }
                    }
                });
            }
        };

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100,200);
    }

    /* onDestroy : release the timer and service  */
    @Override
    public void onDestroy() {

        try {
            if (serviceBound)
            {
                // Removes the listener before unbinding so the service stops calling back into a
                // finishing activity.
                service.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested)
            {
                bindRequested = false;
                // Only unbinds when bindService had returned true.
                unbindService(serviceConnection);
            }
        } catch (Exception ignored){ }

        try {
            // Stops the periodic task; without this the handler would keep touching destroyed
            // views.
            timer.cancel();
        } catch (Exception ignored){ }

        super.onDestroy();
    }

    /* onBackPressed : close activity  */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* onStart : do nothing */
    @Override
    public void onStart() {
        super.onStart();
    }


    /* onStop : do nothing */
    @Override
    public void onStop() {
        super.onStop();
    }

    /* onPause : do nothing */
    @Override
    public void onPause() {
        super.onPause();
    }

    /* onResume : update the lyrics and connect to the music player service if it is not bound, also refresh the theme changes  */
    @Override
    public void onResume() {
        try {
            if (!bindRequested)
            {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service before binding keeps it running after this activity
                // unbinds.
                startForegroundService(serviceIntent);
                // Stores bindService's result, so a failed bind is retried on the next resume.
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored){ }

        try {
            // On the first resume binding is still pending, so lyrics arrive through the timer's
            // song-change check instead.
            if (serviceBound)
            {
                loadLyrics();
             }
        } catch (Exception ignored){ }

        applyTheme();
        super.onResume();

    }

    /* onNewIntent : set the new intent */
    @Override
    protected void onNewIntent(Intent intent) {

        try {
            setIntent(intent);
        } catch (Exception ignored) {    }
        super.onNewIntent(intent);
    }

    /* Apply dark/light theme */
    public void applyTheme(){
        try {
            themeIndex = preferences5.getInt("theme", 0);

            applyWindowStyle(this);

            // Theme 1 uses light mode; every other value, including the custom wallpaper, uses
            // dark mode.
            if (themeIndex == 1)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            // recreate rebuilds the activity so the new night mode and background take effect.
            if (lastThemeIndex != themeIndex) {
                lastThemeIndex = themeIndex;
                recreate();
            }

        } catch (Exception ignored){}
    }

    /*  Load the lyrics file stored in <private folder/ music_player/lyrics/>, otherwise the lyrics embedded in the audio file  */
    public void loadLyrics(){

        try{
            // Needs a bound service and a song id already set by the timer; otherwise the
            // exception ends the load silently.
            final Song currentSong = service.findSongById(currentSongId);
            final String assetPath = currentSong.getPath();
            // This "artist title" string is also the saved lyrics file name.
            final String title = currentSong.getArtist() + " " + currentSong.getTitle();
            final String artist = "";

            final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,currentSongId);

            ImportTask thread = new ImportTask(getApplicationContext(), uri, title, assetPath, artist){
                @Override
                public void run() {

                    String currentSongLyrics = "";

                    try {
                        // Step one looks for a saved lyrics file under the app's private files
                        // directory.
                        String path = context.getFilesDir().getPath() + "/music_player/lyrics/";

                        File file = new File(path+title);

                        // A missing or empty file is treated as absent so the embedded tag is
                        // tried next.
                        if(file.exists() && file.length() > 0) {
                        }
                        else
                            file = null;

                        StringBuilder text = new StringBuilder();

                        String line_separator = System.getProperty("line.separator");

                        if(file != null) {
                            Scanner scanner = new Scanner(file);

                            while (scanner.hasNextLine()) {
                                text.append(scanner.nextLine());
                                text.append(line_separator);
                            }

                            scanner.close();
                            currentSongLyrics = text.toString();
                        }
                    } catch (Exception ignored){
                    }

                    try {

                        if (currentSongLyrics.isEmpty()){
                            // Step two runs only when no saved file gave text.
                            String path = context.getFilesDir().getPath() + "/music_player/";

                            // copy the audio file to a temporary file so its tag can be read
                            File temporaryFile = new File(path+"tmp");
                            try (OutputStream out = new FileOutputStream(temporaryFile);
                                 InputStream  in = context.getContentResolver().openInputStream(uri)) {
                            byte[] buffer= new byte[1024];
                            int byteRead;
                            // Copies in 1024-byte chunks until read returns a non-positive count.
                            while((byteRead = in.read(buffer)) > 0)
                                out.write(buffer,0,byteRead);

                            out.flush();
                            }

                            // Puts the tag library into its Android mode before reading.
                            TagOptionSingleton.getInstance().setAndroid(true);
                            // readMagic picks the audio format from the file's contents, not its
                            // name.
                            AudioFile audioFile = AudioFileIO.readMagic(temporaryFile);
                            Tag tag = audioFile.getTagOrCreateAndSetDefault();
                            currentSongLyrics = tag.getFirst(FieldKey.LYRICS);
                        }
                    }
                    catch (Exception ignored){	}

                    // Returns to the main thread to set the text; the lyrics string travels in the
                    // task's path field.
                    handler.postDelayed(new PathTask(currentSongLyrics,true) {
                        @Override
                        public void run() {
                            // Empty lyrics, from both sources failing, show the not-found message.
                            if(path.isEmpty())
                                lyricsView.setText(getString(R.string.lyrics_not_found));
                            else
                                lyricsView.setText(path);
                        }
                    }, 50);

                }
            };

            // Runs both lookups off the main thread, since they do file and tag I/O.
            thread.start();

        } catch (Exception ignored) {    }
    }

    /* service connection */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder mLocalBinder = (MainService.LocalBinder) binder;
                service = mLocalBinder.getService();
                // Set before adding the listener so onResume and onDestroy see the binding.
                serviceBound = true;
                service.addPlaybackListener(ActivityLyricsEmbedded.this);
            } catch (Exception ignored) {   }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; the service reference and listener registration are left as
            // they are.
            serviceBound = false;
        }
    };
}
