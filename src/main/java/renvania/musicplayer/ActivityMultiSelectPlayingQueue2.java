/*
 * Lets the user pick songs from the current playing queue and remove them from it, using
 * MainService as the source of queue and playback state. onResume starts and binds the service.
 * onServiceConnected then loads the queue into a one-page ViewPager list and applies the scroll
 * position and preselected song carried in the intent. Row taps toggle ids in selectedIds, which
 * the adapter can query through isSelected and isCurrentSong. A timer polls the service every 200
 * ms to refresh the mini player. Leaving goes through returnToPlayingQueue, which hands the scroll
 * position to ActivityPlayingQueue2 and finishes this activity.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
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

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMultiSelectPlayingQueue2 extends LocaleActivity implements VisibilityListener,SelectionListener{
    /**
     * Songs resolved from the service's queue ids, in queue order; ids the service cannot resolve
     * are left out.
     */
    ArrayList<Song> songs;
    /**
     * Ids of the checked rows, boxed as Long so contains and remove match by value rather than by
     * index.
     */
    ArrayList<Long> selectedIds;
    long[] songIds;
    SharedPreferences settings;
    Intent serviceIntent;
    ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try{
                // The cast only succeeds for the in-process binder returned by MainService; any
                // failure is swallowed and leaves service unset.
                MainService.LocalBinder localBinder = (MainService.LocalBinder)binder;
                service=localBinder.getService();
                serviceBound=true;
                // Registering lets the service call onVisibilityChanged and onSelectionChanged on this
                // activity.
                service.addPlaybackListener((SelectionListener) ActivityMultiSelectPlayingQueue2.this);
            }catch (Exception e){}
            // loadQueue must run first because restoreStateFromIntent positions the list and
            // refreshes the adapter that loadQueue creates.
            loadQueue();restoreStateFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound=false;
        }
    };
    boolean serviceBound = false;
    /**
     * Holds bindService's return value so onResume binds only once per activity instance, while
     * serviceBound is true only between connect and disconnect.
     */
    boolean bindRequested = false;
    MultiSelectPlayingSongAdapter adapter;
    MainService service;
    ListView listView;
    ImageView playPauseImage, albumArtImage;
    TextView songNameText, artistNameText,headerText;
    boolean isPlaying=false;
    /**
     * The timer thread cannot touch views, so each tick posts its work through handler, which is
     * created on the main thread in onCreate.
     */
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    /**
     * Ids handed to removeSongsFromLibrary when the delete request returns RESULT_OK, then
     * cleared.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Starts at -1 so the first poll that sees a real song id fills in the title, artist and
     * cover.
     */
    long currentSongId=-1;
    LayoutInflater inflater;
    /**
     * Indexed by the stored theme: 0 and 1 pick these drawables, -1 selects the custom wallpaper.
     */
    int[] backgroundResIds = { R.drawable.z_bk_1, R.drawable.z_bk_2 };
    Parcelable listState;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    int themeIndex=0;
    /**
     * Theme in effect when the views were built; applyTheme compares it with the stored theme to
     * decide whether to recreate.
     */
    int appliedTheme=0;

    //for wallpaper support---------------------------------↓
    public void applyWindowBackground(final Activity activity) {
        try{
            Window window=activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            Resources resources=activity.getResources();
            window.setStatusBarColor(resources.getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(resources.getColor(R.color.bottomNavColorMax));
            // Example: theme 1 uses z_bk_2, -1 decodes the custom wallpaper for the current
            // orientation, and any other value such as 5 falls back to z_bk_1.
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                try {window.setBackgroundDrawableResource(backgroundResIds[themeIndex]);} catch (Exception e){}
            } else if(themeIndex == -1){
                try {
                    Drawable wallpaperDrawable = new BitmapDrawable(this.getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation));
                    window.setBackgroundDrawable(wallpaperDrawable);
                } catch (Exception e){}
            } else window.setBackgroundDrawableResource(backgroundResIds[0]);
        }catch (Exception e){}
    }
    //for wallpaper support---------------------------------↑

    @Override
    public void onSelectionChanged(boolean flag) {
        // Closes the selection screen whatever the flag value.
        finish();
    }

    public boolean isSelected(long songId) {
        return this.selectedIds.contains(Long.valueOf(songId));
    }

    @Override
    public void onVisibilityChanged(boolean flag) {
        loadQueue();
    }

    public boolean isCurrentSong(long songId) {
        return songId == this.currentSongId;
    }

    public void backButtonClicked(View view) {
        returnToPlayingQueue();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void menuButtonClicked(View view) {
        try{
            PopupMenu popupMenu=new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_playing_queue,popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        int itemId=item.getItemId();
                        // The view argument is not read by removeSelectedSongsFromQueue, so null
                        // is passed.
                        if(itemId==R.id.remove_from_queue)removeSelectedSongsFromQueue(null);
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    public void nextButtonClicked(View view) {
        try{service.playNextTrack();}catch (Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1236 && resultCode == Activity.RESULT_OK) {
            try {
                // Only the library removal depends on the service; the toast and navigation are
                // skipped if it throws.
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToPlayingQueue();
                Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e){}
        }
    }

    @Override
    public void onBackPressed() {
        returnToPlayingQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue_2);
        LinearLayout root=findViewById(R.id.root),header=findViewById(R.id.header),bottom=findViewById(R.id.bottom);
        headerText=findViewById(R.id.header_txt);

        String[] tabTitles = {getString(R.string.songs)};
        inflater = LayoutInflater.from(this);
        // Inflated without a parent because ViewPagerAdapter, not this layout, attaches it as the
        // only page.
        listView = (ListView) inflater.inflate(R.layout.listview,null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(/*tabCount*/1,tabTitles,new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        //for wallpaper support---------------------------------↓
        try{
            settings=getApplicationContext().getSharedPreferences("my_settings",MODE_PRIVATE);
            themeIndex = settings.getInt("theme",0);
            // Recording the theme here means applyTheme in the first onResume will not recreate
            // the activity.
            appliedTheme=themeIndex;
        }catch (Exception e){}
        //for wallpaper support---------------------------------↑

        try{selectedIds = new ArrayList<>();}catch (Exception e){}
        albumArtImage = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Comparing against the cached flag resets the icon only when the
                            // playback state flips, not on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                playPauseImage.setImageResource(isPlaying ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        }catch (Exception e){}
                        try {
                            // Runs only when the song changes, and the notifyDataSetChanged call
                            // lets rows that use isCurrentSong redraw for the new id.
                            if (currentSongId != service.getCurrentSongId()){
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                //for cover art support---------------------------------==========↓
                                Uri albumArtBaseUri=Uri.parse("content://media/external/audio/albumart");
                                ContentResolver contentResolver=getContentResolver();
                                BitmapFactory.Options options=new BitmapFactory.Options();
                                // A sample size of 2 halves each dimension, so a 1000x1000 cover
                                // decodes as 500x500, a quarter of the pixels.
                                options.inSampleSize=2;
                                Uri albumArtUri= ContentUris.withAppendedId(albumArtBaseUri,service.getCurrentAlbumId());
                                Bitmap bitmap=null;
                                // A missing cover, an unreadable stream or a failed decode leaves
                                // bitmap null, which selects the default artwork.
                                try{InputStream stream=contentResolver.openInputStream(albumArtUri);Bitmap decoded=BitmapFactory.decodeStream(stream,null,options);stream.close();bitmap=decoded;}catch (Exception e){}
                                if(bitmap==null)albumArtImage.setImageResource(R.drawable.albumart_1);
                                else albumArtImage.setImageBitmap(bitmap);
                                //for cover art support---------------------------------==========↑

                                adapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){}
                    }
                });
            }
        };

        // First tick after 100 ms, then every 200 ms, about five polls per second until onDestroy
        // cancels it.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered before unbinding so the service stops calling back into a
        // destroyed activity; bindRequested guards against unbinding twice.
        try{if(serviceBound){service.removePlaybackListener((SelectionListener) this);serviceBound=false;}if(bindRequested){bindRequested=false;unbindService(serviceConnection);}}catch (Exception e){}
        try{timer.cancel();}catch (Exception e){}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets restoreStateFromIntent read the new extras when the
        // reordered activity resumes.
        try{setIntent(intent);}catch (Exception e){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try{
            if(!bindRequested){
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service before binding keeps it running after this activity
                // unbinds; BIND_AUTO_CREATE covers the case where it is not yet up.
                startForegroundService(serviceIntent);
                // If bindService returns false, bindRequested stays false and the next onResume
                // tries again.
                bindRequested=bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){}

        //for wallpaper support---------------------------------↓
        applyTheme();
        //for wallpaper support---------------------------------↑

        if(serviceBound)restoreStateFromIntent();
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
        // Uses the polled flag, which can lag the service by up to one timer period.
        try{if(isPlaying)service.pausePlayback();else service.resumePlayback();}catch (Exception e){}
    }

    public void prevButtonClicked(View view) {
        try{service.playPreviousTrack();}catch (Exception e){}
    }

    public void queueClicked(View view) {
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception ex){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void removeSelectedSongsFromQueue(View view) {
        try{
            if(selectedIds.size()>0) {
                // The whole removal is refused if the playing song is among the selection; nothing
                // is removed in that case.
                if(selectedIds.contains(service.getCurrentSongId())){Toast.makeText(getApplicationContext(),getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();}
                else {
                    service.removeFromQueue(selectedIds);
                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    returnToPlayingQueue();
                }
            } else Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    public void songClicked(View view) {
        try{
            // The row's tag must be a SongViewHolder; any other tag throws and the tap is ignored.
            if(isSelected(((SongViewHolder)view.getTag()).songId)){
                selectedIds.remove(Long.valueOf(((SongViewHolder)view.getTag()).songId));
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                // The tapped row is restyled directly, so the list does not need a full refresh
                // for a single toggle.
                selector.setBackgroundResource(R.color.multiUnselectedColor);
                ImageView checkBoxImage = (ImageView) view.findViewById(R.id.check_box_img);
                checkBoxImage.setVisibility(View.GONE);
            } else {
                selectedIds.add(Long.valueOf(((SongViewHolder)view.getTag()).songId));
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
                ImageView checkBoxImage = (ImageView) view.findViewById(R.id.check_box_img);
                checkBoxImage.setVisibility(View.VISIBLE);
            }
            syncSelectionWithQueue();
            headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
            // Unchecking the last song leaves selection mode and returns to the queue.
            if(selectedIds.size() == 0) returnToPlayingQueue();
        }catch (Exception e){}
    }

    //for wallpaper support---------------------------------↓
    public void applyTheme() {
        try{
            themeIndex=settings.getInt("theme",0);
            applyWindowBackground(this);
            // Only theme 1 is light; theme 0, the wallpaper theme and any other value use night
            // mode.
            if(themeIndex==1)AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            // recreate re-runs onCreate, which reads the new theme; updating appliedTheme first
            // stops a recreate loop.
            if (appliedTheme!=themeIndex){appliedTheme=themeIndex;recreate();}
        }catch (Exception e){}

    }
    //for wallpaper support---------------------------------↑

    public void returnToPlayingQueue() {
        try{
            // Example: if row 12 is first visible and scrolled 30 px off the top, 12 and -30 are
            // passed on. With an empty list getChildAt(0) is null, so no intent starts but finish
            // still runs.
            int firstVisiblePosition=listView.getFirstVisiblePosition();int top=listView.getChildAt(0).getTop();
            Intent intent=new Intent(getApplicationContext(), ActivityPlayingQueue2.class);
            // The intent_extra value identifies this activity as the caller to
            // ActivityPlayingQueue2.
            try{intent.putExtra("tmp1",firstVisiblePosition);intent.putExtra("tmp2",top);intent.putExtra("intent_extra","multiselect_playing_queue_2");intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
        finish();
    }

    // Keeps only the selected ids that are still in the queue, in queue order
    public void syncSelectionWithQueue() {
        try{
            ArrayList<Long> list=new ArrayList<>();
            // Example: queue A, B, C with selection [C, A, X] becomes [A, C]; X is dropped because
            // it is no longer queued.
            for(int i=0;i<songs.size();i++){ if (isSelected(songs.get(i).getId())) list.add(songs.get(i).getId());}
            selectedIds.clear();
            selectedIds.addAll(list);
        }catch (Exception e){}
    }

    public void loadQueue() {
        // The scroll state is captured before the adapter is replaced, because setting a new
        // adapter resets the list position.
        try{listState = listView.onSaveInstanceState();}catch (Exception e){}
        try {
            songIds = service.getPlayingQueueIds();
            songs = new ArrayList<>();
            for (int i = 0; i < songIds.length; i++){
                // Ids that findSongById cannot resolve are skipped, so songs may be shorter than
                // songIds.
                if(service.findSongById(songIds[i])!=null){songs.add(service.findSongById(songIds[i]));}
            }
        } catch (Exception e){}
        try{adapter=new MultiSelectPlayingSongAdapter(this, songs);listView.setAdapter(adapter);}catch (Exception e){}
        try{listView.onRestoreInstanceState(listState);}catch(Exception e){}
    }

    // Restores the scroll position and an initially selected song passed in the intent
    public void restoreStateFromIntent() {
        try{
            int position=getIntent().getIntExtra("tmp1",-1);
            int top=getIntent().getIntExtra("tmp2",-1);
            // hasExtra is checked because -1 is a valid pixel offset and cannot serve as a missing
            // marker for tmp2.
            boolean hasTop=getIntent().hasExtra("tmp2");
            long songId=getIntent().getLongExtra("tmp3",-1);
            // The extras are removed so a later onResume does not scroll again or add the same
            // song twice.
            getIntent().removeExtra("tmp1");getIntent().removeExtra("tmp2");getIntent().removeExtra("tmp3");
            if(position!=-1 && hasTop)listView.setSelectionFromTop(position,top);
            if(songId!=-1) {
                // The preselected song is added without a queue check; the next
                // syncSelectionWithQueue drops it if it is not in the queue.
                selectedIds.add(Long.valueOf(songId));
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
            }
        }catch (Exception e){}
    }

    public void openPlayer() {
        try{
            Intent intent = new Intent(getApplicationContext(),ActivityPlayer.class);
            // REORDER_TO_FRONT brings an existing player instance forward instead of stacking a
            // new one.
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

}
