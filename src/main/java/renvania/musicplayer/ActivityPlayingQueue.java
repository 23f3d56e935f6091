/*
 * Shows the music service's play queue as a drag-to-reorder list, with a bottom bar for the
 * current song and buttons for playlists, sharing, the sleep timer and other screens. onResume
 * starts and binds MainService; once connected, the activity registers itself as a listener and
 * loads the queue, and every later reload comes from those listener callbacks. A Timer polls the
 * bound service every 200 ms and posts to the main thread, so the play/pause icon, titles and
 * album art follow playback. Drag and swipe edits change the local song list first and then push
 * the new order or the removal to the service. Most handlers swallow exceptions, so calls made
 * before the service is bound simply do nothing.
 */
package renvania.musicplayer;

import android.app.Activity;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

public class ActivityPlayingQueue extends LocaleActivity implements VisibilityListener, SelectionListener {

    /**
     * Set only in onServiceConnected; null until the first bind completes, so handlers that use it
     * depend on their try/catch until then.
     */
    MainService musicService;

    Intent serviceIntent;

    Timer timer;

    Handler handler;

    TimerTask timerTask;

    ArrayList<Song> songList;

    /**
     * Queue ids in display order; rebuilt from songList after every drag or removal so they match
     * the list.
     */
    long[] songIds;

    DragSortListView listView;

    PlayingSongAdapter queueAdapter;

    EmptyListAdapter emptyQueueAdapter;

    SharedPreferences prefs;

    LayoutInflater inflater;

    ViewPager viewPager;

    ViewPagerAdapter pagerAdapter;

    ImageView playPauseButton;

    ImageView albumArtView;

    TextView songNameView;

    TextView artistNameView;

    AlertDialog loadingDialog;

    /**
     * serviceBound is true only between onServiceConnected and disconnect or destroy, while
     * bindRequested records that bindService was accepted, so onResume binds once and onDestroy
     * unbinds only a connection it made.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;

    /**
     * Cached playback state compared on each timer tick so the play/pause icon is changed only
     * when the service's state differs.
     */
    boolean isPlaying = false;

    /**
     * Starts at -1 so the first timer tick always differs from the service's id and fills in the
     * title, artist and art.
     */
    long currentSongId = -1;

    /**
     * currentTheme is the preference just read and appliedTheme the one this activity instance was
     * built with; a mismatch in applyTheme triggers recreate().
     */
    int currentTheme = 0;

    int appliedTheme = 0;

    /**
     * List scroll state saved at the start of loadQueue and restored after the new adapter is set,
     * so a reload keeps the user's place.
     */
    Parcelable listState = null;

    /**
     * Minutes chosen in the sleep timer dialog; sleepTimerChanged is reset on each dialog open and
     * set only by seek bar moves, so OK restarts the timer only after the user moved the bar.
     */
    int sleepMinutes = 0;

    boolean sleepTimerChanged = false;

    /**
     * Called by the service through the playback listener registered in onServiceConnected; the
     * screen closes whatever the value of isOn.
     */
    @Override
    public void onSelectionChanged(boolean isOn) {
        finish();
    }

    /**
     * Compares against the id the UI timer last read from the service, not against a fresh service
     * query.
     */
    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    /**
     * Playlist-listener callback: rebuilds the list from the service and closes the loading dialog
     * that refreshButtonClicked opens before the library reload.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        loadQueue();
        dismissLoadingDialog();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Asks for a name and creates an empty playlist in the service; the name is trimmed, so input
     * of only spaces counts as empty and shows a toast instead.
     */
    public void createPlaylistButtonClicked(View view) {
        try{
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist,null);
            final EditText nameInput = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameInput.getText().toString().trim();
                    if(!name.isEmpty()){
                        musicService.createPlaylist(name);
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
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
        }catch (Exception ignored){
        }
    }

    public void eqButtonClicked(View view) {
        try{
            startActivity(new Intent(getApplicationContext(), ActivityEqualizer.class));
        }catch (Exception ignored){
        }
    }

    /**
     * Only calls closeService while bound, because musicService is null before the first
     * connection.
     */
    public void exitButtonClicked(View view) {
        try{
            if(serviceBound){
                musicService.closeService();
            }
        }catch (Exception ignored){
        }
    }

    public void favoritesListButtonClicked(View view) {
        try{
            startActivity(new Intent(getApplicationContext(), ActivityFavoriteSongs.class));
        }catch (Exception ignored){
        }
    }

