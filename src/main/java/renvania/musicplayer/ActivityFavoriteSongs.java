/*
 * Shows the favorite songs kept by MainService as a drag-sortable list and offers playback, queue,
 * playlist, ringtone, share, details, tag-editing and delete actions on them. onResume starts and
 * binds the service. onServiceConnected then registers this activity as a listener and builds the
 * list with loadSongs, and onVisibilityChanged rebuilds it later. A Timer polls the service every
 * 200 ms and, through a main-thread Handler, refreshes the play/pause icon and the bottom bar's
 * title, artist and album art. Deletes go either through a system delete request answered in
 * onActivityResult, or through a confirm dialog and a DeleteThread whose DeleteFinishTask updates
 * the library.
 */
package renvania.musicplayer;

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
import android.graphics.drawable.Drawable;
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
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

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

/**
 * Implements both listener interfaces so the service can call back: a playlist change reloads the
 * list, and a selection change closes the screen.
 */
public class ActivityFavoriteSongs extends LocaleActivity implements VisibilityListener, SelectionListener {
    /**
     * Null until onServiceConnected. Most actions call it inside try blocks, so calls made before
     * binding are silently dropped.
     */
    MainService service;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onDestroy; it guards
     * listener removal and the exit action.
     */
    boolean serviceBound = false;
    /**
     * Records that bindService succeeded, so onResume binds only once per instance and onDestroy
     * unbinds only what was bound.
     */
    boolean bindRequested = false;
    Intent serviceIntent;
    /**
     * Play state last drawn on playPauseView. The timer tick redraws only when the service's state
     * differs, and the play/pause button uses this value to choose between pause and resume.
     */
    boolean playing = false;
    /**
     * Id last shown in the bottom bar. It starts at -1 so the first tick loads title, artist and
     * art; isCurrentSong compares against it.
     */
    long currentSongId = -1;
    ImageView playPauseView;
    ImageView albumArtView;
    TextView songNameView, artistNameView, headerView;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    LayoutInflater inflater;
    DragSortListView listView;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    SharedPreferences prefs;
    /**
     * theme7 is the theme preference, re-read on each applyTheme, and appliedTheme is the value
     * this instance was built with; a mismatch triggers recreate. sleepTimerMinutes holds the
     * sleep dialog's current value.
     */
    int theme7 = 0, appliedTheme = 0, sleepTimerMinutes = 0;
    /**
     * Set only when the seek bar moves, so pressing OK without touching the bar does not restart
     * the sleep timer.
     */
    boolean sleepTimerChanged = false;
    ModifySongListAdapter songAdapter;
    EmptyListAdapter emptyAdapter;
    /**
     * Favorites resolved to Song objects in favorite order by loadSongs. Row positions from the
     * drag-sort callbacks index into this list, so it must match the adapter's rows.
     */
    ArrayList<Song> songs;
    /**
     * Ids parallel to songs, handed to the service as the new queue whenever a song is started
     * from this list.
     */
    long[] songIds;
    /**
     * Scroll state saved before loadSongs swaps adapters and restored afterwards, so a reload
     * keeps the list where it was.
     */
    Parcelable listState = null;
    /**
     * Window backgrounds, indexed by theme7 in applyWindowTheme.
     */
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    /**
     * Ids awaiting the system delete confirmation. requestDeleteAccess fills it and
     * onActivityResult clears it on success.
     */
    ArrayList<Long> pendingDeleteIds;
    long pendingDeleteId;
    /**
     * On connect, registers both listeners and only then loads the list, since the song data lives
     * in the service. A failure while registering is swallowed, so the list still loads.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener((SelectionListener) ActivityFavoriteSongs.this);
                service.addPlaylistListener((VisibilityListener) ActivityFavoriteSongs.this);
            } catch (Exception e) {
            }
            loadSongs();
            // Runs after loadSongs has set the adapter, so the requested position has rows to
            // scroll to.
            restoreListPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * A drag-and-drop moves a favorite from position i to position i2 in the service. This class
     * rebuilds songs only in loadSongs, which runs when the service calls onVisibilityChanged.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int i, int i2) {
            try {
                service.moveFavorite(i, i2);
            } catch (Exception e) {
            }
        }
    };
    /**
     * A remove gesture gives a row index, which is mapped to a song id through the current songs
     * list.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int i) {
            try {
                service.removeFavorite(songs.get(i).getId());
            } catch (Exception e) {
            }
        }
    };
    /**
     * Opened by showLoadingDialog during a library reload and closed by dismissLoadingDialog when
     * the service reports a change.
     */
    AlertDialog loadingDialog;

