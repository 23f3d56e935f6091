/*
 * Lets the user rename or merge an artist, album or genre across the songs in MainService's queue
 * snapshot, writing the new values into each audio file, MediaStore and an app-private tag cache.
 * onResume binds the service. onServiceConnected reads the intent extras and calls loadEditFields,
 * which shows the fields for the edit type and fills them from the first song. okClicked checks
 * that the visible fields are not empty. On Android 11 and later it asks for write consent, and
 * onActivityResult calls saveTags once consent is given; on older versions it calls saveTags
 * directly. saveTags does the file work on a background thread, then returns to the UI thread to
 * report, update the service and finish.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import renvania.musicplayer.model.MediaInfo;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.AlbumArtSaveThread;
import renvania.musicplayer.task.FlagStubTask;

public class ActivityEditTags2 extends LocaleActivity implements SelectionListener
{

    /**
     * Opened in onCreate as "my_settings"; applyTheme reads the "theme" key from it again on every
     * resume.
     */
    SharedPreferences prefs;
    /**
     * Set from bindService's return in onResume and again in onServiceConnected; it stops onResume
     * from binding twice and tells onDestroy whether to unbind.
     */
    boolean serviceBound = false;
    Intent serviceIntent;
    MainService service;
    /**
     * The timer in onCreate copies this and currentSongId from the service.
     */
    boolean playing = false;
    long currentSongId = -1;
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * Theme index from the "theme" preference: 0 and 1 pick entries of themeBackgrounds, -1 picks
     * the custom wallpaper, and any other value falls back to the first background.
     */
    int theme4 = 0;
    /**
     * Theme in effect when the activity was built; applyTheme recreates the activity when the
     * preference no longer matches it.
     */
    int appliedTheme = 0;

    /**
     * This and the next two names are filled from intent extras in onServiceConnected.
     */
    String albumName;
    String artistName;
    String genreName;
    /**
     * Intent extra that loadEditFields matches, ignoring case, to choose the visible fields and
     * the header.
     */
    String editType;
    /**
     * Copy of the service's queue snapshot, made by loadEditFields; it stays null until the
     * service has connected.
     */
    ArrayList<Song> songs;
    EditText artistInput;
    EditText albumInput;
    EditText genreInput;

    /**
     * Match the fields shown by setFieldVisibility; okClicked requires text only in visible
     * fields, and saveTags passes null for hidden ones.
     */
    boolean albumVisible = true;
    boolean artistVisible = true;
    boolean genreVisible = true;

    /**
     * Hold the trimmed input at OK time; loadEditFields pre-fills them from the first song.
     */
    String artistText = "";
    String albumText = "";
    String genreText = "";

    /**
     * Indexed by theme4 in applyWindowStyle.
     */
    int[] themeBackgrounds = new int[]{
            R.drawable.z_bk_1, R.drawable.z_bk_2
    };

    /**
     * Connection used by onResume's bindService; editing can only start once the service is
     * connected, because the song list comes from it.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            try
            {
                // The cast works only for a binder from the same process; on failure service stays
                // null and the exception is swallowed.
                MainService.LocalBinder b = (MainService.LocalBinder) iBinder;
                service = b.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityEditTags2.this);
            } catch (Exception ex)
            {
            }

            // The extras are read here, on each connection, so an intent stored by onNewIntent is
            // used the next time the service connects.
            editType = getIntent().getStringExtra("edit_type");
            albumName = getIntent().getStringExtra("sent_album_name");
            artistName = getIntent().getStringExtra("sent_artist_name");
            genreName = getIntent().getStringExtra("sent_genre_name");

            // Needs service for the queue snapshot; if service is null, loadEditFields catches the
            // failure and songs is not filled.
            loadEditFields();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the flag lets the next onResume bind again.
            serviceBound = false;
        }
    };


    /**
     * Builds one MediaStore audio URI per song id and, on API 30 and later, launches the system
     * consent dialog for all of them with request code 1240. The answer arrives in
     * onActivityResult. Below API 30 the method builds the list but launches nothing.
     */
    private void requestMediaWriteAccess()
    {
        List<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++)
        {
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songs.get(i).getId());
            uriList.add(uri);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // createWriteRequest returns a PendingIntent whose IntentSender shows the system
            // prompt; launch failures are swallowed, so no save happens then.
            PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), uriList);
            try
            {
                startIntentSenderForResult(pi.getIntentSender(), 1240, null, 0, 0, 0);
            } catch (Exception ex)
            {
            }
        }
    }


    /**
     * Colours the system bars and picks the window background from theme4. Examples: 1 gives
     * z_bk_2; -1 gives the saved custom wallpaper for the current orientation; 5 falls back to
     * z_bk_1.
     */
    public void applyWindowStyle(Activity ac)
    {
        try
        {
            Window window = ac.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ac.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(ac.getResources().getColor(R.color.bottomNavColorMax));
            if (theme4 >= 0 && theme4 < themeBackgrounds.length)
            {
                window.setBackgroundDrawableResource(themeBackgrounds[theme4]);
            } else
            {
                if (theme4 == -1)
                {
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
                } else
                {
                    window.setBackgroundDrawableResource(themeBackgrounds[0]);
                }
            }
        } catch (Exception ex)
        {
        }
    }


    /**
     * Any failure, such as a missing header view, is ignored.
     */
    public void setHeaderText(String txt)
    {
        try
        {
            ((TextView) findViewById(R.id.header_txt)).setText(txt);
        } catch (Exception ex)
        {
        }
    }


    /**
     * Registered with the service in onServiceConnected; every callback closes the editor,
     * whatever the flag.
     */
    @Override
    public void onSelectionChanged(boolean b)
    {
        finish();
    }


    /**
     * Shows or hides each input together with its label. The flags are stored only after all six
     * views are updated, so an exception leaves the old flags in place.
     */
    public void setFieldVisibility(boolean isAlbum, boolean isArtist, boolean isGenre)
    {
        try
        {
            ((EditText) findViewById(R.id.song_artist)).setVisibility(isArtist ? View.VISIBLE : View.GONE);
            ((EditText) findViewById(R.id.song_album)).setVisibility(isAlbum ? View.VISIBLE : View.GONE);
            ((EditText) findViewById(R.id.song_genre)).setVisibility(isGenre ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.artist_txt)).setVisibility(isArtist ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.album_txt)).setVisibility(isAlbum ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.genre_txt)).setVisibility(isGenre ? View.VISIBLE : View.GONE);

            albumVisible = isAlbum;
            artistVisible = isArtist;
            genreVisible = isGenre;
        } catch (Exception ex)
        {
        }
    }


    public void backButtonClicked(View v)
    {
        finish();
    }

    public void cancelClicked(View v)
    {
        finish();
    }


    /**
     * Checks only visible fields. Example: with rename_album only the album is shown, so an empty
     * album gives the empty_field toast and returns, while an empty artist field is ignored.
     */
    public void okClicked(View v)
    {
        artistText = artistInput.getText().toString().trim();
        albumText = albumInput.getText().toString().trim();
        genreText = genreInput.getText().toString().trim();
        if ((albumVisible && albumText.isEmpty()) || (artistVisible && artistText.isEmpty()) || (genreVisible && genreText.isEmpty()))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
            return;
        }
        // On API 30 and later the save waits for the consent dialog's result instead of running
        // now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            requestMediaWriteAccess();
        } else
        {
            saveTags();
        }
    }


    /**
     * Saves only on RESULT_OK for request code 1240, the code requestMediaWriteAccess uses, or
     * 1241; a refusal or cancel leaves the editor open with nothing written.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1240 && resultCode == RESULT_OK) ||
                (requestCode == 1241 && resultCode == RESULT_OK))
        {
            try
            {
                // User allowed app to modify media file, perform save operation now
                saveTags();
            } catch (Exception ex)
            {
            }
        }
    }


    /**
     * Keeps the three inputs for okClicked and loadEditFields, loads the theme preference and
     * starts the playback poll. Loading the songs waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_tags_2);

        final LinearLayout root = findViewById(R.id.root);
        final LinearLayout header = findViewById(R.id.header);
        artistInput = findViewById(R.id.song_artist);
        albumInput = findViewById(R.id.song_album);
        genreInput = findViewById(R.id.song_genre);


        // init preferences
        try
        {
            // If this fails, prefs stays null and the later applyTheme call throws inside its own
            // catch, so no theme is applied.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme4 = prefs.getInt("theme", 0);
            appliedTheme = theme4;
        } catch (Exception ex)
        {
        }


        // this timer fires every 200 ms and polls the service's playback state;
        // the handler runs the updates on the UI thread
        timer = new Timer();
        // Created on the UI thread, so runnables posted to it run there even though the Timer
        // fires on its own thread.
        handler = new Handler();

        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // post a runnable to the handler
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Before the service connects, service is null and the exception is
                            // caught, so each tick does nothing until binding completes.
                            if (playing != service.isPlaying())
                            {
                                playing = service.isPlaying();
                            }
                        } catch (Exception ex)
                        {
                        }

                        try
                        {
                            if (currentSongId != service.getCurrentSongId())
                            {
                                currentSongId = service.getCurrentSongId();
                            }
                        } catch (Exception ex)
                        {
                        }
                    }
                });
            }
        };

        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }


    /**
     * Removes the listener before unbinding so the service stops calling a destroyed activity,
     * then stops the poll timer; each step has its own catch so one failure doesn't skip the
     * other.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (serviceBound)
            {
                if (service != null) service.removePlaybackListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex)
        {
        }
        try
        {
            timer.cancel();
        } catch (Exception ex)
        {
        }
        super.onDestroy();
    }


    /**
     * Replaces the stored intent so later getIntent calls, as in onServiceConnected, see the new
     * extras.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        } catch (Exception ex)
        {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    /**
     * Starts the service as a foreground service before binding, so it stays started apart from
     * this binding, then reapplies the theme on every resume.
     */
    @Override
    public void onResume()
    {
        try
        {
            // Binds only once; serviceBound is set when the bind is registered.
            if (!serviceBound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex)
        {
        }

        applyTheme();

        super.onResume();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }


    /**
     * Reloads the theme, restyles the window and sets night mode app-wide: theme 1 turns it off
     * and every other value turns it on. If the preference changed while the activity was away,
     * recreate() rebuilds it once and appliedTheme then matches.
     */
    public void applyTheme()
    {
        try
        {
            theme4 = prefs.getInt("theme", 0);
            applyWindowStyle(ActivityEditTags2.this);
            if (theme4 == 1)
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (appliedTheme != theme4)
            {
                appliedTheme = theme4;

                recreate();
            }
        } catch (Exception ex)
        {
        }
    }


    public void saveTags()
    {
        try
        {
            // Copies the visibility flags before starting the thread, so the constructor gets the
            // values in force now.
            final boolean isAlbum = albumVisible;
            final boolean isArtist = artistVisible;
            final boolean isGenre = genreVisible;
            LinearLayout parent = (LinearLayout) LayoutInflater.from(ActivityEditTags2.this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditTags2.this);
            builder.setView(parent);
            builder.setCancelable(false);
            // A dialog that can't be cancelled blocks input while the thread runs; the posted task
            // at the end dismisses it.
            final AlertDialog dialog = builder.show();

            // Created on the UI thread so the completion task posted at the end runs there.
            final Handler saveHandler = new Handler();

            // Receives the application context and the visible field values, with null for hidden
            // fields; run uses the context and songs it is given.
            Thread tagWriterThread = new AlbumArtSaveThread(
                    getApplicationContext(),
                    null,
                    isAlbum ? albumText : null,
                    isArtist ? artistText : null,
                    isGenre ? genreText : null,
                    songs)
            {
                public void run()
                {
                    // Stays true only if every song goes through all steps without an exception.
                    boolean allWritten = true;
                    // write to tags
                    try
                    {
                        // One temp file named "tmp" in this directory is reused and overwritten
                        // for each song; if the directory is missing, opening it throws and that
                        // song counts as failed.
                        String filesDirectoryPath = context.getFilesDir().getPath() + "/music_player/";
                        // Switches jaudiotagger into its Android mode before any file is read.
                        TagOptionSingleton.getInstance().setAndroid(true);
                        for (int i = 0; i < songs.size(); i++)
                        {
                            try
                            {
                                String tmpFileName = "tmp";
                                File tmpFIle = new File(filesDirectoryPath + tmpFileName);
                                OutputStream out = new FileOutputStream(tmpFIle);

                                // The same URI serves for reading the file, writing it back and
                                // updating its MediaStore row.
                                Uri songUri = ContentUris.withAppendedId(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(i).getId());
                                InputStream is = context.getContentResolver().openInputStream(songUri);

                                // copy song file to app directory
                                byte[] buffer = new byte[1024];
                                int length = 0;
                                // Copies in 1 KB chunks until read returns -1 at end of stream, or
                                // 0.
                                while ((length = is.read(buffer)) > 0)
                                {
                                    out.write(buffer, 0, length);
                                }
                                out.flush();
                                out.close();
                                is.close();


                                // on app dir write tags
                                AudioFile songAudioFile = AudioFileIO.readMagic(tmpFIle);
                                final Tag tags = songAudioFile.getTagOrCreateAndSetDefault();
                                // Only non-null names are written, so fields left null keep their
                                // current tag values.
                                if (artistName != null)
                                {
                                    tags.setField(FieldKey.ARTIST, artistName);
                                }
                                if (albumName != null)
                                {
                                    tags.setField(FieldKey.ALBUM, albumName);
                                }
                                if (genreName != null)
                                {
                                    tags.setField(FieldKey.GENRE, genreName);
                                }
                                songAudioFile.setTag(tags);
                                AudioFileIO.write(songAudioFile); // write the tags to the temporary file


                                // copy the edited file back over the media file
                                InputStream inputStream = new FileInputStream(tmpFIle);
                                // Mode "wt" truncates the media file first, so a shorter edited
                                // file leaves no old bytes at its end.
                                OutputStream outputStream = context.getContentResolver().openOutputStream(songUri, "wt");
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buf)) > 0)
                                {
                                    outputStream.write(buf, 0, len);
                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();


                                // The MediaStore row gets the same non-null values; the genre
                                // column is set only on API 30 and later.
                                ContentValues values = new ContentValues();
                                if (artistName != null)
                                {
                                    values.put(MediaStore.Audio.Media.ARTIST, artistName);
                                }
                                if (albumName != null)
                                {
                                    values.put(MediaStore.Audio.Media.ALBUM, albumName);
                                }
                                if (genreName != null)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                    {
                                        values.put(MediaStore.Audio.Media.GENRE, genreName);
                                    }
                                }
                                context.getContentResolver().update(songUri, values, null, null);


                                // tell system that we have changed song with its uri
                                context.getContentResolver().notifyChange(songUri, null);
                            } catch (Exception ex)
                            {
                                // One failing song marks the result as failed and the loop moves
                                // on to the next song.
                                allWritten = false;
                            }
                        }
                    } catch (Exception ex)
                    {
                        allWritten = false;
                    }


                    // update tags
                    try
                    {
                        // The cache file holds an int count followed by that many serialized
                        // MediaInfo objects; a missing file starts from an empty list.
                        String tagsPath = context.getFilesDir().getPath() + "/music_player/tags";
                        ArrayList<MediaInfo> mediaInfos = new ArrayList<>();

                        if (new File(tagsPath).exists())
                        {
                            FileInputStream fin = new FileInputStream(tagsPath);
                            try
                            {
                            ObjectInputStream ois = new ObjectInputStream(fin);
                            int listCount = ois.readInt();

                            for (int i = 0; i < listCount; i++)
                            {
                                try
                                {
                                    // An entry that fails to deserialize is skipped and reading
                                    // continues with the next one.
                                    mediaInfos.add((MediaInfo) ois.readObject());
                                } catch (Exception ex)
                                {
                                }
                            }
                            ois.close();
                            } finally
                            {
                                fin.close();
                            }
                        }


                        // remove entries
                        for (int j = 0; j < songs.size(); j++)
                        {
                            for (int i = 0; i < mediaInfos.size(); i++)
                            {
                                if (songs.get(j).getId() == mediaInfos.get(i).getId())
                                {
                                    mediaInfos.remove(i);
                                    break;
                                }
                            }
                        }


                        // add entries
                        for (int i = 0; i < songs.size(); i++)
                        {
                            // Keeps title, track number and year from the song, stored as strings,
                            // and for artist, album and genre uses the new name when it is
                            // non-null, else the song's current value.
                            MediaInfo newInfo = new MediaInfo(songs.get(i).getId(), songs.get(i).getTitle(), (artistName == null ? songs.get(i).getArtist() : artistName), (albumName == null ? songs.get(i).getAlbum() : albumName), Integer.toString(songs.get(i).getTrackNumber()), (genreName == null ? songs.get(i).getGenre() : genreName), Integer.toString(songs.get(i).getYear()), "");
                            mediaInfos.add(newInfo);
                        }


                        // rewrite the tags file in music_player/tags
                        File mFile = new File(tagsPath);
                        try
                        {
                            mFile.delete(); // delete current tags file
                        } catch (Exception ex)
                        {
                        }
                        // Written in the same count-then-objects format that is read above.
                        FileOutputStream fout = new FileOutputStream(tagsPath);
                        ObjectOutputStream oos = new ObjectOutputStream(fout);
                        oos.writeInt(mediaInfos.size());
                        for (int i = 0; i < mediaInfos.size(); i++)
                        {
                            oos.writeObject(mediaInfos.get(i));
                        }
                        oos.flush();
                        oos.close();
                    } catch (Exception ex2)
                    {
                    }


                    // save album art as music_player/album_arts/<album name>
                    try
                    {
                        // Art is taken from the first song's album id and saved under the new
                        // album name, so it can be found by that name.
                        if (albumName != null) // don't update album art for artist or genre only
                        {
                            Bitmap artBitmap = AppUtils.loadAlbumArt(context, songs.get(0).getAlbumId());
                            if (artBitmap != null)
                            {
                                String appAlbumArtsDirectory = context.getFilesDir().getPath() + "/music_player/album_arts/";
                                File imageFile = new File(appAlbumArtsDirectory + albumName); // named after the new album name
                                FileOutputStream outputStream = new FileOutputStream(imageFile);
                                artBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                            }
                        }
                    } catch (Exception ex)
                    {
                    }



                    // update media items

                    final boolean written = allWritten;
                    // Runs 50 ms later on the UI thread, through the handler created there.
                    saveHandler.postDelayed(new FlagStubTask(true)
                    {
                        public void run()
                        {
                            dialog.cancel();
                            Toast.makeText(getApplicationContext(), getString(written ? R.string.edited_tags_successfully : R.string.tags_not_saved), Toast.LENGTH_SHORT).show();
                            // Updates the service's in-memory songs with the texts from the
                            // visible fields, using the activity's current visibility flags.
                            service.updateSongsMetadata(ActivityEditTags2.this.songs, albumVisible ? albumText : null, artistVisible ? artistText : null, genreVisible ? genreText : null);
                            finish();
                        }
                    }, 50);

                }
            };
            tagWriterThread.start();
        } catch (Exception ex)
        {
        }
    }


    /**
     * Maps editType to fields: merge_albums shows album and artist, rename_album only album,
     * artist types only artist, genre types only genre. An unknown type leaves the fields as they
     * are, all visible by default. A null editType throws before songs is set. An empty queue
     * throws at get(0) after songs is set, leaving the inputs blank.
     */
    public void loadEditFields()
    {
        try
        {
            if (editType.equalsIgnoreCase("merge_artists"))
            {
                setFieldVisibility(false, true, false);
                setHeaderText(getString(R.string.merge_artists));
            } else if (editType.equalsIgnoreCase("merge_albums"))
            {
                setFieldVisibility(true, true, false);
                setHeaderText(getString(R.string.merge_albums));
            } else if (editType.equalsIgnoreCase("merge_genres"))
            {
                setFieldVisibility(false, false, true);
                setHeaderText(getString(R.string.merge_genres));
            } else if (editType.equalsIgnoreCase("rename_artist"))
            {
                setFieldVisibility(false, true, false);
                setHeaderText(getString(R.string.rename_artist));
            } else if (editType.equalsIgnoreCase("rename_album"))
            {
                setFieldVisibility(true, false, false);
                setHeaderText(getString(R.string.rename_album));
            } else if (editType.equalsIgnoreCase("rename_genre"))
            {
                setFieldVisibility(false, false, true);
                setHeaderText(getString(R.string.rename_genre));
            }
            songs = new ArrayList<Song>();
            songs.addAll(service.getQueueSnapshotSongs());
            // Pre-fills from the first song, so merges start from that song's values.
            artistText = songs.get(0).getArtist();
            albumText = songs.get(0).getAlbum();
            genreText = songs.get(0).getGenre();
            artistInput.setText(artistText);
            albumInput.setText(albumText);
            genreInput.setText(genreText);
        } catch (Exception ex)
        {
        }
    }
}
