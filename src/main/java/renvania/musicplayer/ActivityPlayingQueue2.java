/*
 * Shows the background music service's playing queue as a drag-sortable list, the only page of a
 * ViewPager, with a bottom bar for the current song. The activity starts and binds MainService in
 * onResume. Once connected, it registers itself as a playback and playlist listener, builds the
 * list from the service's queue ids and restores the scroll position. A 200 ms timer copies play
 * state and the current song into the bottom bar through the main-thread Handler. Drag, drop and
 * remove gestures edit queueSongs and push the new order back to the service. Most handlers
 * swallow every exception, so a failure simply leaves the screen as it was.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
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

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityPlayingQueue2 extends LocaleActivity implements VisibilityListener, SelectionListener {


    ServiceConnection serviceConnection;

    /**
     * Null until onServiceConnected runs, so calls made before the service connects throw and are
     * swallowed by the surrounding catch.
     */
    MainService mainService;
    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy; the timer and onResume
     * check it before touching mainService.
     */
    boolean serviceBound = false;
    /**
     * Holds bindService's return value, so onDestroy unbinds only after a bind that was accepted,
     * and onResume tries again when the bind was refused.
     */
    boolean bindRequested = false;

    /**
     * The songs shown in the list, in queue order; ids the service cannot resolve are left out, so
     * this can be shorter than queueIds.
     */
    ArrayList<Song> queueSongs;
    /**
     * The queue order as ids, rebuilt from queueSongs after each drag or remove.
     */
    long[] queueIds;

    DragSortListView listView;
    PlayingSongAdapter queueAdapter;

    /**
     * Indexed by theme23 in applyWindowStyle; index 0 is also the fallback for any value outside
     * the range.
     */
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    SharedPreferences settings;


    LayoutInflater inflater;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ImageView playPauseIcon;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    /**
     * Last play state seen by the timer; the icon is swapped only when the service's state differs
     * from this.
     */
    boolean isPlaying = false;
    /**
     * Current song id as last copied from the service by the timer; -1 means nothing has been seen
     * yet, so the first tick after binding fills the bottom bar.
     */
    long currentSongId = -1;

    Timer timer;
    Handler handler;
    TimerTask timerTask;


    int theme23 = 0;
    int appliedTheme = 0;

    /**
     * Scroll state saved before reloadQueue replaces the adapter and restored after it.
     */
    Parcelable listState = null;



    Intent serviceIntent;



    /**
     * Shared by the sleep timer dialog's listeners: the slider value in minutes, and whether the
     * user moved the slider since the dialog opened.
     */
    int sleepMinutes = 0;
    boolean sleepTimerChanged = false;


    /**
     * Set by showLoadingDialog and closed by dismissLoadingDialog; stays null until the first
     * refresh.
     */
    AlertDialog loadingDialog;



    /**
     * Colours the status and navigation bars and chooses the window background from theme23.
     * Values 0 and 1 pick a bundled drawable. The value -1 loads a custom wallpaper matching the
     * current orientation, and any other value falls back to the first drawable. Any exception
     * leaves the window as it was.
     */
    public void applyWindowStyle(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));


            if(theme23 >= 0 && theme23 <= backgroundResIds.length-1)
            {
                window.setBackgroundDrawableResource(backgroundResIds[theme23]);
            }
            else if(theme23 == -1)
            {

                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));


            }
            else
            {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        }
        catch(Exception e) {}
    }


    /**
     * Closes the screen on every selection change, whatever the repeat flag is.
     */
    @Override
    public void onSelectionChanged(boolean repeat)
    {
        finish();
    }


    /**
     * Compares against the id the timer last cached, not against the service, so the answer can
     * trail a track change by up to one timer period.
     */
    public boolean isCurrentSong(long id)
    {
        boolean ret = false;
        if(id == currentSongId)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Rebuilds the list from the service and closes the loading dialog opened by a refresh; the
     * visible flag is not read.
     */
    @Override
    public void onVisibilityChanged(boolean visible)
    {
        reloadQueue();
        dismissLoadingDialog();
    }

    public void backButtonClicked(View view)
    {
        finish();
    }


    public void bottomClicked(View view)
    {
        openPlayer();
    }

    /**
     * Asks for a playlist name in a dialog. The name is trimmed, and a blank name only shows a
     * toast. The dialog closes in both cases.
     */
    public void createPlaylistButtonClicked(View view)
    {
        try
        {


            LinearLayout alertDialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);


            final EditText input = (EditText)alertDialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            builder.setView(alertDialogView);


            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            String name = input.getText().toString().trim();


                            if(!name.isEmpty())
                            {
                                mainService.createPlaylist(name);
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    }
            );

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }
            );


            builder.show();



        }catch(Exception e){}

    }




    public void eqButtonClicked(View view)
    {
        try
        {

            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);


        }catch(Exception e){}
    }





    /**
     * Does nothing until the service is bound.
     */
    public void exitButtonClicked(View view)
    {
        try
        {


            if(serviceBound == true)
            {

                mainService.closeService();
            }


        }catch(Exception e){}
    }




    public void favoritesListButtonClicked(View view)
    {
        try
        {

            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);



        }catch(Exception e){}
    }






    public void lyricsButtonClicked(View view)
    {
        try
        {

            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);



        }catch(Exception e){}
    }






    /**
     * The listener is attached right after show(); item clicks arrive later on the UI thread, so
     * none are missed. Each entry calls the matching button handler with a null view, which those
     * handlers never read.
     */
    public void menuButtonClicked(View view)
    {
        try
        {


            final PopupMenu popupMenu = new PopupMenu(ActivityPlayingQueue2.this, view);


            getMenuInflater().inflate(R.menu.menu_main_playing_queue, popupMenu.getMenu());







            popupMenu.show();



            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {


                        if(item.getItemId()== R.id.refresh)
                        {


                            refreshButtonClicked(null);

                        }
                        else if(item.getItemId()== R.id.search)
                        {



                            searchButtonClicked(null);

                        }
                        else if(item.getItemId()== R.id.sleep_timer)
                        {



                            sleepTimerButtonClicked(null);

                        }
                        else if(item.getItemId()== R.id.equalizer)
                        {


                            eqButtonClicked(null);

                        }
                        else if(item.getItemId()== R.id.settings)
                        {


                            settingsButtonClicked(null);

                        }
                        else if(item.getItemId()== R.id.exit)
                        {


                            exitButtonClicked(null);

                        }

                    }
                    catch(Exception e){}


                    // Returning false leaves the click unconsumed by this listener.
                    return false;
                }
            });


        }catch(Exception e){}
    }





    public void nextButtonClicked(View view)
    {
        try
        {

            mainService.playNextTrack();


        }catch(Exception e){}
    }










    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }











    /**
     * Builds the list and drag controller, reads the saved theme, wires the bottom bar views and
     * starts the sync timer. The queue itself is loaded later, once the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_playing_queue_2);



        LinearLayout root;
        LinearLayout header;
        LinearLayout bottom;


        root = (LinearLayout)findViewById(R.id.root);
        header = (LinearLayout)findViewById(R.id.header);
        bottom = (LinearLayout)findViewById(R.id.bottom);





        inflater = LayoutInflater.from(this);
        // Inflated rather than looked up, because the list becomes the single page handed to the
        // ViewPager adapter below.
        listView = (DragSortListView)inflater.inflate(R.layout.listview_dslv, null);


        viewPager = (ViewPager)findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);





        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);


        DragSortController dragSortController = new DragSortController(listView);



        // Rows start a drag from the view with id img1 and are removed by tapping the view with id
        // remove.
        dragSortController.setDragHandleId(R.id.img1);
        dragSortController.setClickRemoveId(R.id.remove);


        dragSortController.setRemoveEnabled(true);



        dragSortController.setRemoveMode(0);



        dragSortController.setSortEnabled(true);


        dragSortController.setDragInitMode(1);

        // Background colour of the floating row while it is being dragged.
        dragSortController.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));






        // The controller must be both the float view manager and the touch listener to draw and
        // drive drags; setDragEnabled turns the gestures on.
        listView.setFloatViewManager(dragSortController);
        listView.setOnTouchListener(dragSortController);
        listView.setDragEnabled(true);




        listView.setMaxScrollSpeed(4.0f);




        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Passes the row's text container, because playingSongClicked climbs two parents
                // from it to reach the row holding the SongViewHolder tag.
                playingSongClicked(view.findViewById(R.id.text_container));
            }


        });







        try
        {

            // Mode 0 is the private mode. appliedTheme records the theme in use at creation, so
            // applyTheme can later detect a change.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);



            theme23 = settings.getInt("theme", 0);



            appliedTheme = theme23;


        }
        catch(Exception e)
        {



        }



        playPauseIcon = (ImageView)findViewById(R.id.play_pause);
        albumArtView = (ImageView)findViewById(R.id.album_art);
        songNameView = (TextView)findViewById(R.id.song_name);
        artistNameView = (TextView)findViewById(R.id.artist_name);





        // Opens multi-select only for a non-empty queue. Returning true consumes the long press so
        // the ordinary click does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(queueSongs.size() > 0)
                {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }

                return true;
            }
        });







        //periodically sync the bottom bar with the service


        timer = new Timer();

        // Created on the main thread, so posted runnables run there; TimerTask.run itself runs on
        // the Timer's own thread and must not touch views.
        handler = new Handler();


        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        if(serviceBound)
                        {



                            //update play pause icon
                            try
                            {


                                // The service is read again inside the branch, so the cached value
                                // is the state at the moment of the update.
                                if(isPlaying != mainService.isPlaying())
                                {
                                    isPlaying = mainService.isPlaying();

                                    if(isPlaying == true)
                                    {
                                        playPauseIcon.setImageResource(R.drawable.pause_1);
                                    }
                                    else
                                    {
                                        playPauseIcon.setImageResource(R.drawable.play_1);
                                    }

                                }






                            }
                            catch(Exception ex) {}






                            try
                            {



                                // Everything below runs only when the song changes, not on every
                                // tick, because it opens and decodes the album art.
                                if(currentSongId != mainService.getCurrentSongId())
                                {



                                    currentSongId = mainService.getCurrentSongId();



                                    songNameView.setText(mainService.getCurrentTitle());
                                    artistNameView.setText(mainService.getCurrentArtist());





                                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                                    ContentResolver res = getContentResolver();

                                    Bitmap artwork = null;

                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // Decodes the artwork at half width and half height, a quarter
                                    // of the pixels; for example, 600×600 art loads as 300×300.
                                    options.inSampleSize = 2;


                                    // Builds the album art URI from the current album id; a
                                    // missing image makes openInputStream throw, and artwork stays
                                    // null.
                                    Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());

                                    try
                                    {
                                        InputStream in = res.openInputStream(uri);
                                        artwork = BitmapFactory.decodeStream(in, null, options);
                                        in.close();
                                    }
                                    catch(Exception ex) {}




                                    // Falls back to the bundled album art whenever no artwork
                                    // could be decoded.
                                    if(artwork == null)
                                    {
                                        albumArtView.setImageResource(R.drawable.albumart_1);
                                    }
                                    else
                                    {
                                        albumArtView.setImageBitmap(artwork);
                                    }



                                    // Redraws the rows after the current song changes.
                                    queueAdapter.notifyDataSetChanged();



                                }




                            }
                            catch(Exception ex) {}








                        }

                    }
                });

            }
        };


        //first run after 100 milliseconds, then every 200 milliseconds

        timer.schedule(timerTask, 100, 200);











    }











    /**
     * Listeners are removed while mainService is still known to be bound. Unbinding depends on
     * bindRequested, not serviceBound, because a bind can be accepted before it connects. The
     * timer is cancelled last so it stops posting updates for this instance.
     */
    @Override
    public void onDestroy()
    {



        //disconnect service
        try
        {

            if(serviceBound)
            {

                mainService.removePlaylistListener(ActivityPlayingQueue2.this);
                mainService.removePlaybackListener(ActivityPlayingQueue2.this);


                serviceBound = false;
            }

            if(bindRequested)
            {
                bindRequested = false;
                unbindService(serviceConnection);
            }



        }
        catch(Exception e) {}






        //stop timer
        try
        {


            timer.cancel();


        }catch(Exception e){}






        super.onDestroy();
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {


            //so that getIntent() returns new intent


            setIntent(intent);



        }catch(Exception e){}

        // restoreScrollPosition reads its extras from getIntent(), so the newest intent's values
        // apply on the next onResume.
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Starts the service as a foreground service before binding, so it keeps running after this
     * activity unbinds. applyTheme may call recreate(). On the first resume the scroll position is
     * restored by onServiceConnected instead of here, since the service is not yet bound.
     */
    @Override
    public void onResume()
    {



        //connect to service if not already connected
        try
        {


            if(!bindRequested)
            {


                serviceIntent = new Intent(this, MainService.class);



                startForegroundService(serviceIntent);



                // A false result leaves bindRequested false, so the next onResume tries again.
                bindRequested = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);




            }


        }
        catch(Exception e) {}







        applyTheme();




        if(serviceBound)
        {

            //apply scroll offset
            restoreScrollPosition();
        }





        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }





    /**
     * Launches the multi-select screen for the long-pressed row. tmp1 is the first visible
     * position, tmp2 the pixel top of the first visible child, and tmp3 the pressed song's id;
     * intent_extra names this screen as the source. getChildAt(0) is safe here because the
     * long-click listener only calls this for a non-empty queue.
     */
    public void openMultiSelect(View view)
    {
        try
        {

            long id = ((SongViewHolder)((View)view.getParent().getParent()).getTag()).songId;


            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();
            long tmp3 = id;

            String intent_extra = "playing_queue_2";




            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue2.class);


            try
            {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", tmp3);
                intent.putExtra("intent_extra", intent_extra);
            }
            catch(Exception e){}





            try
            {
                // Brings an existing multi-select activity to the front instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e){}






            startActivity(intent);


        }catch(Exception e){}
    }








    /**
     * Toggles based on the play state the timer last observed, not on a fresh query to the
     * service.
     */
    public void playPauseButtonClicked(View view)
    {
        try
        {


            if(isPlaying == true)
            {
                mainService.pausePlayback();
            }
            else
            {
                mainService.resumePlayback();
            }



        }catch(Exception e){}
    }






    /**
     * Tapping the song already current only resumes it when paused and never pauses it; any other
     * row starts that song.
     */
    public void playingSongClicked(View view)
    {
        try
        {


            View tmp = (View)view.getParent().getParent();


            if(mainService.getCurrentSongId() == ((SongViewHolder)tmp.getTag()).songId)
            {

                if(mainService.isPlaying() != true)
                {

                    mainService.resumePlayback();


                }

            }
            else
            {


                mainService.playSong(((SongViewHolder)tmp.getTag()).songId);


            }


        }catch(Exception e){}
    }








    public void prevButtonClicked(View view)
    {
        try
        {

            mainService.skipToPrevious();



        }catch(Exception e){}
    }







    public void queueButtonClicked(View view)
    {
        try
        {

            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);



        }catch(Exception e){}
    }






    /**
     * Starts a library reload and shows a modal loading dialog; onVisibilityChanged closes it
     * through dismissLoadingDialog.
     */
    public void refreshButtonClicked(View view)
    {
        try
        {


            mainService.reloadLibrary();


            showLoadingDialog();



        }catch(Exception e){}
    }







    /**
     * An empty queue only shows a toast. Otherwise the ids are copied when the dialog opens, so
     * reordering done while it is open is not saved. A blank name shows a toast and creates
     * nothing.
     */
    public void saveQueueAsPlaylistButtonClicked(View view)
    {
        try
        {


            if(queueSongs.size() == 0)
            {

                Toast.makeText(getApplicationContext(),
                                              getString(R.string.no_songs_here), Toast.LENGTH_SHORT).show();


                return;
            }



            //collect ids of the queued songs



            final ArrayList<Long> ids = new ArrayList<Long>();



            for(int i=0;i<queueSongs.size();i++)
            {
                ids.add(queueSongs.get(i).getId());
            }







            LinearLayout alertDialogView =
            (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_save_as_playlist, null);



            final EditText input = (EditText)alertDialogView.findViewById(R.id.edit_text);



            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(alertDialogView);




            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            String name = input.getText().toString().trim();


                            if(!name.isEmpty())
                            {


                                mainService.createPlaylistWithSongs(ids, name);

                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }




                            dialog.cancel();

                        }

                    }
            );



            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }

                    }
            );



            builder.show();




        }catch(Exception e){}
    }








    public void searchButtonClicked(View view)
    {
        try
        {


            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);


            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e){}





            startActivity(intent);


        }catch(Exception e){}
    }







    public void settingsButtonClicked(View view)
    {
        try
        {


            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);


            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e){}





            startActivity(intent);


        }catch(Exception e){}
    }










    public void shareQueueButtonClicked(View view)
    {
        try
        {


            ArrayList<Long> ids = new ArrayList<Long>();


            for(int i=0;i<queueSongs.size();i++)
            {

                ids.add(queueSongs.get(i).getId());


            }



            ArrayList<Uri> uris = new ArrayList<Uri>();


            for(int i=0;i<ids.size();i++)
            {

                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (long)ids.get(i)));

            }




            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");


            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);



            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));



        }catch(Exception e){}
    }








    /**
     * The remaining time comes back in milliseconds and is divided down to seconds. It is capped
     * at 10800 seconds (180 minutes) before AppUtils converts it to minutes for the slider.
     * sleepTimerChanged is reset first, so pressing OK without moving the slider leaves the
     * service's timer running as it is.
     */
    public void sleepTimerButtonClicked(View view)
    {
        try
        {

            LinearLayout alertDialogView =
            (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);


            final TextView sleepText = (TextView)alertDialogView.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar)alertDialogView.findViewById(R.id.sleep_timer_seekbar);


            int minutes = 0;

            sleepTimerChanged = false;

            minutes = (int)(mainService.getSleepTimerRemaining()/1000);


            if(minutes > 10800)
            {
                minutes = 10800;
            }


            minutes = AppUtils.secondsToMinutes(minutes);


            sleepMinutes = minutes;



            // Called before the change listener is attached, so setting the initial value does not
            // mark the timer as changed.
            seekBar.setProgress(sleepMinutes);

            sleepText.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(),
                                                                                         getString(R.string.this_many_minutes), sleepMinutes)
                    );



            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {

                    // Any progress change, including a programmatic one, counts as a change once
                    // this listener is in place.
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;



                    if(sleepMinutes == 0)
                    {
                        sleepText.setText(getString(R.string.off));
                    }
                    else
                    {
                        sleepText.setText(String.format(Locale.getDefault(),
            getString(R.string.this_many_minutes), sleepMinutes)
                    );
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {


                    sleepMinutes = seekBar.getProgress();




                    if(sleepMinutes == 0)
                    {
                        sleepText.setText(getString(R.string.off));
                    }
                    else
                    {
                        sleepText.setText(String.format(Locale.getDefault(),
            getString(R.string.this_many_minutes), sleepMinutes)
                    );
                    }



                }
            });



            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            builder.setView(alertDialogView);

            // Not cancelable, so the dialog only closes through OK or Cancel.
            builder.setCancelable(false);



            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {


                            if(sleepTimerChanged == true)
                            {
                                // Minutes to milliseconds in long arithmetic; for example, 30
                                // becomes 30 × 1000 × 60 = 1,800,000. A value of 0 is sent too
                                // when the slider was moved to zero.
                                mainService.startSleepTimer(sleepMinutes*1000L*60);
                            }




                            int val = sleepMinutes;



                            // Reports the slider value whether or not the timer was restarted.
                            Toast.makeText(getApplicationContext(),
val!= 0 ? String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes) : getString(R.string.sleep_timer_is_off),
Toast.LENGTH_SHORT).show();





                            dialog.cancel();
                        }

                    }
            );


            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }

                    }
            );



            builder.show();



        }catch(Exception e){}
    }








    /**
     * Rereads the saved theme, restyles the window and sets the night mode: theme 1 uses day mode
     * and every other value uses night mode. If the theme differs from the one this instance was
     * built with, appliedTheme is updated before recreate(), so a further call on this instance
     * does not recreate again.
     */
    public void applyTheme()
    {
        try
        {






            theme23 = settings.getInt("theme", 0);


            applyWindowStyle(this);





            if(theme23 == 1)
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


            }
            else
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            }








            //apply theme
            if(appliedTheme != theme23)
            {


                appliedTheme = theme23;


                recreate();



            }


        }catch(Exception e){}
    }






    public void themesButtonClicked(View view)
    {
        try
        {


            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);



        }catch(Exception e){}
    }






    /**
     * Does nothing before the first refresh has created the dialog.
     */
    public void dismissLoadingDialog()
    {
        try
        {



            if(loadingDialog != null)
            {
                loadingDialog.cancel();
            }



        }catch(Exception e){}
    }











    /**
     * Linear scan for the first entry whose id matches the service's current song. For queue ids
     * [7, 3, 9] with current id 9, the result is 2. Returns 0 when there is no match or when the
     * service is not bound and the call throws.
     */
    public int findCurrentPosition()
    {
        int position = 0;
        long id;



        try
        {


            id = mainService.getCurrentSongId();


            for(int i=0;i<queueSongs.size();i++)
            {
                if(id == queueSongs.get(i).getId())
                {
                    position = i;
                    break;
                }
            }


        }catch(Exception e){}

        return position;
    }









    /**
     * Saves the scroll state first, because replacing the adapter resets the list to the top. It
     * then rebuilds queueSongs from the service's id order, skipping ids findSongById cannot
     * resolve, and restores the saved state. A failure while reading the queue keeps whatever was
     * built so far.
     */
    public void reloadQueue()
    {

        //save scroll position
        try
        {



            listState = listView.onSaveInstanceState();


        }catch(Exception ex){}






        try
        {

            queueIds = mainService.getPlayingQueueIds();



            // A fresh list each time, so the new adapter does not share the list the old adapter
            // was given.
            queueSongs = new ArrayList<Song>();


            for(int i=0;i<queueIds.length;i++)
            {
                if(mainService.findSongById(queueIds[i]) != null)
                {
                    queueSongs.add(mainService.findSongById(queueIds[i]));
                }

            }



        }catch(Exception e){}




        try
        {


            queueAdapter = new PlayingSongAdapter(this, queueSongs);


            new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));


            listView.setAdapter(queueAdapter);


        }catch(Exception e){}






        //restore scroll position
        try
        {



            listView.onRestoreInstanceState(listState);


        }catch(Exception ex){}



    }







    /**
     * Run after every bind and on each later resume while bound.
     */
    public void restoreScrollPosition()
    {
        try
        {



            // These extras hold a first visible position and its top offset in pixels; -1 marks a
            // missing value and sends the list to the current song instead. A top offset can be
            // negative, so tmp2 is checked for presence instead.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTmp2 = getIntent().hasExtra("tmp2");


            String intent_extra = getIntent().getStringExtra("intent_extra");



            // The extras are consumed after one use, so a later resume falls back to the current
            // song instead of reapplying an old offset.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");





            if(tmp1 == -1 || !hasTmp2)
            {
                listView.setSelection(findCurrentPosition());
            }
            else
            {
                listView.setSelectionFromTop(tmp1, tmp2);
            }



        }catch(Exception e){}
    }








    /**
     * Not cancelable, so it stays up until dismissLoadingDialog runs.
     */
    public void showLoadingDialog()
    {
        try
        {


            LinearLayout alertDialogView =
            (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);


            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(alertDialogView);


            builder.setCancelable(false);


            loadingDialog = builder.show();



        }catch(Exception e){}
    }








    public void openPlayer()
    {
        try
        {


            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);


            try
            {
                // Reuses an existing player activity, if there is one, instead of starting
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e){}



            startActivity(intent);


        }catch(Exception e){}
    }







    //service

    {
        // Created in an instance initializer, so it exists before onResume passes it to
        // bindService.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {

                try
                {


                    //cast the IBinder and get the service instance
                    MainService.LocalBinder binder = (MainService.LocalBinder)service;
                    // The binder is assumed to be MainService's own LocalBinder; a different
                    // binder makes the cast throw and leaves serviceBound false.
                    mainService = binder.getService();


                    serviceBound = true;


                    mainService.addPlaybackListener(ActivityPlayingQueue2.this);


                    mainService.addPlaylistListener(ActivityPlayingQueue2.this);



                }catch(Exception ex){}





                // Runs outside the try, so the list still loads even if registering a listener
                // failed.
                reloadQueue();


                //apply scroll offset
                restoreScrollPosition();




            }



            // Only clears the flag; mainService keeps its reference, and onDestroy then skips
            // removing the listeners.
            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                serviceBound = false;
            }
        };
    }








    //queue

    {


        // Moves the dragged song and sends the whole new order to the service. For [A, B, C] and
        // drop(0, 2), removing index 0 gives [B, C], and inserting at 2 gives [B, C, A].
        dropListener = new DragSortListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                try
                {


                    Song s = queueSongs.get(from);
                    queueSongs.remove(from);
                    queueSongs.add(to, s);


                    queueIds = new long[queueSongs.size()];
                    for(int i=0;i<queueSongs.size();i++)
                    {
                        queueIds[i] = queueSongs.get(i).getId();
                    }





                    // The service receives the full id array rather than a single move, and is
                    // then flagged as holding a user-edited queue.
                    mainService.setPlayingQueue(queueIds);
                    mainService.setQueueModified(true);




                    queueAdapter.notifyDataSetChanged();




                }
                catch(Exception ex){}
            }
        };




        // Runs after the list's remove gesture. The song the timer last saw as current is refused
        // with a toast and kept in queueSongs. Any other song is removed locally and by id in the
        // service, and the queue is flagged as modified.
        removeListener = new DragSortListView.RemoveListener()
        {
            @Override
            public void remove(int position)
            {


                long id = queueSongs.get(position).getId();


                if(id == currentSongId)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                }
                else
                {



                    queueSongs.remove(position);


                    queueIds = new long[queueSongs.size()];
                    for(int i=0;i<queueSongs.size();i++)
                    {
                        queueIds[i] = queueSongs.get(i).getId();
                    }




                    mainService.removeFromQueue(id);


                    mainService.setQueueModified(true);



                }



                // Runs in both branches, so the list redraws from queueSongs; in the refused case
                // the row stays in place.
                queueAdapter.notifyDataSetChanged();




            }
        };






    }







    /**
     * Assigned in the instance initializer above. These declarations have no initializer of their
     * own, so the values assigned there are not overwritten; adding one would replace the
     * listeners with that value.
     */
    private DragSortListView.DropListener dropListener;
    private DragSortListView.RemoveListener removeListener;








}
