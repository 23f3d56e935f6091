/*
 * Lets the user pick several songs from the service's playable library and act on them as a batch:
 * play or shuffle them, queue them, add them to a playlist, share them or delete them. The
 * activity starts and binds MainService in onResume; once connected, onServiceConnected loads and
 * sorts the songs and then applies any preselection and scroll position passed in the intent. A
 * Timer posts a task to the main thread every 200 ms that copies play state, title, artist and
 * album art from the service into the bottom bar. selectedIds is the shared selection that row
 * taps, select-all and intent extras write, and that every batch action reads. Almost every action
 * ends in returnToMain, which reopens ActivityMain with the list's scroll position and finishes
 * this screen.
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

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

// ============================================================
// 多选歌曲页 | Multi-Select Song Page
// 允许批量选择歌曲并播放、加入队列、加入歌单、分享或删除
// Allows batch selection of songs to play, queue, add to playlists, share or delete
// ============================================================
public class ActivityMultiSelect extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Built in onCreate by inflating a layout rather than finding it in the content view, because
     * it is handed to the pager as that pager's only page.
     */
    ListView listView;
    /**
     * Replaced with a new adapter on every loadSongs call, so it stays null until the service has
     * connected and the first load has run.
     */
    MultiSelectSongAdapter adapter;
    /**
     * Sorted copy of the service's playable songs; it sets the row order and bounds what
     * pruneSelection keeps.
     */
    ArrayList<Song> songs;
    /**
     * Ids of the ticked songs, kept in tap order until pruneSelection puts them back in list
     * order; the play, queue, share and playlist actions send them in this order.
     */
    ArrayList<Long> selectedIds;

    MainService service;   // 主播放服务 | Main playback service
    /**
     * True only between onServiceConnected and disconnect or destroy, so it says whether the
     * service field can be used.
     */
    boolean bound = false;
    /**
     * Holds the result of bindService so onResume binds just once and onDestroy unbinds only a
     * bind that was registered.
     */
    boolean bindRequested = false;
    Intent serviceIntent;

    /**
     * -1 until the first poll, so the first tick that sees a real id always fills in title, artist
     * and art.
     */
    long currentSongId = -1;
    /**
     * Last play state read from the service; the poll changes the button icon only when this
     * differs, and the play/pause button uses it to choose pause or resume.
     */
    boolean playing = false;

    Timer timer;
    TimerTask timerTask;
    Handler handler;

    ServiceConnection serviceConnection;

    ImageView albumArtImage;  // 专辑封面 | Album art
    TextView songNameText;    // 歌名文本 | Song name
    TextView artistNameText;  // 艺术家文本 | Artist name
    ImageView playPauseImage; // 播放暂停按钮 | Play/pause button

    LayoutInflater inflater;

    SharedPreferences settings;
    /**
     * Theme code from settings: 0 and 1 pick an entry of backgrounds, -1 picks the custom
     * wallpaper, and any other value falls back to the first preset.
     */
    int theme10 = 0;
    /**
     * Theme seen when the screen was last built; updateTheme recreates the activity when the
     * stored theme no longer matches it.
     */
    int lastTheme = 0;
    /**
     * Indexed directly by theme10, so this array's length sets which theme codes count as presets.
     */
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};  // 预设背景 | Preset backgrounds

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    TextView headerText;    // 页首文本 | Page header text
    /**
     * Filled at the start of loadSongs and restored after the new adapter is set, so reloading the
     * list keeps its scroll position.
     */
    Parcelable listState;   // 列表滚动位置缓存 | Cached scroll state

    /**
     * Copy of the selection taken when the system delete request starts; onActivityResult reads it
     * after the request returns, because the request itself does not hand the ids back.
     */
    ArrayList<Long> pendingDeleteIds;

    /**
     * Builds the views, reads the theme and starts the polling timer, but does not bind: the bind
     * happens in onResume, and the list is first filled when the connection callback fires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select);

        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        LinearLayout bottomLayout = findViewById(R.id.bottom);

        // 页首文本控件 | Header text widget
        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);

        // Inflated with a null parent because it is not part of the content view; the pager
        // adapter below shows it as a page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);

        // ViewPager 歌曲模式 | ViewPager song mode
        pagerAdapter = new ViewPagerAdapter(
                1,
                new String[]{
                        getString(R.string.songs),
                },
                new View[]{
                        listView,
                });

        // The adapter is built with a count of 1 and one title and one view, so the pager holds
        // the song list as its only page.
        viewPager.setAdapter(pagerAdapter);

        // 读取主题 | Load theme
        try {
            // Read through the application context under the name my_settings; if this fails,
            // settings stays null and the later updateTheme calls fail inside their own catch.
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme10 = settings.getInt("theme", 0);
            // Starting lastTheme at the stored value keeps the first updateTheme in onResume from
            // calling recreate.
            lastTheme = theme10;
        } catch (Exception e) {
        }

        // 初始化数据 | Initialize data
        try {
            selectedIds = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtImage = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        // 播放状态轮询器 | Playback state polling timer
        timer = new Timer();
        // Made on the main thread, so the timer's background ticks post their UI work back to the
        // main thread through it.
        handler = new Handler();

        // Until the service connects, service is null, so both blocks below throw and are silently
        // skipped; polling takes effect on the first tick after the bind.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 同步 UI 与服务状态 | Sync UI with service state

                        try {
                            // The icon changes only on a state change, so an unchanged state costs
                            // one service call per tick and no redraw.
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

                        // 封面与文本更新 | Album art and info update
                        try {
                            // Everything in this block runs only when the current song id changes,
                            // which keeps the art lookup and list refresh off the 200 ms path.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());

                                Uri sArtworkUri = Uri
                                        .parse("content://media/external/audio/albumart");

                                ContentResolver res = getContentResolver();
                                Bitmap bitmap = null;

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 makes BitmapFactory decode at half width and
                                // half height, a quarter of the pixels, which is enough for the
                                // small cover view.
                                options.inSampleSize = 2;

                                // The album id is appended to the album-art content URI, so the
                                // cover is found by album and not by song.
                                Uri uri = ContentUris.withAppendedId(sArtworkUri,
                                        service.getCurrentAlbumId());
                                try {
                                    // A missing cover or a failed open lands in the inner catch
                                    // with bitmap still null, and the default cover is shown
                                    // below.
                                    InputStream in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(
                                            in, null, options);
                                    in.close();
                                } catch (Exception e) {

                                }

                                if (bitmap == null) {
                                    albumArtImage.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtImage.setImageBitmap(bitmap);
                                }

                                // Redraws the rows so that any row state that depends on the
                                // playing song is rebuilt against the new currentSongId.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        };


        // The first tick runs 100 ms after onCreate and then every 200 ms, until onDestroy cancels
        // the timer.
        timer.schedule(timerTask, 100, 200);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    MainService.LocalBinder b =
                            (MainService.LocalBinder) binder;
                    // Casting to MainService.LocalBinder assumes the service is in the same
                    // process; if the cast fails, service stays null, but the catch still lets the
                    // load below run.
                    service = b.getService();

                    bound = true;

                    // Registers for selection callbacks; onDestroy removes the same listener
                    // before unbinding.
                    service.addPlaybackListener((SelectionListener) ActivityMultiSelect.this);
                } catch (Exception e) {
                }
                // Loading comes before the restore because the restore needs adapter and the list
                // rows to scroll and redraw.
                loadSongs();
                restoreSelectionFromIntent();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; service keeps its old reference, so the poll and the
                // button handlers still call it.
                bound = false;
            }
        };

    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets the restore in onResume read the new intent's
            // scroll and preselection extras instead of the old ones.
            setIntent(intent);
        } catch (Exception e) {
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
            // Binds only once. bindRequested is set when the bind is registered and cleared on
            // destroy.
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);

                // The service is started as a foreground service before binding, so it is not tied
                // only to this bind and keeps running after the activity unbinds.
                startForegroundService(serviceIntent);

                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        // Runs on every resume so that a theme changed on another screen is applied when the user
        // comes back, recreating the activity if needed.
        updateTheme();

        // On the first resume the service is not connected yet, and onServiceConnected does the
        // restore itself; this path handles later resumes, such as after onNewIntent.
        if (bound) {
            restoreSelectionFromIntent();
        }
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
            // The listener is removed while bound is still true, and it is removed before
            // unbinding.
            if (bound) {
                service.removePlaybackListener((SelectionListener) this);
                bound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }

        } catch (Exception e) {
        }

        try {
            // Cancelling stops future ticks, so no more UI updates are posted after the activity
            // is gone.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen; it goes through returnToMain so the main list gets
        // the scroll position back.
        returnToMain();
    }

    /**
     * Rebuilds the whole list from the service and keeps the scroll position; with no service
     * connected, the copy throws, and the adapter step then runs with songs null or empty, and its
     * own catch absorbs any failure.
     */
    public void loadSongs() {

        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            songs.addAll(service.getPlayableSongs());

            // Title order is applied first for every sort mode. Collections.sort is stable, so
            // each later sort by date, album or artist keeps songs with equal keys in title order.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });

            // An order other than date, album or artist leaves the list in plain title order.
            String str = service.getSongsSortOrder();
            if (str.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Newer dateAdded values come first. For example, songs added at 500 and
                        // 300 give 300 - 500 = -200 for (300, 500), so the 500 song sorts ahead.
                        return (int) (o2.getDateAdded() - o1.getDateAdded());
                    }
                });
            } else if (str.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Example: two songs on album ALPHA titled Zed and Bee stay as Bee then
                        // Zed, because the earlier title sort is kept for ties.
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            } else if (str.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {

        }

        try {
            // A new adapter is set on every load, so the list shows the newly sorted songs;
            // selection state itself lives in selectedIds, not in the adapter.
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            // Restores the state saved at the start of this method; if none was saved, the call
            // throws and is ignored.
            listView.onRestoreInstanceState(listState);

        } catch (Exception e) {
        }

    }


    /**
     * Tapping the bottom now-playing bar opens the full player.
     */
    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Compares with the id last copied from the service by the poll, so it can trail the service
     * by up to one 200 ms tick.
     */
    public boolean isCurrentSong(long songId) {
        if (songId == currentSongId) {
            return true;
        }

        return false;
    }


    // 根据当前播放状态切换播放与暂停 | Toggle between play and pause
    public void playPauseButtonClicked(View view) {

        // Uses the polled playing flag, so a tap within one tick of a state change acts on the
        // state that was last polled.
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    // 将已选歌曲批量加入队列 | Add selected songs to the queue in batch
    public void addSelectedSongsToQueue(View view) {
        // The selection is copied into a primitive array in its current order and appended at the
        // end of the queue, and then the screen closes; an empty selection shows a toast and stays
        // on this screen.
        try {
            if (selectedIds.size() > 0) {
                long[] list = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    list[i] = selectedIds.get(i);
                }

                service.addToQueueLast(list);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // 将已选歌曲作为“下一首”加入队列 | Insert selected songs to play next
    public void playSelectedSongsNext(View view) {
        // Same conversion as the queue action, but the songs are put in as the next tracks instead
        // of at the end.
        try {
            if (selectedIds.size() > 0) {
                long[] list = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    list[i] = selectedIds.get(i);
                }

                service.addToQueueNext(list);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    //返回主界面 | Return to the main screen
    public void backButtonClicked(View view) {
        returnToMain();
    }

    //是否已处于“全选已选”状态 | Whether all songs are currently selected

    boolean allSelected = false;

    //切换“全选/取消全选”并刷新已选集合 | Toggle select-all/unselect-all and refresh the selection
    public void toggleSelectAll() {
        // First call selects every loaded song and stays on this screen; a second call clears the
        // selection and leaves through returnToMain. The prune and header update below still run
        // after returnToMain, because finish does not stop this method.
        try {
            if (allSelected) {
                selectedIds.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedIds.clear();
                // Adds ids in list order, so after select-all the batch actions work in display
                // order.
                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            pruneSelection();
            headerText.setText(String.format(
                    java.util.Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()));
        } catch (Exception e) {
        }
    }

    //播放已选歌曲 | Play the selected songs
    public void playSelectedSongs(View view) {
        // Starts the first selected song and then replaces the queue with the whole selection in
        // its current order, marking the queue as an unmodified selection titled with the songs
        // string.
        try {
            if (selectedIds.size() > 0) {
                long[] list = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    list[i] = selectedIds.get(i);
                }

                // playSong is called before resetQueue2, so the queue is replaced after playback
                // of list[0] has already begun.
                service.playSong(list[0]);
                service.resetQueue2(list);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

    //从随机一首已选歌曲开始播放 | Start playback of the selection from a random song
    public void shuffleButtonClicked(View view) {
        // The queue keeps selection order; only the starting song is random. For example, with 4
        // selected songs nextInt(4) gives an index from 0 to 3.
        try {
            if (selectedIds.size() > 0) {
                long[] list = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    list[i] = selectedIds.get(i);
                }

                Random random = new Random();
                long startSongId = selectedIds.get(random.nextInt(selectedIds.size()));
                service.playSong(startSongId);
                service.resetQueue2(list);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // Unlike a plain play, the shuffle action also sets repeat mode 3 on the service.
                service.setRepeatMode(3);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to the service; the poll picks up the new song on its next tick.
     */
    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipToPrevious();
        } catch (Exception e) {
        }
    }

    // 单曲点击：切换已选/未选并更新页首计数 | Toggle selection and update the header count
    public void songClicked(View view) {
        // The tapped row's tag holds a SongViewHolder whose songId names the song, so this works
        // no matter how the list has scrolled.
        try {
            if (isSelected(((SongViewHolder) view.getTag()).songId)) {
                // The cast to Long makes this call remove(Object), which drops the matching id;
                // passing the primitive long would not compile to remove(int), which removes by
                // index.
                selectedIds.remove((Long) ((SongViewHolder) view.getTag()).songId);
                LinearLayout selector = view.findViewById(R.id.selector);
                // The row is recoloured in place instead of through notifyDataSetChanged, so only
                // the tapped row is redrawn.
                selector.setBackgroundResource(R.color.multiUnselectedColor);

                ImageView checkBox = view.findViewById(R.id.check_box_img);
                checkBox.setVisibility(View.GONE);

            } else {
                selectedIds.add(((SongViewHolder) view.getTag()).songId);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);

                ImageView checkBox = view.findViewById(R.id.check_box_img);
                checkBox.setVisibility(View.VISIBLE);
            }

            // Pruning reorders the selection to list order. For example, tapping C and then A in a
            // list A, B, C leaves selectedIds as A, C.
            pruneSelection();
            headerText.setText(String.format(
                    java.util.Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()));
            // Unticking the last song closes the screen, so this screen is never left showing an
            // empty selection.
            if (selectedIds.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }

    //主题同步：深浅色变化时应用背景和夜间模式，必要时重启以刷新全部 UI
    // Synchronize theme changes: apply background/night mode and restart if needed
    public void updateTheme() {
        // Reads the stored theme and applies window colours and background before deciding whether
        // the screen must be rebuilt.
        try {
            theme10 = settings.getInt("theme", 0);
            applyWindowTheme(this);

            // AppCompat mode 1 is night mode off and mode 2 is night mode on, so theme 1 gives the
            // light look and every other code gives the dark look.
            if (theme10 == 1) {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            }

            // recreate rebuilds the activity so every view picks up the new night mode; lastTheme
            // is updated first so the rebuilt screen does not see a mismatch.
            if (lastTheme != theme10) {
                lastTheme = theme10;
                recreate();
            }

        } catch (Exception e) {
        }
    }

    //应用窗口主题：设置系统栏颜色，选择预设背景或自定义墙纸
    // Apply window theme: set system bar colors, pick a preset background or custom wallpaper
    public void applyWindowTheme(Activity activity) {
        // Works on the activity passed in, but the custom wallpaper branch reads resources and
        // configuration from this activity.
        try {
            Window window = activity.getWindow();

            // System bar colours only take effect when the window draws the bar backgrounds, so
            // this flag is set before the colours.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(
                    activity.getResources()
                            .getColor(R.color.topStatusBarColorMax));

            window.setNavigationBarColor(
                    activity.getResources()
                            .getColor(R.color.bottomNavColorMax));

            // With backgrounds of length 2, only codes 0 and 1 reach this branch; -1 and every
            // other code go to the else.
            if (theme10 >= 0 && theme10 < backgrounds.length) {
                //使用预设背景 | Use preset background
                window.setBackgroundDrawableResource(backgrounds[theme10]);
            } else {
                if (theme10 == -1) {
                    // The wallpaper is loaded for the current orientation, so rotating the screen
                    // and recreating it loads the matching image.
                    window.setBackgroundDrawable(new BitmapDrawable(
                            getResources(),
                            AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)
                    ));
                } else {
                    // 未识别主题：使用第一个预设背景 | Unknown theme: use the first preset background
                    window.setBackgroundDrawableResource(backgrounds[0]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing queue screen forward instead of stacking a second one.
     */
    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);// 播放队列 | Playing queue

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }

    }

    //下拉菜单：展示“批量播放/入队/分享/删除/添加到歌单”等动作
    // Overflow menu: actions like Play, Add to Queue, Share, Delete, Add to Playlist
    public void menuButtonClicked(final View view) {
        // Inflates the shared multi-select menu and removes the select-all, favourites and
        // remove-from-playlist entries, so this screen offers play, play next, queue, playlist,
        // share and delete.
        try {
            PopupMenu popup = new PopupMenu(this, view);

            getMenuInflater().inflate(R.menu.menu_multi_select, popup.getMenu());

            // 过滤：不需要的项 | Filter: remove unneeded items
            popup.getMenu().removeItem(R.id.select_all);

            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_favorites);

            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);

            // The menu is shown before the listener is set; both calls run on the main thread
            // within this method, so no tap can arrive in between.
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Each menu action reuses the matching button handler with a null view,
                        // except the playlist entry, which needs the anchor view for its own
                        // popup.
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);

                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(view);

                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);

                        } else if (item.getItemId() == R.id.delete_selected) {

                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false leaves the item unconsumed; every action has already run
                    // before this point.
                    return false;
                }
            });

        } catch (Exception e) {
        }

    }

    //打开系统分享，将已选歌曲发送给其他应用
    // Open the system share sheet and send selected songs to other apps
    public void shareSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {
                // returnToMain runs before the chooser starts; it calls finish, which takes effect
                // later, so the chooser is still started from this activity.
                returnToMain();

                ArrayList<Uri> fileUris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    fileUris.add(
                            ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    selectedIds.get(i))
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);//可以发送多个内容 |  Can send multiple items

                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    //点击行内菜单按钮等同于点击该行
    //Tapping a row's menu button toggles that row
    public void openSongMenu(View view) {
        // The menu button sits directly inside the row view, and its parent carries the
        // SongViewHolder tag that songClicked reads.
        songClicked((View) view.getParent());
    }

    /**
     * Like the queue screen, an existing player screen is brought to the front instead of being
     * created again.
     */
    public void openPlayer() {
        try {
            Intent intent2 = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent2);
        } catch (Exception e) {
        }
    }

    // 重新加载歌曲列表 | Reload the song list
    @Override
    public void onVisibilityChanged(boolean visible) {

        // Rebuilds the list when the listener reports a visibility change, which keeps the scroll
        // position through the save and restore inside loadSongs.
        loadSongs();
    }

    @Override
    public void onSelectionChanged(boolean playing) {
        // Any selection callback from the service closes this screen directly, whatever the
        // playing flag says, without the scroll hand-back that returnToMain does.
        finish();
    }

    //打开歌单选择菜单
    //Opens the playlist chooser menu
    public void openPlaylistChooserSelectedSongs(View view) {
        // Playlist items are added in group 1 with item id equal to their index in
        // service.getPlaylists() and order i + 1. For example, the third playlist gets id 2, and
        // addToPlaylistAt(2) reads the same entry back.
        try {
            if (selectedIds.size() > 0) {
                PopupMenu popup = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) {
                }

                // Any failure while listing playlists is swallowed, so the popup still opens with
                // only the entries from menu_add_to_playlist.
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The make_playlist item comes from the inflated menu resource; every
                            // other id is taken to be a playlist index.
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    //根据索引获取候选列表中的歌单，并将已选歌曲一次性写入
    // Retrieve the target playlist by index and write selected songs in batch
    public void addToPlaylistAt(int index) {
        try {
            // The index is looked up again when the user taps, so it depends on the playlist list
            // not changing while the popup is open.
            Playlist playlist = service.getPlaylists().get(index);
            service.addSongsToPlaylist(playlist.getName(), selectedIds);
            returnToMain();
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        // The playlist is made only from the OK button and only with a non-empty trimmed name;
        // both paths close the dialog afterwards.
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout layout =
                    (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText d = layout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dd, int i) {
                    // Trimming means a name of only spaces counts as empty and shows the
                    // empty-name toast.
                    String name = d.getText().toString().trim();
                    if (!name.isEmpty()) {
                        // Passes the live selection list, not a copy, so the service receives the
                        // selection as it stands when OK is tapped.
                        service.createPlaylistWithSongs(ActivityMultiSelect.this.selectedIds, name);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), ActivityMultiSelect.this.getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dd.cancel();
                }
            });


            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dd, int i) {
                    dd.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Confirmation path used before API 30; deletion runs only on OK, and it works on the live
     * selectedIds list.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedIds.size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dd, int i) {
                        dd.cancel();
                        deleteSongs(selectedIds);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dd, int i) {
                        dd.cancel();
                    }
                });

                builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    //删除已选歌曲（API30+ 使用系统删除请求，否则先确认）
    // Delete the selected songs (system delete request on API 30+, confirmation dialog otherwise)
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedIds.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            // Build.VERSION_CODES.R is API 30, where files the app did not create need the system
            // delete request; older versions delete directly after this app's own confirmation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API30+ 使用 MediaStore.createDeleteRequest
                requestDeleteSelected();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception e) {
        }
    }

    // 后台逐个删除，完成后提示结果并同步曲库 | Deletes in the background, then reports the result and syncs the library
    public void deleteSongs(ArrayList<Long> list) {
        // Created on the calling main thread, so the result task posted from the worker thread
        // runs on the main thread and can touch views.
        Handler handler1 = new Handler();

        ArrayList<String> pathsList = new ArrayList<>();
        ArrayList<Uri> uriList = new ArrayList<>();

        // Each id is looked up through the service to get its path and turned into a MediaStore
        // content URI, so the three lists share the same index order.
        for (int i = 0; i < list.size(); i++) {
            pathsList.add(service.findSongById(list.get(i)).getPath());

            uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, list.get(i)));
        }

        LayoutInflater i = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) i.inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setView(dialogLayout);
        // The waiting dialog cannot be dismissed by the user; only the posted result task cancels
        // it.
        builder.setCancelable(false);

        final androidx.appcompat.app.AlertDialog dialog = builder.show();

        new BatchDeleteThread(this, list, uriList, pathsList, "null") {
            @Override
            public void run() {

                int total = 0;
                int fail = 0;
                ArrayList<Long> deleted = new ArrayList<>();

                // Each URI is deleted on its own; a throw counts as one failure and does not stop
                // the rest, while ids that do not throw go into deleted.
                for (int ii = 0; ii < pathsList.size(); ii++) {
                    total++;

                    try {
                        context.getContentResolver().delete(uriList.get(ii), null, null);
                        deleted.add(list.get(ii));
                    } catch (Exception e) {
                        fail++;
                    }
                }

                final int finalTotal = total;
                final int finalFail = fail;
                final ArrayList<Long> finalDeleted = deleted;

                // The task is built from the total, the failure count and the list of ids that did
                // not throw; on the main thread it closes the dialog, shows the result toast and
                // drops those songs from the library.
                handler1.post(new IdListTask(finalTotal, finalFail, finalDeleted) {
                    @Override
                    public void run() {
                        dialog.cancel();

                        if (failures != 0) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    String.format(Locale.getDefault(), getString(R.string.delete_failed_for_this_many_files_permission_denied), failures),
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.deleted_successfully),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        // Only the ids collected in deleted are removed from the library, so a
                        // song whose delete threw stays listed.
                        service.removeSongsFromLibrary(ids);

                        returnToMain();
                    }
                });
            }
        }.start();
    }

    //批量删除已选歌曲（API30+ 使用系统删除授权流）
    // Batch delete the selected songs (system delete request flow on API 30+)
    private void requestDeleteSelected() {

        // A new list is made on each request, and the selection is copied into it so later changes
        // to selectedIds do not change which ids the result removes.
        pendingDeleteIds = new ArrayList<>();

        pendingDeleteIds.addAll(selectedIds);


        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < selectedIds.size(); i++) {
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    selectedIds.get(i)));
        }

        // subList over the full range is a view of every URI collected above.
        List<Uri> lUri = uris.subList(0, uris.size());

        // Repeats the caller's version check because createDeleteRequest exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            PendingIntent editPendingIntent = MediaStore.createDeleteRequest(getContentResolver(), lUri);
            try {

                // The system shows its own confirmation; the outcome returns to onActivityResult
                // with the request code 1236 passed here.
                startIntentSenderForResult(editPendingIntent.getIntentSender(), 1236,
                        null, 0, 0, 0);

            } catch (Exception e) {
            }

        }

    }

    // 用户确认系统删除请求后同步曲库 | After the user confirms the system delete request, sync the library
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The library is updated only when the result has the same request code and RESULT_OK; a
        // cancelled request leaves the library and pendingDeleteIds untouched.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1236 && resultCode == RESULT_OK) {
            try {

                // The removal is left to the system delete request, so here the service only drops
                // the saved ids from its library.
                service.removeSongsFromLibrary(pendingDeleteIds);

                pendingDeleteIds.clear();
                returnToMain();

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT
                ).show();

            } catch (Exception e) {
            }
        }

    }

    //返回主界面并带回列表滚动位置 | Return to the main screen, passing the list scroll position
    public void returnToMain() {
        try {
            // The first visible row index and its pixel offset from the top of the list are sent
            // as tmp1 and tmp2, so the main screen can scroll to the same place.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // With no rows on screen, getChildAt(0) is null and this throws, so ActivityMain is
            // not started, but the finish below still closes this screen.
            int top = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", firstVisiblePosition);
                intent.putExtra("tmp2", top);
                // The extra marks that the main screen was reopened from multi-select.
                intent.putExtra("intent_extra", "multiselect");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        // Outside the try, so this screen closes even when building or starting the intent fails.
        finish();
    }

    //选中且仍处于当前列表中的歌曲保留，否则丢弃，保证数据一致性
    //Retain only songs that are both in the current list and currently selected, keeping data consistent
    public void pruneSelection() {
        // Keeps only selected ids that are still in songs, and rebuilds them in list order. For
        // example, if id 9 is selected but no longer loaded, it is dropped.
        try {
            ArrayList<Long> visible = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getId()))
                    visible.add(songs.get(i).getId());
            }

            // The selection is replaced in place rather than reassigned, so other holders of
            // selectedIds see the pruned contents.
            selectedIds.clear();
            selectedIds.addAll(visible);
        } catch (Exception e) {
        }
    }

    /**
     * contains compares the boxed id with equals, so it matches by value; each call scans the
     * whole selection.
     */
    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    //从 Intent 恢复滚动位置和预选歌曲
    //Restore the scroll position and a preselected song from the intent extras
    public void restoreSelectionFromIntent() {
        try {
            // A position or song id of -1 means the extra is absent. The offset may be any value,
            // so its presence is checked directly. Scrolling needs both the position and the
            // offset.
            int pos = getIntent().getIntExtra("tmp1", -1);
            int offset = getIntent().getIntExtra("tmp2", -1);
            boolean hasOffset = getIntent().hasExtra("tmp2");
            long selectedSongId = getIntent().getLongExtra("tmp3", -1);

            // The extras are removed once read, so a later resume that runs this again does not
            // scroll or preselect a second time.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (pos != -1 && hasOffset) {
                listView.setSelectionFromTop(pos, offset);

            }
            // A preselected id is added at most once, and the list and header are refreshed so its
            // tick shows at once; it is not checked against the loaded songs here.
            if (selectedSongId != -1) {
                if (!isSelected(selectedSongId)) {
                    selectedIds.add(selectedSongId);
                }
                adapter.notifyDataSetChanged();

                headerText.setText(String.format(
                        java.util.Locale.getDefault(),
                        getString(R.string.this_many_selected),
                        selectedIds.size()));
            }

        } catch (Exception e) {

        }

    }
}
