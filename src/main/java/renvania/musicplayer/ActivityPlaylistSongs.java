/*
 * Shows one playlist's songs in a drag-sortable list and turns user actions into calls on the
 * bound MainService, which holds the playlists, the library and the playback queue. onResume
 * starts and binds the service. Once connected, the activity registers itself as a listener, reads
 * the playlist name from its intent and builds the list, keeping songs and songIds in step as the
 * source for taps and shuffle. A timer polls the service five times a second and refreshes the
 * mini-player on the UI thread. Deleting a song uses the system delete request on Android 11 and
 * newer, and a confirm dialog plus DeleteSongThread below that.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActivityPlaylistSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    Playlist playlist;
    /**
     * A copy of the playlist's songs, taken in reloadSongs. The drag-sort listeners give list
     * positions that index into it, so its order must match the order the adapter shows.
     */
    ArrayList<Song> songs;
    DragSortListView listView;
    ModifySongListAdapter songAdapter;
    EmptyListAdapter emptyAdapter;

    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * The song ids in the same order as songs, rebuilt with it in reloadSongs. Whenever a song is
     * started from this screen, this array is handed to the service as the new queue.
     */
    long[] songIds;
    /**
     * This is true only between onServiceConnected and either onServiceDisconnected or onDestroy.
     * bindRequested separately records that bindService accepted the request, so onResume binds
     * only once and onDestroy unbinds only when a bind was made.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;
    /**
     * Holds the last playing state the poller saw. The play/pause icon is swapped only when this
     * differs from the service's state.
     */
    boolean playing = false;
    /**
     * Starts at -1, so the first poll that sees a real current song id fills in the mini-player
     * and redraws the list.
     */
    long currentSongId = -1;
    String playlistName = "";
    /**
     * theme24 is the theme index currently read from prefs. lastTheme is the index this instance
     * was built with, and applyTheme recreates the activity when the two differ.
     */
    int theme24 = 0;
    int lastTheme = 0;

    /**
     * Holds the list's scroll state, saved before reloadSongs swaps the adapter and restored after
     * it.
     */
    Parcelable listState = null;
    int sleepMinutes = 0;
    /**
     * This flag is set only when the seek bar moves. Pressing OK on the sleep dialog without
     * touching the bar therefore leaves the running timer alone.
     */
    boolean sleepTimerChanged = false;

    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ImageView playPauseView;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    TextView headerView;

    /**
     * deleteIds holds the ids waiting for a system delete result, which onActivityResult removes
     * from the library. pendingDeleteId is the single id handled by request code 1239 and is reset
     * to 0 afterwards.
     */
    ArrayList<Long> deleteIds;
    long pendingDeleteId;
    /**
     * Set by showLoadingDialog during a library refresh and closed by onVisibilityChanged.
     */
    AlertDialog loadingDialog;

    MainService service;
    Intent serviceIntent;
    SharedPreferences prefs;
    /**
     * Indexed by theme24 in applyWindowStyle. Any index outside this array other than -1 falls
     * back to the first entry.
     */
    int[] themeBackgrounds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    /**
     * Binding is asynchronous, so nothing that needs the service can run before
     * onServiceConnected. Until then the service field is null, and the try blocks around service
     * calls swallow the resulting exceptions.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                // Registering as both kinds of listener lets the service call back into the
                // listener methods this activity implements.
                service = ((MainService.LocalBinder) iBinder).getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityPlaylistSongs.this);
                service.addPlaylistListener(ActivityPlaylistSongs.this);
            } catch (Exception ignored) {

            }

            try {
                // The name is read here, not in onCreate, so that reloadSongs right below can look
                // it up. getStringExtra returns null when the extra is absent.
                playlistName = getIntent().getStringExtra("playlist_name");
            } catch (Exception ignored) {

            }

            // The list is loaded first so that the scroll position from the intent extras is
            // applied to a filled list.
            reloadSongs();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * from and to are list positions, passed straight to the service, which moves the song inside
     * the stored playlist of that name.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    try {
                        service.movePlaylistItem(playlistName, from, to);
                    } catch (Exception ignored) {

                    }
                }
            };

    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    try {
                        // which is a list position and is turned into a song id through songs.
                        // This relies on songs having the same order as the rows on screen.
                        service.removeSongFromPlaylist(playlistName, songs.get(which).getId());
                    } catch (Exception ignored) {

                    }
                }
            };

    /**
     * deleteIds is replaced rather than appended to. As a result, only this song is removed from
     * the library when onActivityResult gets RESULT_OK for request 1236.
     */
    private void requestDeleteSong(long songId) {
        deleteIds = new ArrayList<>();
        deleteIds.add(songId);

        List<Uri> uriList = Collections.singletonList(
                ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId
                )
        );

        // MediaStore.createDeleteRequest exists from API 30. The system shows its own
        // confirmation, and the user's answer comes back through onActivityResult with code 1236.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);

            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Appends the song to the end of the service queue, whereas playNext inserts it right after
     * the current song.
     */
    public void addToQueue(long id) {
        try {
            service.addToQueueLast(id);
        } catch (Exception ignored) {

        }
    }

    /**
     * The background follows theme24. For example, 0 gives z_bk_1 and 1 gives z_bk_2. The value -1
     * loads the custom wallpaper for the current orientation. Any other value, such as 5, falls
     * back to z_bk_1.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (theme24 >= 0 && theme24 < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[theme24]);
            } else if (theme24 == -1) {
                window.setBackgroundDrawable(new BitmapDrawable(
                        getResources(),
                        AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)
                ));
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Closes this screen whenever the selection callback fires, whatever the value of forced.
     */
    @Override
    public void onSelectionChanged(boolean forced) {
        finish();
    }

    public void addSongsButtonClicked(View view) {
        try {
            // With an empty library there is nothing to add, so a toast is shown and the picker is
            // not opened.
            if (service.getAllSongs().size() == 0) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.no_songs_found),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            Intent intent = new Intent(getApplicationContext(), ActivityAddToPlaylist.class);
            try {
                // These extras tell the picker that it was opened from a playlist and which
                // playlist to add to.
                intent.putExtra("intent_extra", "playlist_songs");
                intent.putExtra("playlist_name", playlistName);
            } catch (Exception ignored) {

            }

            try {
                // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void deleteSong(long songId) {
        try {
            // Below API 30 there is no system delete request, so the app asks for confirmation
            // itself and deletes through the content resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+
                requestDeleteSong(songId);
            } else {
                confirmDeleteSong(songId);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Reloads the list from the service and closes the loading dialog that refreshButtonClicked
     * opened.
     */
    @Override
    public void onVisibilityChanged(boolean forced) {
        reloadSongs();
        cancelLoadingDialog();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void editTags(long songId) {
        try {
            openEditTags(songId);
        } catch (Exception ignored) {

        }
    }

    public void createPlaylistButtonClicked(View view) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = linearLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linearLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed, so input made only of spaces counts as empty. The
                    // dialog is closed whether or not a playlist was created.
                    String txt = editText.getText().toString().trim();
                    if (!txt.isEmpty()) {
                        service.createPlaylist(txt);
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.empty_name),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch (Exception ignored) {

        }
    }

    public void confirmDeleteSong(final long songId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The dialog is closed before deleteSongFile shows its own waiting dialog.
                    deleteSongFile(songId);
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch (Exception ignored) {

        }
    }

    public void openEditTags(long songId) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            // ActivityEditTags receives the song id under the key sent_song_id.
            intent.putExtra("sent_song_id", songId);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }

            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void eqButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void exitButtonClicked(View view) {
        try {
            // closeService is called only while bound, because the service field is not usable
            // before the first connection.
            if (serviceBound)
                service.closeService();
        } catch (Exception ignored) {

        }
    }

    /**
     * Compares against the id from the last poll, so the answer can lag the service by up to one
     * 200 ms tick.
     */
    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void playSong(long id) {
        try {
            // If the tapped song is already current, playback is only resumed when paused, rather
            // than restarted from the beginning.
            if (service.getCurrentSongId() == id) {
                if (!service.isPlaying())
                    service.resumePlayback();
            } else {
                service.playSong(id);
            }

            // The queue is replaced by this playlist's ids in list order, titled with the playlist
            // name, and its modified and selected flags are cleared. songClicked and
            // shuffleButtonClicked repeat this same sequence.
            service.resetQueue2(songIds);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ignored) {

        }
    }

    public void playNext(long id) {
        try {
            service.addToQueueNext(id);
        } catch (Exception ignored) {

        }
    }

    /**
     * Has no try block of its own, unlike its neighbours. It is reached from the confirm dialog's
     * OK button.
     */
    public void deleteSongFile(final long songId) {
        LayoutInflater li = LayoutInflater.from(this);
        @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) li.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);

        // The waiting dialog cannot be dismissed by the user. Only DeleteSongFinishedTask closes
        // it, after the delete attempt ends.
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.show();

        String path = service.findSongById(songId).getPath();
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        // The Handler is created here on the UI thread, so the task that DeleteSongThread posts to
        // it also runs there and may touch views.
        Handler handler = new Handler();

        // The activity is passed both as the owner, which the finish task uses to reach the
        // service, and as the Context the thread uses to get a content resolver.
        new DeleteSongThread(ActivityPlaylistSongs.this, ActivityPlaylistSongs.this, songUri, path, "null", handler, alertDialog, songId).start();
    }

    public void removeFromPlaylist(long songId) {
        try {
            service.removeSongFromPlaylist(playlistName, songId);
        } catch (Exception ignored) {

        }
    }

    public void setAsRingtone(long id) {
        try {
            // Changing the default ringtone needs the WRITE_SETTINGS special permission, which
            // only the user can grant in system settings.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.ringtone_set),
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.write_settings_permission_required) + "",
                        Toast.LENGTH_LONG
                ).show();

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the permission screen for this app directly instead of
                // the full list of apps.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception ignored) {

        }
    }

    public void shareSong(long songId) {
        try {
            // The song is shared as its media-store content URI with a generic audio type, and the
            // chooser lets the user pick the target app.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        } catch (Exception ignored) {

        }
    }

    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void showSongDetails(long id) {
        try {
            Song song = service.findSongById(id);
            if (song != null) {
                LayoutInflater li = LayoutInflater.from(this);
                @SuppressLint("InflateParams") LinearLayout view = (LinearLayout) li.inflate(R.layout.layout_dialog_details, null);

                TextView textViewName = view.findViewById(R.id.name);
                TextView textViewAlbum = view.findViewById(R.id.album);
                TextView textViewArtist = view.findViewById(R.id.artist);
                TextView textViewDuration = view.findViewById(R.id.dur);
                TextView textViewFilePath = view.findViewById(R.id.file_path);
                TextView textViewSize = view.findViewById(R.id.size);

                long dur = song.getDuration();
                // For example, dur = 3725000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 =
                // 5 seconds, which formats as 01:02:05.
                String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(dur),
                        TimeUnit.MILLISECONDS.toMinutes(dur) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(dur) % TimeUnit.MINUTES.toSeconds(1));

                textViewName.setText(song.getTitle());
                textViewAlbum.setText(song.getAlbum());
                textViewArtist.setText(song.getArtist());
                textViewDuration.setText(duration);
                textViewFilePath.setText(song.getPath());

                // 1048576 is 1024 × 1024, so the size is in mebibytes; for example, 3145728 bytes
                // gives 3.0. File.length returns 0 when the file does not exist.
                float f = (float) (new File(song.getPath()).length()) / 1048576f;
                textViewSize.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), f));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view);

                builder.show();
            }
        } catch (Exception ignored) {

        }
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_main_playlist_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        int id = menuItem.getItemId();
                        if (id == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (id == R.id.search) {
                            searchButtonClicked(null);
                        } else if (id == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (id == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (id == R.id.settings) {
                            settingsButtonClicked(null);
                        } else if (id == R.id.exit) {
                            exitButtonClicked(null);
                        }
                    } catch (Exception ignored) {

                    }
                    // Returning false reports the click as not consumed; the chosen action has
                    // already been run.
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Request 1236 comes from requestDeleteSong. The system has already deleted the file,
            // so only the library entries in deleteIds are dropped.
            if (requestCode == 1236 && resultCode == Activity.RESULT_OK) {
                service.removeSongsFromLibrary(deleteIds);
                deleteIds.clear();

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT
                ).show();
            } else if (requestCode == 1237 && resultCode == Activity.RESULT_OK) {
                service.removeSongsFromLibrary(deleteIds);
                deleteIds.clear();

                finish();

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT
                ).show();
            } else if (requestCode == 1239 && resultCode == Activity.RESULT_OK) {
                Uri songUri2 = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                getContentResolver().delete(songUri2, null, null);

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT
                ).show();

                service.removeSongFromLibrary(pendingDeleteId);
                pendingDeleteId = 0;

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_songs);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);

        // The list is inflated without a parent so that it can be handed to the pager as its
        // single page view.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = findViewById(R.id.viewpager);

        // The pager gets exactly one page, titled with the songs string, whose view is the
        // drag-sort list.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{
                getString(R.string.songs),
        },
                new View[]{
                        listView,
                });
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        DragSortController controller = new DragSortController(listView);
        // Dragging starts from the row view with id img1, and a tap on the view with id remove
        // deletes the row through removeListener.
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        // This colour is used as the background of the floating row while it is being dragged.
        controller.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));

        // The controller must be both the float-view manager and the touch listener: the first
        // draws the dragged row and the second detects drag and remove gestures.
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4.0f);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The text container is passed on because songClicked climbs two parents from it
                // to reach the row that carries the SongViewHolder tag.
                songClicked(view.findViewById(R.id.text_container));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty playlist shows a single placeholder row, which has no song to select,
                // so a long press does nothing there. Returning true consumes the long press, so
                // no click follows it.
                if (songs.size() > 0) {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }
                return true;
            }
        });

        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme24 = prefs.getInt("theme", 0);
            // lastTheme starts equal to theme24, so the first applyTheme in onResume does not
            // recreate the activity.
            lastTheme = theme24;
        } catch (Exception ignored) {

        }

        playPauseView = findViewById(R.id.play_pause);
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        headerView = findViewById(R.id.header_txt);

        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread. Views may only be changed on
                // the UI thread, so the work is posted to the handler created here on that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing)
                                    playPauseView.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseView.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception ignored) {

                        }

                        try {
                            // Title, artist and artwork are redrawn only when the current song id
                            // changes, not on every tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Bitmap bm = null;
                                BitmapFactory.Options bfo = new BitmapFactory.Options();
                                // inSampleSize 2 decodes the art at half its width and height, a
                                // quarter of the pixels, which is enough for the small mini-player
                                // image.
                                bfo.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());

                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bm = BitmapFactory.decodeStream(in, null, bfo);
                                    in.close();
                                } catch (Exception ignored) {

                                }

                                // When the album has no art or decoding fails, bm stays null and
                                // the default image is shown.
                                if (bm == null)
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                else
                                    albumArtView.setImageBitmap(bm);

                                // Redraws the rows so that anything depending on the new current
                                // song, as reported by isCurrentSong, is updated.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        };
        // The first poll runs after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 100L, 200L);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // Listeners are removed before unbinding, while the service reference is still
                // used by this activity.
                service.removePlaylistListener(ActivityPlaylistSongs.this);
                service.removePlaybackListener(ActivityPlaylistSongs.this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ignored) {

        }

        try {
            // Without this, the timer thread would keep posting updates for a destroyed activity.
            timer.cancel();
        } catch (Exception ignored) {

        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent makes later getIntent calls, such as the scroll extras
            // read in restoreScrollPosition, see the new extras.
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
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as well as bound, so it is not tied only to this binding.
                // bindService's return value decides whether a bind is recorded.
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        } catch (Exception ignored) {

        }

        // applyTheme may call recreate, which destroys this instance. The new instance binds again
        // in its own onResume.
        applyTheme();

        // On the first resume the service is not yet connected, so onServiceConnected restores the
        // scroll position instead.
        if (serviceBound) {
            restoreScrollPosition();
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
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void openMultiSelect(View view) {
        try {
            long songId = ((SongViewHolder) ((View) view.getParent().getParent()).getTag()).songId;
            // tmp1 is the first visible position and tmp2 the pixel offset of its top. These are
            // the keys restoreScrollPosition reads, and tmp3 carries the long-pressed song.
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylistSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "playlist_songs");
                intent.putExtra("playlist_name", playlistName);
            } catch (Exception ignored) {

            }

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void openSongMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_playlist_song, popupMenu.getMenu());
            popupMenu.show();
            // The song id is read once, before the listener is attached, and captured by it for
            // whichever action is chosen.
            long songId = ((SongViewHolder) ((View) view.getParent().getParent()).getTag()).songId;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        int id = menuItem.getItemId();
                        if (id == R.id.play) {
                            playSong(songId);
                        } else if (id == R.id.play_next) {
                            playNext(songId);
                        } else if (id == R.id.add_to_queue) {
                            addToQueue(songId);
                        } else if (id == R.id.remove_from_playlist) {
                            removeFromPlaylist(songId);
                        } else if (id == R.id.set_ringtone) {
                            setAsRingtone(songId);
                        } else if (id == R.id.share) {
                            shareSong(songId);
                        } else if (id == R.id.details) {
                            showSongDetails(songId);
                        } else if (id == R.id.delete) {
                            deleteSong(songId);
                        } else if (id == R.id.edit_tags) {
                            editTags(songId);
                        }
                    } catch (Exception ignored) {

                    }
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }

    public void playAllButtonClicked(View view) {
        playAll();
    }

    public void playPauseButtonClicked(View view) {
        try {
            // The choice follows the state seen by the last poll, not a fresh query to the
            // service.
            if (playing)
                service.pausePlayback();
            else
                service.resumePlayback();
        } catch (Exception ignored) {

        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception ignored) {

        }
    }

    public void queueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void refreshButtonClicked(View view) {
        try {
            service.reloadLibrary();
            // The loading dialog stays up until onVisibilityChanged closes it.
            showLoadingDialog();
        } catch (Exception ignored) {

        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.empty_list),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            Random random = new Random();
            // nextInt(n) returns a value from 0 to n − 1; for example, with 5 songs the index is
            // 0, 1, 2, 3 or 4.
            long id = songs.get(random.nextInt(songs.size())).getId();

            if (service.getCurrentSongId() == id) {
                if (!service.isPlaying())
                    service.resumePlayback();
            } else {
                service.playSong(id);
            }

            service.resetQueue2(songIds);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);

            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.shuffling_this_list),
                    Toast.LENGTH_SHORT
            ).show();
        } catch (Exception ignored) {

        }
    }

    public void sleepTimerButtonClicked(View view) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) li.inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView sleepText = linearLayout.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepBar = linearLayout.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            // The remaining time arrives in milliseconds and is converted to seconds, then capped
            // at 10800 s (three hours). For example, 5400000 ms becomes 5400 s, and 20000000 ms is
            // capped to 10800 s before conversion to minutes.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 60 * 60 * 3)
                sleepMinutes = 60 * 60 * 3;

            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);

            sleepBar.setProgress(sleepMinutes);
            sleepText.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            sleepBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The seek bar value is taken as whole minutes, and 0 is shown as off.
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    } else {
                        sleepText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    } else {
                        sleepText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linearLayout);

            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (sleepTimerChanged) {
                        // The minutes are converted to milliseconds; for example, 15 minutes
                        // becomes 900000 ms. The timer is restarted only if the bar was moved, but
                        // the toast always reports the value shown.
                        service.startSleepTimer(sleepMinutes * 60000L);
                    }

                    Toast.makeText(
                            getApplicationContext(),
                            (sleepMinutes != 0 ?
                                    String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes) :
                                    getString(R.string.sleep_timer_is_off)),
                            Toast.LENGTH_SHORT
                    ).show();

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch (Exception ignored) {

        }
    }

    public void songClicked(View view) {
        try {
            // The clicked view sits two levels below the row, and the row's tag holds the
            // SongViewHolder with the song id.
            View parent = (View) view.getParent().getParent();

            if (service.getCurrentSongId() == ((SongViewHolder) parent.getTag()).songId) {
                if (!service.isPlaying())
                    service.resumePlayback();
            } else {
                service.playSong(((SongViewHolder) parent.getTag()).songId);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ignored) {

        }
    }

    public void applyTheme() {
        try {
            // The theme is read again on every resume, so a change made in another screen takes
            // effect here.
            theme24 = prefs.getInt("theme", 0);

            applyWindowStyle(this);

            // Only theme index 1 selects light mode; every other value, including -1 for the
            // custom wallpaper, selects night mode.
            if (theme24 == 1)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            // The activity is recreated only when the theme changed since this instance was built,
            // so normal resumes do not loop.
            if (lastTheme != theme24) {
                lastTheme = theme24;
                recreate();
            }
        } catch (Exception ignored) {

        }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void cancelLoadingDialog() {
        try {
            if (loadingDialog != null)
                loadingDialog.cancel();
        } catch (Exception ignored) {

        }
    }

    public void playAll() {
        try {
            // The empty check uses the local songs copy, while the song to play and the queue
            // below come from a fresh read of the service's playlist.
            if (songs.size() == 0) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.empty_list),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // The name is copied once, so every call below uses the same playlist.
            String tmpName = playlistName;
            service.playSong(service.getPlaylistSongs(tmpName).get(0).getId());
            service.resetQueue2(service.toSongIdArray(service.getPlaylistSongs(tmpName)));
            service.setQueueTitle(tmpName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.playing_this_list),
                    Toast.LENGTH_SHORT
            ).show();
        } catch (Exception ignored) {

        }
    }

    public void reloadSongs() {
        try {
            // Saving the state before the adapter is replaced, and restoring it at the end, keeps
            // the scroll position across a reload.
            listState = listView.onSaveInstanceState();
        } catch (Exception ignored) {

        }

        try {
            playlist = service.findPlaylist(playlistName);
            songs = new ArrayList<>();
            // If the service is not bound or the playlist is not found, this throws and songs
            // keeps its previous value.
            songs.addAll(playlist.getSongs());
        } catch (Exception ignored) {

        }

        try {
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception ignored) {

        }

        try {
            songAdapter = new ModifySongListAdapter(ActivityPlaylistSongs.this, songs);
            // The empty adapter gets a single empty string, so the list shows exactly one
            // placeholder row when the playlist has no songs.
            emptyAdapter = new EmptyListAdapter(ActivityPlaylistSongs.this, new ArrayList<>(Collections.singleton("")));
            listView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
        } catch (Exception ignored) {

        }

        try {
            headerView.setText(
                    getString(R.string.playlist)
                            + "  \u2022  "
                            + playlistName
            );
        } catch (Exception ignored) {

        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {

        }
    }

    public void restoreScrollPosition() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // tmp2 is a pixel offset and can itself be -1, so its presence is checked with
            // hasExtra rather than by value. For example, tmp1 = 12 and tmp2 = -40 places item 12
            // with its top 40 px above the list's top edge.
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            // The extras are removed after the first read, so later resumes and reloads do not
            // jump back to the same position.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            if (tmp1 != -1 && hasTmp2) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }
        } catch (Exception ignored) {

        }
    }

    public void showLoadingDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(ActivityPlaylistSongs.this);
            @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) li.inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlaylistSongs.this);
            builder.setView(linearLayout);

            // The dialog cannot be dismissed by the user and is closed only through
            // cancelLoadingDialog.
            builder.setCancelable(false);

            loadingDialog = builder.show();

        } catch (Exception ignored) {

        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

}
