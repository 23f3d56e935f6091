/*
 * Lets the user pick several folders at once and run one action on every song in them, while a
 * mini player bar mirrors playback. After the activity binds to MainService in onResume,
 * onServiceConnected groups the service's playable songs into folders by parent path, fills the
 * list, and applies any folder or scroll position passed in the intent. Tapping a row adds or
 * drops a folder in selectedFolders and its songs' ids in selectedSongIds, then rebuildSelection
 * re-derives both in list order. Every batch action reads selectedSongIds, a timer polls the
 * service every 200 ms to refresh the bar, and returnToMain hands the scroll position back to
 * ActivityMain and finishes.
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

import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener types: onSelectionChanged closes the screen and onVisibilityChanged
 * reloads the folder list.
 */
public class ActivityMultiSelectFolders extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Set once onServiceConnected has stored mainService; until then, calls through mainService
     * fail and are caught by the surrounding catch blocks.
     */
    boolean serviceBound = false;
    /**
     * Holds the result of bindService, so onResume binds only once per instance and onDestroy
     * unbinds only when a bind was actually made.
     */
    boolean bindRequested = false;
    MainService mainService;
    Intent serviceIntent;

    TextView headerText;
    ImageView albumArtImage;
    TextView songNameView, artistNameView;
    ImageView playPauseImage;

    Timer updateTimer;
    Handler handler;
    TimerTask updateTask;

    ListView listView;
    LayoutInflater layoutInflater;
    FolderMultiSelectAdapter folderAdapter;

    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    Parcelable listViewState;

    SharedPreferences prefs;
    /**
     * Theme index read from preferences: 0 or 1 picks an entry of backgroundResIds, -1 a custom
     * wallpaper, and any other value falls back to the first background.
     */
    int theme14;
    /**
     * Theme in force when this instance was created; applyTheme recreates the activity when the
     * stored theme differs from it.
     */
    int appliedTheme;
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    /**
     * Song ids of every selected folder, concatenated folder by folder; this list, not
     * selectedFolders, is what the play, queue, playlist, share and delete actions act on.
     */
    ArrayList<Long> selectedSongIds;
    /**
     * Folder objects taken from folderList; after rebuildSelection they are in the same order as
     * the list on screen.
     */
    ArrayList<Folder> selectedFolders;
    ArrayList<Song> songs;
    /**
     * Built by loadFolders from songs, one entry per distinct parent path compared without regard
     * to case.
     */
    ArrayList<Folder> folderList;

    /**
     * Changed only by toggleSelectAll, to decide whether its next call selects everything or
     * clears the selection and leaves.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the update timer; the play and pause buttons read this cached value.
     */
    boolean playing = false;
    /**
     * Starts at -1 so the first successful poll always fills in the title, artist and album art.
     */
    long currentSongId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_folders);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);

        // Inflated without a parent and handed to the pager as its only page, under the folders
        // title.
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.folders)}, new View[]{listView});
        viewPager.setAdapter(viewPagerAdapter);

        /* RESTORE THEME */
        try {
            // Only the stored theme is read here; applyTheme rereads it on each resume and
            // compares it against appliedTheme.
            prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            theme14 = prefs.getInt("theme", 0);
            appliedTheme = theme14;
        } catch (Exception e) {
        }

        try {
            selectedSongIds = new ArrayList<>();
            selectedFolders = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtImage = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        /* LAUNCH TIMER TO UPDATE VIEWS */
        updateTimer = new Timer();
        handler = new Handler();
        // The TimerTask runs on the timer's background thread, so it only posts to the handler,
        // which was created on the main thread and runs the view updates there.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* UPDATE PLAY STATE IMAGE */
                        try {
                            // Until the service is bound, mainService is null and this throws; the
                            // catch leaves the bar unchanged and the next tick retries. The image
                            // is set only when the state changes.
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                                if (playing) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }

                        /* UPDATE SONG NAME, ARTIST AND ALBUM ART */
                        try {
                            // The block runs only when the playing song changes, so album art is
                            // decoded once per song rather than on every 200 ms tick.
                            if (currentSongId != mainService.getCurrentSongId()) {
                                currentSongId = mainService.getCurrentSongId();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                InputStream in = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes at half width and half height, a quarter
                                // of the pixels; for example, a 600x600 cover becomes 300x300.
                                options.inSampleSize = 2;
                                // Album art is looked up by appending the current album id to the
                                // album art content URI.
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                Bitmap albumArtBitmap = null;
                                try {
                                    in = res.openInputStream(uri);
                                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    albumArtBitmap = decoded;
                                } catch (Exception e) {
                                }

                                // A missing art entry or a failed decode leaves albumArtBitmap
                                // null, so the default art drawable is shown instead.
                                if (albumArtBitmap == null) {
                                    albumArtImage.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtImage.setImageBitmap(albumArtBitmap);
                                }

                                // Rows are redrawn when the song changes; folderAdapter is null
                                // until loadFolders runs, and the outer catch absorbs that case.
                                folderAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        updateTimer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToMain, so the main screen receives the scroll position.
        returnToMain();
    }

    @Override
    public void onDestroy() {
        try {
            // The playback listener is removed before unbinding, while mainService still refers to
            // the bound service.
            if (serviceBound) {
                mainService.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
        try {
            // Cancelling stops further ticks; otherwise the timer thread would keep posting
            // updates for a destroyed activity.
            updateTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                mainService = localBinder.getService();
                serviceBound = true;
                // Registers this activity with the service; onDestroy removes it again before
                // unbinding.
                mainService.addPlaybackListener(ActivityMultiSelectFolders.this);
            } catch (Exception e) {
            }

            /* LOAD CONTENTS */
            loadFolders();

            /* RESTORE INTENT EXTRAS */
            restoreFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mainService keeps the old reference.
            serviceBound = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1236 is the request code passed by requestMediaDelete. RESULT_OK means the user
            // approved the system delete, so the ids captured in deleteUris are removed from the
            // library.
            case 1236:
                if (resultCode == RESULT_OK) {
                    try {
                        mainService.removeSongsFromLibrary(deleteUris);
                        deleteUris.clear();
                        returnToMain();
                        Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets the next onResume read the new tmp extras in
            // restoreFromIntent.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        try {
            // The service is started as a foreground service before binding, so it keeps running
            // after this activity unbinds; the bind is attempted only once per instance.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        // Runs on every resume so a theme changed elsewhere takes effect, possibly by recreating
        // the activity.
        applyTheme();
        // On the first resume the bind is still pending, so the extras are applied later by
        // onServiceConnected instead.
        if (serviceBound) {
            restoreFromIntent();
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
    public void onPause() {
        super.onPause();
    }

    /* CONTROL BUTTONS ACTION */

    public void bottomClicked(View view) {
        openNowPlaying();
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the play state cached by the timer, which can lag the service by up to one 200
            // ms tick.
            if (playing) {
                mainService.pausePlayback();
            } else {
                mainService.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            mainService.skipToPrevious();
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            mainService.playNextTrack();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // REORDER_TO_FRONT brings an existing queue screen forward instead of stacking a
                // new one; openNowPlaying does the same for the player.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /* FUNCTIONS */

    public void selectFolder(String path) {
        // Does not check for an existing selection: callers either test isFolderSelected first or
        // clear both lists before calling. The folder's song ids come from the service for that
        // path.
        selectedFolders.add(findFolder(path));
        selectedSongIds.addAll(mainService.toSongIds(mainService.getFolderSongs(path)));
    }

    public void deselectFolder(String path) {
        // removeAll drops every occurrence of each of the folder's song ids from the flat list.
        selectedFolders.remove(findFolder(path));
        selectedSongIds.removeAll(mainService.toSongIds(mainService.getFolderSongs(path)));
    }

    public void folderClicked(View view) {
        try {
            // The row's tag holds the view holder whose path identifies the folder.
            SongViewHolder viewHolder = (SongViewHolder) view.getTag();
            String path = viewHolder.path;
            if (isFolderSelected(path)) {
                deselectFolder(path);
                // The tapped row's background and check mark are changed directly rather than
                // through the adapter.
                LinearLayout itemRoot = view.findViewById(R.id.root);
                itemRoot.setBackgroundResource(R.color.multiUnselectedColor);
                ImageView checkImg = view.findViewById(R.id.check_box_img);
                checkImg.setVisibility(View.GONE);
            } else {
                selectFolder(path);
                LinearLayout itemRoot = (LinearLayout) view.findViewById(R.id.root);
                itemRoot.setBackgroundResource(R.color.multiSelectedColor);
                ImageView checkImg = view.findViewById(R.id.check_box_img);
                checkImg.setVisibility(View.VISIBLE);
            }
            // Reorders both selection lists into list order, so play order follows the folders on
            // screen rather than tap order. For example, tapping C and then A puts A's songs
            // before C's.
            rebuildSelection();

            /* UPDATE HEADER TEXT */
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));

            /* RETURN TO MAIN IF EMPTY SELECTION */
            if (selectedFolders.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }

    }

    public void openFolderMenu(View view) {
        // The menu icon sits inside the row, so its parent is passed on and the tap acts like a
        // tap on the row itself.
        folderClicked((View) view.getParent());
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_folders, popupMenu.getMenu());
            // The select-all entry is taken out before the popup is shown, so this popup offers
            // only the batch actions.
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(view);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

        } catch (Exception e) {
        }

    }

    public void playSelectedItems(View view) {
        try {
            if (selectedFolders.size() > 0) {
                // The selection is copied into a primitive array because the service's queue calls
                // here are given long[].
                long[] songIds = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    songIds[i] = selectedSongIds.get(i);
                }
                // The first selected song starts playing, then the whole selection replaces the
                // queue, labelled as a folders queue. If folders are selected but yield no songs,
                // songIds[0] throws and the catch turns the tap into a no-op.
                mainService.playSong(songIds[0]);
                mainService.resetQueue2(songIds);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.folders));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_folders), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItemsNext(View view) {
        try {
            if (selectedFolders.size() > 0) {
                long[] songIds = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    songIds[i] = selectedSongIds.get(i);
                }
                mainService.addToQueueNext(songIds);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedFolders.size() > 0) {
                long[] songIds = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    songIds[i] = selectedSongIds.get(i);
                }
                mainService.addToQueueLast(songIds);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (selectedFolders.size() > 0) {
                long[] songIds = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    songIds[i] = selectedSongIds.get(i);
                }
                Random random = new Random();
                // The start song is drawn uniformly from the selection; with 5 ids, nextInt(5)
                // yields an index from 0 to 4. The queue itself keeps selection order.
                long firstSongId = selectedSongIds.get(random.nextInt(selectedSongIds.size()));
                mainService.playSong(firstSongId);
                mainService.resetQueue2(songIds);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.folders));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                mainService.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedFolders.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try {
                    // Each playlist becomes an item in group 1 whose id is its index in
                    // getPlaylists, which addToPlaylistAt relies on. Order i+1 keeps them in list
                    // order.
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) {
                }

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // make_playlist comes from the menu resource; any other item id is
                            // taken as a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addToPlaylistAt(int index) {
        try {
            // The name is looked up again by index, so the playlists must still be in the order
            // they had when the menu was built.
            mainService.addSongsToPlaylist(mainService.getPlaylists().get(index).getName(), selectedSongIds);
            returnToMain();
        } catch (Exception e) {
        }
    }

    public void toggleSelectAll() {
        try {
            // A second call clears everything and leaves, since an empty selection has nothing to
            // act on.
            if (allSelected) {
                selectedFolders.clear();
                selectedSongIds.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedFolders.clear();
                selectedSongIds.clear();
                // Every folder is selected starting from cleared lists, so no folder or id is
                // added twice.
                for (int i = 0; i < folderList.size(); i++) {
                    selectFolder(folderList.get(i).getPath());
                }
                rebuildSelection();
                allSelected = true;
                folderAdapter.notifyDataSetChanged();
            }

            /* UPDATE HEADER TEXT */
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
        } catch (Exception e) {
        }
    }

    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedFolders.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            } else {
                // From API level 30 (VERSION_CODES.R), deletion goes through the system's
                // MediaStore confirmation; older versions use this screen's own dialog and delete
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestMediaDelete();
                } else {
                    showDeleteConfirmDialog();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copy of the ids sent in the last delete request, kept until onActivityResult learns whether
     * the user approved it.
     */
    ArrayList<Long> deleteUris;

    private void requestMediaDelete() {
        deleteUris = new ArrayList<>();
        // Copied, so the result handler works on the ids that were actually requested.
        deleteUris.addAll(selectedSongIds);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedSongIds.size(); i++) {
            // Each id becomes a content URI in the external audio collection; for example, id 42
            // becomes that collection URI with /42 appended.
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i));
            uris.add(contentUri);
        }
        List<Uri> sub = uris.subList(0, uris.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // createDeleteRequest returns a PendingIntent whose sender shows the system
            // confirmation; the outcome arrives in onActivityResult with code 1236.
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), sub);
            try {
                startIntentSenderForResult(pi.getIntentSender(), 1236,
                        null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    public void shareSelectedItems(View view) {
        try {
            if (selectedFolders.size() > 0) {
                // returnToMain runs first and calls finish, but this method goes on to build the
                // share list and start the chooser.
                returnToMain();
                ArrayList<Uri> uriArrayList = new ArrayList<>();
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i));
                    uriArrayList.add(contentUri);
                }
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void showDeleteConfirmDialog() {
        try {
            // Checks song ids rather than folders, so a selection of folders with no songs still
            // shows the no-selection message.
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        d.cancel();
                        // The live selectedSongIds list is passed, not a copy.
                        deleteFiles(selectedSongIds);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        d.cancel();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }

    }

    public void deleteFiles(final ArrayList<Long> ids) {

        // A waiting dialog that cannot be cancelled covers the screen until the background delete
        // reports back.
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rootView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();

        // names and uris are filled in parallel, so index i in ids, names and uris refers to the
        // same song; the loop in run counts by names.size().
        for (int i = 0; i < ids.size(); i++) {
            // Each id's file path comes from the service's song lookup.
            names.add(mainService.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the calling main thread, so runnables posted from the delete thread run on
        // the main thread, where the dialog and toasts can be touched.
        Handler handler = new Handler();

        /* DELETE FILES IN BACKGROUND, THEN REPORT ON THE UI THREAD */
        BatchDeleteThread thread = new BatchDeleteThread(ActivityMultiSelectFolders.this, ids, uris, names, "null") {
            @Override
            public void run() {
                ArrayList<Long> deletedIds = new ArrayList<>();
                int failCount = 0;
                int total = 0;
                // Each URI is deleted separately. An id counts as deleted whenever delete returns
                // without throwing, and failCount counts the throws.
                for (int i = 0; i < names.size(); i++) {
                    total++;
                    try {
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedIds.add(ids.get(i));
                    } catch (Exception e) {
                        failCount++;
                    }
                }

                int finalTotal = total;
                int finalFailCount = failCount;
                handler.post(new IdListTask(finalTotal, finalFailCount, deletedIds) {
                    @Override
                    public void run() {
                        // The waiting dialog closes first, then a toast reports either the failure
                        // count or success. Only the ids whose delete did not throw are then
                        // removed from the library.
                        dialog.cancel();

                        if (failures != 0) {
                            Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }

                        /* REMOVE FILES FROM LIBRARY */
                        mainService.removeSongsFromLibrary(deletedIds);

                        // The screen ends after the report.
                        returnToMain();
                    }
                });
            }
        };
        // start runs the overridden run on a new thread, so deleteFiles returns at once while the
        // dialog stays up.
        thread.start();

    }

    public void showCreatePlaylistDialog() {
        try {
            LinearLayout rootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText nameEdit = (EditText) rootView.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(rootView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Whitespace is trimmed, so a name of only spaces counts as empty and shows a
                    // toast; the dialog closes either way.
                    String name = nameEdit.getText().toString().trim();
                    if (!name.isEmpty()) {
                        mainService.createPlaylistWithSongs(selectedSongIds, name);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    d.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSelectionChanged(boolean isSelected) {
        // Finishes directly, without passing the scroll position to ActivityMain as returnToMain
        // does.
        finish();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Rebuilds the folder list; loadFolders saves the scroll position before setting the new
        // adapter and restores it afterwards.
        loadFolders();
    }

    /* HELPER FUNCTIONS */

    public void openNowPlaying() {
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

    public void applyTheme() {
        try {
            theme14 = prefs.getInt("theme", 0);

            applyWindowTheme(this);

            // Theme 1 switches night mode off; every other value, including 0 and -1, switches it
            // on.
            if (theme14 == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // recreate rebuilds the activity; the new instance reads the stored theme in onCreate,
            // so the two match and it does not recreate again.
            if (appliedTheme != theme14) {
                appliedTheme = theme14;
                recreate();
            }

        } catch (Exception e) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Indexes 0 and 1 pick a bundled background, -1 loads the custom wallpaper for the
            // current orientation, and any other value falls back to the first background.
            if (theme14 >= 0 && theme14 < backgroundResIds.length) {
                window.setBackgroundDrawableResource(backgroundResIds[theme14]);
            } else if (theme14 == -1) {
                Drawable wallpaperBitmap = new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation));
                window.setBackgroundDrawable(wallpaperBitmap);
            } else {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }

        } catch (Exception e) {
        }
    }

    public void returnToMain() {
        try {
            // Scroll position is the first visible row plus the top offset of the first child in
            // pixels. For example, row 12 scrolled 30 px up gives 12 and -30, which
            // restoreFromIntent feeds to setSelectionFromTop.
            int pos = listView.getFirstVisiblePosition();
            // With no rows on screen, getChildAt(0) is null and this throws, so ActivityMain is
            // not started, but the finish below still runs.
            int offset = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", pos);
                intent.putExtra("tmp2", offset);
                // intent_extra names this screen for the receiving activity, next to the two
                // scroll values.
                intent.putExtra("intent_extra", "multiselect_folders");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        // finish is outside the try, so the screen closes even if starting ActivityMain failed.
        finish();
    }

    public void rebuildSelection() {
        try {
            // Walks folderList and keeps each folder that is currently selected, which yields the
            // selection in list order and drops any selected folder no longer in folderList.
            ArrayList<Folder> folders = new ArrayList<>();
            for (int i = 0; i < folderList.size(); i++) {
                if (findSelectedFolder(folderList.get(i).getPath()) != null) {
                    folders.add(folderList.get(i));
                }
            }
            // Both lists are then refilled through selectFolder, so the song ids are recomputed in
            // that order from the service's current folder contents.
            selectedFolders.clear();
            selectedSongIds.clear();

            for (int i = 0; i < folders.size(); i++) {
                selectFolder(folders.get(i).getPath());
            }
        } catch (Exception e) {
        }
    }

    public void loadFolders() {

        try {
            // Scroll state is saved before the adapter is replaced and restored at the end, so a
            // reload keeps the list where it was.
            listViewState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            /* LOAD SONGS */
            songs = new ArrayList<>();
            // The service's playable songs are the only source for the folders.
            songs.addAll(mainService.getPlayableSongs());

            /* SORT SONGS BY NAME BY DEFAULT */
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    // Titles are compared upper-cased, so the order ignores letter case.
                    return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
                }
            });

            /* SORT BY USER SELECTION */
            String sort = mainService.getSongsSortOrder();
            // Collections.sort is stable, so the user's order is applied on top of the title
            // order, and songs that tie keep title order.
            if (sort.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        // Larger dateAdded values sort first, so the newest songs come first.
                        return (int) (rhs.getDateAdded() - lhs.getDateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        return lhs.getAlbum().toUpperCase().compareTo(rhs.getAlbum().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        return lhs.getArtist().toUpperCase().compareTo(rhs.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            folderList = new ArrayList<>();
            // Each song is filed under its parent path: an existing folder gets the song,
            // otherwise a new folder is made and named after the last path segment. For example,
            // /storage/music/rock/a.mp3 gives path storage/music/rock and name rock.
            for (int i = 0; i < songs.size(); i++) {
                if (findFolder(getFolderPath(songs.get(i).getPath())) != null) {
                    findFolder(getFolderPath(songs.get(i).getPath())).addSong(songs.get(i));
                } else {
                    // The new folder takes the id of the first song filed under it, which follows
                    // the song order chosen above.
                    Folder folder = new Folder(songs.get(i).getId(), getFileName(getFolderPath(songs.get(i).getPath())), getFolderPath(songs.get(i).getPath()));
                    folder.addSong(songs.get(i));
                    folderList.add(folder);
                }
            }

            /* SORT FOLDER LIST BY NAME BY DEFAULT */
            Collections.sort(folderList, new Comparator<Folder>() {
                @Override
                public int compare(Folder lhs, Folder rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });

            /* SORT BY USER SELECTION */
            if (mainService.getFoldersSortOrder().equalsIgnoreCase("songs_count")) {
                Collections.sort(folderList, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        return rhs.getSongCount() - lhs.getSongCount();
                    }
                });

            }
        } catch (Exception e) {
        }

        try {
            // A new adapter is built over the new folderList on every load.
            folderAdapter = new FolderMultiSelectAdapter(this, folderList);
            listView.setAdapter(folderAdapter);
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listViewState);
        } catch (Exception e) {
        }

    }

    public void restoreFromIntent() {
        try {
            /* RESTORE LIST VIEW SCROLL POSITION */
            int pos = getIntent().getIntExtra("tmp1", -1);
            int offset = getIntent().getIntExtra("tmp2", -1);
            // hasExtra is used for the offset because any int, including -1, can be a real pixel
            // offset; only pos uses -1 to mean no value.
            boolean hasOffset = getIntent().hasExtra("tmp2");

            /* LOAD CURRENTLY SELECTED FOLDER IF ANY */
            String folderPath = getIntent().getStringExtra("tmp3");

            // The extras are removed once read, so a later onResume does not scroll or select
            // again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (pos != -1 && hasOffset) {
                listView.setSelectionFromTop(pos, offset);
            }
            if (folderPath != null) {
                // An already selected folder is not added a second time.
                if (!isFolderSelected(folderPath)) {
                    selectFolder(folderPath);
                }
                // Rows are redrawn through the adapter here, unlike folderClicked, which styles
                // the tapped row directly.
                folderAdapter.notifyDataSetChanged();
                /* UPDATE HEADER TEXT */
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
            }
        } catch (Exception e) {
        }
    }

    public String getFileName(String filePath) {
        try {
            // Returns the text after the last slash, or the whole string when there is none:
            // storage/music/rock gives rock, and rock gives rock.
            return filePath.substring(filePath.lastIndexOf("/") + 1);
        } catch (Exception e) {
        }
        return "";
    }

    public String getFolderPath(String filePath) {
        try {
            // Drops the first character and everything from the last slash on:
            // /storage/music/a.mp3 gives storage/music. A null path, a path with no slash, or one
            // whose only slash is at index 0 makes substring throw, and the empty string is
            // returned.
            return filePath.substring(1, filePath.lastIndexOf("/"));
        } catch (Exception e) {
        }
        return "";
    }

    public Folder findFolder(String path) {
        // Linear scan ignoring case, in which a null path matches nothing. loadFolders calls it up
        // to twice per song, so grouping costs about songs times folders comparisons.
        for (int i = 0; i < folderList.size(); i++) {
            if (folderList.get(i).getPath().equalsIgnoreCase(path)) {
                return folderList.get(i);
            }
        }
        return null;
    }

    public Folder findSelectedFolder(String path) {
        // Matches selected folders by path ignoring case, so two folder objects with the same path
        // count as one selection.
        for (int i = 0; i < selectedFolders.size(); i++) {
            if (selectedFolders.get(i).getPath().equalsIgnoreCase(path)) {
                return selectedFolders.get(i);
            }
        }
        return null;
    }

    public boolean isFolderSelected(String path) {
        return findSelectedFolder(path) != null;
    }

}
