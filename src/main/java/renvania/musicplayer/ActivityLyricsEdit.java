/*
 * Edits the lyrics of one song, named by the "sent_song_id" intent extra, and saves them into the
 * audio file's tag and a per-song text file. After onResume starts and binds MainService,
 * onServiceConnected reads the id and loadLyrics fills the edit box. It takes the app's lyrics
 * text file if that exists and is non-empty, and otherwise the audio file's LYRICS tag. OK checks
 * the text is not blank, then on Android 11 and later asks the user for write access through
 * MediaStore and writes only when that result arrives; earlier versions write at once. Both
 * loading and saving work on a temp copy in the app's files folder.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.task.FileWriterThread;
import renvania.musicplayer.task.ImportTask;
import renvania.musicplayer.task.PathTask;
import renvania.musicplayer.task.StubTask;

import renvania.musicplayer.pro.R;

public class ActivityLyricsEdit extends LocaleActivity implements SelectionListener {

    EditText lyricsEditText;
    SharedPreferences settings;

    MainService service;
    /**
     * Holds bindService's result from onResume and is also set on connection; onDestroy unbinds
     * whenever it is true.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    boolean playing = false;
    /**
     * MediaStore audio id of the song being edited, read on connection; -1 when the intent carries
     * no id.
     */
    long songId;

    //------------------------------------------------------------------------------------------
    // monitors the service connection
    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityLyricsEdit.this);
            } catch (Exception e) {
            }
            // Read from the current intent on every connection, after the try, so loadLyrics runs
            // even if the listener setup failed; it then fails inside its own try.
            songId = getIntent().getLongExtra("sent_song_id", -1);

            loadLyrics();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    //------------------------------------------------------------------------------------------
    private void requestWritePermission() {
        // On Android 11 and later, asks the user for write access to this single MediaStore item.
        // The answer comes back in onActivityResult under request code 1240, which is the only
        // path to the write there; earlier versions write at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri uriSong = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            List<Uri> editUris = new ArrayList<>();
            editUris.add(uriSong);
            PendingIntent editPendingIntent = MediaStore.createWriteRequest(getContentResolver(), editUris);
            try {
                // A failure to launch the request is swallowed, so nothing is written and no
                // message is shown.
                startIntentSenderForResult(editPendingIntent.getIntentSender(), 1240, null, 0, 0, 0);
            } catch (Exception e) {
            }

        } else {
            writeLyricsToFile();
        }
    }

    //------------------------------------------------------------------------------------------------------
