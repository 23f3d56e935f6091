/*
 * Shows the albums of one genre in a grid, where the user picks several albums and then plays,
 * queues, shares, deletes or adds to a playlist every song of the picked albums. The activity
 * binds to MainService in onResume. Once connected, it reads the genre name from the launching
 * intent, groups that genre's songs into Album objects for the grid, and applies any scroll
 * position or preselected album passed as extras. selectedAlbums and selectedIds are shared state:
 * each album click or select-all changes both, and every action reads its song ids from
 * selectedIds. A 200 ms timer mirrors the service's play state and current song into the bottom
 * bar, and most actions end in openGenreSongs, which reopens the genre song list and finishes this
 * screen.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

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
 * Receives listener callbacks once onServiceConnected registers it with the service;
 * onVisibilityChanged reloads the grid and onSelectionChanged closes the screen.
 */
public class ActivityMultiSelectGenreAlbums extends LocaleActivity implements VisibilityListener , SelectionListener {


    /*    / *****************************************************************
    / TOKENS
    /     ****************************************************************/

    private static final int REQUEST_CODE_DELETE_PLAYLIST = 1236;


    /*    / *****************************************************************
    / CLASS VARIABLES
    /     ****************************************************************/

    MainService mainService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onDestroy; onResume uses
     * it to decide whether restoreFromIntent can run now or must wait for the connection.
     */
    boolean serviceBound = false;
    /**
     * Holds the result of bindService, so a failed bind is retried on the next onResume and
     * onDestroy unbinds only a bind that succeeded.
     */
    boolean bindRequested = false;
    Intent serviceIntent;
    /**
     * Set by toggleSelectAll; the next toggle clears the whole selection instead of selecting
     * everything again.
     */
    boolean allSelected = false;
    SharedPreferences prefs;
    Timer timer;
    Handler handler;
    TimerTask timerTimerTaskHolder;
    GridView gridView;
    /**
     * Built by loadAlbums from the genre's songs and sorted by title; it backs the grid and is the
     * list findAlbum searches.
     */
    ArrayList<Album> albums;
    /**
     * Kept in step with selectedIds: each album here contributes all of its song ids there, added
     * by addAlbumToSelection and removed by removeAlbumFromSelection.
     */
    ArrayList<Album> selectedAlbums;
    ArrayList<Long> selectedIds;
    ArrayList<Song> genreSongs;
    MultiSelectAlbumAdapter adapter;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    ImageView playPauseButton;
    /**
     * Last play state seen by the timer task; the button icon is swapped only when the service's
     * state differs from this.
     */
    boolean playing = false;
    /**
     * Starts at -1, so the first tick that reads a different id from the service fills in title,
     * artist and art.
     */
    long lastSongId = -1;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;
    /**
     * Grid scroll state saved before loadAlbums replaces the adapter and restored afterwards, so a
     * reload keeps the user's place.
     */
    Parcelable gridState;
    /**
     * Theme index read from preferences; 0 and 1 pick entries of backgroundDrawables, and -1
     * selects a custom wallpaper in applyWindowTheme.
     */
    int theme15 = 0;
    /**
     * Theme this activity was last drawn with; applyTheme recreates the activity when the stored
     * theme differs from it.
     */
    int previousTheme=0;
    /**
     * Read from the launching intent in onServiceConnected, passed to getGenreSongs and sent back
     * to ActivityGenreSongs.
     */
    String genreName="";

    /**
     * Snapshot of selectedIds taken when the system delete request starts, so onActivityResult
     * removes exactly the ids that were sent in that request.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Window backgrounds indexed by theme15; applyWindowTheme falls back to the first entry for
     * any index outside this array other than -1.
     */
    int[] backgroundDrawables={R.drawable.z_bk_1, R.drawable.z_bk_2};

