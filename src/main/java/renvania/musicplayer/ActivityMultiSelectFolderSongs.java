/*
 * Shows the songs of one folder, whose path comes from the "folder_path" intent extra, as a
 * multi-select list, and applies batch actions to the chosen songs: play, shuffle, play next, add
 * to queue, add to a playlist, share and delete. onResume starts and binds MainService;
 * onServiceConnected registers this activity as a listener, reads the folder path, loads the songs
 * from the service and then applies the pending intent extras for scroll position and a
 * preselected song. selectedIds is the shared selection state, read through isSelected and trimmed
 * to the loaded songs by syncSelectionWithSongs; most actions end in returnToFolderSongs, which
 * opens ActivityFolderSongs at the same scroll position and finishes this activity. A 200 ms timer
 * posts refreshes of the play/pause icon and the bottom bar to the main thread. Deletion uses a
 * system delete request on API 30+, answered in onActivityResult, and a confirm dialog plus a
 * background thread on older versions.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import renvania.musicplayer.pro.R;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

public class ActivityMultiSelectFolderSongs extends LocaleActivity implements VisibilityListener, SelectionListener
{
    /**
     * Null until onServiceConnected runs; calls on it sit inside try blocks, so before binding a
     * NullPointerException is caught and the action silently does nothing.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set when the connection arrives and cleared on disconnect; onResume applies the intent
     * extras only while this is true.
     */
    boolean serviceBound = false;
    /**
     * Holds the result of bindService so onResume binds only once, and onDestroy unbinds only if a
     * bind was actually requested.
     */
    boolean bindRequested = false;
    /**
     * The timer's thread must not touch views, so refreshTask hands its work to handler, which is
     * created in onCreate on the main thread.
     */
    Timer timer;
    TimerTask refreshTask;
    Handler handler;
    SharedPreferences prefs;

    ListView songList;
    MultiSelectSongAdapter songAdapter;
    /**
     * Song ids in the order they were selected; playSelectedSongs starts with the first one, so
     * order matters.
     */
    ArrayList<Long> selectedIds;
    ArrayList<Long> pendingDeleteIds; // ids waiting for the delete request result on API 30+
    ArrayList<Song> songs;
    /**
     * Request code for the API 30+ system delete request; onActivityResult acts only on this code
     * with RESULT_OK.
     */
    final int deleteRequestCode = 1236;
    /**
     * Changed only by toggleSelectAll, so deselecting rows by tapping does not reset it.
     */
    boolean allSelected = false;

    // UI elements
    ImageView playPauseImage, albumArtImage;
    TextView songNameText, artistNameText;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;
    String folderPath;

    /**
     * Cached playback state; the timer compares it with the service so the icon is redrawn only on
     * change, and playPauseButtonClicked uses it to choose pause or resume.
     */
    boolean isPlaying = false;
    /**
     * Starts at -1 so the first timer tick that sees a real current song fills the bottom bar.
     */
    long currentSongId = -1;

    int themeIndex = 0;
    /**
     * Theme in effect when the activity was created; refreshTheme compares it with the stored
     * theme to decide whether to recreate.
     */
    int appliedTheme = 0;
    /**
     * Scroll state kept across loadSongs, which replaces the adapter and would otherwise reset the
     * list to the top.
     */
    Parcelable listState;

    /**
     * Indexed by themeIndex; -1 stands for the custom wallpaper and any other out-of-range value
     * falls back to the first entry.
     */
    int[] themeBackgrounds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};

    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            //connect with running and bound service
            try
            {
                // The cast succeeds only for the service's own binder type, as returned when
                // binding within the same process; an exception here leaves service null and
                // serviceBound false.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                // Registered here and removed in onDestroy; while registered, onSelectionChanged
                // callbacks close this activity.
                service.addPlaybackListener((SelectionListener) ActivityMultiSelectFolderSongs.this);
            } catch (Exception e) { }

            //get the path of the folder
            try
            {
                // Read from the current intent on each connection, so the folder path must be
                // known before loadSongs asks the service for that folder's songs.
                folderPath = getIntent().getStringExtra("folder_path");
            } catch (Exception ignore) { }

            // load songs
            loadSongs();

            // restore scroll position and preselected song
            applyPendingExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            //unset boolean on service disconnected
            serviceBound = false;
        }
    };

    /**
     * Copies the selection into pendingDeleteIds so onActivityResult still has the ids after the
     * system dialog returns, then builds one MediaStore content URI per id for
     * createDeleteRequest.
     */
    private void requestDeleteSongs() {
        // ask the system for permission to delete the selected songs
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds); //copying the selectedIds
        ArrayList<Uri> staleUris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++)
        {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
            staleUris.add(uri);
        }
        List<Uri> allSongUris = staleUris.subList(0, staleUris.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // The system shows its own confirmation; the outcome reaches onActivityResult under
            // deleteRequestCode, and only then are the songs removed from the service library.
            PendingIntent pi = MediaStore.createDeleteRequest(this.getContentResolver(), allSongUris);
            try
            {
                startIntentSenderForResult(pi.getIntentSender(), deleteRequestCode, null, 0, 0, 0);
            } catch (Exception e) {}
        }
    }

    /**
     * When everything is selected, clears the selection and leaves the activity; otherwise fills
     * selectedIds with every loaded song id in list order and redraws the rows.
     */
    public void toggleSelectAll()
    {
        try
        {
            if (allSelected)
            {
                selectedIds.clear();
                allSelected = false;
                returnToFolderSongs();
            }
            else
            {
                // Clearing first avoids duplicates; with songs [4, 7, 9] and 7 already selected,
                // the result is [4, 7, 9] instead of [7, 4, 7, 9].
                selectedIds.clear(); //clear selectedIds first
                for (int i = 0; i < songs.size(); i++) selectedIds.add(songs.get(i).getId());
                allSelected = true;
                songAdapter.notifyDataSetChanged();
            }

            // Drops any id not in the loaded song list before the count is shown.
            syncSelectionWithSongs();

            // The header shows the selection count, for example 3 after selecting all of three
            // songs.
            headerText.setText(String.format(Locale.getDefault(), this.
                    getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception ignore) {}
    }

    public void openPlayer()
    {
        try
        {
            // REORDER_TO_FRONT brings an existing player activity in the task forward instead of
            // stacking a new one.
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignore) { }
            startActivity(intent);
        }
        catch (Exception ignore) {}
    }

    /**
     * Colors the system bars and sets the window background from themeIndex: 0 or 1 pick a bundled
     * drawable, -1 loads the custom wallpaper for the current orientation, and anything else such
     * as 5 falls back to themeBackgrounds[0].
     */
    public void applyWindowBackground(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            //let the window draw the status and navigation bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int backgroundId;
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) backgroundId = themeBackgrounds[themeIndex];
            else if (themeIndex == -1)
            {
                // Returns right away so the resource background below does not replace the
                // wallpaper.
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
                return;
            }
            else backgroundId = themeBackgrounds[0];
            window.setBackgroundDrawableResource(backgroundId);
        } catch (Exception ignore) {}
    }

    /**
     * Shows a non-cancelable waiting dialog, builds lists of file paths and content URIs that
     * share the index of each id, and deletes the MediaStore rows on a BatchDeleteThread; results
     * return to the main thread through handler.
     */
    public void deleteSongsWithProgress(ArrayList<Long> ids)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++)
        {
            // Index i ties ids, filePaths and uris together, which the thread's loop depends on.
            Song thisSong = service.findSongById(ids.get(i));
            filePaths.add(thisSong.getPath());

            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the calling main thread, so the posted IdListTask can dismiss the dialog and
        // touch views.
        Handler handler = new Handler();
        //idsToSendBack contains the ids of all successfully deleted songs
        new BatchDeleteThread(this, ids, uris, filePaths, "null")
        {
            @Override
            public void run()
            {
                ArrayList<Long> idsToSendBack = new ArrayList<>();
                int totalFileCount = 0;
                int cannotDeleteFileCount = 0;
                // Counts each attempt and each failure; for 3 ids where the second delete throws,
                // total is 3, failures 1, and idsToSendBack holds the first and third ids.
                for (int i = 0; i < filePaths.size(); i++)
                {
                    totalFileCount++;
                    try
                    {
                        // Only the MediaStore entry is removed here through the content resolver;
                        // a thrown exception counts the file as failed and keeps its id out of
                        // idsToSendBack.
                        context.getContentResolver().delete(uris.get(i), null, null); //delete from mediastore
                        idsToSendBack.add(ids.get(i));
                    }
                    catch (Exception e) { cannotDeleteFileCount++; }
                }
                // Runs on the main thread: closes the waiting dialog, toasts either the failure
                // count or success, removes only the successfully deleted ids from the service
                // library, then leaves this screen.
                handler.post(new IdListTask(totalFileCount, cannotDeleteFileCount, idsToSendBack)
                {
                    @Override
                    public void run()
                    {
                        dialog.cancel();
                        if (failures != 0)
                        {
                            Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.
                                    delete_failed_for_this_many_files_permission_denied), failures), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        }
                        service.removeSongsFromLibrary(idsToSendBack);
                        returnToFolderSongs();
                    }
                });
            }
        }.start();
    }

    /**
     * Any selection event from the service closes this screen, whatever the new state is.
     */
    @Override
    public void onSelectionChanged(boolean newSelectionState)
    {
        finish(); //close this activity on selection event
    }

    /**
     * Linear search; the long is boxed to Long so contains compares by value.
     */
    public boolean isSelected(long songId)
    {
        return selectedIds.contains(songId);
    }

    /**
     * Copies the boxed ids into a long[] in selection order and appends them after the current
     * queue.
     */
    public void addSelectedSongsToQueue(View view)
    {
        try
        {
            if (selectedIds.size()>0)
            {
                long[] idsMain = new long[selectedIds.size()];
                for (int i=0; i<selectedIds.size(); i++) idsMain[i] = selectedIds.get(i);
                //appending to already existing queue
                service.addToQueueLast(idsMain);
                returnToFolderSongs(); //automatically clears the selection
            }
            else Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.no_song_selected),
                            Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignore) {}
    }

    /**
     * i is a position in service.getPlaylists(), matching the menu item ids assigned in
     * openPlaylistChooserSelectedSongs; an index out of range throws and is ignored.
     */
    public void addToPlaylistAt(int i)
    {
        try
        {
            String playlistName = service.getPlaylists().get(i).getName();
            service.addSongsToPlaylist(playlistName, selectedIds);
            //also clears selection and refreshes
            returnToFolderSongs();
        }
        catch (Exception ignore) {}
    }

    /**
     * Reloads the list on every visibility change, shown or hidden, keeping the scroll position
     * through loadSongs.
     */
    @Override
    public void onVisibilityChanged(boolean isNowVisible)
    {
        loadSongs();
    }

    /**
     * Compares with the id cached by the timer, so the highlighted row can lag the service by up
     * to one 200 ms tick.
     */
    public boolean isCurrentSong(long songId)
    {
        return songId == currentSongId;
    }

    public void backButtonClicked(View view)
    {
            returnToFolderSongs();
    }

    public void bottomClicked(View view)
    {
        openPlayer();
    }

    /**
     * Refuses an empty selection with a toast; on API 30+ the system delete request replaces the
     * in-app confirmation dialog.
     */
    public void checkAndDeleteSelectedSongs(View view)
    {
        try
        {
            if (selectedIds.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                return; // dont show dialog when no songs are selected
            }
            // from SDK 30 deletion goes through a system delete request
            // instead of the confirmation dialog
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { requestDeleteSongs(); }
            else showDeleteConfirmDialog();
        } catch (Exception ignore) {}
    }

    public void menuButtonClicked(View view)
    {
        try
        {
            // Reuses the general multi-select menu and removes the four entries that don't apply
            // to folder songs before showing it.
            PopupMenu dropDownMenu = new PopupMenu(this, view);
            MenuInflater inflater1 = this.getMenuInflater();
            Menu topMenu = dropDownMenu.getMenu();
            inflater1.inflate(R.menu.menu_multi_select, topMenu);

                //hide the options that do not apply here
                Menu menu = dropDownMenu.getMenu();
                menu.removeItem(R.id.select_all);
                menu.removeItem(R.id.add_selected_to_favorites);
                menu.removeItem(R.id.remove_selected_from_favorites);
                menu.removeItem(R.id.remove_selected_from_playlist);

                dropDownMenu.show();
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            //toggle select add all or remove all
                            if (item.getItemId() == R.id.select_all) toggleSelectAll();

                            //play the selected songs
                            else if (item.getItemId() == R.id.play_selected) playSelectedSongs(null);

                            //add selected songs to playQueue next
                            else if (item.getItemId() == R.id.play_selected_next) playSelectedSongsNext(null);

                            //also adds the selected songs to current play queue last
                            else if (item.getItemId() == R.id.add_selected_to_queue) addSelectedSongsToQueue(null);

                            //show all playlists then add to one or create a new one
                            else if (item.getItemId() == R.id.add_selected_to_playlist) openPlaylistChooserSelectedSongs(view);

                            //sharing multiple songs
                            else if (item.getItemId() == R.id.share_selected) shareSelectedSongs(null);

                            //check and proceed to deletion
                            else if (item.getItemId() == R.id.delete_selected) checkAndDeleteSelectedSongs(null);
                        }
                        catch (Exception ignore) {}
                        return false;
                    }
                });
        }
        catch (Exception ignore) {}
    }

    public void nextButtonClicked(View view)
    {
        // Skips in the service; the bottom bar follows on the next timer tick when the current
        // song id changes.
        try { service.playNextTrack(); } catch (Exception ignore) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        //api30 delete request was accepted
        if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK)
        {
            try
            {
                // The system has already deleted the files, so only the service's library needs
                // the ids removed.
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToFolderSongs();
                Toast.makeText(getApplicationContext(), this.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void onBackPressed() { returnToFolderSongs(); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_folder_songs);

        // UI
        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerHolder = findViewById(R.id.header);
        LinearLayout bottomHolder = findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);

        // Setup ViewPager
        songList = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);
        // One page, titled with the songs string, whose only view is songList.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);

        try
        {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
            // Records the theme this instance was created with, for the comparison in
            // refreshTheme.
            appliedTheme = themeIndex;
        } catch (Exception ignore) {}

        try
        {
            // Must exist before onServiceConnected or applyPendingExtras can add to it.
            selectedIds = new ArrayList<>();
        } catch (Exception ignore) { }

        // UI elements
        albumArtImage = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        // Timer for periodic updates
        timer = new Timer();
        handler = new Handler();

        // Each tick posts to the main thread; the two checks have separate try blocks so a failure
        // in one, such as a null service before binding, does not stop the other.
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // update the play pause icon on play or pause
                            if (isPlaying != service.isPlaying())
                            {
                                isPlaying = service.isPlaying();
                                playPauseImage.setImageResource(isPlaying ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        }
                        catch (Exception ignore) {}

                        try
                        {
                            // update the bottom bar when the current song changes
                            if (currentSongId != service.getCurrentSongId())
                            {
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());

                                // update album art
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver resolver = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and half height, a quarter of the pixels,
                                // to keep the bitmap small.
                                options.inSampleSize = 2;
                                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                Bitmap albumArt = null;

                                try
                                {
                                    InputStream inputStream = resolver.openInputStream(albumArtUri);
                                    Bitmap decoded = BitmapFactory.decodeStream(inputStream, null, options);
                                    inputStream.close();
                                    albumArt = decoded;
                                } catch (Exception ignore) {}

                                // Missing art, or a failed open or decode, leaves albumArt null
                                // and shows the bundled placeholder.
                                if (albumArt == null) albumArtImage.setImageResource(R.drawable.albumart_1);
                                else albumArtImage.setImageBitmap(albumArt);

                                // Rows are redrawn so the one matching isCurrentSong shows as
                                // active.
                                songAdapter.notifyDataSetChanged(); //update the active song
                            }
                        }
                        catch (Exception ignore) {}
                    }
                });
            }
        };

        // The first tick comes 100 ms after creation, then one every 200 ms until onDestroy
        // cancels the timer.
        timer.schedule(refreshTask, 100, 200); // first run after 0.1s, then every 0.2s
    }

    @Override
    public void onDestroy()
    {
        try
        {
            if (serviceBound)
            {
                service.removePlaybackListener((SelectionListener) this); //remove playbackListener
                serviceBound = false;
            }
            if (bindRequested)
            {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ignore) { }

        try{timer.cancel();} catch (Exception ignore) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replacing the intent lets applyPendingExtras, run from onResume after onNewIntent, read
        // the new scroll position and song extras.
        try { setIntent(intent); } catch (Exception ignore) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onResume()
    {
        try
        {
            if(!bindRequested)
            {
                //starts the service
                startForegroundService(serviceIntent = new Intent(this, MainService.class));

                //bind to the service to use its functions
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignore) {}

        //check if the theme has changed then apply theme
        refreshTheme();

        // apply the intent extras once service is active
        if (serviceBound) applyPendingExtras();

        super.onResume();
    }

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void onStop() { super.onStop(); }

    /**
     * Builds a popup from the add-to-playlist menu and adds each existing playlist in group 1 with
     * its list position as item id and position + 1 as order; the create item opens the name
     * dialog, and any other id is passed to addToPlaylistAt as an index.
     */
    public void openPlaylistChooserSelectedSongs(View view)
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                PopupMenu dropDownMenu = new PopupMenu(this, view);
                MenuInflater inflater = this.getMenuInflater();
                Menu topMenu = dropDownMenu.getMenu();
                inflater.inflate(R.menu.menu_add_to_playlist, topMenu);
                try
                {
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                    {
                        //item id is the playlist index
                        dropDownMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) { }

                dropDownMenu.show();
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            if (item.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog(); //show dialog and create and add selectedIds
                            }
                            else addToPlaylistAt(item.getItemId());
                        }
                        catch (Exception ignore) {}
                        return false;
                    }
                });
            }
            else
            {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignore) {}
    }

    public void openSongMenu(View view)
    {
        // The tapped view sits inside the row whose tag holds the SongViewHolder, so the parent is
        // passed on as if the whole row was tapped.
        songClicked((View) view.getParent());
    }

    public void playPauseButtonClicked(View view)
    {
        try
        {
            // Chooses the action from the cached isPlaying, which the timer keeps in step with the
            // service.
            if (isPlaying) service.pausePlayback();
            else service.resumePlayback();
        }
        catch (Exception ignore) {}
    }

    /**
     * Starts the first id in selection order, not list order, then makes the whole selection the
     * new queue, labelled with the folder path and the folder type and marked unmodified.
     */
    public void playSelectedSongs(View view)
    {
        try
        {
            if (selectedIds.size()>0)
            {
                //create a Long array and give to service
                long[] ids = new long[selectedIds.size()];
                for (int i=0; i<selectedIds.size(); i++) ids[i] = selectedIds.get(i);
                service.playSong(ids[0]);
                service.resetQueue2(ids);
                service.setQueueTitle(folderPath);
                service.setQueueType(getString(R.string.folder));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToFolderSongs();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignore) {}
    }

    public void playSelectedSongsNext(View view)
    {
        try
        {
            if (selectedIds.size()>0)
            {
                long[] idsMain = new long[selectedIds.size()];
                for (int i=0; i<selectedIds.size(); i++) idsMain[i] = selectedIds.get(i);
                // Inserts the selection after the current song instead of appending it as
                // addSelectedSongsToQueue does.
                service.addToQueueNext(idsMain);
                //also clears selection and refreshes
                returnToFolderSongs();
            }
            else Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignore) {}
    }

    public void prevButtonClicked(View view)
    {
        try { service.skipToPrevious(); } catch (Exception ignore) {}
    }

    //sharing multiple songs
    public void shareSelectedSongs(View view)
    {
        try
        {
            if (selectedIds.size()>0)
            {
                //come out of this activity
                returnToFolderSongs();
                long tmpVar;
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i=0; i<selectedIds.size(); i++)
                {
                    tmpVar = selectedIds.get(i);
                    uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tmpVar));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            }
            else Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignore) {}
    }

    /**
     * Picks a random start song from the selection, makes the whole selection the queue, and sets
     * the repeat mode before leaving.
     */
    public void shuffleButtonClicked(View view)
    {
        try
        {
            if (selectedIds.size()>0)
            {
                long[] idsMain = new long[selectedIds.size()];
                for (int i=0; i<selectedIds.size(); i++) idsMain[i] = selectedIds.get(i);

                Random random = new Random();
                // nextInt(n) returns 0 to n - 1, so with 4 selected songs any of positions 0 to 3
                // can start.
                long songId = selectedIds.get(random.nextInt(selectedIds.size())); //get a random songID in the selection

                service.playSong(songId); //play song in the player
                service.resetQueue2(idsMain); //setting up active queue to all selected songs
                service.setQueueTitle(folderPath);
                service.setQueueType(ActivityMultiSelectFolderSongs.this.getString(R.string.folder));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToFolderSongs(); //which clears selections as well
            }
            else Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignore) {}
    }

    //when songLayout is clicked on it toggles the selection of the song
    public void songClicked(View view)
    {
        try
        {
            SongViewHolder holder = (SongViewHolder) view.getTag();
            if (isSelected(holder.songId))
            {
                // Long.valueOf makes this remove(Object), removing the id by value; a plain long
                // would widen to remove(int) and fail to match.
                selectedIds.remove(Long.valueOf(holder.songId));
                LinearLayout selector = view.findViewById(R.id.selector);

                //set new background
                selector.setBackgroundResource(R.color.multiUnselectedColor);

                //hide the check box
                ImageView checkBox = view.findViewById(R.id.check_box_img);
                checkBox.setVisibility(View.GONE);
            }
            else
            {
                selectedIds.add(holder.songId);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
                ImageView checkBox = view.findViewById(R.id.check_box_img);
                checkBox.setVisibility(View.VISIBLE);
            }
            //update header text
            syncSelectionWithSongs();
            headerText.setText(String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), selectedIds.size()));

            //nothing left selected, return to folder songs
            if (selectedIds.size() == 0) returnToFolderSongs();
        }
        catch (Exception ignore) {}
    }

    public void refreshTheme()
    {
        try
        {
            // update themeIndex from SharedPreferences
            themeIndex = prefs.getInt("theme", 0);

            // apply window background and night mode
            applyWindowBackground(this);
            if (themeIndex == 1) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            // recreate activity if theme changed
            if (appliedTheme != themeIndex)
            {
                // Updated before recreate() so this instance does not request another recreate.
                appliedTheme = themeIndex;
                recreate();
            }
        }
        catch (Exception ignore) {}
    }

    public void showCreatePlaylistDialog()
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String text = editText.getText().toString().trim(); //trim blank space
                    if (!text.isEmpty()) //text should not be empty
                    {
                        service.createPlaylistWithSongs(selectedIds, text);
                        returnToFolderSongs();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),
                                ActivityMultiSelectFolderSongs.this.getString(R.string.empty_name),
                                Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        catch (Exception ignore) {}
    }

    public void showDeleteConfirmDialog()
    {
        try
        {
            if (selectedIds.size()>0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        deleteSongsWithProgress(selectedIds);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ignore) { }
    }

    public void returnToFolderSongs()
    {
        try
        {
            //put the scroll position into intent
            int tmp1 = songList.getFirstVisiblePosition();
            int tmp2 = songList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            try
            {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2); //scroll position
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("folder_path", folderPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignore) {}
            startActivity(intent);
        }
        catch (Exception ignore) {}
        // Outside the try, so this activity always finishes even if building or starting the
        // intent throws.
        finish();
    }

    /**
     * Rebuilds the selection in song list order and drops ids that are not loaded; selected [9, 4,
     * 99] with songs [4, 7, 9] becomes [4, 9].
     */
    public void syncSelectionWithSongs() //keep only selected ids that are in the current song list
    {
        try
        {
            ArrayList<Long> tmpList = new ArrayList<>();
            for (int i=0; i<songs.size();i++)
            {
                if (isSelected(songs.get(i).getId())) tmpList.add(songs.get(i).getId());
            }
            selectedIds.clear();
            selectedIds.addAll(tmpList);
        }
        catch (Exception ignore) {}
    }

    /**
     * Saves the scroll state, replaces songs with the folder's songs from the service and sets a
     * new adapter, then restores the scroll state.
     */
    public void loadSongs()
    {
        //save list state to keep scroll position
        try { listState = songList.onSaveInstanceState(); } catch (Exception ignore) {}

        try
        {
            // The list is created before the service call, so if that call throws the adapter gets
            // an empty list instead of null.
            songs = new ArrayList<>();
            songs.addAll(service.getFolderSongs(folderPath));
        } catch (Exception ignore) {}

        try
        {
            songAdapter = new MultiSelectSongAdapter(this, songs);
            songList.setAdapter(songAdapter);
        } catch (Exception ignore) { }

        // set back scroll position
        try { songList.onRestoreInstanceState(listState); } catch (Exception ignore) {}
    }

    public void applyPendingExtras()
    {
        try
        {
            // tmp1 and tmp2 hold the scroll position, tmp3 the id of a song to select
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // The pixel offset may be negative, even -1, so its presence is checked instead of
            // comparing with a sentinel.
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            long tmp3 = getIntent().getLongExtra("tmp3", -1);

            // remove all extras from intent that were read above
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // set scroll position
            if (tmp1 != -1 && hasTmp2) songList.setSelectionFromTop(tmp1, tmp2);

            // select any song if needed
            if (tmp3 != -1)
            {
                // Checking first keeps a song already selected from appearing twice in
                // selectedIds.
                if (!isSelected(tmp3))
                {
                    selectedIds.add(tmp3);
                }
                songAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), this.
                        getString(R.string.this_many_selected), selectedIds.size()));
            }
        }
        catch (Exception ignore) {}
    }
}
