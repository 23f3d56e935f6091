/*
 * Shows the service's playing queue as a list in which the user ticks songs and then removes the
 * ticked ones from the queue through the bound MainService. onResume starts and binds the service;
 * once it connects, reloadQueue builds the song list from the service's queue ids and
 * restoreSelectionFromIntent applies the scroll position and first selected id carried by the
 * launching intent. A timer task posts to the main thread every 200 ms to refresh the play/pause
 * icon and the now-playing bar. returnToPlayingQueue passes the scroll position back to
 * ActivityPlayingQueue and finishes this screen; before binding, service calls throw and the
 * surrounding catch blocks ignore them.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pro.R;

/**
 * Registered with the service as a SelectionListener, so a selection change reported by the
 * service closes this screen, while a visibility change rebuilds the list.
 */
public class ActivityMultiSelectPlayingQueue extends LocaleActivity implements VisibilityListener, SelectionListener {
    Intent serviceIntent;
    Timer refreshTimer;
    TimerTask refreshTask;
    Handler handler;
    ListView listView;
    MultiSelectPlayingSongAdapter adapter;
    TextView headerText, songNameView, artistNameView;
    ImageView albumArtView, playPauseImage;
    Parcelable listState;
    /**
     * Ids of the ticked songs. syncSelectionWithQueue keeps them in queue order and drops any id
     * that is no longer in songs.
     */
    ArrayList<Long> selectedIds;
    boolean serviceBound = false;
    MainService service;
    SharedPreferences settings;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    long[] queueIds;
    /**
     * Holds only the queue ids the service resolves to a Song, so it can be shorter than queueIds.
     */
    ArrayList<Song> songs;
    /**
     * Last play state drawn on the button, compared with the service so the icon changes only on a
     * transition.
     */
    boolean playing = false;
    /**
     * Starts at -1 so the first timer tick that sees a different id fills the now-playing bar.
     */
    long currentSongId = -1;
    /**
     * theme17 is the current "theme" preference and appliedTheme is the value this instance was
     * built with; a mismatch makes applyTheme recreate the activity.
     */
    int theme17 = 0, appliedTheme = 0;
    ArrayList<Long> pendingDeleteIds;
    /**
     * Theme values 0 and 1 index this array; applyWindowStyle handles other values separately.
     */
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener((SelectionListener) ActivityMultiSelectPlayingQueue.this);
            } catch (Exception e) {
            }
            // The queue comes only from the service, so the list is built here after binding
            // rather than in onCreate, where service is still null.
            reloadQueue();
            // onResume skips this call while unbound, so the selection handed over by the intent
            // is first applied here.
            restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The view argument is unused, which is why the popup menu can call this with null.
     */
    public void removeSelectedSongsFromQueue(View view) {
        try {
            if (selectedIds.size() > 0) {
                // If any ticked id is the song now playing, nothing at all is removed, not even
                // the other ticked songs.
                if (selectedIds.contains(service.getCurrentSongId()) == true) {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                } else {
                    service.removeFromQueue(selectedIds);
                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    // Leaves the screen, since the ticked songs no longer exist in the queue.
                    returnToPlayingQueue();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the selection in the order of songs. Example: songs with ids [5, 9, 2] and
     * selection [2, 7, 5] give [5, 2]; 7 is dropped because it is not in the list.
     */
    public void syncSelectionWithQueue() {
        try {
            ArrayList<Long> tmp = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getId())) {
                    tmp.add(songs.get(i).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(tmp);
        } catch (Exception e) {
        }
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    @Override
    public void onSelectionChanged(boolean selected) {
        finish();
    }

    /**
     * Compares against the id cached by the timer task, not a fresh value from the service.
     */
    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    /**
     * Setting a new adapter resets the scroll position, so the list state is saved first and
     * restored after the adapter is swapped.
     */
    public void reloadQueue() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            queueIds = service.getOriginalQueueIds();
            songs = new ArrayList<>();
            for (int i = 0; i < queueIds.length; i++) {
                // Queue ids the service cannot resolve are skipped rather than added as null rows.
                if (service.findSongById(queueIds[i]) != null) {
                    songs.add(service.findSongById(queueIds[i]));
                }
            }
        } catch (Exception e) {
        }
        try {
            adapter = new MultiSelectPlayingSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    // Restores the scroll position and the initially selected song passed by the playing queue screen.
    public void restoreSelectionFromIntent() {
        try {
            // tmp1 and tmp2 have the shape returnToPlayingQueue writes: first visible position and
            // the pixel top of that row. tmp3 is added to the selection as a song id.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // hasExtra is checked because -1 is a valid top offset for a row scrolled partly off
            // the screen, so the default value can't signal absence.
            boolean hasTmp2 = getIntent().hasExtra("tmp2");
            long tmp3 = getIntent().getLongExtra("tmp3", -1);
            // The extras are removed after reading so that later onResume calls on the same intent
            // do not scroll back or re-tick the song.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // Example: tmp1 = 12 and tmp2 = -30 put row 12 at the top, shifted 30 px above the
            // list's edge.
            if (tmp1 != -1 && hasTmp2) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }
            if (tmp3 != -1) {
                // The check prevents the same id from being added twice when the extra is read
                // again.
                if (!isSelected(tmp3)) {
                    selectedIds.add(tmp3);
                }
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // The flag is ignored; any visibility change reloads the list from the service.
        reloadQueue();
    }

    /**
     * Theme 0 or 1 uses the matching bundled background, -1 loads the custom wallpaper for the
     * current orientation, and any other value falls back to the first background.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme17 >= 0 && theme17 < backgroundResIds.length) {
                window.setBackgroundDrawableResource(backgroundResIds[theme17]);
            } else {
                if (theme17 == -1) {
                    Bitmap bitmap = AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation);
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                } else {
                    window.setBackgroundDrawableResource(backgroundResIds[0]);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue);
        LinearLayout layout, header, bottom;
        layout = findViewById(R.id.root);
        header = findViewById(R.id.header);
        bottom = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        // The list view is inflated on its own and handed to the ViewPager as its single page,
        // titled with the songs string.
        View listViewLayout = inflater.inflate(R.layout.listview, null);
        listView = (ListView) listViewLayout;
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{(View) listView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // If the preferences can't be read, theme17 stays 0. appliedTheme records the theme
            // this instance was built with for later comparison.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme17 = settings.getInt("theme", 0);
            appliedTheme = theme17;
        } catch (Exception e) {
        }
        try {
            selectedIds = new ArrayList<>();
        } catch (Exception e) {
        }
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);
        refreshTimer = new Timer();
        handler = new Handler();
        // Polls the service to keep the play/pause button and the now-playing bar up to date.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so the view updates are posted to the Handler
                // made in onCreate, which runs them on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // isPlaying is compared with the cached flag so the image resource is
                            // set only when the state changes.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // The title, artist, art and list are refreshed only when the current
                            // song id changes, not on every 200 ms tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                Bitmap imageX = null;
                                Uri uri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes at half width and half height, a
                                // quarter of the pixels.
                                options.inSampleSize = 2;
                                Uri albumArtUri = ContentUris.withAppendedId(uri, service.getCurrentAlbumId());
                                try {
                                    InputStream in = res.openInputStream(albumArtUri);
                                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    imageX = decoded;
                                } catch (Exception e) {
                                }
                                // A missing or unreadable album art stream leaves imageX null, and
                                // the bundled placeholder is shown instead.
                                if (imageX == null) {
                                    albumArtView.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtView.setImageBitmap(imageX);
                                }
                                // The rows are redrawn so they can reflect the new currentSongId.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms. Ticks before binding throw inside the posted
        // runnable and are ignored.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed and the service unbound only when a connection was made.
            if (serviceBound) {
                service.removePlaybackListener((SelectionListener) this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        try {
            // Stops further ticks; without this the task would keep posting work for a destroyed
            // activity.
            refreshTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // The activity is reused through REORDER_TO_FRONT, so replacing the intent lets the
            // next restoreSelectionFromIntent read the new extras.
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
    public void onResume() {
        try {
            // Binding finishes asynchronously, so on the first resume serviceBound is still false
            // and the selection restore waits for onServiceConnected.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        // Runs on every resume to pick up a theme change made on another screen.
        applyTheme();
        if (serviceBound) {
            restoreSelectionFromIntent();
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

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the playing flag cached by the timer task rather than asking the service.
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

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void queueClicked(View view) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
    }

    public void backButtonClicked(View view) {
        returnToPlayingQueue();
    }

    public void songClicked(View view) {
        try {
            // The row's tag holds a SongViewHolder whose songId identifies the tapped song. The
            // row is restyled directly instead of through the adapter.
            if (isSelected(((SongViewHolder) view.getTag()).songId)) {
                selectedIds.remove(((SongViewHolder) view.getTag()).songId);
                ImageView imgX = view.findViewById(R.id.check_box_img);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
                imgX.setVisibility(View.GONE);
            } else {
                selectedIds.add(((SongViewHolder) view.getTag()).songId);
                ImageView imgX = view.findViewById(R.id.check_box_img);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
                imgX.setVisibility(View.VISIBLE);
            }
            // Keeps the selection aligned with the current queue before the count is shown.
            syncSelectionWithQueue();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            // Unticking the last song leaves multi-select and returns to the queue screen.
            if (selectedIds.size() == 0) {
                returnToPlayingQueue();
            }
        } catch (Exception e) {
        }
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(ActivityMultiSelectPlayingQueue.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // remove_from_queue is the only menu item handled. Returning false means
                        // the click is not reported as consumed.
                        if (item.getItemId() == R.id.remove_from_queue) {
                            removeSelectedSongsFromQueue(null);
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
     * Theme 1 selects day mode and every other value selects night mode. Example: built with 0,
     * the user picks 1 elsewhere, and the next resume reads 1 and recreates the activity.
     */
    public void applyTheme() {
        try {
            theme17 = settings.getInt("theme", 0);
            applyWindowStyle(this);
            if (theme17 == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedTheme != theme17) {
                appliedTheme = theme17;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    public void returnToPlayingQueue() {
        try {
            int firstIndex = listView.getFirstVisiblePosition();
            // With no rows, getChildAt(0) is null; the exception skips the launch, but finish
            // below still runs.
            int listViewScrollY = listView.getChildAt(0).getTop();
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                i.putExtra("tmp1", firstIndex);
                i.putExtra("tmp2", listViewScrollY);
                // Marks the origin so ActivityPlayingQueue can tell it was opened from this
                // screen.
                i.putExtra("intent_extra", "multiselect_playing_queue");
                // Brings an existing ActivityPlayingQueue forward instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
        // Runs whether or not the launch succeeded, so this screen always closes.
        finish();
    }

    public void openPlayer() {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1236 with RESULT_OK removes pendingDeleteIds from the library and then
        // leaves the screen.
        if (requestCode == 1236) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    service.removeSongsFromLibrary(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    returnToPlayingQueue();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToPlayingQueue so the scroll position is handed over instead of
        // simply finishing.
        returnToPlayingQueue();
    }
}
