/*
 * An Android screen that shows one song's tags and cover, lets the user change them, and saves the
 * changes to the audio file, the media store, a local tag list and a cover cache. On each resume
 * it starts and binds MainService; once the service connects, it reads the song id from the
 * launching intent and fills the fields through loadTags. okClicked checks the fields and then
 * either asks for write consent (on Android 11 and later, where a result of 1240 leads to
 * saveTags) or calls saveTags directly. saveTags edits a temporary copy of the file on a
 * background thread, copies it back, and posts the outcome to the main thread. A repeating timer
 * copies the playing state and current song id from the service into playing and position.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import renvania.musicplayer.model.MediaInfo;
import renvania.musicplayer.model.MusicLibrary;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.BitmapTask;
import renvania.musicplayer.task.IdleTask;
import renvania.musicplayer.task.LibraryLoaderThread;
import renvania.musicplayer.task.StreamReaderThread;

public class ActivityEditTags extends LocaleActivity implements SelectionListener {
    /**
     * Set only in onServiceConnected and stays null until then. loadTags, saveTags and the timer
     * all read it, and they rely on the surrounding catch blocks when it is still null.
     */
    MainService mainService;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * serviceBound becomes true as soon as bindService accepts the request in onResume, before the
     * connection callback runs. That stops a second resume from binding again.
     */
    boolean serviceBound = false, playing = false;
    /**
     * Stays -1 until the timer first reads the service's current song id.
     */
    long position = -1;
    SharedPreferences preferences3;
    /**
     * theme3 indexes themeBackgrounds, and -1 selects the custom wallpaper. appliedTheme keeps the
     * theme this instance was built with, so applyTheme can tell when the stored preference has
     * changed.
     */
    int theme3 = 0, appliedTheme = 0;
    Song song;
    EditText titleInput, artistInput, albumInput, trackInput, yearInput, genreInput, lyricsInput;
    ImageView albumArtView;
    /**
     * loadTags fills these from the song, and okClicked overwrites them with the trimmed field
     * text. saveTags then hands them to MusicLibrary.
     */
    String editedTitle = "", editedArtist = "", editedAlbum = "", editedTrack = "", editedYear = "", editedGenre = "", editedLyrics = "";
    /**
     * Read from the "sent_song_id" extra, or -1 when the extra is absent.
     */
    long songId;
    /**
     * Holds the cached cover or a newly picked image, and stays null when neither exists. saveTags
     * embeds and caches it whenever it is non-null, even when the user did not pick a new image.
     */
    Bitmap albumArt = null;
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    boolean artEdited;

    /**
     * Builds the song's media-store URI from songId and, on Android 11 and later, asks the user
     * for write consent. The answer arrives in onActivityResult with request code 1240. If
     * launching the request fails, the exception is swallowed and nothing is saved.
     */
    private void requestMediaWritePermission() {
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        List<Uri> urisToModify = new ArrayList<>();
        urisToModify.add(songUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent editPendingIntent = MediaStore.createWriteRequest(getContentResolver(), urisToModify);
            try {
                startIntentSenderForResult(editPendingIntent.getIntentSender(), 1240, null, 0, 0, 0);
            } catch (Exception ignored) {
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
                serviceBound = true;
                // Registers this screen as a listener, so onSelectionChanged can close the editor.
                // onDestroy removes it again.
                mainService.addPlaybackListener(ActivityEditTags.this);
            } catch (Exception ignored) {
            }
            // Read only after the connection exists, because loadTags looks the song up through
            // the service.
            songId = getIntent().getLongExtra("sent_song_id", -1);
            loadTags();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Asks AppUtils for the cached cover by id and album name. The bundled placeholder is only
     * displayed and never assigned to albumArt, so saveTags does not write the placeholder into
     * the file.
     */
    public void loadAlbumArt(long songId) {
        try {
            albumArt = AppUtils.loadCachedAlbumArt(this, songId, song.getAlbum());
            albumArtView.setImageBitmap(albumArt == null
                    ? BitmapFactory.decodeResource(this.getResources(), R.drawable.albumart_2)
                    : albumArt);
        } catch (Exception ignored) {
        }
    }

    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Theme 0 or 1 picks a bundled background, and -1 loads the custom wallpaper for the
            // current orientation. Any other value falls back to index 0; for example, theme3 = 5
            // gives z_bk_1.
            if (theme3 >= 0 && theme3 < themeBackgrounds.length)
                window.setBackgroundDrawableResource(themeBackgrounds[theme3]);
            else if (theme3 == -1) {
                int orientation = getResources().getConfiguration().orientation;
                Drawable backgroundDrawable = new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), orientation));
                window.setBackgroundDrawable(backgroundDrawable);
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSelectionChanged(boolean isMainScreen) {
        // Any selection change reported by the service closes the editor without saving.
        finish();
    }

    public void backButtonClicked(View v) {
        finish();
    }

    /**
     * Reads a picked image into a square bitmap of at most 512 pixels, the way covers are stored.
     * ActivityEditTags3 reads its album covers with it too.
     */
    static Bitmap decodePickedImage(Context context, InputStream input) throws Exception {
        // The stream is copied to a file first because ExifInterface is built from a path here.
        // The music_player directory must already exist, or FileOutputStream throws and the caller
        // reports an error.
        String tempImagePath = context.getFilesDir().getPath() + "/music_player/tmp4.png";
        FileOutputStream fos = new FileOutputStream(tempImagePath);
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
        }
        fos.flush();
        fos.close();
        input.close();
        Bitmap bitmap = BitmapFactory.decodeFile(tempImagePath, null);
        //correct image orientation
        try {
            ExifInterface exif = new ExifInterface(tempImagePath);
            // Only the 90, 180 and 270 degree orientations are corrected; mirrored or undefined
            // values leave the bitmap as decoded. A failure to read EXIF data is ignored, so the
            // image is kept unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = AppUtils.rotate(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = AppUtils.rotate(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = AppUtils.rotate(bitmap, 270);
                    break;
            }
        } catch (Exception ignored) {
        }
        bitmap = AppUtils.cropToSquare(bitmap);
        bitmap = AppUtils.limitSize(bitmap, 512);
        return bitmap;
    }

    public void loadImageFromIntent(Intent data) {
        try {
            // Without result data there is no URI to open, so the user gets the error toast.
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image), Toast.LENGTH_SHORT).show();
                return;
            }
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(ActivityEditTags.this).inflate(R.layout.layout_opening_image_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            // The non-cancelable dialog blocks the screen until the background decode posts back
            // and cancels it.
            AlertDialog dialog = builder.show();
            // Created on the main thread, so the result posted from the reader thread runs where
            // views can be touched.
            Handler handler = new Handler();
            // The picked URI's stream is opened here on the main thread and handed to the thread,
            // whose run reads it as input.
            StreamReaderThread thread = new StreamReaderThread(getApplicationContext(), getContentResolver().openInputStream(data.getData()), "") {
                public void run() {
                    boolean success = true;
                    Bitmap bitmap = null;
                    try {
                        bitmap = decodePickedImage(getApplicationContext(), input);
                    } catch (Exception e) {
                        success = false;
                    }
                    // The success flag passed here comes back inside BitmapTask as large.
                    handler.post(new BitmapTask(success, bitmap) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (this.large) {
                                artEdited = true;
                                // On success the picked image replaces albumArt, so the next save
                                // embeds it and writes it to the cover cache.
                                albumArt = this.bitmap;
                                albumArtView.setImageBitmap(albumArt);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            thread.start();
        } catch (Exception ignored) {
        }
    }

    public void cancelClicked(View v) {
        finish();
    }

    public void editButtonClicked(View v) {
        try {
            // The picked image comes back through onActivityResult with request code 1242.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1242);
        } catch (Exception ignored) {
        }
    }

    public void okClicked(View v) {
        // Every field except lyrics must be non-empty. The check runs before trimming, so a field
        // of only spaces passes and is saved as an empty string.
        if (!titleInput.getText().toString().isEmpty() && !artistInput.getText().toString().isEmpty() && !albumInput.getText().toString().isEmpty() && !trackInput.getText().toString().isEmpty() && !yearInput.getText().toString().isEmpty() && !genreInput.getText().toString().isEmpty()) {
            editedTitle = titleInput.getText().toString().trim();
            editedArtist = artistInput.getText().toString().trim();
            editedAlbum = albumInput.getText().toString().trim();
            editedTrack = trackInput.getText().toString().trim();
            editedYear = yearInput.getText().toString().trim();
            editedGenre = genreInput.getText().toString().trim();
            editedLyrics = lyricsInput.getText().toString().trim();
            // On Android 11 and later, saving waits until the user grants write consent in
            // onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestMediaWritePermission();
            } else {
                saveTags();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request codes 1240 and 1241 both lead to saving, and 1242 leads to the picked image.
            // A denied or cancelled result does nothing, so the screen stays open with the user's
            // edits.
            if ((requestCode == 1240 && resultCode == RESULT_OK) || (requestCode == 1241 && resultCode == RESULT_OK)) {
                saveTags();
            } else if (requestCode == 1242 && resultCode == RESULT_OK) {
                loadImageFromIntent(data);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);
        LinearLayout root, header;
        root = findViewById(R.id.root);
        header = findViewById(R.id.header);
        titleInput = findViewById(R.id.song_title);
        artistInput = findViewById(R.id.song_artist);
        albumInput = findViewById(R.id.song_album);
        trackInput = findViewById(R.id.song_track_number);
        yearInput = findViewById(R.id.song_year);
        genreInput = findViewById(R.id.song_genre);
        lyricsInput = findViewById(R.id.song_lyrics);
        albumArtView = findViewById(R.id.album_art);
        try {
            // The theme is read from the "my_settings" preferences. appliedTheme records it so
            // that a later change can trigger a recreate.
            preferences3 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme3 = preferences3.getInt("theme", 0);
            appliedTheme = theme3;
        } catch (Exception ignored) {
        }
        timer = new Timer();
        handler = new Handler();
        // TimerTask runs on the timer's own thread, so it posts to the main-thread handler before
        // reading the service. Before the service connects, mainService is null and the catch
        // blocks skip the update.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (position != mainService.getCurrentSongId()) {
                                position = mainService.getCurrentSongId();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // The first poll runs after 100 ms, and later polls run every 200 ms until onDestroy
        // cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding, so the service no longer calls back into a
            // destroyed screen.
            if (serviceBound) {
                if (mainService != null) mainService.removePlaybackListener(this);
                this.unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {
        }
        try {
            timer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // The new intent replaces the old one, so the next service connection reads the new
            // song id.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                // The service is started as well as bound, which keeps it running after this
                // screen unbinds.
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                serviceBound = this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        // Runs on every resume, so a theme changed elsewhere is applied when the user comes back.
        applyTheme();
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

    public void applyTheme() {
        try {
            theme3 = preferences3.getInt("theme", 0);
            applyWindowStyle(this);
            // Theme 1 turns night mode off, and every other value turns it on.
            if (theme3 == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // appliedTheme is updated before recreate, so this instance does not ask to recreate
            // twice for the same change.
            if (appliedTheme != theme3) {
                appliedTheme = theme3;
                this.recreate();
            }
        } catch (Exception ignored) {
        }
    }

    public void saveTags() {
        try {
            // The waiting dialog is shown first and closed by the task posted at the end of the
            // background work.
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(ActivityEditTags.this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();
            // The song's file path from the service is passed to MusicLibrary as prevAlbumArtPath.
            String prevAlbumArtPath = mainService.findSongById(songId).getPath();
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            // Bundles the edits, the original album name, the cover, the URI and the song, so the
            // background thread does not read activity fields.
            MusicLibrary library = new MusicLibrary(editedTitle, editedAlbum, editedArtist, editedTrack, editedYear, editedGenre, editedLyrics, song.getAlbum(), albumArt, prevAlbumArtPath, uri, song);
            Handler handler = new Handler();
            LibraryLoaderThread thread = new LibraryLoaderThread(getApplicationContext(), library, null) {
                @Override
                public void run() {
                    //save new tags using jaudiotagger
                    boolean tagsWritten = false;
                    try {
                        // jaudiotagger works on java.io.File, so the whole song is first copied
                        // from its content URI into a private tmp file.
                        String mediaDirPath = this.context.getFilesDir().getPath() + "/music_player/";
                        File tmpFile = new File(mediaDirPath + "tmp");
                        File artFile = new File(mediaDirPath + "tmp_art.png");
                        OutputStream out = new FileOutputStream(tmpFile);
                        InputStream in = null;
                        int read;
                        byte[] buffer = new byte[1024];
                        try {
                            in = this.context.getContentResolver().openInputStream(library.uri);
                            // The loop stops when read returns -1 at end of stream.
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                            out.flush();
                        } finally {
                            out.close();
                            if (in != null) {
                                in.close();
                            }
                        }
                        // Switches jaudiotagger into its Android mode before it reads any file.
                        TagOptionSingleton.getInstance().setAndroid(true);
                        // readMagic detects the format from the file's content, which is needed
                        // because tmp has no extension.
                        AudioFile audioFile = AudioFileIO.readMagic(tmpFile);
                        // A file with no tag gets a new default tag, so the setField calls below
                        // always have a tag to change.
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();
                        tag.setField(FieldKey.TITLE, library.title);
                        tag.setField(FieldKey.ALBUM, library.album);
                        tag.setField(FieldKey.ARTIST, library.artist);
                        // Album artist is set to the same value as artist. Lyrics are not written
                        // into the file and only reach the local tag list.
                        tag.setField(FieldKey.ALBUM_ARTIST, library.artist);
                        tag.setField(FieldKey.TRACK, library.track);
                        tag.setField(FieldKey.YEAR, library.year);
                        tag.setField(FieldKey.GENRE, library.genre);
                        try {
                            // The cover goes into the file only when a bitmap exists. It replaces
                            // every existing artwork field, and a failure here does not stop the
                            // text tags from being written.
                            if (library.bitmap != null) {
                                FileOutputStream fos = new FileOutputStream(artFile);
                                library.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                                Artwork artwork = ArtworkFactory.createArtworkFromFile(artFile);
                                tag.deleteArtworkField();
                                tag.addField(artwork);
                            }
                        } catch (Exception ignored) {
                        }
                        audioFile.setTag(tag);
                        // Writes the changes into the temporary copy; the original file is
                        // untouched until the copy-back below.
                        AudioFileIO.write(audioFile);
                        in = new FileInputStream(tmpFile);
                        // Mode "wt" truncates the original first, so no bytes from a longer old
                        // file remain after the edited copy.
                        out = this.context.getContentResolver().openOutputStream(library.uri, "wt");
                        byte[] buffer2 = new byte[1024];
                        while ((read = (in.read(buffer2))) > 0) {
                            out.write(buffer2, 0, read);
                        }
                        out.flush();
                        out.close();
                        in.close();
                        // The song file now holds the new tags.
                        tagsWritten = true;

                        //update media store information
                        ContentValues values = new ContentValues();
                        // The media store is updated only after the file copy succeeds, because
                        // any earlier exception skips this block.
                        values.put(MediaStore.Audio.Media.TITLE, library.title);
                        values.put(MediaStore.Audio.Media.ARTIST, library.artist);
                        values.put(MediaStore.Audio.Media.ALBUM, library.album);
                        try {
                            // Track and year go in only when they parse as integers. For example,
                            // "3/12" is left out of the media store while the file still holds the
                            // text.
                            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(library.track));
                        } catch (Exception ignored) {
                        }
                        try {
                            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(library.year));
                        } catch (Exception ignored) {
                        }
                        {
                            // The GENRE column is only written on Android 11 and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                values.put(MediaStore.Audio.Media.GENRE, library.genre);
                            }
                        }
                        this.context.getContentResolver().update(library.uri, values, null, null);
                        // notifyChange tells observers of this URI that its row changed.
                        this.context.getContentResolver().notifyChange(library.uri, null);
                    } catch (Exception ignored) {
                    }

                    //saving edited album art
                    try {
                        // The cache file is named after the new album, so a renamed album gets its
                        // cover stored under the new name.
                        if (tagsWritten && library.bitmap != null) {
                            String artsDirPath = this.context.getFilesDir().getPath() + "/music_player/album_arts/";
                            File file = new File(artsDirPath + library.album);
                            FileOutputStream fos = new FileOutputStream(file);
                            library.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        }
                    } catch (Exception ignored) {
                    }

                    //rename old album art to new name
                    try {
                        // With no bitmap and a changed album name, the old cache file is moved to
                        // the new name. For example, an album changed from "A" to "B" moves
                        // album_arts/A to album_arts/B.
                        if (tagsWritten && library.bitmap == null && !library.album.equals(library.originalAlbum)) {
                            String artsDirPath = this.context.getFilesDir().getPath() + "/music_player/album_arts/";
                            File oldFile = new File(artsDirPath + library.originalAlbum);
                            File newFile = new File(artsDirPath + library.album);
                            if (oldFile.exists()) {
                                oldFile.renameTo(newFile);
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    //update db
                    try {
                        // The tags file holds an int count followed by that many serialized
                        // MediaInfo objects.
                        String tagsFilePath = this.context.getFilesDir().getPath() + "/music_player/tags";
                        ArrayList<MediaInfo> localList = new ArrayList<>();
                        // Tags that were not written to the file are not kept either.
                        if (!tagsWritten) {
                            // Throwing jumps to the catch, so the local tag list is left
                            // unchanged.
                            throw new IOException();
                        }
                        if (new File(tagsFilePath).exists()) {
                            FileInputStream fis = new FileInputStream(tagsFilePath);
                            try {
                                ObjectInputStream ois = new ObjectInputStream(fis);
                                int count = ois.readInt();
                                for (int i = 0; i < count; i++) {
                                    // An entry that fails to deserialize is skipped, and the rest
                                    // of the list is kept.
                                    try {
                                        localList.add((MediaInfo) ois.readObject());
                                    } catch (Exception ignored) {
                                    }
                                }
                                ois.close();
                            } finally {
                                fis.close();
                            }
                        }
                        // Only the first entry with this song's id is removed before the new one
                        // is appended, so each save keeps one entry per song.
                        for (int i = 0; i < localList.size(); i++) {
                            if (localList.get(i).getId() == library.song.getId()) {
                                localList.remove(i);
                                break;
                            }
                        }
                        localList.add(new MediaInfo(library.song.getId(), library.title, library.artist, library.album, library.track, library.genre, library.year, library.lyrics));
                        File tagsFile = new File(tagsFilePath);
                        try {
                            // The old file is deleted and the whole list is written again with a
                            // fresh count.
                            tagsFile.delete();
                        } catch (Exception ignored) {
                        }
                        FileOutputStream fos = new FileOutputStream(tagsFilePath);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeInt(localList.size());
                        for (int i = 0; i < localList.size(); i++) {
                            oos.writeObject(localList.get(i));
                        }
                        oos.flush();
                        oos.close();
                    } catch (Exception ignored) {
                    }

                    // Each step above catches its own errors, so this always runs. It goes back to
                    // the main thread to close the dialog, pass the edits to the service if the
                    // tags were written, and leave the screen.
                    final boolean saved = tagsWritten;
                    // Runs on the main thread 50 ms after the background work ends.
                    handler.postDelayed(new IdleTask(true) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (saved) {
                                Toast.makeText(getApplicationContext(), getString(R.string.edited_tags_successfully), Toast.LENGTH_SHORT).show();
                                // The service receives the same MusicLibrary, so its copy of the
                                // song reflects the edits before this screen closes.
                                mainService.updateSongTags(songId, library);
                                finish();
                            } else {
                                // The screen stays open with the edits, so the user can retry or
                                // cancel.
                                Toast.makeText(getApplicationContext(), getString(R.string.tags_not_saved), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 50);
                }
            };
            // The dialog stays up until the posted task cancels it.
            thread.start();
        } catch (Exception ignored) {
        }
    }

    public void loadTags() {
        try {
            song = mainService.findSongById(songId);
            if (song == null) {
                // finish only schedules closing. With a null song, the next line throws, the catch
                // ends the method, and the fields stay empty.
                this.finish();
            }
            editedTitle = song.getTitle();
            editedArtist = song.getArtist();
            editedAlbum = song.getAlbum();
            // Track numbers of 2000 or more lose 2000, those under 1000 are shown as they are, and
            // those from 1000 to 1999 lose 1000. For example, 2005 shows "5", 1012 shows "12", and
            // 7 shows "7".
            if (song.getTrackNumber() >= 2000)
                editedTrack = Integer.toString(song.getTrackNumber() - 2000);
            else if (song.getTrackNumber() < 1000) {
                editedTrack = Integer.toString(song.getTrackNumber());
            } else {
                editedTrack = Integer.toString(song.getTrackNumber() - 1000);
            }
            editedGenre = song.getGenre();
            // The year is shown as its integer text, so a year of 0 appears as "0" and passes the
            // non-empty check in okClicked.
            editedYear = Integer.toString(song.getYear());
            // Lyrics always start empty because they are not read from the song, so saving writes
            // whatever the user typed or an empty string.
            editedLyrics = "";
            titleInput.setText(editedTitle);
            artistInput.setText(editedArtist);
            albumInput.setText(editedAlbum);
            trackInput.setText(editedTrack);
            yearInput.setText(editedYear);
            genreInput.setText(editedGenre);
            lyricsInput.setText(editedLyrics);
            // The album id is what is passed as loadAlbumArt's songId argument.
            loadAlbumArt(song.getAlbumId());
        } catch (Exception ignored) {
        }
    }
}