//0 - black, 1 - white, -1 - custom wallpaper
    int themeIndex = 0;

    /**
     * Sets the bar colours, then picks the window background from themeIndex: 0 or 1 picks a
     * drawable, -1 the custom wallpaper for the current orientation, anything else the first
     * drawable.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

            if (themeIndex >= 0 && themeIndex < backgrounds.length) {
                //normal solid color
                window.setBackgroundDrawableResource(backgrounds[themeIndex]);
            } else if (themeIndex == -1) {


                //customImage
                window.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation)));




            } else {
                //default if unrecognized
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e) {
        }

    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onSelectionChanged(boolean refreshFromPlaybackEvent) {
        // Every playback-listener notification from the service closes the editor, discarding
        // unsaved text.
        finish();
    }

    //------------------------------------------------------------------------------------------
    public void backButtonClicked(View v) {
        finish();
    }

    //------------------------------------------------------------------------------------------
    public void nextButtonClicked(View v) {
        try {
            // Throws into the empty catch while the service is not yet connected.
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------------------------------------
    public void okClicked(View v) {
        try {
            // Text that is only whitespace counts as empty: "  \n " trims to "" and shows a toast
            // without writing.
            if (lyricsEditText.getText().toString().trim().isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
            } else {
                requestWritePermission();
            }
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------------------------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code sent by requestWritePermission together with RESULT_OK starts the
        // write; a refusal leaves the file untouched and shows no message.
        if (requestCode == 1240 && resultCode == RESULT_OK) {
            try {
                writeLyricsToFile();
            } catch (Exception ignored) {
            }
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //------------------------------------------------------------------------------------------
    int appliedTheme = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics_edit);

        try {
            settings = getApplicationContext().getSharedPreferences(
                    "my_settings",
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
        }

        try {
            // A null settings throws here and leaves themeIndex at 0.
            themeIndex = settings.getInt("theme", 0);
            // The theme this instance was built with, compared in applyTheme to decide whether to
            // recreate.
            appliedTheme = themeIndex;
        } catch (Exception e) {
        }



        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);

        lyricsEditText = (EditText) findViewById(R.id.lyrics_edit_text);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        try {
            // serviceBound can be true from bindService alone, before any connection, so service
            // may still be null here, hence the check before removing the listener.
            if (serviceBound) {
                if (service != null) service.removePlaybackListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent, so a later connection reads the song id from the newest
            // one.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }

    //----------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        try {
            // Binds only while no bind is recorded; each successful connection rereads the id and
            // reloads the lyrics into the box.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        try {
            // After 200 ms, sends a synthetic press and release at the edit text's top-left corner
            // (0, 0), giving it focus as a tap would.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lyricsEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    lyricsEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                }
            }, 200);
        } catch (Exception e) {
        }
        // Runs on every resume, so a theme changed elsewhere applies on return.
        applyTheme();
        super.onResume();
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
    }

    //------------------------------------------------------------------------------------------
    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------------------------------------
    public void prevButtonClicked(View v) {
        try {
            service.skipToPrevious();
        } catch (Exception e) {
        }
    }

    //----------------------------------------------------------------------------------------------
    public void applyTheme() {
        try {
            this.themeIndex = settings.getInt("theme", 0);
            // Rereads the preference, styles the window and sets the night mode to match: only 1
            // turns night mode off.
            applyWindowStyle(this);
            // Force AppCompatDelegate to match the actual setting
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // Recreates only when the preference differs from the theme this instance was built
            // with; updating appliedTheme first keeps a second call from recreating again.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    //----------------------------------------------------------------------------------------------
    public void writeLyricsToFile() {
        try {
            // A non-cancelable waiting dialog; only the result runnable posted at the end of the
            // work closes it.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityLyricsEdit.this).inflate(R.layout.layout_lyrics_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLyricsEdit.this);
            builder.setView(layout);
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
            final Handler handler = new Handler();
            // The song must be found, or the exception skips the whole save. The name "artist
            // title", for example "A B", matches the one loadLyrics reads, so both use the same
            // text file.
            Song currentSong = service.findSongById(songId);
            String fileName = currentSong.getArtist() + " " + currentSong.getTitle();
            final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            // The work runs in the overridden run(), started by task.start(). Results go back
            // through handler, which was created on the UI thread.
            FileWriterThread task = new FileWriterThread(getApplicationContext(), uri, fileName, lyricsEditText.getText().toString().trim()) {
                @Override
                public void run() {

                    boolean tagWritten = false;
                    OutputStream output = null;
                    InputStream input = null;
                    try {
                        // The tag library needs a real File, so the song is copied through the
                        // content resolver to music_player/tmp in the app's files folder. If that
                        // folder is missing, FileOutputStream throws and tagWritten stays false.
                        String pathTmp = context.getFilesDir().getPath() + "/music_player/";
                        File file = new File(pathTmp + "tmp");
                        output = new FileOutputStream(file);
                        input = context.getContentResolver().openInputStream(uri);
                        byte[] buffer = new byte[1024];
                        int size;
                        while ((size = input.read(buffer)) > 0) {
                            output.write(buffer, 0, size);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        org.jaudiotagger.tag.TagOptionSingleton.getInstance().setAndroid(true);
                        // readMagic detects the format from the file's content, which matters
                        // because the temp file has no extension.
                        AudioFile audioFile = AudioFileIO.readMagic(file);
                        // Creates a default tag when the file has none, so untagged files can
                        // still receive lyrics.
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();

                        tag.setField(FieldKey.LYRICS, fileContent);
                        audioFile.setTag(tag);
                        // Writes the changed tag into the temp copy only; the copy back below is
                        // what changes the song.
                        AudioFileIO.write(audioFile);

                        //save to file
                        input = new FileInputStream(file);
                        // Mode "wt" truncates the original before writing, so a shorter edited
                        // copy leaves none of the old bytes at its end.
                        output = context.getContentResolver().openOutputStream(uri, "wt");
                        buffer = new byte[1024];
                        while ((size = input.read(buffer)) > 0) {
                            output.write(buffer, 0, size);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        // Set only after the copy back has finished; any earlier exception leaves
                        // it false and the failure message is shown.
                        tagWritten = true;
                    } catch (Exception e) {
                    } finally {
                        // Closes whatever an exception left open part-way through the copies.
                        closeQuietly(output);
                        closeQuietly(input);
                    }

                    try {
                        // The text file is written whatever the tag result. A name that resolves
                        // outside lyrics/ is refused, for example a title containing "/../../x",
                        // which would resolve to music_player/x.
                        String path = context.getFilesDir().getPath() + "/music_player/lyrics/";
                        if (!isInsideFolder(new File(path), new File(path + fileName))) {
                            throw new IOException();
                        }
                        // Deletes any old file before FileWriter recreates it; a missing lyrics
                        // folder makes the write throw into the empty catch.
                        new File(path + fileName).delete();
                        FileWriter fileWriter = new FileWriter(path + fileName);
                        fileWriter.write(fileContent);
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (Exception e) {
                    }

                    // Only the tag result decides the message, so a failed text file write on its
                    // own still reports success.
                    final boolean saved = tagWritten;
                    // After 50 ms on the UI thread, the dialog is closed and the screen either
                    // finishes on success or stays open so the user can try again.
                    handler.postDelayed(new StubTask(true) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (saved) {
                                Toast.makeText(getApplicationContext(), getString(R.string.edited_tags_successfully), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.tags_not_saved), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 50);
                }
            };
            task.start();
        } catch (Exception ignored) {
        }

    }

    //----------------------------------------------------------------------------------------------
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Adding the separator keeps a sibling such as /a/lyrics2/x from matching base /a/lyrics.
        // It also makes the folder itself, /a/lyrics, count as outside.
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    //----------------------------------------------------------------------------------------------
    private static void closeQuietly(Closeable c) {
        // Null streams are skipped, and close errors are ignored so cleanup never throws.
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public void loadLyrics() {
        try {
            Song currentSong = service.findSongById(songId);
            // The song's path goes to the ImportTask constructor; the name "artist title" matches
            // the one writeLyricsToFile uses.
            String albumArtPath = currentSong.getPath();
            String fileName = currentSong.getArtist() + " " + currentSong.getTitle();
            final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            final Handler handler = new Handler();
            ImportTask task = new ImportTask(getApplicationContext(), uri, fileName, albumArtPath, "") {
                @Override
                public void run() {
                    String lyrics = "";
                    try {
                        String path = context.getFilesDir().getPath() + "/music_player/lyrics/";
                        // The text file is looked up by the task's title field and must resolve
                        // inside lyrics/, like the writer's check.
                        File file = new File(path + title);
                        if (!isInsideFolder(new File(path), file)) {
                            throw new IOException();
                        }
                        // A missing or empty file leaves lyrics empty, so the tag is read instead.
                        // Each line gets the platform separator, including the last.
                        if (file.exists() && file.length() > 0) {
                            String ls = System.getProperty("line.separator");
                            StringBuilder stringBuilder = new StringBuilder();
                            Scanner scanner = new Scanner(file);
                            while (scanner.hasNextLine()) {
                                stringBuilder.append(scanner.nextLine());
                                stringBuilder.append(ls);
                            }
                            scanner.close();
                            lyrics = stringBuilder.toString();
                        }
                    } catch (Exception ignored) {
                    }

                    OutputStream output = null;
                    InputStream input = null;
                    try {
                        // The tag is read only when the text file gave nothing, using the same
                        // temp path as the writer.
                        if (lyrics.isEmpty()) {
                            String pathTmp = context.getFilesDir().getPath() + "/music_player/";
                            File file = new File(pathTmp + "tmp");
                            output = new FileOutputStream(file);
                            input = context.getContentResolver().openInputStream(uri);
                            byte[] buffer = new byte[1024];
                            int size;
                            while ((size = input.read(buffer)) > 0) {
                                output.write(buffer, 0, size);
                            }
                            output.flush();
                            output.close();
                            input.close();
                            org.jaudiotagger.tag.TagOptionSingleton.getInstance().setAndroid(true);
                            AudioFile audioFile = AudioFileIO.readMagic(file);
                            Tag tag = audioFile.getTagOrCreateAndSetDefault();
                            // Takes only the first LYRICS value of the tag.
                            lyrics = tag.getFirst(FieldKey.LYRICS);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        closeQuietly(output);
                        closeQuietly(input);
                    }
                    // Copied into a final local so the posted task can carry it; if both sources
                    // failed it is still the empty string.
                    final String mLyrics = lyrics;

                    // After 50 ms on the UI thread, the text carried by the task fills the edit
                    // box, replacing anything typed before.
                    handler.postDelayed(new PathTask(mLyrics, true) {
                        @Override
                        public void run() {
                            lyricsEditText.setText(path);
                        }
                    }, 50);
                }
            };
            task.start();
        } catch (Exception ignored) {
        }
    }

    //----------------------------------------------------------------------------------------------
}