    /*    / *****************************************************************
    / ACTIVITY LIFECYCLE
    /     ****************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_genre_albums);
        LinearLayout root = (LinearLayout) this.findViewById(R.id.root);
        LinearLayout header = (LinearLayout) this.findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) this.findViewById(R.id.bottom);
        headerText=(TextView)this.findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        // The grid is inflated on its own instead of being found in the layout, because it is
        // handed to the ViewPager adapter as the single page's view.
        gridView = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager=(ViewPager)this.findViewById(R.id.viewpager);
        String name1=this.getString(R.string.albums);
        // One page, titled with the albums string and holding the grid.
        pagerAdapter=new ViewPagerAdapter(1,new String[]{name1},new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // If reading preferences fails, theme15 and previousTheme stay at 0.
            prefs=getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme15 = prefs.getInt("theme", 0);
            previousTheme=theme15;
        }catch(Exception ddd){}
        try {

            selectedIds = new ArrayList<Long>();
            selectedAlbums = new ArrayList<Album>();
        } catch (Exception ex) {
        }

        albumArtView = (ImageView)this.findViewById(R.id.album_art);
        songNameView = (TextView)this.findViewById(R.id.song_name);
        artistNameView = (TextView)this.findViewById(R.id.artist_name);
        playPauseButton = (ImageView)this.findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        // Each tick is posted to the main thread through handler, because Timer runs tasks on its
        // own thread and views may only be touched from the main thread. Until the service is
        // bound, mainService is null, so the calls throw and the catch blocks skip that tick.
        timerTimerTaskHolder = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {


                        try {
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // Title, artist and album art are refreshed once per change of the
                            // current song id, not on every tick.
                            if (lastSongId != mainService.getCurrentSongId()) {
                                lastSongId = mainService.getCurrentSongId();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());

                                // Album art is read from the media store's albumart table, keyed
                                // by the current album id. inSampleSize 2 decodes at half width
                                // and half height, which is a quarter of the pixels.
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                Bitmap bitmap = null;
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                InputStream in = null;
                                try {
                                    in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    in = null;
                                } catch (Exception e) {
                                    // A failure to open or decode the stream leaves bitmap null,
                                    // and the default art is then shown.
                                    bitmap = null;
                                }
                                if (bitmap == null) {
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtView.setImageBitmap(bitmap);
                                }


                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }

                    }
                });
            }
        };
        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTimerTaskHolder, 100, 200);
    }


    @Override
    public void onBackPressed() {
        // Back returns to the genre song list with the grid's scroll position, instead of the
        // default finish.
        this.openGenreSongs();
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding so the service stops calling into this
            // activity; the timer is then cancelled so no more ticks are posted.
            if (serviceBound) {
                mainService.removePlaybackListener(this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ex) {
        }
        try {
            timer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        try {
            // Replacing the stored intent lets the next restoreFromIntent, called from onResume
            // when bound, read the new extras.
            setIntent(intent);
        } catch (Exception ex) {
        }

        super.onNewIntent(intent);
    }



    /*    / *****************************************************************
    / ACTIVITY LIFECYCLE METHODS
    /     ****************************************************************/

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        try {
            if (!bindRequested) {
                // The service is started as a foreground service before binding, so it stays
                // started after this activity unbinds; BIND_AUTO_CREATE creates it if needed.
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);

                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }

        // Runs on every resume, so a theme changed on another screen takes effect here, possibly
        // by recreating the activity.
        applyTheme();

        // On the first resume the connection is not up yet, so onServiceConnected calls
        // restoreFromIntent instead.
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



