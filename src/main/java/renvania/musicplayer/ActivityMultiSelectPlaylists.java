/*
 * Lets the user pick several playlists at once and act on the combined songs of those playlists:
 * play them, shuffle them, queue them next or last, share them, or delete the playlists. In
 * onResume the activity starts and binds MainService. Once the connection arrives, it loads and
 * sorts the playlists and then applies the scroll position and initial selection carried in the
 * launching intent. Each tap toggles a playlist in selectedPlaylists and recomputes
 * selectedSongIds from the service. A 200 ms timer copies the service's play state and current
 * song into the bottom bar. The actions end in returnToMain, which passes the scroll position back
 * to ActivityMain and finishes this activity.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

/**
 * Implements both listener interfaces so that the single addPlaybackListener(this) call in
 * onServiceConnected registers it for visibility callbacks, which reload the list, and for
 * selection callbacks, which close the screen.
 */
public class ActivityMultiSelectPlaylists extends LocaleActivity implements VisibilityListener, SelectionListener{

    // region MEMBERS
    // service
    MainService service;
    Intent serviceIntent;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy. While it is
     * false, onResume starts and binds the service again.
     */
    boolean serviceBound = false;
    /**
     * Stays true once any bindService call has succeeded, even if the connection later drops.
     * onDestroy uses it to decide whether unbindService must be called.
     */
    boolean bindRequested = false;
    // list view
    ListView playlistList;
    MultiSelectPlaylistAdapter adapter;
    /**
     * Scroll state saved by reloadPlaylists just before the adapter is replaced, so that the new
     * adapter opens at the same scroll position.
     */
    Parcelable listState;
    // all playlists and selected playlists
    ArrayList<Playlist> allPlaylists, selectedPlaylists;
    // selection
    ArrayList<Long> selectedSongIds;
    /**
     * Set and cleared only by toggleSelectAll, so that a second call undoes the first.
     */
    boolean allSelected = false;
    ArrayList<Long> pendingDeleteIds;
    // header
    TextView headerText;
    // tap to play
    ImageView playPauseButton, albumArt;
    TextView songNameText, artistNameText;
    boolean isPlaying = false;
    /**
     * -1 matches no real song, so the first timer tick after the service binds always loads the
     * title, artist and album art.
     */
    long currentSongId = -1;
    // timer updates views
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    // settings
    SharedPreferences settings;
    /**
     * theme19 is the stored theme value read from settings. lastTheme is the value the current
     * layout was built with, and a difference between the two triggers recreate().
     */
    int theme19 = 0, lastTheme = 0;
    /**
     * Indexed by theme19, so theme 0 maps to the first background and theme 1 to the second.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,R.drawable.z_bk_2
    };
    // viewpager
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    // inflater
    LayoutInflater inflater;
    // endregion

    // region SERVICE CONNECTION
    ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder){
            try{
                // The binder is expected to be MainService.LocalBinder. If the cast fails, the
                // exception is swallowed, service stays null, and serviceBound stays false.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                // set selection listener
                service.addPlaybackListener(ActivityMultiSelectPlaylists.this);
            }
            catch(Exception err){
            }
            // Playlists must be loaded first: restoreFromIntent calls selectPlaylist, which looks
            // up names in allPlaylists, and it calls adapter.notifyDataSetChanged, which needs the
            // adapter that reloadPlaylists creates.
            reloadPlaylists();
            restoreFromIntent();
        }
        @Override
        public void onServiceDisconnected(ComponentName name){
            // Only the flag is cleared. The stale service reference and bindRequested stay as they
            // are, so onDestroy still unbinds and removes the listener.
            serviceBound = false;
        }
    };
    // endregion

    public void addSelectedItemsToQueue(View view){
        try{
            // The two checks are kept apart so the user gets different messages: selecting no
            // playlist at all shows no_playlist_selected, while selecting only empty playlists
            // shows empty_list.
            if(selectedPlaylists.size() > 0){
                if(selectedSongIds.size() == 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // create selected items
                long[] selectedItems = new long[selectedSongIds.size()];
                for(int i = 0; i < selectedSongIds.size(); i++){
                    selectedItems[i] = selectedSongIds.get(i);
                }
                // add to queue at last
                service.addToQueueLast(selectedItems);
                returnToMain();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception err){
        }
    }

    public void applyThemeSettings(){
        try{
            // Reads the theme again on every resume, so a change made on another screen is applied
            // when the user returns here.
            theme19 = settings.getInt("theme", 0);
            // apply window theme
            applyWindowTheme(this);
            // change theme
            if(theme19 == 1){
                // light
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else{
                // dark
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // recreate activity
            if(lastTheme != theme19){
                lastTheme = theme19;
                recreate();
            }
        }
        catch(Exception err){
        }
    }

    public void applyWindowTheme(Activity act){
        try{
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(act.getResources().getColor(R.color.bottomNavColorMax));
            // set backgrond drawable resource
            if(theme19 >= 0 && theme19 < backgroundResIds.length){
                // set background resource
                window.setBackgroundDrawableResource(backgroundResIds[theme19]);
            }
            else if(theme19 == -1){
                // background image
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            }
            else{
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        }
        catch(Exception err){
        }
    }

    public void backButtonClicked(View view){
        returnToMain();
    }

    public void bottomClicked(View view){
        openPlayer();
    }

    public void deleteSelectedPlaylists(View view){
        try{
            // get number of selected items
            if(selectedPlaylists.size() == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            // inflater
            LinearLayout layoutDeleteConfirm = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_delete_playlists, null);
            // dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutDeleteConfirm);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id){
                    // delete selected playlists
                    for(int i = 0; i < selectedPlaylists.size(); i++){
                        service.removePlaylist(selectedPlaylists.get(i).getName());
                    }
                    // message
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    // return to main
                    returnToMain();
                    // Runs after returnToMain has already called finish(). finish() only schedules
                    // the activity's end, so the dialog is still dismissed here.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id){
                    dialog.cancel();
                }
            });

            // show alert dialog
            builder.show();
        }
        catch(Exception err){
        }
    }

    /**
     * removeAll drops every occurrence of the playlist's song ids. That also removes songs shared
     * with another playlist that is still selected, so callers such as playlistClicked then run
     * rebuildSelectedSongs to restore them.
     */
    public void deselectPlaylist(String listId){
        // remove playlist
        selectedPlaylists.remove(findPlaylistByName(listId));
        // remove corresponding songs
        selectedSongIds.removeAll(service.toSongIds(service.getPlaylistSongs(listId)));
    }

