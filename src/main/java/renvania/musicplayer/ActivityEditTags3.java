/*
 * Lets the user pick one image and make it the cover of every song in an album. Binding to
 * MainService in onResume leads to onServiceConnected, which reads the edit_type extra and calls
 * loadCover to fill songs and show the album's current art. The edit button opens an image picker,
 * and the result is decoded off the main thread into albumArt. OK either asks for write access
 * first, saving once onActivityResult reports it granted, or saves at once. saveCover's background
 * thread rewrites the files, then asks the service to refresh the songs and closes the screen.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.AlbumArtSaveThread;
import renvania.musicplayer.task.BitmapTask;
import renvania.musicplayer.task.FlagStubTask;
import renvania.musicplayer.task.StreamReaderThread;

/**
 * Changes the cover of a whole album: the songs come from the service's queue snapshot, which the
 * caller fills just before opening this screen with edit_type "change_cover". The picked image is
 * written as the artwork of every song file and saved as the album's art in the app's art folder.
 */
public class ActivityEditTags3 extends LocaleActivity implements SelectionListener {
    /**
     * Null until onServiceConnected runs, so any use before binding throws into the surrounding
     * catch.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set from bindService's return in onResume, so a later resume does not bind a second time
     * while the connection is still pending.
     */
    boolean serviceBound = false;
    SharedPreferences prefs;
    /**
     * appliedTheme is the theme this instance was built with; when the stored setting differs from
     * it, applyTheme rebuilds the screen.
     */
    int themeIndex = 0, appliedTheme = 0;
    String editType;
    /**
     * The non-null songs of the service's snapshot, filled by loadCover; null until the service is
     * bound.
     */
    ArrayList<Song> songs;
    ImageView albumArtView;
    /**
     * Stays null until an image has been picked and decoded; okClicked uses that to decide between
     * saving and opening the picker.
     */
    Bitmap albumArt = null;
    /**
     * Indexed by the theme setting: 0 and 1 pick a drawable, -1 means the custom wallpaper.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                // Registering as a listener lets the service reach onSelectionChanged, which
                // closes this screen.
                service.addPlaybackListener(ActivityEditTags3.this);
            } catch (Exception ignored) {
            }
            // The songs are read only once the service is bound, because they come from its
            // queue snapshot.
            editType = getIntent().getStringExtra("edit_type");
            loadCover();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Asks for write access to every song of the album in one system dialog; the answer arrives
     * in onActivityResult under request code 1240. Below API 30 this does nothing.
     */
    private void requestMediaWriteAccess() {
        // The URIs are built for every API level, in the same form saveCover opens, but they are
        // only sent on API 30 and above.
        List<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(i).getId()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // One request covers all the album's songs, so the user answers a single system
            // dialog.
            PendingIntent pendingIntent = MediaStore.createWriteRequest(getContentResolver(), uriList);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1240, null, 0, 0, 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Theme 0 or 1 uses its drawable, -1 uses the custom wallpaper cropped for the current
     * orientation, and any other value falls back to the first drawable. Any failure leaves the
     * window as it was.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSelectionChanged(boolean isMainScreen) {
        // Any selection change reported by the service ends the edit.
        finish();
    }

    public void backButtonClicked(View v) {
        finish();
    }

    public void cancelClicked(View v) {
        finish();
    }

    public void editButtonClicked(View v) {
        try {
            // The picked image's URI comes back in onActivityResult under request code 1242.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1242);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the OK button in three ways: with no picked image it opens the picker, on API 30 and
     * above it asks for write access, and below that it saves at once.
     */
    public void okClicked(View v) {
        // Without a picked image there is nothing to save, so the picker opens instead.
        if (albumArt == null) {
            editButtonClicked(v);
            return;
        }
        // On API 30+ the files are written only after the user grants access, from
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestMediaWriteAccess();
        } else {
            saveCover();
        }
    }

    /**
     * Decodes the picked image on a background thread behind a modal wait dialog. The result is
     * applied on the main thread through the handler.
     */
    public void loadImageFromIntent(Intent data) {
        try {
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image), Toast.LENGTH_SHORT).show();
                return;
            }
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(ActivityEditTags3.this).inflate(R.layout.layout_opening_image_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            // The dialog cannot be dismissed, so the user cannot act until the decoded image or an
            // error arrives.
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();
            // The handler belongs to the calling thread, which is the main thread here because
            // this runs from onActivityResult, so posted tasks may touch views.
            Handler handler = new Handler();
            // The input stream is opened here on the main thread and read by the new thread as its
            // input field.
            StreamReaderThread thread = new StreamReaderThread(getApplicationContext(), getContentResolver().openInputStream(data.getData()), "") {
                public void run() {
                    boolean success = true;
                    Bitmap bitmap = null;
                    try {
                        // Covers are read as in the single-song editor.
                        bitmap = ActivityEditTags.decodePickedImage(getApplicationContext(), input);
                    } catch (Exception e) {
                        success = false;
                    }
                    // BitmapTask is given the success flag and the bitmap. Only when its large
                    // field is set is the bitmap kept as albumArt and shown; otherwise an error
                    // toast appears.
                    handler.post(new BitmapTask(success, bitmap) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (this.large) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, such as the user refusing
        // write access, does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // 1240 is the write request of requestMediaWriteAccess, 1242 the image picker of
            // editButtonClicked.
            if ((requestCode == 1240 && resultCode == RESULT_OK) || (requestCode == 1241 && resultCode == RESULT_OK)) {
                saveCover();
            } else if (requestCode == 1242 && resultCode == RESULT_OK) {
                loadImageFromIntent(data);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the view and the theme are set up here. The songs arrive once the service is bound.
        setContentView(R.layout.activity_edit_tags_3);
        albumArtView = findViewById(R.id.album_art);
        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
            // Starting both values equal means the first applyTheme call does not recreate the
            // screen.
            appliedTheme = themeIndex;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The listener is removed before unbinding so the service holds no reference to
                // the destroyed screen.
                if (service != null) service.removePlaybackListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // The next service connection reads the newest extras.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding it keeps it running after this screen
                // unbinds.
                startForegroundService(serviceIntent);
                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        applyTheme();
        super.onResume();
    }

    public void applyTheme() {
        try {
            // The setting is read again on every resume, so a theme changed on another screen
            // shows up here.
            themeIndex = prefs.getInt("theme", 0);
            applyWindowStyle(this);
            // Theme 1 selects the light mode; every other value, including -1, selects the dark
            // mode.
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                // recreate rebuilds the activity with the new theme. appliedTheme is updated
                // first, so the comparison matches on the next pass.
                recreate();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the album's current cover, from the first song of the snapshot.
     */
    public void loadCover() {
        try {
            // Only change_cover is handled. A null edit_type throws here, the catch ignores it,
            // and songs stays null.
            if (editType.equalsIgnoreCase("change_cover")) {
                songs = new ArrayList<>();
                // The snapshot holds null for ids that are no longer in the library; those are
                // left out.
                ArrayList<Song> snapshot = service.getQueueSnapshotSongs();
                for (int i = 0; i < snapshot.size(); i++) {
                    if (snapshot.get(i) != null) {
                        songs.add(snapshot.get(i));
                    }
                }
                // The first song's album stands for the whole list. If no songs remain, get(0)
                // throws and the layout's own image stays in view.
                Bitmap cover = AppUtils.loadCachedAlbumArt(this, songs.get(0).getAlbumId(), songs.get(0).getAlbum());
                albumArtView.setImageBitmap(cover == null
                        ? BitmapFactory.decodeResource(getResources(), R.drawable.albumart_2)
                        : cover);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each song is copied to a private temporary file, given the new artwork with jaudiotagger
     * and copied back through the content resolver; then the cover is stored as the album's art
     * in music_player/album_arts/, where the screens and the service look for it first.
     */
    public void saveCover() {
        try {
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(ActivityEditTags3.this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            final Handler saveHandler = new Handler();
            // The thread is handed the picked bitmap and the song list, and reads them in run as
            // bitmap and songs.
            Thread coverWriterThread = new AlbumArtSaveThread(getApplicationContext(), albumArt, null, null, null, songs) {
                public void run() {
                    boolean allWritten = true;
                    // write the artwork into every song file
                    try {
                        // The music_player folder must already exist. If it does not, creating
                        // tmp_art.png fails and every song counts as not written.
                        String filesDirectoryPath = context.getFilesDir().getPath() + "/music_player/";
                        // The artwork is built from a file, so the bitmap is written as a PNG
                        // once and used for every song.
                        File artFile = new File(filesDirectoryPath + "tmp_art.png");
                        FileOutputStream artOut = new FileOutputStream(artFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, artOut);
                        artOut.flush();
                        artOut.close();
                        TagOptionSingleton.getInstance().setAndroid(true);
                        // The songs are handled one at a time because they all share the same
                        // temporary file.
                        for (int i = 0; i < songs.size(); i++) {
                            // A failure on one song skips only that song.
                            OutputStream out = null;
                            InputStream in = null;
                            try {
                                // The same tmp file is overwritten for each song, so it only ever
                                // holds the song being edited.
                                File tmpFile = new File(filesDirectoryPath + "tmp");
                                out = new FileOutputStream(tmpFile);
                                Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(i).getId());
                                in = context.getContentResolver().openInputStream(songUri);
                                byte[] buffer = new byte[1024];
                                int length;
                                // read returns -1 at the end of the stream, which ends the copy.
                                while ((length = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, length);
                                }
                                out.flush();
                                out.close();
                                in.close();

                                // The temporary file has no extension, so the format is read
                                // from its contents.
                                AudioFile audioFile = AudioFileIO.readMagic(tmpFile);
                                Tag tag = audioFile.getTagOrCreateAndSetDefault();
                                // The artwork is built again for every song from the same PNG.
                                Artwork artwork = ArtworkFactory.createArtworkFromFile(artFile);
                                // Old artwork is deleted first so only the new picture remains.
                                tag.deleteArtworkField();
                                tag.addField(artwork);
                                audioFile.setTag(tag);
                                // The edit is written into the temporary file, not the media file;
                                // the copy below carries it over.
                                AudioFileIO.write(audioFile);

                                // copy the edited file back over the media file
                                in = new FileInputStream(tmpFile);
                                // Mode wt truncates the media file before writing, so if the
                                // edited file is shorter, no old bytes remain at its end.
                                out = context.getContentResolver().openOutputStream(songUri, "wt");
                                byte[] buffer2 = new byte[1024];
                                while ((length = in.read(buffer2)) > 0) {
                                    out.write(buffer2, 0, length);
                                }
                                out.flush();
                                out.close();
                                in.close();

                                // Observers of this song's URI are told it changed.
                                context.getContentResolver().notifyChange(songUri, null);
                            } catch (Exception ignored) {
                                // A failure on any song makes the final toast report that tags
                                // were not saved, although the other songs are still written.
                                allWritten = false;
                            } finally {
                                // These closes cover a failure partway through a copy, when the
                                // streams were never closed on the normal path.
                                try {
                                    if (out != null) out.close();
                                } catch (Exception ignored) {
                                }
                                try {
                                    if (in != null) in.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        allWritten = false;
                    }

                    // save the cover as music_player/album_arts/<album name>
                    try {
                        String artsDirPath = context.getFilesDir().getPath() + "/music_player/album_arts/";
                        // Each distinct album name is written once. For songs in albums A, A and
                        // B, two files are written.
                        ArrayList<String> savedAlbums = new ArrayList<>();
                        for (int i = 0; i < songs.size(); i++) {
                            String album = songs.get(i).getAlbum();
                            if (!savedAlbums.contains(album)) {
                                savedAlbums.add(album);
                                // The album name is used directly as the file name, which is where
                                // loadCachedAlbumArt looks first.
                                FileOutputStream fos = new FileOutputStream(new File(artsDirPath + album));
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Back on the main thread: the service reloads the songs' album ids and tells
                    // the lists to redraw, so they show the new cover.
                    final boolean written = allWritten;
                    // The copy of allWritten is final so the posted task can read it. The task
                    // runs 50 ms later on the main thread.
                    saveHandler.postDelayed(new FlagStubTask(true) {
                        public void run() {
                            dialog.cancel();
                            if (written) {
                                Toast.makeText(getApplicationContext(), getString(R.string.edited_tags_successfully), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.tags_not_saved), Toast.LENGTH_SHORT).show();
                            }
                            // The activity's own song list is passed, and the screen closes
                            // whether the save succeeded or not.
                            service.updateSongsMetadata(ActivityEditTags3.this.songs, null, null, null);
                            finish();
                        }
                    }, 50);
                }
            };
            coverWriterThread.start();
        } catch (Exception ignored) {
        }
    }
}
