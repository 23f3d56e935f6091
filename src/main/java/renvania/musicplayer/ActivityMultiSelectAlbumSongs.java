/*
 * Shows an album's songs in a multi-select list and applies bulk actions to the chosen song ids:
 * play, shuffle, queue, add to a playlist, share and delete. onResume starts and binds the
 * playback service. Once it connects, the album is read from the launch intent, its songs are
 * loaded into the list, and any carried scroll position and preselected id are applied.
 * selectedIds is the shared selection state that the actions read, and it is put back in list
 * order after each row tap. A timer polls the service on the UI thread to keep the mini player's
 * title, artist, art and play button current. Finishing actions hand the scroll position back to
 * the album songs screen and close this one.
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

/**
 * Registered with the service as a playback listener, so onVisibilityChanged and
 * onSelectionChanged arrive from it while bound; the listener is removed in onDestroy.
 */
public class ActivityMultiSelectAlbumSongs extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Runs refreshTask every 200 ms, starting 100 ms after creation, until onDestroy cancels it.
     */
    Timer refreshTimer;

    // bind service
    Intent serviceIntent;
    ServiceConnection serviceConnection;
    MainService playbackService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; the scroll
     * restore in onResume depends on it.
     */
    boolean isServiceBound = false;
    /**
     * Holds the result of bindService, so the bind happens once per instance and unbindService is
     * only called when a bind was made.
     */
    boolean bindRequested = false;

    // ui components
    ImageView img1, playPauseButton, albumArtView;
    TextView songName, artistNameView;
    Handler uiHandler;
    TimerTask refreshTask;

    // local playback state
    boolean isPlaying = false;

    ListView songListView;

    /**
     * Ids of the checked songs; after each tap it is rebuilt in the list's order, so play and
     * queue actions follow album order rather than tap order.
     */
    ArrayList<Long> selectedIds;

    // UI
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    LayoutInflater inflater;
    TextView tvSelectedSongs;

    /**
     * Flips on each toggleSelectAll call; single row taps do not change it.
     */
    boolean allSelected = false;

    /**
     * Id last seen from the service; starting at -1 makes the first successful poll refresh the
     * mini player, unless the service also reports -1.
     */
    long currentSongId = -1;

    /**
     * Background drawables indexed by the theme preference; applyWindowTheme falls back to index 0
     * for values outside the array.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    SharedPreferences preferences;
    int theme = 0;
    /**
     * Theme in effect when the activity was built; applyTheme compares the stored preference
     * against it to decide whether to recreate.
     */
    int currentTheme = 0;
    long albumId = 0;
    String albumName = "";
    String artistName = "";
    /**
     * Rebuilt by each loadSongs call; the timer and the selection code call notifyDataSetChanged
     * on whichever instance is current.
     */
    MultiSelectAlbumSongAdapter songismenadapter;
    ArrayList<Song> songismen;

    /**
     * ListView state saved before an adapter swap and restored after it, so reloading keeps the
     * scroll offset.
     */
    Parcelable state;

    /**
     * Snapshot of the selection taken when the system delete request is launched, read back in
     * onActivityResult.
     */
    ArrayList<Long> deleteIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_album_songs);

        // initialize activity layout
        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);

        LinearLayout bottom = findViewById(R.id.bottom);

        // songs
        inflater = LayoutInflater.from(this);
        // The list is inflated on its own without a parent, then handed to the pager as its only
        // page.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);

        // viewpager
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[] {getString(R.string.songs)}, new View[] {songListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            
            // Both fields start from the stored value, so the first applyTheme in onResume sees no
            // change and does not recreate.
            currentTheme = theme = preferences.getInt("theme", 0);
        } catch(Exception e) {
        }

        try {
            selectedIds = new ArrayList<>();
        } catch(Exception e) {
        }

        // initialize ui components
        albumArtView = findViewById(R.id.album_art);
        tvSelectedSongs = findViewById(R.id.header_txt);
        songName = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        img1 = findViewById(R.id.img1);
        playPauseButton = findViewById(R.id.play_pause);

        refreshTimer = new Timer();
        uiHandler = new Handler();

        // TimerTask runs on the timer's own thread, so each tick posts its work through uiHandler
        // to the main thread, where views may be touched.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Before the service is bound, playbackService is null; the call
                            // throws and the catch skips this part of the tick.
                            if (isPlaying != playbackService.isPlaying()) {
                                isPlaying = playbackService.isPlaying();
                                if (isPlaying)
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        } catch(Exception e) {
                        }

                        try {
                            // Title, artist and art reload only when the current id changes, not
                            // on every tick.
                            if (currentSongId != playbackService.getCurrentSongId()) {
                                currentSongId = playbackService.getCurrentSongId();
                                songName.setText(playbackService.getCurrentTitle());
                                artistNameView.setText(playbackService.getCurrentArtist());

                                // load album art
                                Uri uri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                InputStream in = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                Bitmap bmp = null;
                                // inSampleSize 2 decodes at half width and half height; for
                                // example, a 600x600 cover becomes 300x300.
                                options.inSampleSize = 2;
                                Uri albumArtUri = ContentUris.withAppendedId(uri, playbackService.getCurrentAlbumId());
                                try {
                                    in = res.openInputStream(albumArtUri);
                                    bmp = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch(Exception e) {
                                }
                                // A missing or unreadable art entry leaves bmp null, and the
                                // default drawable is shown.
                                if (bmp == null)
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                else
                                    albumArtView.setImageBitmap(bmp);

                                // Redraws the rows after the current song changes.
                                songismenadapter.notifyDataSetChanged();
                            }
                        } catch(Exception e) {
                        }
                    }
                });
            }
        };

        refreshTimer.schedule(refreshTask, 100, 200);

        // service connection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // The cast works only for MainService's local binder; any failure here leaves
                    // isServiceBound false.
                    MainService.LocalBinder binder = (MainService.LocalBinder) service;
                    playbackService = binder.getService();
                    isServiceBound = true;
                    playbackService.addPlaybackListener(ActivityMultiSelectAlbumSongs.this);
                } catch(Exception e) {
                }

                try {
                    // The album extras are read here, before loadSongs, because getAlbumSongs
                    // looks songs up by albumName and artistName.
                    albumName = getIntent().getStringExtra("album_name");
                    artistName = getIntent().getStringExtra("artist_name");
                    // Defaults to -1 when the extra is absent; returnToAlbumSongs passes it back
                    // unchanged.
                    albumId = getIntent().getLongExtra("album_id", -1);
                } catch(Exception e) {
                }

                try {
                    Uri uri = Uri.parse("content://media/external/audio/albumart");
                    ContentResolver res = getContentResolver();
                    InputStream in = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bmp = null;
                    options.inSampleSize = 1;
                    Uri artUri = ContentUris.withAppendedId(uri, albumId);
                    try {
                        in = res.openInputStream(artUri);
                        bmp = BitmapFactory.decodeStream(in, null, null);
                        in.close();
                    } catch(Exception e) {
                    }
                    if (bmp == null)
                        img1.setImageResource(R.drawable.albumart_2);
                    else
                        img1.setImageBitmap(bmp);
                } catch (Exception e) {
                }
                
                // Songs must be loaded first, because restoreScrollPosition positions the list and
                // calls notifyDataSetChanged on the adapter that loadSongs creates.
                loadSongs();
                restoreScrollPosition();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; playbackService keeps its last reference.
                isServiceBound = false;
            }
        };
    }

    /**
     * Inflates the shared multi-select menu and removes the entries this screen does not offer
     * before showing it.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(ActivityMultiSelectAlbumSongs.this, view);

            MenuInflater inflater1 = getMenuInflater();
            inflater1.inflate(R.menu.menu_multi_select, popup.getMenu());

            popup.getMenu().removeItem(R.id.select_all);
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all)
                            toggleSelectAll();
                        else if (item.getItemId() == R.id.play_selected)
                            playSelectedSongs(null);
                        else if (item.getItemId() == R.id.play_selected_next)
                            playSelectedSongsNext(null);
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                            addSelectedSongsToQueue(null);
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedSongs(view);
                        else if (item.getItemId() == R.id.share_selected)
                            shareSelectedSongs(null);
                        else if (item.getItemId() == R.id.delete_selected)
                            checkAndDeleteSelectedSongs(null);
                    } catch (Exception e) {
                    }

                    return false;
                }
            });
        } catch (Exception e) {
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent, so the next restoreScrollPosition reads the new extras
            // when the activity is brought to the front again.
            setIntent(intent);
        } catch(Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        try {
            // Binds at most once per instance; the service is started before binding, so it stays
            // running after this activity unbinds.
            if (bindRequested == false) {
                serviceIntent = new Intent(ActivityMultiSelectAlbumSongs.this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch(Exception e) {
        }
        
        // Runs on every resume, so a theme changed on another screen is picked up here, possibly
        // recreating this activity.
        applyTheme();
        
        // Runs only when bound, since the adapter exists only after onServiceConnected; the first
        // restore after binding happens there instead.
        if (isServiceBound)
            restoreScrollPosition();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding, while the reference is still usable; the
            // flags make each step run at most once.
            if (isServiceBound) {
                playbackService.removePlaybackListener(this);
                isServiceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch(Exception e) {
        }

        try {
            // Stops further polling ticks; runnables already posted to uiHandler may still run.
            refreshTimer.cancel();
        } catch(Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Any selection change reported by the service closes this screen without returning to the
     * album list.
     */
    @Override
    public void onSelectionChanged(boolean shuffleOn) {
        finish();
    }

    /**
     * Library visibility changes from the service reload the album's songs, and loadSongs keeps
     * the scroll offset.
     */
    @Override
    public void onVisibilityChanged(boolean changed) {
        loadSongs();
    }

    /**
     * Back goes through returnToAlbumSongs, so the scroll position is carried to the album screen.
     */
    @Override
    public void onBackPressed() {
        returnToAlbumSongs();
    }

    public void backButtonClicked(View view) {
        returnToAlbumSongs();
    }

    public void nextButtonClicked(View view) {
        try {
            playbackService.playNextTrack();
        } catch(Exception e) {
        }
    }

    /**
     * Chooses the action from the locally cached isPlaying, which can lag the service by up to one
     * 200 ms tick.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) {
                playbackService.pausePlayback();
            } else {
                playbackService.resumePlayback();
            }
        } catch(Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            playbackService.skipToPrevious();
        } catch(Exception e) {
        }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * A row tap toggles the song's id in the selection and updates that row's background and check
     * mark directly, without rebuilding the adapter.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((SongViewHolder)view.getTag()).songId) == true) {
                selectedIds.remove(((SongViewHolder)view.getTag()).songId);
                LinearLayout item2 = view.findViewById(R.id.selector);
                item2.setBackgroundResource(R.color.multiUnselectedColor);

                ImageView img = view.findViewById(R.id.check_box_img);
                img.setVisibility(View.GONE);
            } else {
                selectedIds.add(((SongViewHolder)view.getTag()).songId);
                LinearLayout item2 = view.findViewById(R.id.selector);
                item2.setBackgroundResource(R.color.multiSelectedColor);

                ImageView img = view.findViewById(R.id.check_box_img);
                img.setVisibility(View.VISIBLE);
            }

			// Reorders the selection to list order; for example, list A, B, C with taps on C then
			// A gives [A, C].
			updateSelectionFromSongs();
			tvSelectedSongs.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            // Unchecking the last song leaves multi-select and goes back to the album list.
            if (selectedIds.size() == 0)
                returnToAlbumSongs();
        } catch(Exception e) {
        }
    }

    public void openSongMenu(View view) {
        // The menu control sits inside the row, so its parent is the row view that carries the
        // SongViewHolder tag.
        songClicked((View)view.getParent());
    }

    public void playSelectedSongs(View view) {
        try {
            String str = "";
            if (selectedIds.size() > 0) {
                // The boxed ids are copied into a long array for the service calls.
                long[] selectedSongs = new long[selectedIds.size()];
                for (int x=0; x<selectedIds.size(); x++) {
                    selectedSongs[x] = selectedIds.get(x);
                }

                // The first selected song, in album order, starts playing, and the queue is then
                // replaced by the whole selection.
                playbackService.playSong(selectedSongs[0]);

                playbackService.resetQueue2(selectedSongs);
                playbackService.setQueueTitle(albumName);
                // The queue is labelled with the album name and the album type string.
                playbackService.setQueueType(getString(R.string.album));

                playbackService.setQueueModified(false);
                playbackService.setQueueSelected(true);
                // Returns to the album list first; the toast uses the application context, so it
                // still appears after this activity finishes.
                returnToAlbumSongs();
                str = getResources().getString(R.string.playing_selected_songs);
            } else {
                str = getResources().getString(R.string.no_song_selected);
            }
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
        }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (selectedIds.size() > 0) {
                long[] selectedSongs = new long[selectedIds.size()];
                for (int x=0; x<selectedIds.size(); x++) {
                    selectedSongs[x] = selectedIds.get(x);
                }

                Random random = new Random();
                // The start song is picked uniformly from the selection; for example, with 4 ids,
                // nextInt(4) returns 0 to 3. The queue still holds every selected id.
                long firstSongId = selectedIds.get(random.nextInt(selectedIds.size()));
                playbackService.playSong(firstSongId);

                playbackService.resetQueue2(selectedSongs);
                playbackService.setQueueTitle(albumName);
                playbackService.setQueueType(getString(R.string.album));

                playbackService.setQueueModified(false);
                playbackService.setQueueSelected(true);
                playbackService.setRepeatMode(3);
                returnToAlbumSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
        }
    }

    public void playSelectedSongsNext(View view) {
        try {
            if (selectedIds.size() > 0) {
                long[] selectedSongs = new long[selectedIds.size()];
                for (int x=0; x<selectedIds.size(); x++) {
                    selectedSongs[x] = selectedIds.get(x);
                }

                // Unlike playSelectedSongs, this does not reset or retitle the queue.
                playbackService.addToQueueNext(selectedSongs);
                returnToAlbumSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
        }
    }

    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedIds.size() > 0) {
                long[] selectedSongs = new long[selectedIds.size()];
                for (int x=0; x<selectedIds.size(); x++) {
                    selectedSongs[x] = selectedIds.get(x);
                }

                // Same flow as playSelectedSongsNext, but through addToQueueLast.
                playbackService.addToQueueLast(selectedSongs);
                returnToAlbumSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
        }
    }

    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {
                PopupMenu popup = new PopupMenu(ActivityMultiSelectAlbumSongs.this, view);

                MenuInflater inflater2 = getMenuInflater();
                inflater2.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

                try {
                    // Each playlist becomes an item in group 1 whose item id is its index x and
                    // whose order is x+1, so the click handler can pass the id straight back as a
                    // list index.
                    for (int x=0; x<playbackService.getPlaylists().size(); x++) {
                        popup.getMenu().add(1, x, x+1, playbackService.getPlaylists().get(x).getName());
                    }
                } catch(Exception e) {
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // make_playlist comes from the inflated menu resource; any other id is
                            // a playlist index.
                            if (item.getItemId() == R.id.make_playlist)
                                createPlaylistWithSelection();
                            else
                                addSelectedToPlaylist(item.getItemId());
                        } catch (Exception e) {
                        }

                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
        }
    }

    public void addSelectedToPlaylist(int index) {
        try {
            // The index is resolved to a name against the service's playlist list as it stands at
            // click time.
            playbackService.addSongsToPlaylist(playbackService.getPlaylists().get(index).getName(), selectedIds);
            returnToAlbumSongs();
        } catch(Exception e) {
        }
    }

    public void shareSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {
                // The screen finishes before the chooser starts; selectedIds is still read
                // afterwards because the object's fields stay in memory.
                returnToAlbumSongs();

                ArrayList<Uri> uris = new ArrayList<>();
                for (int x=0; x<selectedIds.size(); x++) {
                    // Each id becomes a content URI under the external audio collection.
                    Uri songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(x));
                    uris.add(songUri);
                }

                Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND_MULTIPLE).setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
        }
    }

    public void checkAndDeleteSelectedSongs(View view) {
        try {
			if (selectedIds.size() == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
				return;
			}
            // Android 11 and later use the system delete request; earlier versions show this
            // activity's own dialog and delete through the ContentResolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // new method
                requestDeleteSelectedSongs();
            } else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					confirmDeleteSelected();
				} else {
					confirmDeleteSelected();
				}
			}
        } catch(Exception e) {
        }
    }

    /**
     * Matched against the delete-request result in onActivityResult.
     */
    private static final int REQUEST_CODE_DELETE_FILES = 1236;

    private void requestDeleteSelectedSongs() {
        // deleteIds is copied from the selection, so the ids confirmed in the system dialog are
        // kept for the result handler.
        deleteIds = new ArrayList<>();
        deleteIds.addAll(selectedIds);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int x=0; x<selectedIds.size(); x++) {
            Uri songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(x));
            uris.add(songUri);
        }

        // subList over the full range is a view of every URI, passed as the List the request
        // takes.
        List<Uri> uriList = uris.subList(0, uris.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The request shows the system's own confirmation; nothing is deleted until the user
            // accepts it there.
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_DELETE_FILES, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed requests do nothing, leaving the selection and screen as they were.
        if (requestCode == REQUEST_CODE_DELETE_FILES && resultCode == Activity.RESULT_OK) {
            try {
                // The library is told which ids went away before the list is left.
                playbackService.removeSongsFromLibrary(deleteIds);
                deleteIds.clear();

                returnToAlbumSongs();

                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
            }
        }
    }

    public void createPlaylistWithSelection() {
        try {
            // Inflated with the inflater from onCreate; the dialog reads the name field when OK is
            // pressed.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectAlbumSongs.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Whitespace-only names trim to empty and are refused with a toast; the dialog
                    // closes either way.
                    String inputText = editText.getText().toString().trim();
                    if (inputText.isEmpty() == false) {
                        playbackService.createPlaylistWithSongs(selectedIds, inputText);
                        returnToAlbumSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    p1.cancel();
                }
            });
            builder.show();
        } catch(Exception e) {
        }
    }

	/**
	 * Walks the loaded songs and keeps only ids that are still selected, in list order. Ids not in
	 * the current list are dropped, and each list row contributes at most one entry. If the song
	 * list is null, the exception is caught and the selection stays unchanged.
	 */
	public void updateSelectionFromSongs() {
		try {
			ArrayList<Long> tmp = new ArrayList<>();
			long id;
			for (int x=0; x<songismen.size(); x++) {
				id = songismen.get(x).getId();
				if (isSelected(id) == true)
					tmp.add(id);
			}

			selectedIds.clear();
			selectedIds.addAll(tmp);
		} catch(Exception e) {
		}
	}

    /**
     * A linear search through the selection, so updateSelectionFromSongs costs songs times
     * selected comparisons.
     */
    public boolean isSelected(long id) {
        if (selectedIds.contains(id) == true)
            return true;
        return false;
    }

	public void confirmDeleteSelected() {
		try {
			if (selectedIds.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectAlbumSongs.this);
				builder.setTitle(getResources().getString(R.string.delete_songs));
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes first; deleteSongs then shows its own waiting dialog
						// and receives the live selectedIds list.
						dialog.cancel();
						deleteSongs(selectedIds);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
		}
	}

    public void deleteSongs(ArrayList<Long> ids) {
        // This waiting dialog cannot be cancelled; it stays up until the background deletion posts
        // its result.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectAlbumSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        // names and uris are built in step with ids, so index x refers to the same song in all
        // three lists.
        for (int x=0; x<ids.size(); x++) {
            names.add(playbackService.findSongById(ids.get(x)).getTitle());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(x)));
        }

        // Created on the main thread, so posts from the worker thread run where the dialog and
        // toasts may be touched.
        Handler handler = new Handler();

        new BatchDeleteThread(ActivityMultiSelectAlbumSongs.this, ids, uris, names, "null") {
			@Override
			public void run() {
				int index = 0;
                int count = 0;
                ArrayList<Long> deletedIds = new ArrayList<>();
                // Each URI is deleted on its own; a thrown exception counts as a failure and the
                // loop continues. For example, 5 songs with 2 refused give index 5, count 2 and 3
                // ids in deletedIds.
                for (int x=0; x<names.size(); x++) {
                    index++;
                    try {
                        context.getContentResolver().delete(uris.get(x), null, null);
                        deletedIds.add(ids.get(x));
                    } catch(Exception e) {
                        count++;
                    }
                }

				handler.post(new IdListTask(index, count, deletedIds) {
					@Override
					public void run() {
						// Only ids that were actually deleted are removed from the library, after
						// the dialog closes and the toast shows.
						dialog.cancel();
						
						String msg;
						if (failures == 0)
							msg = getApplicationContext().getString(R.string.deleted_successfully);
						else
							msg = String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        playbackService.removeSongsFromLibrary(deletedIds);
                        returnToAlbumSongs();
					}
				});
			}
		}.start();
	}

    /**
     * Compares against the id the refresh timer last stored.
     */
    public boolean isCurrentSong(long id) {
        if (id == currentSongId)
            return true;
        return false;
    }

	/**
	 * A call while allSelected is true clears the selection and leaves the screen; otherwise every
	 * loaded song is checked in list order and the rows are redrawn.
	 */
	public void toggleSelectAll() {
		try {
			if (allSelected == true) { // unselect all
                selectedIds.clear();
                allSelected = false;
                returnToAlbumSongs();
			} else { // select all
				selectedIds.clear();
				for (int x=0; x<songismen.size(); x++) {
					selectedIds.add(songismen.get(x).getId());
				}

				allSelected = true;
				songismenadapter.notifyDataSetChanged();
			}
            
            // After select all, this leaves the list unchanged, since it is already in list order.
            updateSelectionFromSongs();
			tvSelectedSongs.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
		} catch(Exception e) {
		}
	}

    public void loadSongs() {
        try {
            // The old adapter's scroll state is captured before the adapter is replaced.
            state = songListView.onSaveInstanceState();
        } catch(Exception e) {
        }
        
        try {
            // A failed lookup leaves an empty list, so the adapter below shows no rows rather than
            // the previous songs.
            songismen = new ArrayList<>();
            songismen.addAll(playbackService.getAlbumSongs(albumName, artistName));
        } catch(Exception e) {
        }

        try {
            songismenadapter = new MultiSelectAlbumSongAdapter(this, songismen);
            songListView.setAdapter(songismenadapter);
        } catch(Exception e) {
        }
        
        try {
            songListView.onRestoreInstanceState(state);
        } catch(Exception e) {
        }
    }

    // these functions handle the scroll position (and the selected item)
    // they save and restore scroll positions between transitions to and from other activities

    public void returnToAlbumSongs() {
        try {
            // tmp1 is the first visible row and tmp2 is its top pixel offset; for example, row 12
            // scrolled 40 px up gives 12 and -40, the same pair restoreScrollPosition reads.
            int tmp1 = songListView.getFirstVisiblePosition();
            // With no visible row, getChildAt(0) is null; the catch then skips the intent, and
            // only finish runs.
            int tmp2 = songListView.getChildAt(0).getTop();
            
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                // Marks where the user came from; album name, artist and id are passed back
                // unchanged.
                intent.putExtra("intent_extra", "multiselect_album_songs");
                intent.putExtra("album_name", albumName);
                intent.putExtra("artist_name", artistName);
                intent.putExtra("album_id", albumId);
                // REORDER_TO_FRONT brings an existing album screen forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch(Exception e) {
            }
            
            startActivity(intent);
        } catch(Exception e) {
        }

        // Always finishes, whether or not the intent was started.
        finish();
    }

    public void restoreScrollPosition() {
        try {
            // All three extras are removed once read, so a later resume does not scroll or select
            // again.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            long tmp3 = getIntent().getLongExtra("tmp3", -1);

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // Scrolls only when both values came with the intent, because -1 is also a valid pixel
            // offset for tmp2.
            if (tmp1 != -1 && hasTmp2)
                songListView.setSelectionFromTop(tmp1, tmp2);

            // tmp3 is a song id to preselect; it is added once if not already present, and the
            // header count is refreshed.
            if (tmp3 != -1) {
                if (!isSelected(tmp3)) {
                    selectedIds.add(tmp3);
                }
                songismenadapter.notifyDataSetChanged();
                tvSelectedSongs.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            }
        } catch(Exception e) {
        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch(Exception e) {
            }
            
            startActivity(intent);
        } catch(Exception e) {
        }
    }

    public void applyTheme() {
        try {
            // Read on each call, so changes saved elsewhere are seen.
            theme = preferences.getInt("theme", 0);

            applyWindowTheme(ActivityMultiSelectAlbumSongs.this);

            // 1 and 2 are the night mode values passed to the delegate
            if (theme == 1)
                AppCompatDelegate.setDefaultNightMode(1);
            else
                AppCompatDelegate.setDefaultNightMode(2);

            // A change since the last applied value rebuilds the activity with the new theme.
            if (currentTheme != theme) {
                currentTheme = theme;
                recreate();
            }
        } catch(Exception e) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int resId = -1;
            // Values 0 and 1 index wallpapers directly, -1 loads the custom wallpaper for the
            // current orientation, and any other value uses the first drawable; for example, theme
            // 5 gets z_bk_1.
            if (theme >= 0 && theme < wallpapers.length) {
                resId = wallpapers[theme];
                window.setBackgroundDrawableResource(resId);
            } else if (theme == -1) {
                Bitmap wallpaper = AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation);
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), wallpaper));
            } else {
                resId = wallpapers[0];
                window.setBackgroundDrawableResource(resId);
            }
        } catch(Exception e) {
        }
    }
}