    /**
     * Matches names ignoring case and returns the first match in sorted order. It returns null
     * when no playlist has that name, and selectPlaylist would then add that null to
     * selectedPlaylists.
     */
    public Playlist findPlaylistByName(String listId){
        for(int i = 0; i < allPlaylists.size(); i++){
            if(allPlaylists.get(i).getName().equalsIgnoreCase(listId)){
                return allPlaylists.get(i);
            }
        }
        return null;
    }

    /**
     * Same case-insensitive name match as findPlaylistByName, but searches only the current
     * selection. isSelected uses it for membership checks.
     */
    public Playlist findSelectedPlaylist(String listId){
        for(int i = 0; i < selectedPlaylists.size(); i++){
            if(selectedPlaylists.get(i).getName().equalsIgnoreCase(listId)){
                return selectedPlaylists.get(i);
            }
        }
        return null;
    }

    public boolean isSelected(String listId){
        return findSelectedPlaylist(listId) != null;
    }

    public void menuButtonClicked(View view){
        try{
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_playlists, popup.getMenu());
            // The popup lists every entry from menu_multi_select_playlists except select_all,
            // which is removed before the menu is shown.
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item){
                    try{
                        if(item.getItemId() == R.id.select_all){
                            toggleSelectAll();
                        }
                        else if(item.getItemId() == R.id.play_selected){
                            playSelectedItems(null);
                        }
                        else if(item.getItemId() == R.id.play_selected_next){
                            playSelectedItemsNext(null);
                        }
                        else if(item.getItemId() == R.id.add_selected_to_queue){
                            addSelectedItemsToQueue(null);
                        }
                        else if(item.getItemId() == R.id.share_selected){
                            shareSelectedItems(null);
                        }
                        else if(item.getItemId() == R.id.delete_selected){
                            deleteSelectedPlaylists(null);
                        }
                    }
                    catch(Exception err){
                    }
                    // Returning false reports the click as not consumed. The chosen action has
                    // already run by this point.
                    return false;
                }
            });
        }
        catch(Exception err){
        }
    }

    public void nextButtonClicked(View view){
        try{
            service.playNextTrack();
        }
        catch(Exception err){
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // result after trying to delete songs from phone
        if(requestCode == 1236 && resultCode == Activity.RESULT_OK){
            // successful deletion
            try{
                // delete from lists and queue
                service.removeSongsFromLibrary(pendingDeleteIds);
                // clear ids
                pendingDeleteIds.clear();
                // back to main
                returnToMain();
                // message
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            catch(Exception err){
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back goes through returnToMain instead of the default behaviour, so ActivityMain
        // receives the scroll position and the multiselect_playlists marker.
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playlists);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        // views
        headerText = this.findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        // The list is inflated on its own instead of found in the layout, because it is handed to
        // the ViewPagerAdapter as the single page's view.
        playlistList = (ListView) inflater.inflate(R.layout.listview_2, null);

        // viewpager
        viewPager = findViewById(R.id.viewpager);
        // A one-page pager titled with the playlists label, whose only page is the playlist list.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.playlists)}, new View[]{playlistList});
        viewPager.setAdapter(pagerAdapter);

        // settings
        try{
            // Mode 0 is Context.MODE_PRIVATE. The same my_settings store is read again in
            // applyThemeSettings.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            // ui
            theme19 = settings.getInt("theme", 0);
            // Records the starting theme, so that the first call to applyThemeSettings from
            // onResume does not recreate the activity.
            lastTheme = theme19;
        }
        catch(Exception err){
        }

        // init members
        try{
            selectedSongIds = new ArrayList<>();
            selectedPlaylists = new ArrayList<>();
        }
        catch(Exception err){
        }

        // tap to play
        albumArt = this.findViewById(R.id.album_art);
        songNameText = this.findViewById(R.id.song_name);
        artistNameText = this.findViewById(R.id.artist_name);
        playPauseButton = this.findViewById(R.id.play_pause);

        // create update timer
        timer = new Timer();
        // handler
        handler = new Handler();
        // TimerTask runs on the Timer's background thread. The work is posted to a Handler created
        // here on the main thread, so that the views are only touched on the UI thread.
        timerTask = new TimerTask(){
            @Override
            public void run(){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        try{
                            // change play pause button image
                            if(isPlaying != service.isPlaying()){
                                isPlaying = service.isPlaying();
                                if(isPlaying){
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                }
                                else{
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch(Exception err){
                        }
                        try{
                            // set new song text and image
                            if(currentSongId != service.getCurrentSongId()){
                                // The work below runs only when the song id changes, so album art
                                // is decoded once per song and not every 200 ms.
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                Bitmap bitmap = null;
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and half height, which is a quarter of the
                                // pixels. For example, 1000x1000 artwork becomes a 500x500 bitmap.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                try{
                                    InputStream in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                }
                                catch(Exception e){
                                }
                                // A missing artwork entry or a failed decode leaves bitmap null,
                                // and the bundled placeholder image is shown instead.
                                if(bitmap == null){
                                    albumArt.setImageResource(R.drawable.albumart_1);
                                }
                                else{
                                    albumArt.setImageBitmap(bitmap);
                                }
                                // notify data changed
                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch(Exception err){
                        }
                    }
                });
            }
        };
        // The first tick runs 100 ms after onCreate, and later ticks run every 200 ms until
        // onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy(){
        try{
            // The service is unbound whenever a bind was requested, even if the connection never
            // completed or was lost. This avoids unbinding when no bind was made.
            if(bindRequested){
                // remove selection listener
                if(service != null){
                    service.removePlaybackListener(this);
                }
                // unbind
                unbindService(serviceConnection);
                bindRequested = false;
                serviceBound = false;
            }
        }
        catch(Exception err){
        }
        try{
            // Stops further scheduled ticks, so no more update runnables are posted after the
            // activity is destroyed.
            timer.cancel();
        }
        catch(Exception err){
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        try{
            // Replaces the stored intent, so that restoreFromIntent in the following onResume
            // reads the new tmp1, tmp2 and tmp3 extras instead of the old ones.
            setIntent(intent);
        }
        catch(Exception err){
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        try{
            // The service is started as a foreground service before binding, so it keeps running
            // after this activity unbinds.
            if(!serviceBound){
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                // bindService is evaluated first so it always runs. The OR keeps bindRequested
                // true if an earlier bind succeeded and this attempt returns false.
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE) || bindRequested;
            }
        }
        catch(Exception err){
        }
        applyThemeSettings();
        // On the first resume the connection has not arrived yet, so restoreFromIntent runs from
        // onServiceConnected instead. On later resumes it runs here, and the extras it removes
        // keep it from applying the same data twice.
        if(serviceBound){
            restoreFromIntent();
        }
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

    @Override
    public void onSelectionChanged(boolean selection){
        // return to main
        finish();
    }

    @Override
    public void onVisibilityChanged(boolean visible){
        reloadPlaylists();
    }

    public void openPlaylistMenu(View view){
        // The menu button sits three levels below the row view that carries the SongViewHolder
        // tag, so tapping it toggles the row like a tap on the row does.
        playlistClicked((View) view.getParent().getParent().getParent());
    }

    public void openPlayer(){
        try{
            // open player
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception err){
            }
            startActivity(intent);
        }
        catch(Exception err){
        }
    }

    public void playPauseButtonClicked(View view){
        try{
            // Uses the cached isPlaying value from the timer, which can lag the service by up to
            // one 200 ms tick.
            if(isPlaying){
                // pause
                service.pausePlayback();
            }
            else{
                // play
                service.resumePlayback();
            }
        }
        catch(Exception err){
        }
    }

    public void playSelectedItems(View view){
        try{
            if(selectedPlaylists.size() > 0){
                if(selectedSongIds.size() == 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // create selected items
                long[] selectedItems = new long[selectedSongIds.size()];
                for(int i = 0; i < selectedSongIds.size(); i++){
                    selectedItems[i] = selectedSongIds.get(i);
                }
                // play
                service.playSong(selectedItems[0]);
                service.resetQueue2(selectedItems);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.playlists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_playlists), Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception err){
        }
    }

    public void playSelectedItemsNext(View view){
        try{
            if(selectedPlaylists.size() > 0){
                if(selectedSongIds.size() == 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // create selected items
                long[] selectedItems = new long[selectedSongIds.size()];
                for(int i = 0; i < selectedSongIds.size(); i++){
                    selectedItems[i] = selectedSongIds.get(i);
                }
                // Inserts the ids after the current track, whereas addSelectedItemsToQueue appends
                // them to the end of the queue.
                service.addToQueueNext(selectedItems);
                returnToMain();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception err){
        }
    }

    public void playlistClicked(View view){
        try{
            // clicked playlist
            String id = ((SongViewHolder) view.getTag()).playlistName;
            if(isSelected(id)){
                // deselect
                deselectPlaylist(id);
                // update view
                LinearLayout background = view.findViewById(R.id.selector);
                // The tapped row is restyled directly instead of through the adapter, so only this
                // row is redrawn.
                background.setBackgroundResource(R.color.multiUnselectedColor);
                // invisible check box
                ImageView checkBox = view.findViewById(R.id.check_box_img);
                checkBox.setVisibility(View.GONE);
            }
            else{
                // select
                selectPlaylist(id);
                // update view
                LinearLayout background = view.findViewById(R.id.selector);
                background.setBackgroundResource(R.color.multiSelectedColor2);
                ImageView checkBox = view.findViewById(R.id.check_box_img);
                checkBox.setVisibility(View.VISIBLE);
            }
            // rebuild songs
            rebuildSelectedSongs();
            // header text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
            // return to main if none selected
            if(selectedPlaylists.size() == 0){
                returnToMain();
            }
        }
        catch(Exception err){
        }
    }

    public void prevButtonClicked(View view){
        try{
            service.skipToPrevious();
        }
        catch(Exception err){
        }
    }

    public void queueClicked(View view){
        try{
            // open play queue
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception err){
            }
            startActivity(intent);
        }
        catch(Exception err){
        }
    }

    public void rebuildSelectedSongs(){
        try{
            // tmp copy
            ArrayList<Playlist> tmpSelectedPlaylists = new ArrayList<>();
            for(int i = 0; i < allPlaylists.size(); i++){
                if(findSelectedPlaylist(allPlaylists.get(i).getName()) != null){
                    tmpSelectedPlaylists.add(allPlaylists.get(i));
                }
            }
            // clear
            selectedPlaylists.clear();
            selectedSongIds.clear();
            // correct selection
            for(int i = 0; i < tmpSelectedPlaylists.size(); i++){
                // Re-adding in sorted order rebuilds selectedSongIds from scratch. For example,
                // with A=[1,2] and B=[2,3] selected, the result is [1,2,2,3].
                selectPlaylist(tmpSelectedPlaylists.get(i).getName());
            }
        }
        catch(Exception err){
        }
    }

    public void reloadPlaylists(){
        try{
            // save position
            listState = playlistList.onSaveInstanceState();
        }
        catch(Exception err){
        }
        try{
            // update
            allPlaylists = new ArrayList();
            // Builds a new list from the service's playlists. If the service is null, the
            // exception leaves allPlaylists empty, or holding its previous value if the new list
            // was never created.
            allPlaylists.addAll(service.getPlaylists());
            // sort
            Collections.sort(allPlaylists, new Comparator<Playlist>(){
                @Override
                public int compare(Playlist p1, Playlist p2){
                    // Compares the upper-cased names, so ordering ignores case. For example,
                    // "beta" and "Alpha" sort as Alpha, beta.
                    return p1.getName().toUpperCase().compareTo(p2.getName().toUpperCase());
                }
            });
        }
        catch(Exception err){
        }
        try{
            // A fresh adapter is created on each reload instead of updating the old one, which is
            // why the scroll state is saved before this step and restored after it.
            adapter = new MultiSelectPlaylistAdapter(this, allPlaylists);
            playlistList.setAdapter(adapter);
        }
        catch(Exception err){
        }
        try{
            // restore position
            playlistList.onRestoreInstanceState(listState);
        }
        catch(Exception err){
        }
    }

    public void restoreFromIntent(){
        try{
            // restore list position
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            // hasExtra is checked because a top offset of -1 is a valid value and cannot signal
            // absence. An index of -1 means no position was passed.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            // The extras are removed after reading, so that a later onResume using the same intent
            // does not reset the scroll position or reselect the playlist.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // set selection
            if(index != -1 && hasTop){
                playlistList.setSelectionFromTop(index, top);
            }
            // select last long clicked item
            if(tmp3 != null){
                // The isSelected check keeps a repeated call from adding the same playlist and its
                // songs twice.
                if(!isSelected(tmp3)){
                    selectPlaylist(tmp3);
                }
                adapter.notifyDataSetChanged();
                // number of selected
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
            }
        }
        catch(Exception err){
        }
    }

    public void returnToMain(){
        try{
            // save to restore from return
            int index = playlistList.getFirstVisiblePosition();
            // Throws when the list has no visible child. The catch then skips starting
            // ActivityMain, and only finish() runs.
            int top = playlistList.getChildAt(0).getTop();
            // return to main activity
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try{
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // Tells ActivityMain which screen it is returning from, alongside the tmp1 and
                // tmp2 scroll values that restoreFromIntent reads on the way in.
                intent.putExtra("intent_extra", "multiselect_playlists");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception err){
            }
            startActivity(intent);
        }
        catch(Exception err){
        }
        // Always called, even when building or starting the intent failed, so every path through
        // this method closes the screen.
        finish();
    }

    public void selectPlaylist(String listId){
        // add playlist
        selectedPlaylists.add(findPlaylistByName(listId));
        // add corresponding songs
        selectedSongIds.addAll(service.toSongIds(service.getPlaylistSongs(listId)));
    }

    public void shareSelectedItems(View view){
        try{
            if(selectedPlaylists.size() > 0){
                if(selectedSongIds.size() == 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The activity is finished first. finish() only schedules the end, so the chooser
                // below is still started from this activity.
                returnToMain();
                // uris
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for(int i = 0; i < selectedSongIds.size(); i++){
                    // Each id becomes a MediaStore external audio content URI. For example, id 42
                    // gives that base URI with /42 appended.
                    uris.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
                }
                // share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                String shareTitleString = getResources().getString(R.string.share_songs);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, shareTitleString));
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception err){
        }
    }

    public void shuffleButtonClicked(View view){
        try{
            if(selectedPlaylists.size() > 0){
                if(selectedSongIds.size() == 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // create selected items
                long[] selectedItems = new long[selectedSongIds.size()];
                for(int i = 0; i < selectedSongIds.size(); i++){
                    selectedItems[i] = selectedSongIds.get(i);
                }
                Random rnd = new Random();
                // get random song
                long randomSong = (long) selectedSongIds.get(rnd.nextInt(selectedSongIds.size()));
                // play | reset queue
                service.playSong(randomSong);
                // The queue gets the selected ids in order, while playback starts from the
                // randomly chosen song. The queue setup matches playSelectedItems except for the
                // repeat mode.
                service.resetQueue2(selectedItems);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.playlists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToMain();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception err){
        }
    }

    public void toggleSelectAll(){
        try{
            // A second call clears the selection and leaves the screen, the same as deselecting
            // the last playlist by tapping it.
            if(allSelected){
                // unselect all
                // clear all
                selectedPlaylists.clear();
                selectedSongIds.clear();
                // flag clear all
                allSelected = false;
                // pop view
                returnToMain();
            }
            else{
                // select all
                // clear all
                selectedPlaylists.clear();
                selectedSongIds.clear();
                // add all
                for(int i = 0; i < allPlaylists.size(); i++){
                    // selectPlaylist fills the lists here, and rebuildSelectedSongs then clears
                    // and rebuilds them in sorted order. The end result is every playlist with all
                    // its song ids.
                    selectPlaylist(allPlaylists.get(i).getName());
                }
                // rebuild list
                rebuildSelectedSongs();
                // flag select all
                allSelected = true;
                // notify
                adapter.notifyDataSetChanged();
            }
            // header text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
        }
        catch(Exception err){
        }
    }
}