    /**
     * Asks the system to confirm deleting the song through MediaStore.createDeleteRequest; the
     * answer returns to onActivityResult with request code 1236. Below API level R nothing is
     * launched.
     */
    private void requestDeleteAccess(long j) {
        // A fresh list holds just this id and replaces any earlier pending request.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(j);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, j);
        List<Uri> uris = Collections.singletonList(uri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void addToQueue(long j) {
        try {
            service.addToQueueLast(j);
        } catch (Exception e) {
        }
    }

    /**
     * i is an index into the service's playlist list, as assigned by showPlaylistMenu. An
     * out-of-range index throws, and the exception is ignored.
     */
    public void addSongToPlaylist(long j, int i) {
        try {
            service.addSongToPlaylist(service.getPlaylists().get(i).getName(), j);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a popup from the menu resource's create-playlist entry plus one item per playlist.
     * Each playlist item's id is its index: the third playlist gets id 2 and order 3, and
     * addSongToPlaylist turns that id back into a playlist name.
     */
    public void showPlaylistMenu(long j, View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(j);
                        } else {
                            addSongToPlaylist(j, menuItem.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Colors the status and navigation bars, then picks the window background. theme7 of 0 or 1
     * selects from backgrounds, -1 loads the custom wallpaper for the current orientation, and any
     * other value falls back to the first background.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme7 >= 0 && theme7 < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[theme7]);

            } else if (theme7 == -1) {
                Bitmap bitmap = AppUtils.loadCustomWallpaper(getApplicationContext(),
                        getResources().getConfiguration().orientation);
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                window.setBackgroundDrawable(drawable);
            } else { // out of range
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any selection event from the service closes this screen.
     */
    @Override
    public void onSelectionChanged(boolean b) {
        finish();
    }

    /**
     * Adds every listed song, in list order, to the playlist at index position.
     */
    public void addAllToPlaylist(int position) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }
            service.addSongsToPlaylist(service.getPlaylists().get(position).getName(), ids);
        } catch (Exception e) {
        }
    }

    /**
     * From API level R on, deletion needs the system's consent dialog. Older versions ask the user
     * here and delete directly.
     */
    public void deleteSong(long songId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteAccess(songId);
            } else {
                confirmDelete(songId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called by the service as a playlist listener. It rebuilds the list and closes the loading
     * dialog opened by a refresh.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        loadSongs();
        dismissLoadingDialog();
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
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a name and creates an empty playlist. The name is trimmed, so a blank or
     * whitespace-only entry shows a toast instead, and the dialog closes either way.
     */
    public void createPlaylistButtonClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
            final LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialog.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
            builder.setView(dialog);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylist(name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog1.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same name dialog as createPlaylistButtonClicked, but the new playlist starts with
     * this one song.
     */
    public void createPlaylistWithSong(long songId) {
        try {
            final ArrayList<Long> ids = new ArrayList<>();
            ids.add(songId);
            LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
            final LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialog.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
            builder.setView(dialog);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(ids, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog1.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Used below API level R. The confirm dialog is closed before performDelete opens its own
     * waiting dialog.
     */
    public void confirmDelete(long songId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    performDelete(songId);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    public void eqButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the service to close only when it is bound; service is null before binding.
     */
    public void exitButtonClicked(View view) {
        try {
            if (serviceBound) {
                service.closeService();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes the song id to the tag editor under the extra key sent_song_id.
     */
    public void openEditTags(long songId) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_id", songId);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public boolean isCurrentSong(long songId) {
        return songId == currentSongId;
    }

    /**
     * If the song is already current, it only resumes a paused player instead of restarting the
     * song; otherwise it starts the song. In both cases the queue is replaced with this list's ids
     * and marked as an unmodified, unselected favorites queue with an empty title.
     */
    public void playSong(long songId) {
        try {
            if (service.getCurrentSongId() == songId) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(songId);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /**
     * Inserts the song after the current one, without replacing the queue.
     */
    public void playNext(long songId) {
        try {
            service.addToQueueNext(songId);
        } catch (Exception e) {
        }
    }


    /**
     * Shows a non-cancelable waiting dialog, then deletes on a DeleteThread. DeleteFinishTask,
     * posted to the Handler, closes the dialog and updates the library.
     */
    public void performDelete(long songId) {
        LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
        LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
        builder.setView(dialog);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.show();

        String filePath = service.findSongById(songId).getPath();
        Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                songId);
        // Created on the calling main thread, so the finish task runs there and may touch views.
        Handler handler = new Handler();
        DeleteThread thread = new DeleteThread(this, ActivityFavoriteSongs.this, uri, filePath,
                "null", handler, alertDialog, songId);
        thread.start();
    }

    public void removeFromFavorites(long songId) {
        try {
            service.removeFavorite(songId);
        } catch (Exception e) {
        }
    }

    /**
     * Changing the default ringtone needs the write-settings permission. Without it, a toast
     * explains and the system settings screen for this package opens so the user can grant it; the
     * ringtone is not set on that call.
     */
    public void setAsRingtone(long songId) {
        try {
            if (Settings.System.canWrite(ActivityFavoriteSongs.this)) {
                RingtoneManager.setActualDefaultRingtoneUri(ActivityFavoriteSongs.this,
                        RingtoneManager.TYPE_RINGTONE, ContentUris
                                .withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.write_settings_permission_required),
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void shareSong(long songId) {
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }

    /**
     * Sends the overflow menu items to the same handlers the buttons use, passing a null view
     * because none of those handlers read it.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(ActivityFavoriteSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_main_fav_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.exit) {
                            exitButtonClicked(null);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shows a details dialog only when the id resolves to a song. Duration is split into hours,
     * minutes mod 60 and seconds mod 60, so 3,723,000 ms gives 01:02:03.
     */
    public void showDetails(long songId) {
        try {
            Song song = service.findSongById(songId);
            if (song != null) {
                LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
                LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);
                TextView name = (TextView) dialog.findViewById(R.id.name);
                TextView album = (TextView) dialog.findViewById(R.id.album);
                TextView artist = (TextView) dialog.findViewById(R.id.artist);
                TextView time = (TextView) dialog.findViewById(R.id.dur);
                TextView path = (TextView) dialog.findViewById(R.id.file_path);
                TextView size = (TextView) dialog.findViewById(R.id.size);
                long milliSeconds = song.getDuration();
                String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliSeconds),
                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % TimeUnit.MINUTES.toSeconds(1));
                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                time.setText(duration);
                path.setText(song.getPath());
                // The file length in bytes is divided by 1024², so 5,242,880 bytes shows as 5.0. A
                // file that does not exist has length 0.
                float sizeInMegaBytes = (new File(song.getPath()).length()) / (1024.0f * 1024.0f);
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeInMegaBytes));
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
                builder.setView(dialog);
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    /**
     * Handles the system delete-consent results. Any result other than RESULT_OK, such as the user
     * declining, leaves the library and the pending ids untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Consent was granted to requestDeleteAccess's request and the system has removed the
            // media, so the service only drops the ids from its library.
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 1237 && resultCode == RESULT_OK) {
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 1239 && resultCode == RESULT_OK) {
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        pendingDeleteId);
                getContentResolver().delete(uri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.removeSongFromLibrary(pendingDeleteId);
                pendingDeleteId = 0;
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the drag-sort list as the only page of the ViewPager, wires its gestures, reads the
     * saved theme and starts the polling timer. The list data arrives later, once the service
     * binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_songs);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the ViewPagerAdapter hosts it, not the activity
        // layout.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        // Rows are dragged by the img1 handle and removed by clicking the remove view. These
        // gestures reach removeListener and dropListener.
        DragSortController dsController = new DragSortController(listView);
        dsController.setDragHandleId(R.id.img1);
        dsController.setClickRemoveId(R.id.remove);
        dsController.setRemoveEnabled(true);
        dsController.setRemoveMode(0);
        dsController.setSortEnabled(true);
        dsController.setDragInitMode(1);
        dsController.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));
        listView.setFloatViewManager(dsController);
        listView.setOnTouchListener(dsController);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4.0f);
        // Tapping a row plays it through songClicked, which climbs from text_container to the row
        // that holds the SongViewHolder.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                View textContainer = view.findViewById(R.id.text_container);
                songClicked(textContainer);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                // A long press opens multi-select only when there are real songs; the empty-list
                // row has nothing to select. Returning true consumes the press so no click
                // follows.
                if (songs.size() > 0) {
                    View textContainer = view.findViewById(R.id.text_container);
                    openMultiSelect(textContainer);
                }
                return true;
            }
        });
        try {
            // If reading fails, theme7 and appliedTheme stay at 0.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme7 = prefs.getInt("theme", 0);
            appliedTheme = theme7;
        } catch (Exception e) {
        }
        playPauseView = (ImageView) findViewById(R.id.play_pause);
        headerView = (TextView) findViewById(R.id.header_txt);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        timer = new Timer();
        handler = new Handler();
        // Timer runs its task on a background thread, so each tick posts its work to handler,
        // created here on the main thread, before touching views.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseView.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseView.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // Title, artist and art are reloaded only when the current song
                            // changes, not on every 200 ms tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                // Album art is looked up by album id under the MediaStore
                                // album-art URI. inSampleSize 2 decodes at half the width and
                                // height, a quarter of the pixels.
                                Uri al_uri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Uri uri;
                                InputStream in;
                                Bitmap bitmap = null;
                                BitmapFactory.Options options_default = new BitmapFactory.Options();
                                options_default.inSampleSize = 2;
                                uri = ContentUris.withAppendedId(al_uri, service.getCurrentAlbumId());
                                try {
                                    in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options_default);
                                    in.close();
                                } catch (Exception e) {
                                }
                                // Falls back to the default art when the album has no art or the
                                // stream cannot be opened.
                                if (bitmap != null) {
                                    albumArtView.setImageBitmap(bitmap);
                                } else {
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                }

                                // Redraws the list rows whenever the current song changes.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Unregisters the listeners before unbinding, so the service keeps no callbacks into a
     * destroyed activity. It then cancels the timer so no tick touches released views.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaylistListener((VisibilityListener) this);
                service.removePlaybackListener((SelectionListener) this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Stores the new intent so restoreListPosition reads the position extras it carries instead of
     * the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {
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

    /**
     * Starts the service as a foreground service and binds it once per instance; bindRequested
     * keeps later resumes from binding again. The theme is re-applied on every resume so a change
     * made in settings takes effect.
     */
    @Override
    public void onResume() {
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        // apply theme
        applyTheme();
        // If already bound, restores the position now; otherwise onServiceConnected does it after
        // the list loads.
        if (serviceBound) {
            restoreListPosition();
        }
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens multi-select with the pressed song's id and the current scroll state: tmp1 is the
     * first visible position and tmp2 is the pixel top of the first visible row.
     */
    public void openMultiSelect(View textContainer) {
        try {
            long tmp = ((SongViewHolder) ((View) textContainer.getParent().getParent()).getTag()).songId;
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFavoriteSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", tmp);
                intent.putExtra("intent_extra", "fav_songs");
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Same playlist menu as showPlaylistMenu, but applied to every song in the list. On an empty
     * list it only shows a toast.
     */
    public void openPlaylistChooserWholeList(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // opens a menu to create a playlist or add songs to previously made playlists
            PopupMenu popupMenu = new PopupMenu(ActivityFavoriteSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            createPlaylistFromList();
                        } else {
                            addAllToPlaylist(menuItem.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The song id is read from the SongViewHolder tagged on the button's grandparent and captured
     * for the menu's click handler.
     */
    public void openSongMenu(View b) {
        try {
            PopupMenu popupMenu = new PopupMenu(ActivityFavoriteSongs.this, b);
            getMenuInflater().inflate(R.menu.menu_favorite_song, popupMenu.getMenu());
            popupMenu.show();
            final long songId = ((SongViewHolder) ((View) b.getParent().getParent()).getTag()).songId;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (menuItem.getItemId() == R.id.play_next) {
                            playNext(songId);
                        } else if (menuItem.getItemId() == R.id.add_to_queue) {
                            addToQueue(songId);
                        } else if (menuItem.getItemId() == R.id.add_to_playlist) {
                            showPlaylistMenu(songId, b);
                        } else if (menuItem.getItemId() == R.id.remove_from_favorites) {
                            removeFromFavorites(songId);
                        } else if (menuItem.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(songId);
                        } else if (menuItem.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (menuItem.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (menuItem.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        } else if (menuItem.getItemId() == R.id.edit_tags) {
                            editTags(songId);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void playAllButtonClicked(View view) {
        playAll();
    }

    /**
     * Chooses pause or resume from playing, the state last drawn by the timer, so it can lag the
     * service by up to one tick.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception e) {
        }
    }

    public void queueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the service to reload the library and shows a non-cancelable dialog that stays until
     * onVisibilityChanged dismisses it.
     */
    public void refreshButtonClicked(View view) {
        try {
            service.reloadLibrary();
            showLoadingDialog();
        } catch (Exception e) {
        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(intent);


        } catch (Exception e) {
        }
    }

    /**
     * Starts a random song from the list; with 5 songs the index is 0 to 4. It then queues the
     * whole list the way playSong does and sets repeat mode 3.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            Random random = new Random();
            int index = random.nextInt(songs.size());
            long songId = songs.get(index).getId();
            if (service.getCurrentSongId() == songId) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(songId);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the remaining sleep time in milliseconds, converts it to seconds, caps it at 10,800
     * seconds and passes it through AppUtils.secondsToMinutes for the seek bar and label. For
     * example, 5,400,000 ms remaining becomes 5400 before that conversion.
     */
    public void sleepTimerButtonClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
            LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepTimerText = (TextView) dialog.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepTimerSeekBar = (SeekBar) dialog.findViewById(R.id.sleep_timer_seekbar);

            // Reset so that opening and confirming the dialog without moving the bar leaves the
            // running timer alone.
            sleepTimerChanged = false;
            sleepTimerMinutes = (int) (service.getSleepTimerRemaining() / 1000L);
            if (sleepTimerMinutes > 3 * 60 * 60) {
                sleepTimerMinutes = 3 * 60 * 60; // maximum 3 hours
            }
            sleepTimerSeekBar.setProgress(AppUtils.secondsToMinutes(sleepTimerMinutes));
            sleepTimerMinutes = AppUtils.secondsToMinutes(sleepTimerMinutes);
            if (sleepTimerMinutes == 0) {
                sleepTimerText.setText(getString(R.string.off));
            } else {
                sleepTimerText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_minutes), sleepTimerMinutes));
            }
            sleepTimerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                    // setProgress above runs before this listener is attached, so only later
                    // changes set sleepTimerChanged.
                    sleepTimerMinutes = sleepTimerSeekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepTimerMinutes == 0) {
                        sleepTimerText.setText(getString(R.string.off));
                    } else {
                        sleepTimerText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepTimerMinutes = sleepTimerSeekBar.getProgress();
                    if (sleepTimerMinutes == 0) {
                        sleepTimerText.setText(getString(R.string.off));
                    } else {
                        sleepTimerText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
            builder.setView(dialog);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The bar value is in minutes and the service takes milliseconds: 30 gives 30
                    // × 60 × 1000 = 1,800,000 ms. A change down to 0 is also sent.
                    if (sleepTimerChanged) {
                        service.startSleepTimer(sleepTimerMinutes * 60 * 1000L);
                    }
                    // The toast reports the shown value even when the timer was not changed.
                    if (sleepTimerMinutes != 0) {
                        Toast.makeText(getApplicationContext(),
                                String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.sleep_timer_is_off),
                                Toast.LENGTH_SHORT).show();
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
        } catch (Exception e) {

        }
    }

    /**
     * view is the row's text_container, and its grandparent carries the SongViewHolder whose
     * songId is played. The steps follow playSong: resume or play, then reset the queue.
     */
    public void songClicked(View view) {
        try {
            View textContainer = (View) view.getParent().getParent();
            if (service.getCurrentSongId() == ((SongViewHolder) textContainer.getTag()).songId) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(((SongViewHolder) textContainer.getTag()).songId);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /**
     * Theme 1 sets AppCompat MODE_NIGHT_NO (1) and every other theme MODE_NIGHT_YES (2). recreate
     * runs only when the stored theme differs from the one in use. After recreate, onCreate sets
     * appliedTheme to the same value, so the next onResume does not recreate again.
     */
    public void applyTheme() {
        try {
            theme7 = prefs.getInt("theme", 0);
            applyWindowTheme(this);
            if (theme7 == 1) {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            }
            if (appliedTheme != theme7) {
                appliedTheme = theme7;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Safe to call with no dialog open, since it checks for null first.
     */
    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Collects the ids before the dialog shows, so the new playlist gets the list as it was when
     * the menu item was picked.
     */
    public void createPlaylistFromList() {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }
            LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
            final LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialog.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
            builder.setView(dialog);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(ids, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog1.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Plays the first favorite and queues the whole list in order as an unmodified favorites
     * queue.
     */
    public void playAll() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            service.playSong(songs.get(0).getId());
            service.resetQueue2(service.toSongIdArray(songs));
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds songs, songIds and the adapter from the service's favorite ids. Each step has its
     * own try block, so a failure in one still lets the later ones run.
     */
    public void loadSongs() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        // get list data
        try {
            songs = new ArrayList<>();
            ArrayList<Long> ids = service.getFavoriteIds();
            // Ids with no song in the library are skipped, so songs can be shorter than the
            // favorite id list.
            for (int i = 0; i < ids.size(); i++) {
                if (service.findSongById(ids.get(i)) != null) {
                    songs.add(service.findSongById(ids.get(i)));
                }
            }
        } catch (Exception e) {

        }
        try {
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) {
        }
        try {
            songAdapter = new ModifySongListAdapter(ActivityFavoriteSongs.this, songs);
            // The empty adapter gets a one-element list so that exactly one placeholder row
            // appears.
            emptyAdapter = new EmptyListAdapter(ActivityFavoriteSongs.this, new ArrayList<>(Collections.singleton("")));
            // With no songs the list shows the placeholder row. Long press and the whole-list
            // actions check songs.size() for this case.
            listView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
        } catch (Exception e) {
        }
        try {
            headerView.setText(getString(R.string.favorites));
        } catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }

    }

    /**
     * Applies a one-time scroll position sent in the intent, then removes the extras so later
     * resumes or reloads do not jump back.
     */
    public void restoreListPosition() {
        try {
            int tmp1, tmp2;
            tmp1 = getIntent().getIntExtra("tmp1", -1); //pos
            tmp2 = getIntent().getIntExtra("tmp2", -1); //pos y
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            // hasExtra is checked instead of comparing tmp2 with -1, because a row top offset of
            // -1 pixel is a valid value.
            if (tmp1 != -1 && hasTmp2) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Non-cancelable, so it stays until dismissLoadingDialog closes it.
     */
    public void showLoadingDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(ActivityFavoriteSongs.this);
            LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFavoriteSongs.this);
            builder.setView(dialog);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        } catch (Exception e) {
        }
    }
}
