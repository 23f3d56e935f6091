/*
 * Shows one artist's songs from the bound MainService in a multi-select list, keeps the chosen
 * song ids in selectedIds, and runs batch actions on that selection through the service: play,
 * shuffle, play next, add to queue, add to a playlist, share and delete. The service is bound in
 * onResume. Once it connects, the artist name is read from the launching intent, the list is
 * rebuilt and pending extras are applied, which restore the scroll position and may preselect one
 * song. A timer polls the service every 200 ms to keep the bottom player bar current. Most actions
 * end in returnToArtistSongs, which hands the scroll position back to the single-select screen and
 * finishes this one.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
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
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * Of the two listener callbacks, a visibility change rebuilds the list and a selection change
 * closes the screen.
 */
public class ActivityMultiSelectArtistSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Stays null until onServiceConnected, so any call on it before then throws and is swallowed
     * by the surrounding try blocks.
     */
    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;
    /**
     * Holds the result of bindService, so a bind that failed or threw is attempted again on the
     * next onResume, and onDestroy unbinds only when it is true.
     */
    boolean bindRequested = false;
    boolean allSelected = false;
    /**
     * The polling task caches the playing state and the current song id here and redraws only when
     * the service reports something different; -1 means no song has been seen yet.
     */
    boolean isPlaying = false;
    long currentSongId = -1;


    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences settings;
    /**
     * The theme id in force when the activity was created; applyTheme recreates the activity when
     * the stored id no longer matches it.
     */
    int appliedTheme;
    int themeId = 0;
    /**
     * Indexed directly by themeId, so only ids 0 and 1 select a built-in background.
     */
    int[] themeBackgrounds = {renvania.musicplayer.pro.R.drawable.z_bk_1, renvania.musicplayer.pro.R.drawable.z_bk_2};
    LayoutInflater inflater;
    ListView songList;
    MultiSelectSongAdapter songAdapter;
    ArrayList<Song> songs;
    /**
     * Keeps ids in the order they were added until syncSelection reorders them; isSelected runs a
     * linear contains over it.
     */
    ArrayList<Long> selectedIds;
    ImageView playPauseButton, albumArt;
    TextView songNameText, artistNameText;
    TextView headerText;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    Parcelable listState;
    /**
     * Stays empty until the service connects; it then takes the intent's artist_name extra, which
     * is null when the extra is absent.
     */
    String artistName = "";
    /**
     * A copy of the selection sent with the system delete request, so the result handler removes
     * exactly the ids the user was asked about.
     */
    ArrayList<Long> pendingDeleteIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(renvania.musicplayer.pro.R.layout.activity_multi_select_artist_songs);
        LinearLayout root = findViewById(renvania.musicplayer.pro.R.id.root);
        LinearLayout header = findViewById(renvania.musicplayer.pro.R.id.header);
        LinearLayout bottom = findViewById(renvania.musicplayer.pro.R.id.bottom);

        inflater = LayoutInflater.from(this);
        // Inflated with no parent because the pager adapter owns it as the view of its only page.
        songList = (ListView) inflater.inflate(renvania.musicplayer.pro.R.layout.listview, null);
        viewPager = findViewById(renvania.musicplayer.pro.R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(renvania.musicplayer.pro.R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);


        // If the preferences cannot be read, themeId and appliedTheme both stay 0.
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            themeId = settings.getInt("theme", 0);
            appliedTheme = themeId;


        } catch (Exception ignored) {
        }


        try {

            selectedIds = new ArrayList<>();
        } catch (Exception ignored) {
        }

        albumArt = findViewById(renvania.musicplayer.pro.R.id.album_art);
        headerText = findViewById(renvania.musicplayer.pro.R.id.header_txt);
        songNameText = findViewById(renvania.musicplayer.pro.R.id.song_name);
        artistNameText = findViewById(renvania.musicplayer.pro.R.id.artist_name);
        playPauseButton = findViewById(renvania.musicplayer.pro.R.id.play_pause);

        timer =new Timer();
        // Created on the main thread, so runnables posted to it run there; the TimerTask itself
        // runs on the timer's own thread and must not touch views.
        handler=new Handler();

        // Polls the service to keep the bottom player bar in sync
        timerTask=new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Until the service is bound this throws a NullPointerException that is
                        // swallowed, so the bar keeps its layout defaults until binding completes.
                        try {
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                playPauseButton.setImageResource(isPlaying ? renvania.musicplayer.pro.R.drawable.pause_1 : renvania.musicplayer.pro.R.drawable.play_1);
                            }
                        } catch (Exception ignored) {

                        }
                        try {
                            // Title, artist and artwork are reloaded only when the song id
                            // changes, not on every tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                InputStream in = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and half height, so a 500x500 cover
                                // becomes 250x250, a quarter of the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
                                Bitmap bitmap = null;
                                // A missing cover or an unreadable stream leaves bitmap null, and
                                // the default artwork is shown instead.
                                try {
                                    in = res.openInputStream(uri);
                                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    bitmap = decoded;
                                } catch (Exception ignored) {
                                }

                                if (bitmap == null) {
                                    albumArt.setImageResource(renvania.musicplayer.pro.R.drawable.albumart_1);
                                } else {
                                    albumArt.setImageBitmap(bitmap);
                                }

                                // Redraws the rows so the adapter can re-ask isCurrentSong and
                                // mark the newly playing song.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }

                    }
                });

            }
        };


        // The first run is after 100 ms and then every 200 ms, until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);


    }


    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        try {
            // startForegroundService needs API 26 or later; any exception here is swallowed and
            // bindRequested stays false.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        // Runs before the extras are applied; it may recreate the activity if the theme changed
        // while the screen was away.
        applyTheme();

        // On the first resume the service is not bound yet, so the extras are applied from
        // onServiceConnected. Later resumes, for example after onNewIntent, apply them here.
        if (serviceBound) {
            applyPendingExtras();
        }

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

    @Override
    public void onDestroy() {

        try {

            // Removes the playback listener before unbinding, while the service reference is still
            // usable.
            if (serviceBound) {
                service.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }

        } catch (Exception ignored) {
        }

        try {
            // Without this the timer thread would keep posting updates to a destroyed activity.
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();


    }


    @Override
    protected void onNewIntent(Intent intent) {


        try {

            // Replaces the stored intent so that the next onResume reads the new tmp extras
            // through getIntent.
            setIntent(intent);


        } catch (Exception ignored) {
        }

        super.onNewIntent(intent);

    }

    @Override
    public void onBackPressed() {

        // Back leaves through the same path as the back button, so the artist list gets its scroll
        // position back.
        returnToArtistSongs();


    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {


            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityMultiSelectArtistSongs.this);
            } catch (Exception ignored) {
            }

            try {
                // The artist name is read only here, at connect time, and every later reload uses
                // it.
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception ignored) {

            }

            // The adapter must exist before applyPendingExtras scrolls the list and calls
            // notifyDataSetChanged on it.
            reloadSongs();
            applyPendingExtras();


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; the stale service reference stays and later calls on it
            // are caught where they happen.
            serviceBound = false;


        }

    };

    @Override
    public void onVisibilityChanged(boolean onScreen) {

        // Rebuilds the adapter from the service but keeps selectedIds, so ids still present stay
        // marked.
        reloadSongs();


    }

    @Override
    public void onSelectionChanged(boolean selected) {

        // The argument is ignored; any selection change closes this screen.
        finish();

    }

    public boolean isCurrentSong(long songId) {

        // Compares against the id last cached by the polling task, so the answer can lag the
        // service by up to one tick.
        return songId == currentSongId;
    }

    public boolean isSelected(long songId) {

        // Autoboxes songId and compares with Long.equals, so values are matched, not references.
        return selectedIds.contains(songId);

    }

    public void openSongMenu(View view) {

        // The clicked view sits inside the row, and the row's tag holds the SongViewHolder, so the
        // parent is passed on.
        songClicked((View) view.getParent());
    }

    public void backButtonClicked(View view) {

        returnToArtistSongs();


    }

    public void playPauseButtonClicked(View view) {

        try {

            // Uses the cached flag, which can be up to 200 ms stale, to decide whether to pause or
            // resume.
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }

        } catch (Exception ignored) {
        }
    }

    public void nextButtonClicked(View view) {

        try {
            service.playNextTrack();
        } catch (Exception ignored) {
        }


    }

    public void prevButtonClicked(View view) {

        try {
            service.skipToPrevious();
        } catch (Exception ignored) {
        }

    }

    public void bottomClicked(View view) {

        openPlayer();


    }

    public void shuffleButtonClicked(View view) {

        try {


            // An empty selection only shows a toast and leaves the service untouched.
            if (selectedIds.size() > 0) {

                // Copies the boxed ids into a primitive array in current selection order, which
                // becomes the new queue.
                long[] tmp = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {

                    tmp[i] = selectedIds.get(i);


                }

                Random rnd = new Random();
                // Picks a uniformly random selected song to start from; with 3 selected,
                // nextInt(3) gives 0, 1 or 2.
                long songId = selectedIds.get(rnd.nextInt(selectedIds.size()));
                // Starts the chosen song before the queue is replaced, then tags the queue with
                // the artist name and type.
                service.playSong(songId);

                service.resetQueue2(tmp);
                service.setQueueTitle(artistName);
                service.setQueueType(getString(renvania.musicplayer.pro.R.string.artist));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);

                returnToArtistSongs();

            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ignored) {
        }


    }

    public void menuButtonClicked(View view) {

        try {

            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(renvania.musicplayer.pro.R.menu.menu_multi_select, popupMenu.getMenu());
            // These four actions are not offered on this screen, so their menu entries are removed
            // before the menu is shown.
            popupMenu.getMenu().removeItem(renvania.musicplayer.pro.R.id.select_all);
            popupMenu.getMenu().removeItem(renvania.musicplayer.pro.R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(renvania.musicplayer.pro.R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(renvania.musicplayer.pro.R.id.remove_selected_from_playlist);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    try {

                        if (item.getItemId() == renvania.musicplayer.pro.R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == renvania.musicplayer.pro.R.id.play_selected) {

                            playSelectedSongs(null);

                        } else if (item.getItemId() == renvania.musicplayer.pro.R.id.play_selected_next) {

                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == renvania.musicplayer.pro.R.id.add_selected_to_queue) {

                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == renvania.musicplayer.pro.R.id.add_selected_to_playlist) {

                            // The menu button is passed as the anchor so the playlist chooser pops
                            // up in the same place.
                            openPlaylistChooserSelectedSongs(view);
                        } else if (item.getItemId() == renvania.musicplayer.pro.R.id.share_selected) {

                            shareSelectedSongs(null);
                        } else if (item.getItemId() == renvania.musicplayer.pro.R.id.delete_selected) {

                            checkAndDeleteSelectedSongs(null);
                        }


                    } catch (Exception ignored) {
                    }

                    // Returning false marks the click as not consumed by this listener.
                    return false;
                }
            });


        } catch (Exception ignored) {
        }

    }

    public void openPlayer() {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // Brings an existing player activity to the front instead of starting a second
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }

    }



    public void playSelectedSongs(View view) {

        try {

            if (selectedIds.size() > 0) {


                long[] tmp = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {

                    tmp[i] = selectedIds.get(i);


                }


                // Starts the first id in the array. After songClicked or toggleSelectAll that is
                // the earliest selected song in list order, because syncSelection reorders the
                // selection.
                service.playSong(tmp[0]);
                service.resetQueue2(tmp);
                service.setQueueTitle(artistName);
                service.setQueueType(getString(renvania.musicplayer.pro.R.string.artist));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToArtistSongs();
                // The toast is raised after returnToArtistSongs has called finish; it uses the
                // application context, so it still shows.
                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {
        }
    }

    public void openPlaylistChooserSelectedSongs(final View view) {

        try {
            if (selectedIds.size() > 0) {

                PopupMenu popup = new PopupMenu(this, view);
                // The inflated menu supplies the make_playlist entry; the user's playlists are
                // appended after it.
                getMenuInflater().inflate(renvania.musicplayer.pro.R.menu.menu_add_to_playlist, popup.getMenu());

                try {

                    for (int i = 0; i < service.getPlaylists().size(); i++) {

                        // Each playlist gets group 1, item id equal to its index in getPlaylists
                        // and order index + 1. The third playlist, for example, gets id 2, which
                        // addSelectedSongsToPlaylist maps back to the same index.
                        popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception ignored) {
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        try {
                            if (menuItem.getItemId() == renvania.musicplayer.pro.R.id.make_playlist) {

                                showCreatePlaylistDialog();

                            } else {
                                // Any item other than make_playlist is treated as a playlist
                                // index.
                                addSelectedSongsToPlaylist(menuItem.getItemId());
                            }
                        } catch (Exception ignored) {
                        }
                        return false;
                    }
                });


            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {
        }

    }

    public void addSelectedSongsToPlaylist(int index) {

        try {
            // The index is turned into a name here, and the service is given the name, not the
            // index.
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(), selectedIds);
            returnToArtistSongs();
        } catch (Exception ignored) {
        }


    }

    public void addSelectedSongsToQueue(View view) {

        try {
            if (selectedIds.size() > 0) {

                long[] tmp = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {

                    tmp[i] = selectedIds.get(i);


                }

                // Appends the selection to the end of the current queue without changing the song
                // that is playing.
                service.addToQueueLast(tmp);
                returnToArtistSongs();

            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {
        }
    }

    public void playSelectedSongsNext(View view) {

        try {
            if (selectedIds.size() > 0) {

                long[] tmp = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {

                    tmp[i] = selectedIds.get(i);
                }


                // Inserts the selection to play right after the current song.
                service.addToQueueNext(tmp);
                returnToArtistSongs();
            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {
        }
    }

    public void shareSelectedSongs(View view) {

        try {

            if (selectedIds.size() > 0) {
                // finish() does not stop this method; the share chooser is still started below
                // with the selection unchanged.
                returnToArtistSongs();
                ArrayList<Uri> selectedSongs = new ArrayList<>();

                for (int i = 0; i < selectedIds.size(); i++) {

                    // Each id becomes a content URI under MediaStore's external audio table, so
                    // the receiving app reads through the resolver rather than file paths.
                    Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
                    selectedSongs.add(trackUri);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedSongs);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(renvania.musicplayer.pro.R.string.share_songs)));

            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {
        }


    }

    public void checkAndDeleteSelectedSongs(View view) {

        try {

            if (selectedIds.size() == 0) {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            // On Android 11 and later deletion goes through the system's own confirmation; older
            // versions show this app's dialog and delete directly.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {

                requestSystemDelete();
            }
            else {


                showDeleteConfirmation();
            }


        } catch (Exception ignored) {
        }
    }

    public void deleteSongs(ArrayList<Long> ids) {

        AlertDialog.Builder builder;
        AlertDialog dialog;
        LayoutInflater inflater = LayoutInflater.from(this);
        // A non-cancelable waiting dialog stays up until the worker posts its result back.
        LinearLayout root = (LinearLayout)inflater.inflate(renvania.musicplayer.pro.R.layout.layout_delete_waiting, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(root);
        builder.setCancelable(false);
        dialog = builder.show();
        ArrayList<String> filesToDelete = new ArrayList<>();
        ArrayList<Uri> filesToDeleteUri = new ArrayList<>();

        // Builds the paths and URIs in the same order as ids, so index i refers to the same song
        // in all three lists.
        for (int i = 0; i < ids.size(); i++) {

            // Looks the song up in the service library to get its path; the id must be known to
            // the service.
            filesToDelete.add(service.findSongById(ids.get(i)).getPath());
            Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
            filesToDeleteUri.add(trackUri);
        }

        // Created on the calling main thread, so the result task posted to it can update the UI.
        Handler handler = new Handler();

        new BatchDeleteThread(this, ids, filesToDeleteUri, filesToDelete, "null") {
            @Override
            public void run() {

                ArrayList<Long> deleted = new ArrayList<>();
                int total = 0;
                int failed = 0;

                // Walks names and reads uris and ids at the same index, so the lists passed to the
                // constructor must stay aligned one-to-one.
                for (int i = 0; i < names.size(); i++) {

                    total++;

                    try {

                        // A delete that throws, such as one refused for lack of permission, counts
                        // as a failure and the loop moves on to the next file.
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deleted.add(ids.get(i));

                    } catch (Exception e) {

                        // With 5 ids and 2 throwing deletes, total ends at 5, failed at 2 and
                        // deleted holds the 3 ids that went through.
                        failed++;
                    }

                }

                handler.post(new IdListTask(total, failed, deleted) {

                    @Override
                    public void run() {

                        dialog.cancel();

                        // Any failure shows the formatted count of failed files; otherwise a plain
                        // success message is shown.
                        if (failures != 0) {

                            Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(renvania.musicplayer.pro.R.string.delete_failed_for_this_many_files_permission_denied), failures), Toast.LENGTH_SHORT).show();


                        } else {

                            Toast.makeText(getApplicationContext(), getString(renvania.musicplayer.pro.R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }

                        // Updates the service library and then leaves, whether or not every delete
                        // succeeded.
                        service.removeSongsFromLibrary(ids);
                        returnToArtistSongs();

                    }
                });

            }
        }.start();
    }

    public void showDeleteConfirmation() {

        try {
            if (selectedIds.size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getResources().getString(renvania.musicplayer.pro.R.string.delete_songs));

                builder.setPositiveButton(getResources().getString(renvania.musicplayer.pro.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {

                        dialog.cancel();

                        // Passes the live selection list, not a copy.
                        deleteSongs(selectedIds);


                    }
                });


                builder.setNegativeButton(getResources().getString(renvania.musicplayer.pro.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {

                        dialog.cancel();
                    }
                });

                builder.show();


            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(renvania.musicplayer.pro.R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {

        }
    }

    private void requestSystemDelete() {

        pendingDeleteIds = new ArrayList<>();
        // A copy is taken because selectedIds may change before the system reports back.
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> filesToDeleteUri = new ArrayList<>();

        for (int i = 0; i < selectedIds.size(); i++) {

            Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
            filesToDeleteUri.add(trackUri);
        }

        // A view spanning the whole list, handed to the MediaStore delete request as a List.
        List<Uri> urisToDelete = filesToDeleteUri.subList(0, filesToDeleteUri.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // The system asks the user to confirm; the result arrives in onActivityResult
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), urisToDelete);

            try {
                // Request code 1236 is the value onActivityResult checks to recognise this delete
                // request.
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ignored) {
            }
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only an approved delete updates the library; if the user cancels, the list and
        // pendingDeleteIds are left as they were.
        if(requestCode==1236 && resultCode==Activity.RESULT_OK) {


            try {

                service.removeSongsFromLibrary(pendingDeleteIds);
                // Cleared so a repeated result cannot remove the same ids twice.
                pendingDeleteIds.clear();
                returnToArtistSongs();
                Toast.makeText(getApplicationContext(), getString(renvania.musicplayer.pro.R.string.deleted_successfully), Toast.LENGTH_SHORT).show();


            }
            catch (Exception ignored) {

            }
        }

    }

    public void toggleSelectAll() {

        try {
            if(allSelected) {

                // A second toggle clears the selection and leaves, since an empty selection has no
                // screen to stay on.
                selectedIds.clear();
                allSelected=false;
                returnToArtistSongs();
            }
            else {

                selectedIds.clear();

                // Selects every loaded song in list order, replacing any partial selection.
                for (int i = 0; i < songs.size(); i++) {

                    selectedIds.add(songs.get(i).getId());
                }

                allSelected=true;
                songAdapter.notifyDataSetChanged();
            }

            // Still runs after the leave branch; it keeps the list and header consistent until the
            // activity is gone.
            syncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(renvania.musicplayer.pro.R.string.this_many_selected), selectedIds.size()));

        }
        catch (Exception ignored) {

        }

    }

    public void applyTheme() {

        try {

            // Re-reads the stored theme on every resume so that changes made on other screens are
            // picked up.
            themeId = settings.getInt("theme", 0);
            applyWindowTheme(this);

            // Theme 1 forces day mode and any other id, including the custom-wallpaper id -1,
            // forces night mode.
            if (themeId == 1) {

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // If the theme was 0 at creation and is 1 now, the activity is recreated once and
            // appliedTheme records the new id.
            if (appliedTheme != themeId) {
                appliedTheme = themeId;
                this.recreate();
            }


        } catch (Exception ignored) {

        }


    }

    public void applyWindowTheme(Activity activity) {

        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(renvania.musicplayer.pro.R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(renvania.musicplayer.pro.R.color.bottomNavColorMax));

            // Ids 0 and 1 use a built-in background, -1 loads the custom wallpaper for the current
            // orientation, and any other id falls back to the first background.
            if (themeId >= 0 && themeId < themeBackgrounds.length) {

                window.setBackgroundDrawableResource(themeBackgrounds[themeId]);

            } else if (themeId == -1) {

                BitmapDrawable background = new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation));
                window.setBackgroundDrawable(background);
            } else {

                window.setBackgroundDrawableResource(themeBackgrounds[0]);

            }


        } catch (Exception ignored) {
        }


    }

    public void showCreatePlaylistDialog() {

        try {

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater
                    .inflate(renvania.musicplayer.pro.R.layout.layout_dialog_create_playlist, null);
            final EditText nameInput = root.findViewById(renvania.musicplayer.pro.R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(root);


            builder.setPositiveButton(getResources().getString(renvania.musicplayer.pro.R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    // The name is trimmed, so input made only of spaces counts as empty and
                    // creates nothing.
                    String name = nameInput.getText().toString().trim();

                    if (!name.isEmpty()) {

                        // Creates the playlist already filled with the selected songs, then leaves
                        // this screen.
                        service.createPlaylistWithSongs(selectedIds, name);
                        returnToArtistSongs();

                    } else {

                        Toast.makeText(getApplicationContext(), getString(renvania.musicplayer.pro.R.string.empty_name), Toast.LENGTH_SHORT).show();

                    }

                    dialog.cancel();

                }
            });

            builder.setNegativeButton(getResources().getString(renvania.musicplayer.pro.R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();

                }
            });

            builder.show();

        } catch (Exception ignored) {
        }

    }

    /**
     * Rebuilds the selection in list order, keeping only ids of songs that are still loaded, once
     * each. For example, selected [7, 3] with songs ordered 3, 5, 7 becomes [3, 7].
     */
    public void syncSelection() {

        try {

            ArrayList<Long> tmp = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {

                if (isSelected(songs.get(i).getId())) {

                    tmp.add(songs.get(i).getId());
                }
            }

            selectedIds.clear();
            selectedIds.addAll(tmp);

        } catch (Exception ignored) {

        }

    }

    /**
     * Toggles the row's id and restyles only that row's background and check mark, avoiding a full
     * list refresh.
     */
    public void songClicked(View view) {

        try {

            if (isSelected(((SongViewHolder) view.getTag()).songId)) {

                // Long.valueOf makes this call remove(Object); a bare long would widen into the
                // remove(int index) overload.
                selectedIds.remove(Long.valueOf(((SongViewHolder) view.getTag()).songId));
                ((LinearLayout) (view.findViewById(renvania.musicplayer.pro.R.id.selector))).setBackgroundResource(renvania.musicplayer.pro.R.color.multiUnselectedColor);
                ((ImageView) view.findViewById(renvania.musicplayer.pro.R.id.check_box_img)).setVisibility(View.GONE);
            } else {

                selectedIds.add(((SongViewHolder) view.getTag()).songId);
                ((LinearLayout) (view.findViewById(renvania.musicplayer.pro.R.id.selector))).setBackgroundResource(renvania.musicplayer.pro.R.color.multiSelectedColor);
                ((ImageView) view.findViewById(renvania.musicplayer.pro.R.id.check_box_img)).setVisibility(View.VISIBLE);
            }

            syncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(renvania.musicplayer.pro.R.string.this_many_selected), selectedIds.size()));

            // Deselecting the last song ends multi-select and returns to the artist list.
            if (selectedIds.size() == 0) {

                returnToArtistSongs();
            }

        } catch (Exception ignored) {
        }

    }

    public void returnToArtistSongs() {

        try {

            // Saves the first visible row and its pixel offset from the top so the artist list can
            // reopen at the same spot.
            int songTop = songList.getFirstVisiblePosition();
            // With an empty list getChildAt(0) is null; the exception skips starting the artist
            // screen, but finish below still runs.
            int topPos = songList.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try {

                intent.putExtra("tmp1", songTop);
                intent.putExtra("tmp2", topPos);
                // Tells the artist screen that it is being returned to from this multi-select
                // screen.
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("artist_name", artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {

        }

        // Runs whether or not the intent could be started, so every path here closes the activity.
        finish();


    }


    public void reloadSongs() {

        try {
            // The scroll state is saved before the adapter is swapped and restored afterwards, so
            // a reload does not jump back to the top.
            listState = songList.onSaveInstanceState();
        } catch (Exception ignored) {

        }

        try {
            songs = new ArrayList<>();
            // If the service is not bound, songs stays an empty list and the adapter below is
            // built over it.
            songs.addAll(service.getArtistSongs(artistName));
        } catch (Exception ignored) {
        }

        try {
            songAdapter = new MultiSelectSongAdapter(this, songs);
            songList.setAdapter(songAdapter);
        } catch (Exception ignored) {
        }

        try {
            songList.onRestoreInstanceState(listState);
        } catch (Exception ignored) {

        }


    }

    public void applyPendingExtras() {

        try {


            int songTop = getIntent().getIntExtra("tmp1", -1);
            int topPos = getIntent().getIntExtra("tmp2", -1);
            // The presence check is needed because -1 can be a real offset, such as a row scrolled
            // one pixel above the top; only tmp1 uses -1 to mean absent.
            boolean hasTopPos = getIntent().hasExtra("tmp2");
            long addedSongId = getIntent().getLongExtra("tmp3", -1);

            // The extras are consumed so that a later resume with the same intent does not scroll
            // or preselect again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (songTop != -1 && hasTopPos) {
                songList.setSelectionFromTop(songTop, topPos);
            }

            if (addedSongId != -1) {

                // Adds the preselected id with no duplicate check and without syncSelection, so it
                // stays at the end of the selection order.
                selectedIds.add(addedSongId);
                songAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(renvania.musicplayer.pro.R.string.this_many_selected), selectedIds.size()));
            }

        } catch (Exception ignored) {
        }

    }



}
