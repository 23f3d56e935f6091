/*
 * Lets the user pick several genres from the music library and run one action on every song in
 * them: play, shuffle, add to the queue, add to a playlist, share or delete. The genre list is
 * built from the bound player service's songs, grouped by genre name. The selection is kept as two
 * parallel lists: the chosen Genre objects and the ids of their songs, kept in step by
 * selectGenre, deselectGenre and rebuildSelection. The service is bound in onResume, and once it
 * connects, loadGenres and restoreSelection fill the screen. A timer refreshes the mini player
 * every 200 ms. Most actions end in returnToMain, which hands the list's scroll position to the
 * main screen and finishes.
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

import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

public class ActivityMultiSelectGenres extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Inflated rather than found in the layout, and handed to the view pager as its only page; its
     * scroll position is saved around reloads and passed to the main screen.
     */
    ListView genreListView;
    GenreMultiSelectAdapter genreAdapter;
    SharedPreferences settings;

    /**
     * Playable songs copied from the service and sorted in loadGenres; they are the only source
     * the genre list is grouped from.
     */
    ArrayList<Song> songs;
    /**
     * Genres built from the songs, one per genre name, compared without regard to case; selection
     * lookups search this list.
     */
    ArrayList<Genre> genres;

    /**
     * Holds Genre objects taken from genres, so a genre that loadGenres no longer produces is
     * dropped the next time rebuildSelection runs.
     */
    ArrayList<Genre> selectedGenres;
    /**
     * The ids of every song in every selected genre, appended genre by genre; this is the list all
     * batch actions act on.
     */
    ArrayList<Long> selectedSongIds;

    // ids waiting for the system delete confirmation
    ArrayList<Long> pendingDeleteIds;

    LayoutInflater inflater;

    Intent serviceIntent;
    MainService playerService;
    /**
     * Set only once onServiceConnected has run; onResume checks it before restoring the selection.
     */
    boolean serviceBound = false;
    /**
     * Holds bindService's return value, so onResume binds only once and onDestroy unbinds only if
     * a bind was accepted.
     */
    boolean bindRequested = false;

    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;

    TextView headerText;

    /**
     * Flipped by toggleSelectAll; no other method resets it.
     */
    boolean allSelected = false;

    //player ui
    ImageView playPauseButton, albumArtView;
    TextView songNameView, artistNameView;
    /**
     * Last state seen by the refresh task, so the play/pause icon changes only when the service's
     * state differs.
     */
    boolean isPlaying = false;
    /**
     * Starts at -1 so the first refresh that sees a current song id other than -1 fills in the
     * title, artist and art.
     */
    long currentSongId = -1;
    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    /**
     * Theme read from the "theme" setting; applyWindowTheme uses it to pick the window background.
     */
    int themeMode = 0;
    /**
     * The theme the activity was last drawn with; applyTheme recreates the activity when themeMode
     * no longer matches it.
     */
    int lastTheme = 0;

    /**
     * Indexed by themeMode: 0 and 1 pick a drawable, -1 uses the custom wallpaper, and any other
     * value falls back to index 0.
     */
    int[] backgroundResIds = {R.drawable.z_bk_1,R.drawable.z_bk_2};

    /**
     * Scroll state of the genre list, saved before the adapter is replaced and restored after.
     */
    Parcelable listState;









    /**
     * Used on newer Android versions, where the system shows its own confirmation and deletes the
     * files itself. The ids are copied into pendingDeleteIds first because the answer arrives
     * later in onActivityResult, and the library is updated from that copy. Request code 1236 is
     * what onActivityResult matches. If launching the request throws, the exception is swallowed
     * and nothing else happens.
     */
    private void requestDeleteAccess(){
        pendingDeleteIds=new ArrayList<>();
        pendingDeleteIds.addAll(selectedSongIds);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedSongIds.size(); i++)
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
        List<Uri> mUriList = uris.subList(0, uris.size());
        // createDeleteRequest exists only from Android R, which is also the only case in which
        // checkAndDeleteSelectedItems calls this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), mUriList);
            try {
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {

            }
        }
    }












    /**
     * When everything is selected, clears both lists and leaves the screen. Otherwise it clears
     * both lists, selects each genre by name, then lets rebuildSelection re-derive the lists in
     * genre-list order. The header shows the count of selected genres, for example 7 when there
     * are seven genres.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedGenres.clear();
                selectedSongIds.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedGenres.clear();
                selectedSongIds.clear();
                for (int i = 0; i < genres.size(); i++) selectGenre(genres.get(i).getName());
                rebuildSelection();
                allSelected = true;
                genreAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
        } catch (Exception e) {
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a second
     * one.
     */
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

    /**
     * Paints the system bars and sets the window background from themeMode. For example, 1 picks
     * the second drawable. -1 decodes the custom wallpaper for the current orientation and returns
     * before a drawable resource is set. An out-of-range value such as 5 uses the first drawable.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window win = activity.getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            win.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int resId;
            if (themeMode >= 0 && themeMode < backgroundResIds.length) {
                resId = backgroundResIds[themeMode];
            } else if (themeMode == -1) {
                win.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
                return;
            } else {
                resId = backgroundResIds[0];
            }
            win.setBackgroundDrawableResource(resId);
        } catch (Exception e) {
        }
    }

    /**
     * Appends without checking for duplicates, so each caller either checks isGenreSelected first
     * or clears both lists before calling. The Genre added comes from findAnyGenre and is null if
     * the name is not in genres.
     */
    public void selectGenre(String name) {
        selectedGenres.add(findAnyGenre(name));
        selectedSongIds.addAll(playerService.toSongIds(playerService.getGenreSongs(name)));
    }

    /**
     * Deletion path for Android versions before R. It shows a waiting dialog that can't be
     * cancelled and collects each song's path and content URI on the main thread. A background
     * thread then deletes them one by one, and the result is posted back to the main thread. For
     * example, if 5 ids are given and 2 deletes throw, the toast reports 2 failures and only the
     * other 3 ids are removed from the library before the screen closes.
     */
    public void deleteSongs(ArrayList<Long> ids) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialogBuilder.setView(root);
        dialogBuilder.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.show();

        final ArrayList<String> artPaths = new ArrayList<String>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            artPaths.add(playerService.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }
        // Created here on the main thread so the posted result task can touch the dialog, toasts
        // and service from there.
        final Handler handler = new Handler();
        new BatchDeleteThread(this, ids, uris, artPaths, "null") {
            @Override
            public void run() {
                ArrayList<Long> deletedNames = new ArrayList<Long>();
                int totalFiles = 0, failedFilesCount = 0;
                // artPaths, uris and ids were filled in the same loop, so they have the same size
                // and matching indexes.
                for (int i = 0; i < artPaths.size(); i++) {
                    totalFiles++;
                    try {
                        // A delete counts as a success whenever it does not throw, whatever row
                        // count it returns.
                        context.getContentResolver().delete(uris.get(i), null, null);
                        deletedNames.add(ids.get(i));
                    } catch (Exception e) {
                        failedFilesCount++;
                    }
                }
                // The totals and the list of deleted ids are handed to the posted task, which
                // closes the dialog and updates the library on the main thread.
                handler.post(new IdListTask(totalFiles, failedFilesCount, deletedNames) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(), failures != 0 ? String.format(Locale.getDefault(), ActivityMultiSelectGenres.this.getString(R.string.delete_failed_for_this_many_files_permission_denied), failures) : ActivityMultiSelectGenres.this.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                        playerService.removeSongsFromLibrary(deletedNames);
                        returnToMain();
                    }
                });
            }
        }.start();
    }

    /**
     * A selection callback from the service closes this screen directly, without the scroll extras
     * that returnToMain sends.
     */
    @Override
    public void onSelectionChanged(boolean b) {
        finish();
    }

    /**
     * Copies the selected ids into a primitive array in selection order and appends them to the
     * end of the service's queue.
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedGenres.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++)
                    ids[i] = selectedSongIds.get(i);
                playerService.addToQueueLast(ids);
                returnToMain();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * name must not be null, because equalsIgnoreCase is called on it. loadGenres skips songs whose
     * genre is null before calling this.
     */
    public Genre findGenre(String name) {
        // The first case-insensitive match wins. If songs tagged "Rock" and "rock" both exist,
        // they share one Genre, named by whichever spelling came first in the sorted songs.
        for (int i = 0; i < genres.size(); i++) {
            if (name.equalsIgnoreCase(genres.get(i).getName())) return genres.get(i);
        }
        return null;
    }

    /**
     * index is the menu item id that openPlaylistChooserSelectedItems gave the entry, which is the
     * playlist's position in the service list when the menu was built.
     */
    public void addToPlaylist(int index) {
        try {
            String name = playerService.getPlaylists().get(index).getName();
            playerService.addSongsToPlaylist(name, selectedSongIds);
            returnToMain();
        } catch (Exception e) {
        }
    }

    /**
     * Any visibility change rebuilds the whole genre list from the service.
     */
    @Override
    public void onVisibilityChanged(boolean b) {
        loadGenres();
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openNowPlaying();
    }

    /**
     * Unlike findGenre, it calls equalsIgnoreCase on the stored name, so a null argument just
     * finds nothing instead of throwing.
     */
    public Genre findAnyGenre(String name) {
        for (int i = 0; i < genres.size(); i++) {
            if (genres.get(i).getName().equalsIgnoreCase(name)) return genres.get(i);
        }
        return null;
    }

    /**
     * From Android R the system confirmation handles the delete; older versions show this
     * activity's own dialog and then delete directly.
     */
    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedGenres.size() == 0)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            else {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                    requestDeleteAccess();
                } else {
                    showDeleteConfirmDialog();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Searches only the selected genres; a match is the selected Genre object, not the one in
     * genres.
     */
    public Genre findSelectedGenre(String name) {
        for (int i = 0; i < selectedGenres.size(); i++) {
            if (selectedGenres.get(i).getName().equalsIgnoreCase(name))
                return selectedGenres.get(i);
        }
        return null;
    }

    public boolean isGenreSelected(String name) {
        return findSelectedGenre(name) != null;
    }

    /**
     * removeAll drops every occurrence of each of the genre's ids, including an id that another
     * selected genre also contributed. genreClicked calls rebuildSelection right after to
     * re-derive the ids from the genres still selected.
     */
    public void deselectGenre(String name) {
        selectedGenres.remove(findAnyGenre(name));
        selectedSongIds.removeAll(playerService.toSongIds(playerService.getGenreSongs(name)));
    }

    /**
     * The row's tag holds the genre name. The row's background and check mark are updated directly
     * instead of redrawing the list. Deselecting the last genre leaves the screen.
     */
    public void genreClicked(View view) {
        try {
            String name = ((SongViewHolder) view.getTag()).genreName;
            if (isGenreSelected(name)) {
                deselectGenre(name);
                LinearLayout root = view.findViewById(R.id.root);
                root.setBackgroundResource(R.color.multiUnselectedColor);
                ImageView checkImg = view.findViewById(R.id.check_box_img);
                checkImg.setVisibility(View.GONE);
            } else {
                selectGenre(name);
                LinearLayout root = view.findViewById(R.id.root);
                root.setBackgroundResource(R.color.multiSelectedColor);
                ImageView checkImg = view.findViewById(R.id.check_box_img);
                checkImg.setVisibility(View.VISIBLE);
            }
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), ActivityMultiSelectGenres.this.getString(R.string.this_many_selected), selectedGenres.size()));
            if (selectedGenres.size() == 0)
                returnToMain();
        } catch (Exception e) {
        }
    }

    /**
     * Fills a popup from the multi-select menu resource and dispatches on the chosen item's id.
     * The share and queue actions get a null view, and the playlist chooser gets the menu button
     * so its popup anchors there.
     */
    public void menuButtonClicked(View view1) {
        final View view = view1;
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_genres, popupMenu.getMenu());

            // The select-all entry is taken out of this popup before it is shown.
            popupMenu.getMenu().removeItem(R.id.select_all);

            popupMenu.show();

            // Attaching the listener after show() still works, because clicks can only arrive once
            // the popup is on screen.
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
                        } else if (item.getItemId() == R.id.delete_selected) checkAndDeleteSelectedItems(null);
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            playerService.playNextTrack();
        } catch (Exception e) {
        }
    }

    /**
     * 1236 is the request code from requestDeleteAccess, and -1 is Activity.RESULT_OK. The system
     * has already deleted the files, so only the library is updated. If the user cancels, the
     * selection and the screen stay as they were.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 1236) {
            if (result == -1) {
                try{
                    playerService.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    returnToMain();
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Back goes through returnToMain so the main screen gets the scroll position.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    /**
     * Builds the views and the one-page pager and reads the theme. The service is not bound here
     * but in onResume, and the genre list stays empty until it connects.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_multi_select_genres);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);

        genreListView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.genres)}, new View[]{genreListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeMode = settings.getInt("theme",0);
            lastTheme = themeMode;
        } catch (Exception e) {
        }
        // Both selection lists start empty here and are reused for the life of the activity.
        try {
            selectedSongIds = new ArrayList<>();
            selectedGenres = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // Runs on the Timer's thread and posts its work to the handler, so the views are only
        // touched on the main thread. Until the service is connected, playerService is null and
        // both try blocks fail silently.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isPlaying != playerService.isPlaying()) {
                                isPlaying = playerService.isPlaying();
                                if (isPlaying)
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            if (currentSongId != playerService.getCurrentSongId()) {
                                currentSongId = playerService.getCurrentSongId();
                                songNameView.setText(playerService.getCurrentTitle());
                                artistNameView.setText(playerService.getCurrentArtist());
                                Uri sArtworkUri2 = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Bitmap bm = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes the album art at half its width and height, a quarter of
                                // the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri2, playerService.getCurrentAlbumId());
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    bm = decoded;
                                } catch (Exception e) {
                                }
                                // A missing or unreadable art stream leaves bm null, and a default
                                // picture is shown instead.
                                if (bm == null)
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                else
                                    albumArtView.setImageBitmap(bm);
                                // Redraws the list rows whenever the current song changes.
                                genreAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first run comes 100 ms after onCreate, then one every 200 ms until onDestroy cancels
        // the timer.
        timer.schedule(refreshTask, 100, 200);
    }

    /**
     * The listener is removed before unbinding. bindRequested is cleared even if unbinding throws,
     * and the timer is cancelled in its own try so the refresh stops either way.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                playerService.removePlaybackListener((SelectionListener) this);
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

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);   //must store the new intent, otherwise getIntent() returns the old one
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binds and starts the service only on the first resume. The theme is re-checked on every
     * resume, so a change made elsewhere shows up on return. restoreSelection runs here only when
     * already bound; on the first resume it runs from onServiceConnected instead.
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
        applyTheme();
        if (serviceBound)
            restoreSelection();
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

    /**
     * The tapped view sits inside the row, so its parent is the view whose tag genreClicked reads.
     */
    public void openGenreMenu(View view) {
        final View view1 = (View) view.getParent();
        genreClicked(view1);
    }

    /**
     * Playlists are added in group 1 with the id set to their index in the service list and the
     * order set to one more, so addToPlaylist can map a click back to the playlist. The
     * make_playlist entry from the menu resource opens the create dialog instead.
     */
    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedGenres.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    for (int i = 0; i < playerService.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, i + 1, playerService.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) {
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist)
                                showCreatePlaylistDialog();
                            else
                                addToPlaylist(item.getItemId());
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Relies on the isPlaying value cached by the refresh task, which can lag the service by up to
     * one tick.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) playerService.pausePlayback();
            else playerService.resumePlayback();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the first selected song, then replaces the queue with all the selected ids. If genres
     * are selected but they hold no songs, ids[0] throws, the exception is caught and no toast
     * appears.
     */
    public void playSelectedItems(View view) {
        try {
            Context context;
            String message;
            if (selectedGenres.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }

                playerService.playSong(ids[0]);
                playerService.resetQueue2(ids);
                playerService.setQueueTitle("");
                playerService.setQueueType(getString(R.string.genres));
                playerService.setQueueModified(false);
                playerService.setQueueSelected(true);
                returnToMain();
                context = getApplicationContext();
                message = getResources().getString(R.string.playing_selected_genres);
            } else {
                context = getApplicationContext();
                message = getResources().getString(R.string.no_genre_selected);
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Same copy as the queue action, but the ids go in right after the current track.
     */
    public void playSelectedItemsNext(View view) {
        try {
            if (selectedGenres.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++)
                    ids[i] = selectedSongIds.get(i);
                playerService.addToQueueNext(ids);
                returnToMain();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            playerService.skipToPrevious();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the queue screen, reusing an existing instance when there is one.
     */
    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * returnToMain calls finish, which doesn't stop this method, so the chooser still starts after
     * it. Each song is shared as its MediaStore content URI with an audio MIME type.
     */
    public void shareSelectedItems(View view) {
        try {
            if (selectedGenres.size() > 0) {
                returnToMain();

                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedSongIds.size(); i++)
                    uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Picks a random start among the selected ids. With 4 ids, nextInt(4) gives 0 to 3, and that
     * song plays before the queue is replaced with all 4.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedGenres.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                Random r = new Random();
                long songId = selectedSongIds.get(r.nextInt(selectedSongIds.size()));
                playerService.playSong(songId);
                playerService.resetQueue2(ids);
                playerService.setQueueTitle("");
                playerService.setQueueType(getString(R.string.genres));
                playerService.setQueueModified(false);
                playerService.setQueueSelected(true);
                playerService.setRepeatMode(3);
                returnToMain();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * On connect it stores the service, registers this activity as a listener, then loads the
     * genres and applies any selection passed in. Those last two calls sit outside the try, so
     * they run even if registering throws.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
                serviceBound = true;
                playerService.addPlaybackListener((SelectionListener) ActivityMultiSelectGenres.this);
            } catch (Exception e) {
            }
            ActivityMultiSelectGenres.this.loadGenres();
            restoreSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playerService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Re-reads the theme, reapplies the window background and the app-wide night mode, and
     * recreates the activity only when the theme differs from the one it was drawn with. Because
     * onCreate sets lastTheme, the first resume does not recreate.
     */
    public void applyTheme() {
        try {
            themeMode = settings.getInt("theme", 0);

            applyWindowTheme(this);

            if (themeMode == 1) {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            }

            if (lastTheme != themeMode) {
                lastTheme = themeMode;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The name is trimmed, so a name of only spaces counts as empty and just shows a toast. The
     * dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = root.findViewById(R.id.edit_text);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(root);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString().trim();
                    if (!text.isEmpty())
                    {
                        playerService.createPlaylistWithSongs(selectedSongIds,text);
                        returnToMain();
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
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
     * Used only before Android R. The selected song ids go straight to deleteSongs once the user
     * confirms.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedSongIds.size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSongs(selectedSongIds);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the first visible row and its top offset, so the main screen can scroll back to the
     * same spot. With an empty list getChildAt(0) is null, the exception skips startActivity, and
     * finish still runs because it sits outside the try.
     */
    public void returnToMain() {
        try {
            int scrollPos1 = genreListView.getFirstVisiblePosition();
            int scrollPos2 = genreListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", scrollPos1);
                intent.putExtra("tmp2", scrollPos2);
                intent.putExtra("intent_extra", "multiselect_genres");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Keeps only the selected genres whose names still appear in genres, in genre-list order, then
     * re-collects their song ids. For example, if Rock and then Jazz were selected and the list is
     * sorted Jazz, Rock, the ids end up as Jazz's songs followed by Rock's. The local list hides
     * the field of the same name.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Genre> selectedGenres = new ArrayList<>();
            for (int i = 0; i < genres.size(); i++) {
                if (findSelectedGenre(genres.get(i).getName()) != null) {
                    selectedGenres.add(genres.get(i));
                }
            }
            this.selectedGenres.clear();
            selectedSongIds.clear();
            for (int i = 0; i < selectedGenres.size(); i++) {
                selectGenre(selectedGenres.get(i).getName());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds songs and genres from the service and swaps in a new adapter, keeping the scroll
     * position. Collections.sort is stable, so each later sort keeps the earlier order for ties:
     * songs are sorted by title first, so equal dates, albums or artists stay in title order.
     */
    public void loadGenres() {
        try {
            listState = genreListView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            songs.addAll(playerService.getPlayableSongs());
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song music1, Song music2) {
                    String playlist1 = music1.getTitle().toUpperCase();
                    String playlist2 = music2.getTitle().toUpperCase();
                    return playlist1.compareTo(playlist2);
                }
            });

            String songsSortOrder = playerService.getSongsSortOrder();
            if (songsSortOrder.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song music1, Song music2) {
                        // Newest first: the second song's date is compared against the first's.
                        return Long.compare(music2.getDateAdded(), music1.getDateAdded());
                    }
                });
            } else if (songsSortOrder.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song music1, Song music2) {
                        String playlist1 = music1.getAlbum().toUpperCase();
                        String playlist2 = music2.getAlbum().toUpperCase();
                        return playlist1.compareTo(playlist2);
                    }
                });
            } else if (songsSortOrder.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song music1, Song music2) {
                        String playlist1 = music1.getArtist().toUpperCase();
                        String playlist2 = music2.getArtist().toUpperCase();
                        return playlist1.compareTo(playlist2);
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            genres = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                // Songs with no genre are left out, which keeps every genre name non-null for the
                // lookups.
                if (songs.get(i).getGenre() == null) continue;
                if (findGenre(songs.get(i).getGenre()) != null) {
                    findGenre(songs.get(i).getGenre()).addSong(songs.get(i));
                } else {
                    // A new Genre takes the id and name from the first song found with that genre.
                    Genre item = new Genre(songs.get(i).getGenreId(), songs.get(i).getGenre(), new ArrayList<Song>());
                    item.addSong(songs.get(i));
                    genres.add(item);
                }
            }

            // Genres are sorted by name first, so genres with equal counts stay in alphabetical
            // order under the count sorts.
            Collections.sort(genres, new Comparator<Genre>() {
                public int compare(Genre music1, Genre music2) {
                    String playlist1 = music1.getName().toUpperCase();
                    String playlist2 = music2.getName().toUpperCase();
                    return playlist1.compareTo(playlist2);
                }
            });

            String genresSortOrder = playerService.getGenresSortOrder();
            if (genresSortOrder.equalsIgnoreCase("songs_count")) {
                Collections.sort(genres, new Comparator<Genre>() {
                    public int compare(Genre music1, Genre music2) {
                        // Descending order: for example, Pop 12, Rock 12 and Jazz 3 end up Pop,
                        // Rock, Jazz.
                        return music2.getSongCount() - music1.getSongCount();
                    }
                });
            } else if (genresSortOrder.equalsIgnoreCase("albums_count")) {
                Collections.sort(genres, new Comparator<Genre>() {
                    public int compare(Genre music1, Genre music2) {
                        return music2.getAlbumCount() - music1.getAlbumCount();
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            genreAdapter = new GenreMultiSelectAdapter(this, genres);
            genreListView.setAdapter(genreAdapter);
        } catch (Exception e) {
        }

        try {
            genreListView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the scroll position and a genre name to preselect from the intent extras, then removes
     * them so a later resume doesn't apply them again. Scrolling happens only when tmp1 isn't -1
     * and tmp2 is present. A named genre is selected only if it isn't already selected, and the
     * list and header are refreshed.
     */
    public void restoreSelection() {
        try {
            int scrollPos1 = getIntent().getIntExtra("tmp1", -1);
            int scrollPos2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasScrollPos2 = getIntent().hasExtra("tmp2");
            String select1 = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (scrollPos1 != -1 && hasScrollPos2)
                genreListView.setSelectionFromTop(scrollPos1, scrollPos2);
            if (select1 != null) {
                if (!isGenreSelected(select1)) {
                    selectGenre(select1);
                }
                genreAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), ActivityMultiSelectGenres.this.getString(R.string.this_many_selected), selectedGenres.size()));
            }
        } catch (Exception e) {
        }
    }
}