    /*    / *****************************************************************
    / LISTENERS
    /     ****************************************************************/

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Rebuilds the album list and a new adapter each time, keeping the scroll position through
        // gridState.
        loadAlbums();
    }

    @Override
    public void onSelectionChanged(boolean visible) {
        // Any selection callback closes this screen without returning to the genre song list.
        finish();
    }



    /*    / *****************************************************************
    / UTILS
    /     ****************************************************************/

    private void requestSystemDelete() {

        // Copied so that onActivityResult works on the ids sent in this request.
        pendingDeleteIds=new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < this.selectedIds.size(); ++i) {
            // Each selected song id becomes a content URI under the external audio collection,
            // because the system delete request works on URIs.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
            uris.add(uri);
        }

        List<Uri> uriList = uris.subList(0, uris.size());

        // createDeleteRequest exists only from Android 11 (API 30). The user confirms in a system
        // dialog, and the outcome arrives in onActivityResult with REQUEST_CODE_DELETE_PLAYLIST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent editPendingIntent = MediaStore.createDeleteRequest(this.getContentResolver(), uriList);

            try {
                startIntentSenderForResult (editPendingIntent.getIntentSender (), REQUEST_CODE_DELETE_PLAYLIST, null, 0, 0, 0);
            }
            catch (Exception ex) {}
        }



    }



    /*    / *****************************************************************
    / UI BUTTON METHODS
    /     ****************************************************************/

    public void openAlbumMenu(View view) {
        // The menu button sits three levels below the grid row whose tag holds the SongViewHolder,
        // so the row is reached by climbing parents. A layout change to this nesting breaks the
        // lookup.
        View selector = (View) view.getParent().getParent().getParent();
        this.albumClicked(selector);
    }

    public void playSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                // Copies selectedIds into a primitive array in selection order: albums in grid
                // order after refreshSelection, and each album's songs in the order getAlbumSongs
                // returns them.
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); ++i) {
                    ids[i] = selectedIds.get(i).longValue();
                }


                // The first id starts playing, then the whole array becomes the queue, marked with
                // the albums type, an empty title and as not modified.
                mainService.playSong(ids[0]);
                mainService.resetQueue2(ids);
                mainService.setQueueTitle("");
                mainService.setQueueType(this.getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);

                this.openGenreSongs();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void playSelectedItemsNext(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); ++i) {
                    ids[i] = selectedIds.get(i).longValue();
                }

                // Hands the ids to the service's queue-next call and returns to the genre list;
                // unlike playSelectedItems, no playback call is made here.
                mainService.addToQueueNext(ids);
                this.openGenreSongs();
            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); ++i) {
                    ids[i] = selectedIds.get(i).longValue();
                }

                // Same flow as playSelectedItemsNext, but through addToQueueLast.
                mainService.addToQueueLast(ids);
                this.openGenreSongs();
            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                // Android 11 and later use the system delete request; older versions show this
                // screen's own confirmation and delete directly. The two conditions are
                // complementary, so exactly one branch runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestSystemDelete();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    showDeleteConfirmDialog();
                }
            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu popup = new PopupMenu(this, view);
                //Inflating the Popup using xml file
                this.getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    // Each playlist becomes a menu item in group 1, whose id is its index in
                    // getPlaylists and whose order is index + 1. addToPlaylist later uses that id
                    // as the index; for example, the third playlist gets id 2 and order 3.
                    for (int i = 0; i < mainService.getPlaylists().size(); ++i) {
                        popup.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                    }
                } catch (Exception ex) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // make_playlist comes from the inflated menu XML; any other item id is
                            // taken as a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception ex) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void shareSelectedItems(View view) {

        try {
            if (selectedAlbums.size() > 0) {
                // The genre list is opened and this screen finished first; the share chooser is
                // then started on top.
                this.openGenreSongs();

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < this.selectedIds.size(); ++i) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
                    uris.add(uri);
                }


                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);


                sharingIntent.setType("audio/*");
                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


                this.startActivity(Intent.createChooser(sharingIntent, this.getResources().getString(R.string.share_songs)));

            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void albumClicked(View v) {
        try {
            // The clicked row's SongViewHolder tag supplies the album and artist names used for
            // every lookup below.
            String albumName = ((SongViewHolder) v.getTag()).albumName;
            String artistName = ((SongViewHolder) v.getTag()).artistName;


            // Toggles the album and updates the row's background and check mark at once, without
            // waiting for the adapter to redraw.
            if (this.isAlbumSelected(albumName, artistName)) {
                this.removeAlbumFromSelection(albumName, artistName);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
                ((ImageView) v.findViewById(R.id.check_box_img)).setVisibility(View.GONE);
            } else {
                this.addAlbumToSelection(albumName, artistName);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
                ((ImageView) v.findViewById(R.id.check_box_img)).setVisibility(View.VISIBLE);
            }
            // Rebuilds both selection lists in grid order after the toggle.
            this.refreshSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            // Deselecting the last album leaves multi-select and returns to the genre list.
            if (this.selectedAlbums.size() == 0) {
                this.openGenreSongs();
            }
        } catch (Exception ex) {
        }
    }

    public void addToPlaylist(int playlistId) {
        try {
            // playlistId is a position in getPlaylists, not a stored id; the playlist is addressed
            // by its name when the songs are added.
            mainService.addSongsToPlaylist(mainService.getPlaylists().get(playlistId).getName(), selectedIds);
            this.openGenreSongs();
        } catch (Exception ex) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LinearLayout editTextCont = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) editTextCont.findViewById(R.id.edit_text);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setView(editTextCont);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The name is trimmed, so a name of only spaces counts as empty and just shows
                    // a toast; the dialog closes in both cases.
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        mainService.createPlaylistWithSongs(selectedIds, name);
                        openGenreSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (final Exception ex) {
        }
    }

    public void showDeleteConfirmDialog() {
        try {
            if (this.selectedIds.size() > 0) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));


                // Confirming passes the live selectedIds list to deleteSongs, which builds its
                // URIs from it right away.
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteSongs(selectedIds);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


                builder.show();


            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception ex) {
        }
    }

    public void deleteSongs(ArrayList<Long> listIds2) {

        // A non-cancelable waiting dialog stays up until the background thread posts its result.
        LinearLayout editTextCont = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setView(editTextCont);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();


        final ArrayList<Long> listIds = listIds2;

        final ArrayList<String> image_paths = new ArrayList<>();
        final ArrayList<Uri> paths = new ArrayList<>();
        // For each id, the song's file path from the service and its content URI are added at the
        // same index, so listIds, paths and image_paths line up.
        for (int i = 0; i < listIds.size(); ++i) {
            image_paths.add(mainService.findSongById(listIds.get(i)).getPath());
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, listIds.get(i));
            paths.add(uri);

        }

        // Created on the calling thread, which is the main thread when reached from the dialog
        // button, so the posted result runs there and can touch views.
        final android.os.Handler uiHandler = new android.os.Handler();

        BatchDeleteThread thread = new BatchDeleteThread(
                this,
                listIds,
                paths,
                image_paths,
                "null") {

            // Deletes each URI through the content resolver on this thread; an id counts as
            // deleted only when delete does not throw. Example: with three songs where the second
            // throws, counter ends at 3, errorCounter at 1, and two ids are in
            // successfullDeletedIds.
            public void run() {
                final ArrayList<Long> successfullDeletedIds = new ArrayList<>();
                int counter = 0;
                int errorCounter = 0;
                for (int i = 0; i < image_paths.size(); ++i) {
                    counter++;


                    try {
                        context.getContentResolver().delete(paths.get(i), null, null);
                        successfullDeletedIds.add(listIds.get(i));
                    } catch (Exception ex) {
                        errorCounter++;
                    }

                }


                // errorCounter is copied into a final local because the posted anonymous task
                // reads it.
                final int index = errorCounter;
                uiHandler.post(

                        new IdListTask(counter,errorCounter,successfullDeletedIds) {
                            @Override
                            public void run() {
                                dialog.cancel();
                                // Any failure shows the failed count. Only songs deleted without
                                // an exception are removed from the library before returning to
                                // the genre list.
                                if(index!=0) {
                                    Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(),getString(R.string.delete_failed_for_this_many_files_permission_denied),index), Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                }

                                mainService.removeSongsFromLibrary(successfullDeletedIds);
                                openGenreSongs();


                            }
                        }
                );


            }
        };
        thread.start();
    }

    public void bottomClicked(View v) {
        // Tapping the bottom bar opens the full player without finishing this screen.
        this.openPlayer();
    }

    public void playPauseButtonClicked(View v) {
        try {
            // Uses the play state last mirrored by the timer task rather than asking the service.
            if (playing) {
                mainService.pausePlayback();
            } else {
                mainService.resumePlayback();
            }
        } catch (Exception ex) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            mainService.playNextTrack();
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            mainService.skipToPrevious();
        } catch (Exception ex) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {

            if (selectedAlbums.size() > 0) {



                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); ++i) {
                    ids[i] = selectedIds.get(i).longValue();
                }
                Random rnd = new Random();
                // nextInt(size) yields an index from 0 to size - 1, so with five ids any of the
                // five may start; the queue itself keeps selection order.
                long id = selectedIds.get(rnd.nextInt(selectedIds.size())).longValue();
                mainService.playSong(id);
                mainService.resetQueue2(ids);
                mainService.setQueueTitle("");
                mainService.setQueueType(this.getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);

                mainService.setRepeatMode(3);


                this.openGenreSongs();
            } else {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }



    /*    / *****************************************************************
    / DATA MANIPULATION METHODS
    /     ****************************************************************/

    public void applyTheme() {
        try {
            // Re-read on each resume, so a change made on another screen is seen here.
            this.theme15 = prefs.getInt("theme", 0);
            applyWindowTheme(this);
            // Theme 1 forces light mode; every other value, including 0 and -1, forces night mode.
            if(theme15==1){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // recreate runs only when the theme changed since this activity last applied it, so it
            // does not run on every resume. Example: previousTheme 0 and stored theme 1 recreate
            // once; the new instance reads 1 in onCreate and does not recreate again.
            if(previousTheme!=theme15){
                previousTheme=theme15;
                recreate();
            }
        } catch (Exception ex) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Status and navigation bar colors come from resources and do not depend on theme15.
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));


            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Example: theme15 1 uses the second background, -1 loads the custom wallpaper for the
            // current orientation, and 5 or -2 fall back to the first background.
            if(theme15>=0 && theme15<backgroundDrawables.length) {
                window.setBackgroundDrawableResource(backgroundDrawables[theme15]);
            }else if(theme15==-1){
                Drawable d = (Drawable) new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext() , getResources().getConfiguration().orientation));
                window.setBackgroundDrawable(d);
            }else{
                window.setBackgroundDrawableResource(backgroundDrawables[0]);
            }
        } catch (Exception ex) {
        }
    }

    public void backButtonClicked(View v) {
        this.openGenreSongs();
    }

    public void addAlbumToSelection(String albumName, String artistName) {
        // Appends the album and every song id the service returns for it, with no duplicate check.
        // Callers therefore check isAlbumSelected first or clear both lists before adding.
        this.selectedAlbums.add(findAlbum(albumName, artistName));
        this.selectedIds.addAll(mainService.toSongIds(mainService.getAlbumSongs(albumName, artistName)));
    }

    public void removeAlbumFromSelection(String albumName, String artistName) {
        this.selectedAlbums.remove(findAlbum(albumName, artistName));
        // removeAll drops every occurrence of those song ids from selectedIds.
        this.selectedIds.removeAll(mainService.toSongIds(mainService.getAlbumSongs(albumName, artistName)));
    }

    public Album findAlbum(String albumName, String artistName) {
        // Returns the first album whose title equals albumName, ignoring case, or null when
        // nothing matches. artistName is accepted, but the comparison is on title alone.
        for (int i = 0; i < albums.size(); ++i) {
            if (albums.get(i).getTitle().equalsIgnoreCase(albumName)) {
                return albums.get(i);
            }
        }
        return null;
    }

    public Album findSelectedAlbum(String albumName, String artistName) {
        // Same title match as findAlbum, over the selected albums only.
        for (int i = 0; i < selectedAlbums.size(); ++i) {
            if (selectedAlbums.get(i).getTitle().equalsIgnoreCase(albumName)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    public boolean isAlbumSelected(String albumName, String artistName) {
        if (this.findSelectedAlbum(albumName, artistName) != null) {
            return true;
        } else {
            return false;
        }
    }

    public void refreshSelection(){
        try {
            ArrayList<Album> albumsF = new ArrayList<>();
            // Keeps only the selected albums still present in albums, in grid order, then re-adds
            // each one so selectedIds is recomputed from the service. Example: selecting C then A
            // yields selectedAlbums [A, C], with A's song ids before C's.
            for (int i = 0; i < albums.size(); ++i) {
                if (this.findSelectedAlbum(albums.get(i).getTitle(), albums.get(i).getArtist()) != null) {
                    albumsF.add(albums.get(i));
                }
            }
            this.selectedAlbums.clear();
            this.selectedIds.clear();
            for (int i = 0; i < albumsF.size(); ++i) {
                this.addAlbumToSelection(albumsF.get(i).getTitle(), albumsF.get(i).getArtist());
            }
        }catch(Exception ex){

        }
    }

    public void loadAlbums() {

        try {
            gridState = gridView.onSaveInstanceState();
        }catch(Exception ddd){}

        try {
            genreSongs = new ArrayList<>();

            // If the service is not bound, the call throws and genreSongs stays empty, which gives
            // an empty grid.
            genreSongs.addAll(mainService.getGenreSongs(genreName));
        }catch(Exception dddd){}

        try {
            //create albums
            albums = new ArrayList<Album>();
            // Songs are grouped by album title through findAlbum, and a new Album takes its album
            // id, title and artist from the first song with that title. Example: songs with album
            // titles abc, ABC and Def make two albums: abc with two tracks and Def with one.
            for (int i = 0; i < genreSongs.size(); ++i) {
                if (this.findAlbum(genreSongs.get(i).getAlbum(), genreSongs.get(i).getArtist()) != null) {
                    this.findAlbum(genreSongs.get(i).getAlbum(), genreSongs.get(i).getArtist()).addTrack(genreSongs.get(i));
                } else {
                    Album album = new Album(genreSongs.get(i).getAlbumId(), genreSongs.get(i).getAlbum(), genreSongs.get(i).getArtist());
                    album.addTrack(genreSongs.get(i));
                    albums.add(album);
                }
            }

            //sort albums
            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album obj1, Album obj2) {
                    // Titles are compared upper-cased so letter case does not affect order; abc
                    // sorts before Def.
                    return obj1.getTitle().toUpperCase().compareTo(obj2.getTitle().toUpperCase());
                }
            });
        }catch(Exception dddd){}
        //update grid view
        try {
            // A new adapter is built over the new list on each load.
            adapter = new MultiSelectAlbumAdapter(this, albums);
            gridView.setAdapter(adapter);
        } catch (Exception ex) {
        }

        try {
            gridView.onRestoreInstanceState(gridState);
        }catch(Exception ddd){}

    }

    public void restoreFromIntent(){
        try {

            // tmp1 is used as a grid position, and tmp3 and tmp4 are used as album and artist
            // names; tmp2 matters only by being present.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");

            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");


            // Extras are removed once read, so later onResume calls do not scroll or preselect
            // again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");

            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");


            // Scrolls only when a position other than -1 arrives together with a tmp2 key; tmp2's
            // value is not used here.
            if (tmp1 != -1 && hasTmp2) {
                //restore view position
                gridView.setSelection(tmp1);
            }

            if (!(tmp3 == null || tmp4 == null)) {//preselect the album passed in the intent
                // Checked first so that a repeated restore does not add the album's song ids a
                // second time.
                if (!this.isAlbumSelected(tmp3, tmp4)) {
                    this.addAlbumToSelection(tmp3,tmp4);
                }
                adapter.notifyDataSetChanged();

                //update the selected count
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        }catch(Exception ddd){}
    }

    public void toggleSelectAll(){
        try {
            // A second toggle empties the selection and leaves for the genre list, just as
            // albumClicked does when the count reaches zero.
            if (allSelected) {
                this.selectedAlbums.clear();
                this.selectedIds.clear();
                allSelected = false;
                this.openGenreSongs();
            } else {
                this.selectedAlbums.clear();
                this.selectedIds.clear();
                // Every album is added, then refreshSelection rebuilds both lists in grid order.
                for (int i = 0; i < albums.size(); ++i) {
                    this.addAlbumToSelection(albums.get(i).getTitle(), albums.get(i).getArtist());
                }
                this.refreshSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        }catch(Exception ddd){}
    }

    public void menuButtonClicked(View v) {
        try {
            // The menu button view is kept as the anchor for the playlist chooser popup; the other
            // actions ignore their view argument and receive null.
            final View temPopup = v;

            PopupMenu popup = new PopupMenu(this, v);
            //Inflating the Popup using xml file
            this.getMenuInflater().inflate(R.menu.menu_multi_select_albums, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            ActivityMultiSelectGenreAlbums.this.toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            ActivityMultiSelectGenreAlbums.this.playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            ActivityMultiSelectGenreAlbums.this.playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            ActivityMultiSelectGenreAlbums.this.addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            ActivityMultiSelectGenreAlbums.this.openPlaylistChooserSelectedItems(temPopup);
                        } else if (item.getItemId() == R.id.share_selected) {
                            ActivityMultiSelectGenreAlbums.this.shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            ActivityMultiSelectGenreAlbums.this.checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception ex) {
                    }

                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // REORDER_TO_FRONT brings an existing queue activity forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception ddd){}
            startActivity(intent);
        } catch (Exception ex) {
        }
    }



    /*    / *****************************************************************
    / ACTIVITY LAUNCHERS
    /     ****************************************************************/

    public void openGenreSongs() {
        try {
            // Saves the first visible position and that row's top offset as tmp1 and tmp2 for the
            // genre list. With no child rows, getChildAt(0) returns null, the exception is caught
            // and no intent starts, yet finish still runs.
            int tmp11 = gridView.getFirstVisiblePosition();
            int tmp22 = gridView.getChildAt(0).getTop();


            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            try {
                intent.putExtra("tmp1", tmp11);
                intent.putExtra("tmp2", tmp22);
                intent.putExtra("intent_extra", "multiselect_genre_albums");
                intent.putExtra("genre_name", genreName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ddd) {
            }


            startActivity(intent);
        }catch(Exception ddd){}
        // Runs on every path, so each action that ends here closes multi-select.
        this.finish();
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ddd) {
            }


            startActivity(intent);
        } catch (Exception ex) {
        }
    }


    /*    / *****************************************************************
    / SERVICE CONNECTION
    /     ****************************************************************/

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The binder is the service's local binder, so the service object is used
                // directly.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
                serviceBound = true;
                // Registers this activity as a playback listener; onDestroy removes it.
                mainService.addPlaybackListener(ActivityMultiSelectGenreAlbums.this);
            } catch (Exception ex) {
            }

            try {
                // genre_name must be read before loadAlbums, which queries songs by it, and
                // loadAlbums must run before restoreFromIntent, which scrolls the grid and
                // notifies the adapter.
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception ex) {
            }

            loadAlbums();


            restoreFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; mainService keeps its last reference.
            serviceBound = false;
        }
    };



    /*    / *****************************************************************
    / ACTIVITY RESULT
    /     ****************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed system delete for this request code changes anything; on cancel,
        // pendingDeleteIds is left as it is and nothing else happens.
        if(requestCode==REQUEST_CODE_DELETE_PLAYLIST){
            if(resultCode==Activity.RESULT_OK){
                // The system has already deleted the files, so only the service's library is
                // updated before returning to the genre list with a success toast.
                try{ mainService.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    this.openGenreSongs();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                }catch(Exception dddd){}

            }

        }
    }

}
