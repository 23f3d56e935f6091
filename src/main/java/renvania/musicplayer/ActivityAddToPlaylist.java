/*
 * Lets the user tick songs from the service's playable library and add them all to the playlist
 * named by the "playlist_name" intent extra. Binding to MainService in onResume eventually
 * triggers onServiceConnected, which reads the playlist name and loads the sorted song list into a
 * one-page ViewPager. The ticked ids live in selectedIds, which row taps toggle, syncSelection
 * trims to the loaded songs, and confirmSelection passes to the service. A Timer polls the service
 * every 200 ms and posts to the UI thread to refresh the bottom play/pause icon, title, artist and
 * album art. A background from the preferences theme index is applied on each resume, as in the
 * about screen.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pro.R;

public class ActivityAddToPlaylist extends LocaleActivity implements VisibilityListener, SelectionListener{

    ListView songList;

    /**
     * Ids of the ticked songs; after every syncSelection their order follows the sorted list
     * rather than the order of the taps, and that order is what confirmSelection hands to the
     * service.
     */
    ArrayList<Long> selectedIds;
    /**
     * A sorted copy of the service's playable songs, rebuilt by each reloadSongs; syncSelection
     * measures selectedIds against it.
     */
    ArrayList<Song> songs;

    ImageView albumArtImage, playPauseImage;
    TextView songNameText, artistNameText;
    TextView headerText;

    int themeIndex = 0;
    int lastTheme = 0;
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    SharedPreferences prefs;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    LayoutInflater inflater;

    // Refresh timer
    Timer refreshTimer;
    TimerTask refreshTask;
    Handler uiHandler;

    // Adapter
    MultiSelectSongAdapter adapter;

    boolean serviceBound = false;
    Intent serviceIntent;
    MainService service;

    Parcelable listState;

    boolean playing = false;
    /**
     * Cached from the last poll so views change only when the service's state differs; starting at
     * -1 makes the first poll that reports a different id fill in the title, artist and art.
     */
    long currentSongId = -1;

    String playlistName = "";

    public void applyWindowStyle(Activity activity){
        try{
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Theme 0 or 1 picks a bundled background, -1 loads a custom wallpaper for the current
            // orientation, and any other value uses the first background.
            if (themeIndex >= 0 && themeIndex < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                // Custom background image
                window.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            } else {
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_playlist);

        // Views
        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        inflater = LayoutInflater.from(ActivityAddToPlaylist.this);

        // Inflated without a parent because the pager adapter, not the layout, places it as the
        // only page.
        songList = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[] {getString(R.string.songs)}, new View[] {songList});
        viewPager.setAdapter(pagerAdapter);

        try{ prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE); }
        catch (Exception e){ }

        // load settings
        try {
            themeIndex = prefs.getInt("theme", 0);
            lastTheme = themeIndex;
        } catch (Exception e){}

        // Create array
        try{
            // Must exist before the first row tap or header update, since songClicked, isSelected
            // and onServiceConnected all read it.
            selectedIds = new ArrayList<>();
        }catch (Exception e){}

        // Load views
        albumArtImage = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        // refresh timer
        refreshTimer = new Timer();
        // Created on the main thread in onCreate, so the Runnables posted from the Timer's own
        // thread run where views may be touched.
        uiHandler = new Handler();

        // refresh task
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // run stuff on UI thread
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check playing state
                        try {
                            // Before the service connects, service is null and the
                            // NullPointerException is swallowed, so nothing is drawn until a
                            // connection exists.
                            if (playing != service.isPlaying()){
                                playing = service.isPlaying();

                                if(playing) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                }
                                else{
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e){}

                        // check current song
                        try{
                            // Checked apart from the play state so a track change redraws the
                            // title, artist, art and list even while paused.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                // set song name
                                songNameText.setText(service.getCurrentTitle());
                                // set artist name
                                artistNameText.setText(service.getCurrentArtist());
                                // set image
                                Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                InputStream in = null;
                                Bitmap pic = null;

                                BitmapFactory.Options BFO = new BitmapFactory.Options();
                                // A sample size of 2 decodes half the width and half the height, a
                                // quarter of the pixels, which is enough for the small bottom
                                // thumbnail.
                                BFO.inSampleSize = 2;

                                Uri alb = ContentUris.withAppendedId(albumArtUri,service.getCurrentAlbumId());
                                try {
                                    in = res.openInputStream(alb);
                                    pic = BitmapFactory.decodeStream(in, null, BFO);
                                    in.close();
                                } catch (Exception e) {
                                    // Missing art or a failed open ends here; a null bitmap then
                                    // shows the placeholder drawable.
                                    pic=null;
                                }

                                if (pic == null) {
                                    albumArtImage.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArtImage.setImageBitmap(pic);
                                }

                                // Refresh list
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        };

        // first run after 100 ms, then repeat every 200 ms
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy(){
        // unbind service
        try{
            if (serviceBound){
                // Unregistering comes before the unbind so the service stops calling back into
                // this instance.
                if (service != null) service.removePlaybackListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception e){}
        // stop timer
        try {
            // Cancelling stops further polls that would post UI work for a destroyed activity.
            refreshTimer.cancel();
        } catch (Exception e){}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try { setIntent(intent); } catch (Exception e){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        try {
            // bind service
            if (!serviceBound){
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                // A false return leaves serviceBound false so the next onResume tries again; the
                // song list itself only loads once onServiceConnected runs.
                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e){}

        applyTheme();

        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    public void backButtonClicked(View v){
        closeActivity();
    }

    public void bottomClicked(View v){
        openPlayer();
    }

    public void menuButtonClicked(View v){
        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_add_to_playlist, popup.getMenu());
            popup.show();

            // set listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        item.getItemId();
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e){}
    }

    public void nextButtonClicked(View v){
        // Service calls here and in the other transport buttons are skipped silently when no
        // service has connected yet.
        try{ service.playNextTrack(); } catch (Exception e){}
    }

    public void okClicked(View v){
        confirmSelection();
    }

    public void prevButtonClicked(View v){
        try{ service.skipToPrevious(); } catch (Exception e){}
    }

    // song item clicked
    public void songClicked(View v){
        try{
            // toggle selection
            if(isSelected(((SongViewHolder)v.getTag()).songId)){
                selectedIds.remove(((SongViewHolder)v.getTag()).songId); // Remove from selected

                // update UI
                LinearLayout selector = v.findViewById(R.id.selector);
                // The clicked row is restyled directly instead of rebuilding the adapter, which
                // keeps the list from redrawing on every tap.
                selector.setBackgroundResource(R.color.multiUnselectedColor);

                // update selected image
                ImageView checkBoxPic = v.findViewById(R.id.check_box_img);
                checkBoxPic.setVisibility(View.GONE);
            } else{
                selectedIds.add(((SongViewHolder)v.getTag()).songId); // Add to selected

                // update UI
                LinearLayout selector = v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);

                // update selected image
                ImageView checkBoxPic = v.findViewById(R.id.check_box_img);
                checkBoxPic.setVisibility(View.VISIBLE);
            }

            // synchronize selected songs
            syncSelection();

            // set header text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception e){}
    }

    // menu clicked
    public void openSongMenu(View v){
        // The row's menu button is a child of the row view that carries the SongViewHolder tag, so
        // a tap on it toggles that row as if the row had been tapped.
        songClicked((View)v.getParent());
    }

    public void playPauseButtonClicked(View v){
        try {
            // Decides from the cached flag, which can trail the service by up to one 200 ms poll.
            if(playing){
                service.pausePlayback();
            }else{
                service.resumePlayback();
            }
        } catch (Exception e){}
    }

    public void confirmSelection(){
        try {
            // An empty selection shows a toast and keeps the screen open; a failure while adding
            // shows its message as a toast instead of closing.
            if (selectedIds.size() > 0){
                // add songs to playlist
                service.addSongsToPlaylist(playlistName, selectedIds);
                // close window
                closeActivity();
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back press finishes the screen, the same way the header's back button does.
        closeActivity();
    }

    public void applyTheme(){
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowStyle(this);
            // night mode follows the theme
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // refresh layout if changed
            if (lastTheme != themeIndex) {
                lastTheme = themeIndex;
                recreate();
            }
        } catch (Exception e){}
    }

    public void closeActivity(){
        finish();
    }

    public boolean isSelected(long id){
        // A linear scan of the boxed ids; the long argument is boxed to Long, so the comparison is
        // by value.
        return selectedIds.contains(id);
    }

    public boolean isCurrentSong(long id){
        return id == currentSongId;
    }

    public void syncSelection(){
        try {
            ArrayList<Long> temp = new ArrayList<>();
            // go through look for selected
            for (int i=0; i<songs.size(); ++i){
                if(isSelected(songs.get(i).getId())){
                    temp.add(songs.get(i).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(temp);
        } catch (Exception e){}
    }

    public void reloadSongs(){
        // Saving the scroll position before the adapter is swapped and restoring it afterwards
        // keeps a reload from jumping back to the top.
        try{ listState = songList.onSaveInstanceState(); } catch (Exception e) {}

        try {
            songs = new ArrayList<>();
            songs.addAll(service.getPlayableSongs());
            // sort
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    // Comparing upper-cased titles makes the order ignore case, so "apple" comes
                    // before "Banana" rather than after it.
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){}

        try {
            // A new adapter is built for every reload, pointing at the freshly sorted songs list.
            adapter = new MultiSelectSongAdapter(ActivityAddToPlaylist.this, songs);
            songList.setAdapter(adapter);
        } catch (Exception e){}

        try{ songList.onRestoreInstanceState(listState); } catch (Exception e) {}
    }

    public void openPlayer(){
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e){}
            startActivity(intent);
        } catch (Exception e){}
    }

    // callback
    @Override
    public void onSelectionChanged(boolean b) {
        // Invoked through the playback listener registration made on connection; any selection
        // change closes this screen.
        finish();
    }

    // callback
    @Override
    public void onVisibilityChanged(boolean b) {
        // Invoked through the same listener registration; reloading fetches the service's current
        // playable songs and rebuilds the list.
        reloadSongs();
    }

    // Service connection
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                ActivityAddToPlaylist.this.service = binder.getService();
                // Marking the binding here as well lets onDestroy unbind and unregister even when
                // bindService's own result was not recorded.
                serviceBound = true;
                service.addPlaybackListener(ActivityAddToPlaylist.this); // register for callbacks
            } catch (Exception e){}
            try{
                // Read only after the connection, so each rebind takes the playlist name from the
                // newest intent stored by onNewIntent.
                playlistName = getIntent().getStringExtra("playlist_name");
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            } catch (Exception e){}
            // Called last because reloadSongs needs the service that this callback has just
            // stored.
            reloadSongs();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onResume bind again.
            serviceBound = false;
        }
    };
}