    public void lyricsButtonClicked(View view) {
        try{
            startActivity(new Intent(getApplicationContext(), ActivityLyrics.class));
        }catch (Exception ignored){
        }
    }

    /**
     * Each menu entry runs the same handler its toolbar button would, passing a null view, which
     * those handlers never read.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_main_playing_queue, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.refresh){
                            refreshButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.search){
                            searchButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.sleep_timer){
                            sleepTimerButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.equalizer){
                            eqButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.settings){
                            settingsButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.exit){
                            exitButtonClicked(null);
                        }
                    }catch (Exception ignored){}
                    // Returning false does not mark the click as consumed; the chosen action has
                    // already run above.
                    return false;
                }
            });
        }catch (Exception ignored){}
    }

    public void nextButtonClicked(View view) {
        try{
            musicService.playNextTrack();
        }catch (Exception ignored){
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the list inside a one-page ViewPager, wires drag-sort behaviour and starts the UI
     * polling timer; the queue itself is loaded only after the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_queue);

        ////////// DEFINE VIEWS & ELEMENTS ////////////////////////////////////////////////////
        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The drag-sort list is inflated on its own and handed to the pager adapter as its only
        // page, instead of being looked up in the activity layout.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        ////////// SETUP DRAG SORT LISTVIEW ////////////////////////////////////////////////////
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        // Dragging starts from the row view with id img1 and tapping the remove view removes the
        // row, which then reaches removeListener.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));
        listView.setFloatViewManager(controller);
        // The controller is both the float-view manager and the touch listener; it needs the touch
        // events to detect drags on the handle.
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                 // Passes the row's text container because playingSongClicked climbs two parents
                 // from it to reach the row holding the SongViewHolder tag.
                 playingSongClicked(view.findViewById(R.id.text_container));
            }
        });

        ////////// SETTINGS
        try{
            // Theme is read from the private "my_settings" preferences; appliedTheme starts equal
            // so the first applyTheme does not recreate.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            currentTheme = prefs.getInt("theme",0);
            appliedTheme = currentTheme;
        }catch (Exception ignored){
        }

        ////////// OTHERS
        playPauseButton = findViewById(R.id.play_pause);
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);

        // Multi-select opens only when the queue has songs; returning true consumes the long press
        // so the click listener does not also play the song.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(songList.size() > 0){
                    openMultiSelect(view.findViewById(R.id.text_container));
                }
                return true;
            }
        });

        ////////// UI UPDATE TIMER
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is read until the service is bound; before that every tick is a
                        // no-op.
                        if (serviceBound) {
                            ////////// CHANGE PLAY/PAUSE STATE
                            try{
                                if (isPlaying != musicService.isPlaying()) {
                                    isPlaying = musicService.isPlaying();
                                    if(isPlaying){
                                        playPauseButton.setImageResource(R.drawable.pause_1);
                                    }else{
                                        playPauseButton.setImageResource(R.drawable.play_1);
                                    }
                                }
                            }catch (Exception ignored){

                            }
                            try{
                                // Title, artist and art are reloaded only when the song id
                                // changes, which keeps the 200 ms polling from reopening the art
                                // stream each tick.
                                if(currentSongId != musicService.getCurrentSongId()){
                                    currentSongId = musicService.getCurrentSongId();
                                    songNameView.setText(musicService.getCurrentTitle());
                                    artistNameView.setText(musicService.getCurrentArtist());
                                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                    ContentResolver res = getContentResolver();
                                    Bitmap bitmap = null;
                                    InputStream in;
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // A sample size of 2 decodes the art at half width and half
                                    // height, a quarter of the pixels.
                                    options.inSampleSize = 2;
                                    // Art URI is the MediaStore album-art base with the current
                                    // album id appended; a failed open or decode leaves bitmap
                                    // null and the default drawable is shown.
                                    Uri uri = ContentUris.withAppendedId(sArtworkUri, musicService.getCurrentAlbumId());
                                    try {
                                        in = res.openInputStream(uri);
                                        Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                                        in.close();
                                        bitmap = decoded;
                                    } catch (Exception ex) {

                                    }
                                    if(bitmap == null){
                                        albumArtView.setImageResource(R.drawable.albumart_1);
                                    }else{
                                        albumArtView.setImageBitmap(bitmap);
                                    }
                                    // Redrawing the rows after a song change lets each row be
                                    // rendered again against the new currentSongId.
                                    queueAdapter.notifyDataSetChanged();
                                }
                            }catch (Exception ignored){

                            }
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);

    }

    /**
     * Listeners are removed before unbinding so the service stops calling back into a destroyed
     * activity; cancelling the timer stops the polling that would touch its views.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                musicService.removePlaylistListener((VisibilityListener) this);
                musicService.removePlaybackListener((SelectionListener) this);
                serviceBound = false;
            }
            if (bindRequested) {
                bindRequested = false;
                unbindService(serviceConnection);
            }
        } catch (Exception ignored) {

        }

        try {
            timer.cancel();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    /**
     * Replacing the stored intent lets restoreScrollPosition read the scroll extras of the newest
     * launch, such as one from the multi-select screen brought back with reorder-to-front.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{
            setIntent(intent);
        }catch (Exception ignored){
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
     * Starts the service in the foreground and binds once per activity instance; bindRequested
     * keeps repeated resumes from binding again.
     */
    @Override
    public void onResume() {
        try {
            if (!bindRequested) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {

        }
        // Runs on every resume so a theme changed in another screen is applied, which may recreate
        // the activity.
        applyTheme();
        // When already bound the list exists and can scroll now; on a first resume the scroll
        // happens in onServiceConnected after loadQueue instead.
        if(serviceBound){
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

    /**
     * On connect the activity registers both listeners, then loads the queue and scrolls;
     * loadQueue must run first so the list has rows to scroll to.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                musicService.addPlaybackListener((SelectionListener) ActivityPlayingQueue.this);
                musicService.addPlaylistListener((VisibilityListener) ActivityPlayingQueue.this);
            } catch (Exception ignored) {

            }
            loadQueue();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Hands the clicked song and the current scroll place to the multi-select screen: tmp1 is the
     * first visible row, tmp2 that row's top offset in pixels and tmp3 the song id, so the other
     * screen can open at the same spot with that song selected.
     */
    public void openMultiSelect(View view) {
        try{
            View songCard = (View) view.getParent().getParent();
            SongViewHolder songViewHolder = (SongViewHolder) songCard.getTag();
            long songId = songViewHolder.songId;
            int position = listView.getFirstVisiblePosition();
            // Child 0 is the first visible row, whose top may be negative when it is partly
            // scrolled off.
            int y = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue.class);
            try {
                intent.putExtra("tmp1", position);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra","playing_queue");
            }catch (Exception ignored){}
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignored){}
            startActivity(intent);
        }catch (Exception ignored){}
    }

    /**
     * Uses the cached isPlaying from the UI timer, so the action follows the icon the user sees.
     */
    public void playPauseButtonClicked(View view) {
        try{
            if(isPlaying){
                musicService.pausePlayback();
            }else{
                musicService.resumePlayback();
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Tapping the song that is already current only resumes it if paused and never restarts or
     * pauses it; any other song is played by id.
     */
    public void playingSongClicked(View view) {
        try{
            View songCard = (View) view.getParent().getParent();
            long songId = musicService.getCurrentSongId();
            long clickedSongId = ((SongViewHolder) songCard.getTag()).songId;
            if(songId == clickedSongId){
                if(!musicService.isPlaying()){
                    musicService.resumePlayback();
                }
            }else{
                musicService.playSong(((SongViewHolder) songCard.getTag()).songId);
            }
        }catch (Exception ignored){}
    }

    public void prevButtonClicked(View view) {
        try{
            musicService.playPreviousTrack();
        }catch (Exception ignored){
        }
    }

    public void queueButtonClicked(View view) {
        try{
            startActivity(new Intent(getApplicationContext(),ActivityPlayingQueue.class));
        }catch (Exception ignored){
        }
    }

    /**
     * The loading dialog stays up until the service reports back through onVisibilityChanged,
     * which reloads the list and dismisses it.
     */
    public void refreshButtonClicked(View view){
        try{
            musicService.reloadLibrary();
            showLoadingDialog();
        }catch (Exception ignored){
        }
    }

    /**
     * Song ids are copied when the dialog opens, so the playlist gets the queue as it was then
     * even if it changes before OK is pressed.
     */
    public void saveQueueAsPlaylistButtonClicked(View view) {
        try{
            if(songList.size() == 0){
                Toast.makeText(getApplicationContext(),getString(R.string.no_songs_here),Toast.LENGTH_SHORT).show();
                return;
            }
            final ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songList.size(); i++) {
                ids.add(songList.get(i).getId());
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_save_as_playlist,null);
            final EditText nameInput = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameInput.getText().toString().trim();
                    if(!name.isEmpty()){
                        musicService.createPlaylistWithSongs(ids, name);
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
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
        }catch (Exception ignored){
        }
    }

    public void searchButtonClicked(View view) {
        try{
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignored){}
            startActivity(intent);
        }catch (Exception ignored){
        }
    }

    public void settingsButtonClicked(View view) {
        try{
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignored){}
            startActivity(intent);
        }catch (Exception ignored){
        }
    }

    /**
     * Each queue song becomes a MediaStore audio content URI from its id, and all are sent in one
     * ACTION_SEND_MULTIPLE intent through the system chooser.
     */
    public void shareQueueButtonClicked(View view) {
        try{
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songList.size(); i++) {
                ids.add(songList.get(i).getId());
            }
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
                uris.add(contentUri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }catch (Exception ignored){
        }
    }

    /**
     * The dialog opens on the remaining sleep time; for example 900000 ms remaining gives 900
     * seconds, which is capped at 10800 seconds (180 minutes) and then turned into the seek bar
     * value by AppUtils.secondsToMinutes.
     */
    public void sleepTimerButtonClicked(View view){
        try{
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog,null);
            final TextView a = layout.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepTimer = layout.findViewById(R.id.sleep_timer_seekbar);
            sleepTimerChanged = false;
            sleepMinutes = (int) (musicService.getSleepTimerRemaining() / 1000);
            if(sleepMinutes > 10800){
                sleepMinutes = 10800;
            }
            sleepMinutes = AppUtils.secondsToMinutes(sleepMinutes);
            // Set before the change listener is attached, so showing the current value does not
            // mark the timer as changed.
            sleepTimer.setProgress(sleepMinutes);
            if(sleepMinutes == 0){
                a.setText(getString(R.string.off));
            }else{
                a.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
            }
            sleepTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Any move of the bar, including one back to 0, marks the timer as changed, so
                    // OK at 0 calls startSleepTimer with 0.
                    sleepMinutes = sleepTimer.getProgress();
                    sleepTimerChanged = true;
                    if(sleepMinutes == 0){
                        a.setText(getString(R.string.off));
                    }else{
                        a.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = sleepTimer.getProgress();
                    if(sleepMinutes == 0){
                        a.setText(getString(R.string.off));
                    }else{
                        a.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            // Not cancelable, so only OK or Cancel closes the dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(sleepTimerChanged){
                        // The 60000L literal makes the multiply use long arithmetic; for example
                        // 15 minutes becomes 900000 ms.
                        musicService.startSleepTimer(sleepMinutes * 60000L);
                    }
                    Toast.makeText(getApplicationContext(),sleepMinutes != 0 ? String.format(Locale.getDefault(),getString
                            (R.string.music_will_stop_after_this_many_minutes),sleepMinutes) : getString(R.string.sleep_timer_is_off)
                            ,Toast.LENGTH_SHORT).show();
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
        }catch (Exception ignored){
        }
    }

    /**
     * Theme 1 selects day mode and every other value night mode; if the stored theme differs from
     * the one this instance was built with, the activity is recreated so the new resources apply.
     */
    public void applyTheme(){
        try{
            currentTheme = prefs.getInt("theme",0);
            applyWindowStyle(this);
            if(currentTheme == 1){
                AppCompatDelegate.setDefaultNightMode (AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode (AppCompatDelegate.MODE_NIGHT_YES);
            }
            if(appliedTheme != currentTheme){
                appliedTheme = currentTheme;
                recreate();
            }
        }catch (Exception ignored){
        }
    }

    public void themesButtonClicked(View view){
        try{
            startActivity(new Intent(getApplicationContext(), ActivityThemes.class));
        }catch (Exception ignored){
        }
    }

    public void dismissLoadingDialog(){
        try{
            if(loadingDialog!=null){
                loadingDialog.cancel();
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Linear scan of the loaded queue for the service's current song; returns 0 when the song is
     * not found or the list is not loaded yet, so the list falls back to the top.
     */
    public int findCurrentSongPosition(){
        try{
            long songId = musicService.getCurrentSongId();
            for (int i = 0; i < songList.size(); i++) {
                if(songId == songList.get(i).getId()){
                    return i;
                }
            }
        }catch (Exception ignored){
        }
        return 0;
    }

    /**
     * Rebuilds songList from the service's queue ids, skips any id the service cannot resolve to a
     * song, and then picks the song adapter or a one-row placeholder adapter for an empty queue.
     */
    public void loadQueue(){

        ////////// STORE LIST STATE //////////////////////////////////////////////////////////////
        try{
            // Saved before the adapter is replaced, since setting a new adapter resets the scroll.
            listState = listView.onSaveInstanceState();
        }catch (Exception ignored){
        }

        ////////// LOAD QUEUE ////////////////////////////////////////////////////////////////////
        try{
            songIds = musicService.getOriginalQueueIds();
            songList = new ArrayList<>();
            for (int i = 0; i < songIds.length; i++) {
                // Ids with no matching song are dropped, so songList can be shorter than songIds
                // until the next drag or removal rebuilds the ids.
                if(musicService.findSongById(songIds[i]) != null){
                    songList.add(musicService.findSongById(songIds[i]));
                }
            }
        }catch (Exception ignored){
        }

        ////////// CREATE ADAPTER ////////////////////////////////////////////////////////////////
        try{
            queueAdapter = new PlayingSongAdapter(this, songList);
            emptyQueueAdapter = new EmptyListAdapter(this,new ArrayList<>(Collections.singleton("")));
            if(songList.size() > 0){
                listView.setAdapter(queueAdapter);
            }else{
                listView.setAdapter(emptyQueueAdapter);
            }
        }catch (Exception ignored){
        }

        ////////// RESTORE LIST STATE ////////////////////////////////////////////////////////////
        try{
            listView.onRestoreInstanceState(listState);
        }catch (Exception ignored){
        }

    }

    /**
     * Uses the scroll extras once: they are removed from the intent after reading, so a later
     * resume falls back to showing the current song. For example tmp1 = 5 and tmp2 = -30 show row
     * 5 with its top 30 pixels above the list edge.
     */
    public void restoreScrollPosition(){
        try{
            int position = getIntent().getIntExtra("tmp1", -1);
            int y = getIntent().getIntExtra("tmp2", -1);
            boolean hasY = getIntent().hasExtra("tmp2");
            getIntent().getStringExtra("intent_extra");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            // Both extras must be present; tmp1 alone, or a missing tmp1 read as -1, scrolls to
            // the current song.
            if(position != -1 && hasY){
                listView.setSelectionFromTop(position, y);
            }else{
                listView.setSelection(findCurrentSongPosition());
            }
        }catch (Exception ignored){}
    }

    /**
     * Stored in loadingDialog so dismissLoadingDialog can close it; not cancelable, so it stays
     * until the reload callback.
     */
    public void showLoadingDialog(){
        try{
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_loading_media_files,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        }catch (Exception ignored){
        }
    }

    public void openPlayer() {
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignored){}
            startActivity(intent);
        }catch (Exception ignored){
        }
    }

    /**
     * Moves the song within the local list and sends the whole new order to the service. For
     * example [A,B,C,D] with drop(0,2): removing A gives [B,C,D], inserting at 2 gives [B,C,A,D].
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            try{
                Song song = songList.get(from);
                songList.remove(from);
                songList.add(to, song);
                songIds = new long[songList.size()];
                for (int i = 0; i < songList.size(); i++) {
                    songIds[i] = songList.get(i).getId();
                }
                // The service gets the full reordered id array and is flagged as modified, since a
                // drop can affect any position.
                musicService.setOriginalQueue(songIds);
                musicService.setQueueModified(true);
                queueAdapter.notifyDataSetChanged();
            }catch (Exception ignored){
            }
        }
    };

    /**
     * The current song cannot be removed; in that case only the toast is shown and the list is
     * redrawn so the swiped row comes back.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            long id = songList.get(which).getId();
            if(id == currentSongId){
                Toast.makeText(getApplicationContext(),getString(R.string.currently_playing_song_can_not_be_removed_from_queue),Toast.LENGTH_SHORT).show();
            }else{
                songList.remove(which);
                songIds = new long[songList.size()];
                for (int i = 0; i < songList.size(); i++) {
                    songIds[i] = songList.get(i).getId();
                }
                // The service is told which song to drop by id, not by position.
                musicService.removeFromQueue(id);
                musicService.setQueueModified(true);
            }
            // Runs in both branches so the list view shows the state of songList after the swipe.
            queueAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Colours the system bars and sets the window background from currentTheme: 0 and 1 index the
     * two built-in backgrounds, -1 loads the saved custom wallpaper for the current orientation,
     * and any other value uses the first background.
     */
    public void applyWindowStyle(Activity activity) {
        try{
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
            if (currentTheme >= 0 && currentTheme < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[currentTheme]);
            }else{
                if(currentTheme == -1){
                    int orientation = getResources().getConfiguration().orientation;
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(),orientation));
                    window.setBackgroundDrawable(bitmapDrawable);
                }else{
                    window.setBackgroundDrawableResource(backgrounds[0]);
                }
            }
        }catch (Exception ignored){
        }
    }

}
