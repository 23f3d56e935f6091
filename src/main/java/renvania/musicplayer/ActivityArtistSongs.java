/*
 * Shows the songs of one artist, named by the "artist_name" intent extra, in two pager tabs: a
 * song list and a grid of that artist's albums. It also offers playback, queue, playlist, share,
 * ringtone, tag-editing and delete actions on songs and albums. Everything goes through
 * MainService. The activity starts and binds it in onResume, and the list loading and scroll
 * restore wait for onServiceConnected. A 200 ms timer polls the service to keep the mini-player
 * bar (play/pause icon, title, artist, album art) current. Deletion takes one of two routes: on
 * Android R and later it asks the system through MediaStore.createDeleteRequest and finishes in
 * onActivityResult; on earlier versions it asks for confirmation and then deletes through the
 * ContentResolver on a background thread. In both routes, only ids that were actually deleted are
 * removed from the service library.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * The activity registers itself with the service in onServiceConnected, and the service reaches it
 * back through these two interfaces.
 */
public class ActivityArtistSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Stays null until onServiceConnected. Almost every call on it sits inside try/catch, so
     * actions taken before binding finishes are silently ignored.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * serviceBound is true only while the connection is live. bindRequested records whether
     * bindService was called and succeeded, and it decides whether onDestroy must unbind.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;
    /**
     * isPlaying and currentSongId cache what the timer last saw, so the UI is touched only when
     * the service state differs. The -1 start value forces the first tick to fill in title, artist
     * and art.
     */
    boolean isPlaying = false;
    long currentSongId = -1;

    /**
     * Ids of the shown songs in display order, rebuilt by reloadLists. Tapping or shuffling a song
     * hands this array to the service as the new queue.
     */
    long[] songIds;

    LayoutInflater inflater;

    /**
     * The Timer thread cannot touch views, so each tick posts its work through handler, which
     * onCreate creates on the main thread.
     */
    Timer timer;
    TimerTask timerTask;
    Handler handler;

    SharedPreferences settings;
    /**
     * themeId is the theme stored in preferences. appliedTheme is the theme this instance was
     * built with. When they differ in applyThemeFromPrefs, the activity is recreated.
     */
    int themeId = 0;
    int appliedTheme = 0;

    ArrayList<Song> songs;
    ArrayList<Album> albums;

    /**
     * Ids waiting for the system delete dialog to return in onActivityResult. Each request
     * replaces the list rather than appending to it.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Single id used by the request code 1239 branch of onActivityResult, and reset to 0 after
     * that branch handles it.
     */
    long pendingDeleteId;

    AlertDialog loadingDialog;

    /**
     * Scroll states saved by reloadLists just before new adapters are set, because setAdapter
     * would otherwise reset both views to the top.
     */
    Parcelable listState = null;
    Parcelable gridState = null;

    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ListView songList;
    GridView albumGrid;

    SongAdapter songAdapter;
    AlbumAdapter albumAdapter;
    EmptyListAdapter emptyAdapter;

    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;

    TextView headerText;
    ImageView shuffleButton;

    /**
     * Overwritten from the intent in onServiceConnected. It is the key used for
     * service.getArtistSongs, the queue title and the header text.
     */
    String artistName = "";
    /**
     * Despite the name, this field also briefly holds seconds while the sleep dialog is being set
     * up, in sleepTimerButtonClicked.
     */
    int sleepMinutes = 0;
    /**
     * Set only by seek bar movement, so pressing OK without touching the bar leaves the running
     * sleep timer as it is.
     */
    boolean sleepTimerChanged = false;

    /**
     * Indexed by themeId 0 or 1 in applyWindowTheme. Any other id except -1 falls back to entry 0.
     */
    int[] backgroundRes = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * The list is filled only after binding, because songs, albums and songIds all come from the
     * service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityArtistSongs.this);
                service.addPlaylistListener(ActivityArtistSongs.this);
            } catch (Exception e) {

            }
            // getStringExtra returns null when the extra is absent, and artistName then becomes
            // null for every later lookup.
            try {
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception e) {

            }
            // Reload first so the list has its adapter, then restore the scroll position passed in
            // the intent, if any.
            reloadLists();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. service keeps its old reference and bindRequested
            // stays true, so onDestroy still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Used only on Android R and later. It records the ids and launches the system confirmation
     * dialog, and onActivityResult with request code 1236 then removes them from the library if
     * the user accepts.
     */
    private void requestDeleteSongs(ArrayList<Long> ids) {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(ids);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ids.get(i)));
        }
        // A view over the whole list, so every built URI is included in the request.
        List<Uri> subList = uris.subList(0, uris.size());

        // createDeleteRequest exists only from API level R. Below it this method only records
        // pendingDeleteIds, and deleteSongs takes the confirmDeleteSongs route instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pIntent = MediaStore.createDeleteRequest(getContentResolver(), subList);
            try {
                startIntentSenderForResult(pIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {

            }
        }
    }

    /**
     * The single-song version of requestDeleteSongs. It shares request code 1236, so the same
     * onActivityResult branch removes the song from the library.
     */
    private void requestDeleteSong(long id) {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(id);

        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                id);
        List<Uri> subList = Collections.singletonList(uri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pIntent = MediaStore.createDeleteRequest(getContentResolver(), subList);
            try {
                startIntentSenderForResult(pIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {

            }
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new copy.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void addToQueue(long id) {
        try {
            service.addToQueueLast(id);
        } catch (Exception e) {

        }
    }

    /**
     * playlistIndex is the menu item id from the playlist popup, which equals the playlist's
     * position in service.getPlaylists(). An out-of-range index throws and is swallowed.
     */
    public void addSongToPlaylist(long id, int playlistIndex) {
        try {
            String playListName = service.getPlaylists().get(playlistIndex).getName();
            service.addSongToPlaylist(playListName, id);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a popup from menu_add_to_playlist, which supplies the make_playlist entry, and then
     * appends one item per existing playlist. Each item's id is the playlist's index, so the click
     * handler can map it back.
     */
    public void showPlaylistMenuForSong(long id, View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                // Item order i + 1 keeps the playlists in service order. For example, three
                // playlists get ids 0, 1, 2 and orders 1, 2, 3.
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(Menu.FIRST, i, i + 1
                            , service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {

            }

            popupMenu.show();
            // The listener is attached after show(). That still works because a click can only
            // happen once the menu is visible and the main thread is free.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Any id other than make_playlist is treated as a playlist index.
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(id);
                        } else {
                            addSongToPlaylist(id, item.getItemId());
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
     * Applies bar colours and the window background for the current themeId. A value of -1 selects
     * the user's custom wallpaper, loaded for the current screen orientation.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Bounds check against backgroundRes, so 0 and 1 pick a bundled drawable. With two
            // entries, themeId 2 would fall through to the last branch and use entry 0.
            if (themeId >= 0 && themeId < backgroundRes.length) {
                window.setBackgroundDrawableResource(backgroundRes[themeId]);
            } else if (themeId == -1) {
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources()
                        .getConfiguration().orientation)));
            } else {
                window.setBackgroundDrawableResource(backgroundRes[0]);
            }
        } catch (Exception e) {

        }
    }

    public void setSortOrder(String order) {
        try {
            service.setArtistSongsSortOrder(order);
        } catch (Exception e) {

        }
    }

    /**
     * Loads the album's songs, saves their ids through saveQueueSnapshot, and then opens the cover
     * editor with edit_type "change_cover". An album with no songs only shows the empty-list
     * toast.
     */
    public void changeAlbumCover(String albumName, String artistName) {
        try {
            ArrayList<Song> songs = service.getAlbumSongs(albumName, artistName);
            ArrayList<Long> fileIdList = new ArrayList<>();
            fileIdList.addAll(service.toSongIds(songs));
            if (fileIdList.size() > 0) {
                // The editor screen receives only the edit type, so the ids are handed over
                // through the service beforehand.
                service.saveQueueSnapshot(fileIdList);
                Intent intent = new Intent(ActivityArtistSongs.this
                        , ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {

                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list)
                        , Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The Android version decides the route. API R and later use the system delete request; older
     * versions use the app's own confirmation dialog and resolver delete.
     */
    public void deleteSongs(ArrayList<Long> ids) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSongs(ids);
            } else {
                confirmDeleteSongs(ids);
            }
        } catch (Exception e) {

        }
    }

    public void addSongsToPlaylist(ArrayList<Long> ids, int playlistIndex) {
        try {
            String playListName = service.getPlaylists().get(playlistIndex).getName();
            service.addSongsToPlaylist(playListName, ids);
        } catch (Exception e) {

        }
    }

    /**
     * The multi-song counterpart of showPlaylistMenuForSong. make_playlist opens the name dialog
     * for all ids, and any other item adds them to the playlist at that index.
     */
    public void showPlaylistMenuForSongs(ArrayList<Long> ids, View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(Menu.FIRST, i, i + 1
                            , service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {

            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            showCreatePlaylistDialog(ids);
                        } else {
                            addSongsToPlaylist(ids, item.getItemId());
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
     * A selection change reported by the service closes this screen.
     */
    @Override
    public void onSelectionChanged(boolean b) {
        finish();
    }

    /**
     * The tapped grid cell's SongViewHolder tag carries the album id, name and artist. These are
     * forwarded to ActivityAlbumSongs.
     */
    public void albumClicked(View v) {
        try {
            long albumId = ((SongViewHolder) v.getTag()).id;
            String albumName = ((SongViewHolder) v.getTag()).albumName;
            String artistName = ((SongViewHolder) v.getTag()).artistName;

            Intent intent = new Intent(getApplicationContext()
                    , ActivityAlbumSongs.class);
            intent.putExtra("album_name", albumName);
            intent.putExtra("artist_name", artistName);
            intent.putExtra("album_id", albumId);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Collects the ids of every song currently shown, in display order, and appends them to the
     * playlist at playlistIndex.
     */
    public void addWholeListToPlaylist(int playlistIndex) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }
            String playListName = service.getPlaylists().get(playlistIndex).getName();
            service.addSongsToPlaylist(playListName, ids);
        } catch (Exception e) {

        }
    }

    public void deleteSong(long id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSong(id);
            } else {
                confirmDeleteSong(id);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the create-playlist dialog. On OK, a trimmed, non-blank name creates a playlist that
     * already holds ids. A blank name only shows a toast. The dialog closes in both cases.
     */
    public void showCreatePlaylistDialog(ArrayList<Long> ids) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String name = editText.getText().toString().trim();

                            // Trimming first means a name of only spaces counts as empty.
                            if (!name.isEmpty()) {
                                service.createPlaylistWithSongs(ids, name);
                            } else {

                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name)
                                        , Toast.LENGTH_SHORT).show();

                            }
                            dialog.cancel();
                        }
                    });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });
            dialogBuilder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Paired with refreshButtonClicked, which shows the loading dialog: the lists are rebuilt and
     * the dialog is closed once the service reports back.
     */
    @Override
    public void onVisibilityChanged(boolean b) {
        reloadLists();
        dismissLoadingDialog();
    }

    /**
     * Matches on album title, ignoring case. Any exception, such as albums still being null,
     * counts as not listed.
     */
    public boolean isAlbumListed(String albumName, String artistName) {
        try {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getTitle().equalsIgnoreCase(albumName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void backButtonClicked(View v) {
        try {
            finish();
        } catch (Exception e) {

        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void editSongTags(long songId) {
        try {
            openEditTagsScreen(songId);
        } catch (Exception e) {

        }
    }

    /**
     * Captures the grid's scroll spot so the multi-select screen can open at the same place. It
     * also sends the long-pressed album's name and artist, plus this screen's artist.
     */
    public void openMultiSelectAlbums(String albumName, String artistName) {
        try {
            // getChildAt(0) is null when the grid has no visible cells. The resulting exception
            // skips the launch entirely.
            int pos = albumGrid.getFirstVisiblePosition();
            int offset = albumGrid.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext()
                    , ActivityMultiSelectArtistAlbums.class);
            try {
                intent.putExtra("tmp1", pos);
                intent.putExtra("tmp2", offset);
                intent.putExtra("tmp3", albumName);
                intent.putExtra("tmp4", artistName);
                intent.putExtra("intent_extra", "artist_songs");
                intent.putExtra("artist_name", this.artistName);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * The pre-R confirmation for several songs. Only OK goes on to deleteSongFiles, and the dialog
     * is closed before the wait dialog appears.
     */
    public void confirmDeleteSongs(ArrayList<Long> ids) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    deleteSongFiles(ids);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * The ids are captured when the dialog opens, so a list reload while it is shown does not
     * change what gets added.
     */
    public void createPlaylistAndAddWholeList(View v) {
        try {
            final ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityArtistSongs.this);
            dialogBuilder.setView(dialogLayout);

            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString().trim();
                            if (!name.isEmpty()) {
                                service.createPlaylistWithSongs(ids, name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name)
                                        , Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialogBuilder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Creates an empty playlist with the trimmed name, or shows a toast if the name is blank.
     */
    public void createPlaylistButtonClicked(View v) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String name = editText.getText().toString().trim();
                            if (!name.isEmpty()) {
                                service.createPlaylist(name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name)
                                        , Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });
            dialogBuilder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Wraps the single id in a list so the same createPlaylistWithSongs call as the multi-song
     * path can be used.
     */
    public void createPlaylistWithSong(long songId) {
        try {
            final ArrayList<Long> ids = new ArrayList<>();
            ids.add(songId);

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityArtistSongs.this);
            dialogBuilder.setView(dialogLayout);

            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString().trim();
                            if (!name.isEmpty()) {
                                service.createPlaylistWithSongs(ids, name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name)
                                        , Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialogBuilder.show();
        } catch (Exception e) {

        }
    }

    /**
     * The same flow as changeAlbumCover, but it opens ActivityEditTags2 with edit_type
     * "rename_album".
     */
    public void renameAlbum(String albumName, String artistName) {
        try {
            ArrayList<Song> songs = service.getAlbumSongs(albumName, artistName);
            ArrayList<Long> fileIdList = new ArrayList<>();
            fileIdList.addAll(service.toSongIds(songs));
            if (fileIdList.size() > 0) {
                service.saveQueueSnapshot(fileIdList);
                Intent intent = new Intent(ActivityArtistSongs.this
                        , ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {

                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list)
                        , Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Deletes several songs through the ContentResolver on a BatchDeleteThread while a
     * non-cancelable wait dialog is shown, then reports the result on the main thread. Unlike most
     * methods here it has no try/catch, so a failure before the thread starts propagates to the
     * caller.
     */
    public void deleteSongFiles(ArrayList<Long> ids) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);
        // Not cancelable, so the user cannot dismiss it while the thread runs. Only the posted
        // result task closes it.
        final AlertDialog dialog = dialogBuilder.show();

        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();

        // Paths and URIs are built index-aligned with ids, which lets the thread use one index i
        // for all three lists.
        for (int i = 0; i < ids.size(); i++) {
            paths.add(service.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ids.get(i)));
        }

        // Created on the calling main thread, so the runnable posted from the worker thread runs
        // where views and toasts are allowed.
        final Handler handler = new Handler();
        BatchDeleteThread deleteThread = new BatchDeleteThread(ActivityArtistSongs.this, ids, uris, paths, "null") {
            @Override
            public void run() {
                // Each id whose delete returns without throwing goes into newIds, and each throw
                // adds one to index. For example, 5 ids with 2 rejected give newIds of size 3 and
                // a failure count of 2.
                ArrayList<Long> newIds = new ArrayList<>();
                int count = 0;
                int index = 0;
                for (int i = 0; i < paths.size(); i++) {
                    count++;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        newIds.add(ids.get(i));
                    } catch (Exception e) {
                        index++;
                    }
                }
                // Copied into a final local because the anonymous task below needs an effectively
                // final value.
                final int failedCount = index;
                handler.post(new IdListTask(count, index, newIds) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (failedCount != 0) {
                            Toast.makeText(getApplicationContext()
                                    , String.format(Locale.getDefault(),
                                            getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount)
                                    , Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully)
                                    , Toast.LENGTH_SHORT).show();
                        }
                        // Only the ids that actually left the MediaStore are removed from the
                        // in-app library, so songs that failed stay listed.
                        service.removeSongsFromLibrary(newIds);
                    }
                });
            }
        };
        deleteThread.start();
    }

    /**
     * Asks for confirmation and then deletes every song the service lists for this artist, closing
     * the screen afterwards. The ids are fetched when the dialog opens.
     */
    public void deleteWholeList(View v) {
        try {
            final ArrayList<Long> songIds = service.toSongIds(service.getArtistSongs(artistName));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    deleteSongFilesAndFinish(songIds);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * The pre-R confirmation for one song. OK leads to deleteSongFile, which runs the delete on a
     * SingleSongDeleteTask.
     */
    public void confirmDeleteSong(long songId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    deleteSongFile(songId);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Identical to deleteSongFiles except that the activity finishes after the result is reported.
     * The artist's list may be empty after a whole-list delete.
     */
    public void deleteSongFilesAndFinish(ArrayList<Long> ids) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.show();

        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < ids.size(); i++) {
            paths.add(service.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ids.get(i)));
        }

        final Handler handler = new Handler();
        BatchDeleteThread deleteThread = new BatchDeleteThread(ActivityArtistSongs.this, ids, uris, paths, "null") {
            @Override
            public void run() {
                ArrayList<Long> newIds = new ArrayList<>();
                int count = 0;
                int index = 0;
                for (int i = 0; i < paths.size(); i++) {
                    count++;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        newIds.add(ids.get(i));
                    } catch (Exception e) {
                        index++;
                    }
                }
                final int failedCount = index;
                handler.post(new IdListTask(count, index, newIds) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (failedCount != 0) {
                            Toast.makeText(getApplicationContext()
                                    , String.format(Locale.getDefault(),
                                            getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount)
                                    , Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully)
                                    , Toast.LENGTH_SHORT).show();
                        }
                        service.removeSongsFromLibrary(newIds);
                        // finish() runs after the library update, so the removal is not skipped.
                        finish();
                    }
                });
            }
        };
        deleteThread.start();
    }

    public void eqButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityEqualizer.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Asks the service to shut down, but only while bound. Otherwise service could be null or
     * stale.
     */
    public void exitButtonClicked(View v) {
        try {
            if (serviceBound) {
                service.closeService();
            }
        } catch (Exception e) {

        }
    }

    public void openEditTagsScreen(long id) {
        try {
            Intent intent = new Intent(ActivityArtistSongs.this
                    , ActivityEditTags.class);
            intent.putExtra("sent_song_id", id);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void shareSongs(ArrayList<Long> ids) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                uris.add(ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        ids.get(i)));
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        } catch (Exception e) {

        }
    }

    public void favoritesListButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * The timer sets currentSongId from the service, so this answer can lag the real track by up
     * to one 200 ms tick.
     */
    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    /**
     * Records the list's first visible position and that row's top offset, so the multi-select
     * screen can open scrolled to the same spot, with the long-pressed song preselected.
     */
    public void openMultiSelectSongs(long songId) {
        try {
            int pos = songList.getFirstVisiblePosition();
            int offset = songList.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext()
                    , ActivityMultiSelectArtistSongs.class);
            try {
                intent.putExtra("tmp1", pos);
                intent.putExtra("tmp2", offset);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "artist_songs");
                intent.putExtra("artist_name", this.artistName);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Starts the song unless it is already current. A current but paused song is resumed instead
     * of restarted. Either way the queue becomes this artist's list.
     */
    public void playSong(long songId) {
        try {
            if (service.getCurrentSongId() != songId) {
                service.playSong(songId);
            } else if (!service.isPlaying()) {
                service.resumePlayback();
            }
            // The queue is set after playback starts and uses songIds, the order currently shown
            // on screen.
            service.resetQueue2(songIds);
            service.setQueueTitle(artistName);
            service.setQueueType(getString(R.string.artist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {

        }
    }

    public void playSongNext(long songId) {
        try {
            service.addToQueueNext(songId);
        } catch (Exception e) {

        }
    }

    /**
     * Shows a non-cancelable wait dialog and hands the delete to a SingleSongDeleteTask. Its
     * DeleteDoneRunnable later closes the dialog and updates the library.
     */
    public void deleteSongFile(long songId) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.show();

        // The path is looked up before the thread starts. If findSongById returns null, this line
        // throws to the caller.
        final String path = service.findSongById(songId).getPath();
        final Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                songId);
        final Handler handler = new Handler();
        SingleSongDeleteTask singleSongDeleteTask = new SingleSongDeleteTask(this, this
                , uri, path, "null", handler, dialog, songId);
        singleSongDeleteTask.start();
    }

    /**
     * Changing the default ringtone needs the WRITE_SETTINGS special permission. Without it, a
     * toast explains why, and the system screen for granting it to this package opens.
     */
    public void setRingtone(long songId) {
        try {
            // Settings.System.canWrite is available from API 23.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                songId));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set)
                        , Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required)
                        , Toast.LENGTH_LONG).show();
                // The "package:" data URI makes the settings screen open directly on this app's
                // entry.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    public void lyricsButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void shareSong(long songId) {
        try {
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songId);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {

        }
    }

    /**
     * Overflow menu for the screen. Each item calls the matching button handler with a null view,
     * since none of those handlers read it.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_main_artist_songs, popupMenu.getMenu());

            // Tab 1 is the album grid. Sorting applies only to artist songs, so the item is hidden
            // there.
            if (viewPager.getCurrentItem() == 1) {
                popupMenu.getMenu().removeItem(R.id.sort);
            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.sort) {
                            sortButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        } else if (item.getItemId() == R.id.exit) {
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
     * Fills the details dialog from the service's Song. An unknown id shows nothing.
     */
    public void showSongDetails(long songId) {
        try {
            Song song = service.findSongById(songId);
            if (song != null) {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_details, null);
                TextView name = (TextView) dialogLayout.findViewById(R.id.name);
                TextView album = (TextView) dialogLayout.findViewById(R.id.album);
                TextView artist = (TextView) dialogLayout.findViewById(R.id.artist);
                TextView duration = (TextView) dialogLayout.findViewById(R.id.dur);
                TextView path = (TextView) dialogLayout.findViewById(R.id.file_path);
                TextView size = (TextView) dialogLayout.findViewById(R.id.size);

                long milliSecond = song.getDuration();
                // Splits the duration into hours, minutes mod 60 and seconds mod 60. For example,
                // 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as 01:02:05.
                String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(milliSecond),
                        TimeUnit.MILLISECONDS.toMinutes(milliSecond) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(milliSecond) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                duration.setText(hms);
                path.setText(song.getPath());

                // File.length() is in bytes, so dividing by 1,048,576 gives MiB. For example,
                // 5,242,880 bytes shows as 5.0. A missing file reports length 0.
                float sizeInMB = (new File(song.getPath())).length() / (1024f * 1024);
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeInMB));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogLayout);
                builder.show();
            }
        } catch (Exception e) {

        }
    }

    public void nextButtonClicked(View v) {
        try {
            service.playNextTrack();
        } catch (Exception e) {

        }
    }

    /**
     * Receives the answer from the system delete dialogs. Each branch acts only on RESULT_OK, so a
     * refusal leaves the library and pendingDeleteIds untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // 1236 is the request code both requestDeleteSongs and requestDeleteSong use. The
            // system has already deleted the files, so only the in-app library needs updating.
            if (requestCode == 1236) {
                if (resultCode == RESULT_OK) {
                    // The list is cleared after removal so a later result cannot remove the same
                    // ids twice.
                    service.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully)
                            , Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 1237) {
                // The same as 1236, but the screen also closes.
                if (resultCode == RESULT_OK) {
                    service.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    finish();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully)
                            , Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 1239) {
                // This branch performs the resolver delete itself for pendingDeleteId, then drops
                // that one song from the library.
                if (resultCode == RESULT_OK) {
                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            pendingDeleteId);
                    getContentResolver().delete(uri, null, null);
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully)
                            , Toast.LENGTH_SHORT).show();
                    service.removeSongFromLibrary(pendingDeleteId);
                    pendingDeleteId = 0;
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully)
                            , Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two pager pages, reads the stored theme and wires long-clicks. It then starts the
     * UI poll timer. Data loading waits for the service binding made in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_songs);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        shuffleButton = (ImageView) findViewById(R.id.shuffle_button);

        inflater = LayoutInflater.from(this);
        // The list and grid are inflated standalone and handed to the pager as its two page views.
        songList = (ListView) inflater.inflate(R.layout.listview, null);
        albumGrid = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Page 0 is songs and page 1 is albums. That order is what the tab checks in
        // onPageSelected, menuButtonClicked and reloadLists depend on.
        pagerAdapter = new ViewPagerAdapter(2, new String[]{getString(R.string.songs)
                , getString(R.string.albums)}, new View[]{songList, albumGrid});

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int p1) {
            }

            @Override
            public void onPageScrolled(int p1, float p2, int p3) {
            }

            // Shuffle applies only to the song list, so it is shown only on page 0.
            @Override
            public void onPageSelected(int p1) {
                try {
                    if (p1 == 0) {
                        shuffleButton.setVisibility(View.VISIBLE);
                    } else {
                        shuffleButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        });
        try {
            // A limit of 2 keeps both pages alive, so the other tab's scroll position survives tab
            // switches.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception e) {

        }

        try {
            // appliedTheme records the theme used at creation. onResume compares against it to
            // detect a change made in settings.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeId = settings.getInt("theme", 0);
            appliedTheme = themeId;
        } catch (Exception e) {

        }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        headerText = (TextView) findViewById(R.id.header_txt);
        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);

        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While the list is empty, it shows the empty adapter's placeholder row, which has
                // no SongViewHolder tag. The guard avoids reading one.
                if (songs.size() > 0) {
                    SongViewHolder tag = (SongViewHolder) view.getTag();
                    long id = tag.id;

                    openMultiSelectSongs(id);
                }
                return true;
            }
        });

        albumGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same guard for the grid. The placeholder cell carries no album tag.
                if (albums.size() > 0) {
                    String albumName = ((SongViewHolder) view.getTag()).albumName;
                    String artistName = ((SongViewHolder) view.getTag()).artistName;

                    openMultiSelectAlbums(albumName, artistName);
                }
                return true;
            }
        });

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer. Before
        // binding, service is null and each tick's work throws and is swallowed.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon changes only on a state change. For example, a pause seen
                            // mid-way switches the button to play once, not on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {

                        }
                        try {
                            // A track change refreshes title, artist and art once. The album art
                            // is read from the media store's albumart URI for the current album
                            // id.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());

                                Bitmap albumBitmap = null;
                                Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes at half width and half height, a
                                // quarter of the pixels, which is enough for the small thumbnail.
                                options.inSampleSize = 2;
                                Uri albumArtUri = ContentUris.withAppendedId(artworkUri, service.getCurrentAlbumId());
                                InputStream in;

                                try {
                                    in = res.openInputStream(albumArtUri);
                                    albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {

                                }

                                // A failed or missing artwork lookup leaves the bitmap null, and
                                // the bundled placeholder image is shown instead.
                                if (albumBitmap == null) {
                                    albumArt.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArt.setImageBitmap(albumBitmap);
                                }
                                // Redraws the song rows so the row matching the new currentSongId
                                // can change its look.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Unregisters the listeners before unbinding, then stops the poll timer so no more ticks post
     * to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaylistListener(this);
                service.removePlaybackListener(this);
                serviceBound = false;
            }
            // bindRequested guards against unbinding a connection that was never made, which would
            // throw.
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
     * setIntent makes later getIntent calls, such as in restoreScrollPosition, read the new
     * extras.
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
     * Starts and binds the service only once per instance, then reapplies the theme. The scroll
     * restore runs here only if the service is already bound; on the first bind,
     * onServiceConnected does it instead.
     */
    @Override
    public void onResume() {
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(ActivityArtistSongs.this
                        , MainService.class);
                startForegroundService(serviceIntent);
                // bindService's return value is stored, so a failed bind is retried on the next
                // resume.
                bindRequested = bindService(serviceIntent, serviceConnection, 1);
            }
        } catch (Exception e) {

        }

        applyThemeFromPrefs();

        // Lets a screen returning here via REORDER_TO_FRONT, with new tmp extras from onNewIntent,
        // reposition the lists.
        if (serviceBound) {
            restoreScrollPosition();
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
     * Album overflow menu. The tapped album is found through the grid cell's tag, and each item
     * then works on the songs the service returns for that album and artist.
     */
    public void openAlbumMenu(View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_album, popupMenu.getMenu());
            popupMenu.show();

            // The menu button sits three view levels below the tagged grid cell. Changing the cell
            // layout's nesting breaks this lookup.
            View parent = (View) v.getParent().getParent().getParent();

            final String album = ((SongViewHolder) parent.getTag()).albumName;
            final String artist = ((SongViewHolder) parent.getTag()).artistName;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            ArrayList<Song> songs = service.getAlbumSongs(album, artist);
                            // Plays the album's first song and replaces the queue with the whole
                            // album. An album with no songs throws here, and nothing happens.
                            service.playSong(songs.get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getAlbumSongs(album, artist)));
                            service.setQueueTitle(album);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album)
                                    , Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.toSongIdArray(service.getAlbumSongs(album, artist)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.toSongIdArray(service.getAlbumSongs(album, artist)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showPlaylistMenuForSongs(service.toSongIds(service.getAlbumSongs(album, artist)), v);
                        } else if (item.getItemId() == R.id.rename) {
                            renameAlbum(album, artist);
                        } else if (item.getItemId() == R.id.change_cover) {
                            changeAlbumCover(album, artist);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.toSongIds(service.getAlbumSongs(album, artist)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.toSongIds(service.getAlbumSongs(album, artist)));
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
     * Adds every shown song to a chosen or new playlist. The empty-list check comes first, so no
     * menu appears for nothing.
     */
    public void openPlaylistChooserWholeList(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list)
                        , Toast.LENGTH_SHORT).show();
                return;
            }

            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(Menu.FIRST, i, i + 1
                            , service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {

            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistAndAddWholeList(null);
                        } else {
                            addWholeListToPlaylist(item.getItemId());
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
     * Song row overflow menu. The song id comes from the row's tag, found two view levels above
     * the menu button.
     */
    public void openSongMenu(final View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();

            // This depends on the row layout's depth, just as openAlbumMenu does for album cells.
            View parent = (View) v.getParent().getParent();

            final long songId = ((SongViewHolder) parent.getTag()).id;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.play_next) {
                            playSongNext(songId);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songId);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showPlaylistMenuForSong(songId, v);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editSongTags(songId);
                        }
                    } catch (Exception e) {

                    }
                    return false;
                }
            });
        } catch (Exception e) {

        }
    }

    public void playAllButtonClicked(View v) {
        playAllSongs();
    }

    /**
     * Decides from the timer-cached isPlaying, which can trail the service by one tick.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {

        }
    }

    public void prevButtonClicked(View v) {
        try {
            service.skipToPrevious();
        } catch (Exception e) {

        }
    }

    public void queueButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * The loading dialog stays open until onVisibilityChanged calls dismissLoadingDialog after the
     * reload.
     */
    public void refreshButtonClicked(View v) {
        try {
            service.reloadLibrary();
            showLoadingDialog();
        } catch (Exception e) {

        }
    }

    public void searchButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void settingsButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivitySettings.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Starts a random song from the shown list, queues the whole list in display order, and sets
     * repeat mode 3 on the service.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list)
                        , Toast.LENGTH_SHORT).show();
                return;
            }
            Random r = new Random();
            // nextInt(size) yields 0 to size-1. For example, 12 songs give an index from 0 to 11,
            // so every song can be picked.
            long songId = songs.get(r.nextInt(songs.size())).getId();
            if (service.getCurrentSongId() != songId) {
                service.playSong(songId);
            } else if (!service.isPlaying()) {
                service.resumePlayback();
            }
            service.resetQueue2(songIds);
            service.setQueueTitle(artistName);
            service.setQueueType(getString(R.string.artist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);

            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list)
                    , Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Opens the sleep timer dialog, prefilled from the service's remaining time. On OK it restarts
     * the timer only when the seek bar was moved.
     */
    public void sleepTimerButtonClicked(View v) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepTimeTextView = (TextView) dialogLayout.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepTimeSeekBar = (SeekBar) dialogLayout.findViewById(R.id.sleep_timer_seekbar);
            // Reset each time the dialog opens, so an earlier dialog's change does not carry over.
            sleepTimerChanged = false;

            // Milliseconds remaining become seconds, capped at 10,800 (three hours), before
            // AppUtils.secondsToMinutes turns them into the seek bar value.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 60 * 60 * 3) {
                sleepMinutes = 60 * 60 * 3;
            }
            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);
            // setProgress runs before the listener is attached, so prefilling does not mark the
            // timer as changed.
            sleepTimeSeekBar.setProgress(sleepMinutes);

            if (sleepMinutes == 0) {
                sleepTimeTextView.setText(getString(R.string.off));
            } else {
                sleepTimeTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            }

            // Every move, by touch or by code, updates the label and marks the value changed.
            // Progress 0 is shown as off.
            sleepTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0) {
                        sleepTimeTextView.setText(getString(R.string.off));
                    } else {
                        sleepTimeTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepTimeTextView.setText(getString(R.string.off));
                    } else {
                        sleepTimeTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (sleepTimerChanged) {
                        // Minutes to milliseconds. For example, 30 gives 1,800,000. The long
                        // literal keeps large values from overflowing int.
                        service.startSleepTimer(sleepMinutes * 60000L);
                    }
                    Toast.makeText(getApplicationContext(), sleepMinutes != 0 ? String.format(Locale.getDefault(),
                            getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes) :
                            getString(R.string.sleep_timer_is_off), Toast.LENGTH_SHORT).show();
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * The tap handler for a song row. It uses the row's tag id, then queues the shown list exactly
     * as playSong does.
     */
    public void songClicked(View v) {
        try {
            if (service.getCurrentSongId() != ((SongViewHolder) v.getTag()).id) {
                service.playSong(((SongViewHolder) v.getTag()).id);
            } else if (!service.isPlaying()) {
                service.resumePlayback();
            }
            service.resetQueue2(songIds);
            service.setQueueTitle(artistName);
            service.setQueueType(getString(R.string.artist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {

        }
    }

    public void sortButtonClicked(View v) {
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list)
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    /**
     * Reapplies the stored theme on every resume. Theme 1 means light night mode and any other
     * value means dark. The activity is recreated only when the theme differs from the one it was
     * built with.
     */
    public void applyThemeFromPrefs() {
        try {
            themeId = settings.getInt("theme", 0);

            applyWindowTheme(this);

            // The night mode is set on every call, even when unchanged, so AppCompat stays in step
            // with the preference.
            if (themeId == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // appliedTheme is updated before recreate so the new instance's check does not loop.
            // That instance also reloads it from preferences in onCreate.
            if (appliedTheme != themeId) {
                appliedTheme = themeId;
                recreate();
            }
        } catch (Exception e) {

        }
    }

    public void themesButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext()
                    , ActivityThemes.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Preselects the current sort order in the chooser. Each radio change is sent to the service
     * at once, and OK reloads the lists in the new order.
     */
    public void showSortDialog() {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.chooser_sort_artist_songs, null);
            RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.sort_artist_songs_chooser);

            String sortOrder = service.getArtistSongsSortOrder();
            // "name", "date" and "album" map to the layout's children 0, 2 and 4. An unknown order
            // leaves nothing checked.
            if (sortOrder.equalsIgnoreCase("name")) {
                RadioButton button = (RadioButton) radioGroup.getChildAt(0);
                button.setChecked(true);
            } else if (sortOrder.equalsIgnoreCase("date")) {
                RadioButton button = (RadioButton) radioGroup.getChildAt(2);
                button.setChecked(true);
            } else if (sortOrder.equalsIgnoreCase("album")) {
                RadioButton button = (RadioButton) radioGroup.getChildAt(4);
                button.setChecked(true);
            }

            // The order is saved on the service as soon as it changes. The dialog cannot be
            // cancelled, so OK is the only way out.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortOrder("name");
                    } else if (checkedId == R.id.date) {
                        setSortOrder("date");
                    } else if (checkedId == R.id.album) {
                        setSortOrder("album");
                    }
                }
            });

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            reloadLists();
                        }
                    });
            dialogBuilder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Plays the first song of the service's own artist list and queues that list. It checks the
     * cached songs only for emptiness.
     */
    public void playAllSongs() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list)
                        , Toast.LENGTH_SHORT).show();
                return;
            }
            String artist = artistName;
            // The list is fetched twice, once to pick the first id and once to build the queue
            // array.
            service.playSong(service.getArtistSongs(artist).get(0).getId());
            service.resetQueue2(service.toSongIdArray(service.getArtistSongs(artist)));
            service.setQueueTitle(artist);
            service.setQueueType(getString(R.string.artist));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list)
                    , Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds songs, the derived album list, the id array and all adapters from the service,
     * keeping scroll positions. Each stage has its own try/catch, so one failing step does not
     * stop the rest.
     */
    public void reloadLists() {
        try {
            // Saved before setAdapter, which would otherwise reset the scroll, and restored at the
            // end.
            listState = songList.onSaveInstanceState();
            gridState = albumGrid.onSaveInstanceState();
        } catch (Exception e) {

        }

        try {
            // A fresh list is assigned before filling, so if the service call throws, songs is
            // empty rather than stale.
            songs = new ArrayList<Song>();
            songs.addAll(service.getArtistSongs(artistName));
        } catch (Exception e) {

        }

        try {
            albums = new ArrayList<>();

            // One Album per distinct title, taking the album id and artist of the first song seen
            // with that title.
            for (int i = 0; i < songs.size(); i++) {
                if (!isAlbumListed(songs.get(i).getAlbum(), songs.get(i).getArtist())) {
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    albums.add(album);
                }
            }
            // Upper-casing both titles gives a case-insensitive alphabetical order. For example,
            // "abba" and "Abba" compare as equal.
            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album album1, Album album2) {
                    return album1.getTitle().toUpperCase().compareTo(album2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {

        }

        try {
            // Kept parallel to songs, so songIds[i] is the id of the row at position i.
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) {

        }

        try {
            songAdapter = new SongAdapter(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);
            // The placeholder adapter shows one empty-message row when a tab has no data.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(
                    Collections.singleton("")));
            songList.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            albumGrid.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            // AUTO_FIT spreads album cells across columns. With no albums, a single column lets
            // the placeholder span the full width.
            albumGrid.setNumColumns(albums.size() > 0 ? GridView.AUTO_FIT : 1);
        } catch (Exception e) {

        }

        try {
            headerText.setText(getString(R.string.artist) + "  •  " + artistName);
        } catch (Exception e) {

        }

        try {
            if (viewPager.getCurrentItem() == 0) {
                shuffleButton.setVisibility(View.VISIBLE);
            } else {
                shuffleButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        try {
            // Passing null, when nothing was saved, leaves the views at their new default
            // position.
            songList.onRestoreInstanceState(listState);
            albumGrid.onRestoreInstanceState(gridState);
        } catch (Exception e) {

        }
    }

    /**
     * Applies the scroll position that a multi-select screen passes back in the intent. The extras
     * are then removed so later resumes do not jump again.
     */
    public void restoreScrollPosition() {
        try {
            int pos = getIntent().getIntExtra("tmp1", -1);
            int offset = getIntent().getIntExtra("tmp2", -1);
            boolean hasOffset = getIntent().hasExtra("tmp2");
            String extra = getIntent().getStringExtra("intent_extra");

            // Removed right after reading, so one intent positions the list once.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");

            // All three extras must be present. "multiselect_artist_albums" targets the grid,
            // which restores only the position. Any other value scrolls the song list to the
            // position with its pixel offset.
            if (pos != -1 && hasOffset && extra != null) {
                if (extra.equalsIgnoreCase("multiselect_artist_albums")) {
                    albumGrid.setSelection(pos);
                } else {
                    songList.setSelectionFromTop(pos, offset);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The dialog is kept in loadingDialog so dismissLoadingDialog can close it from
     * onVisibilityChanged.
     */
    public void showLoadingDialog() {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            loadingDialog = dialogBuilder.show();
        } catch (Exception e) {

        }
    }
}
