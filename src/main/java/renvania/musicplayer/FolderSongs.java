/*
 * Lists the songs that sit directly in one folder and lets the user play, queue, share, delete and
 * sort them through MainService. onStart starts and binds the service. On connection the folder
 * path is read from the launching intent, and refreshList filters the service's song list down to
 * that folder, sorts it, and builds both the adapter and the id array used as the play queue. Many
 * actions check serviceBound before calling the service, and most wrap their work in try blocks
 * that drop exceptions. A Timer ticks every 100 ms and posts to a main-thread Handler, which keeps
 * the bottom bar's play icon, title, artist and album art in step with the service.
 */
package renvania.musicplayer;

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
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

/**
 * Lifecycle order: onCreate wires the views, menus and refresh timer; onStart starts and binds the
 * service; onResume reapplies the theme; onStop unbinds; onDestroy cancels the timer.
 */
public class FolderSongs extends android.support.v7.app.c
{
    /**
     * Set from the binder on connection and kept after unbinding, so its value alone says nothing
     * about the connection; many callers test serviceBound before using it.
     */
    MainService service;

    Intent serviceIntent;
    Intent intent;
    Uri trackUri;
    /**
     * The timer runs refreshTask on its own background thread. The handler, created in onCreate on
     * the main thread, carries each tick's view updates back onto the UI thread.
     */
    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    LayoutInflater inflater;

    /**
     * The pager holds one SongPagerAdapter whose every page is the same listView.
     */
    ViewPager viewPager;
    SongPagerAdapter pagerAdapter;

    ImageView albumArtView;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView prevButton;
    ImageView dotsButton;
    ImageView backImage;

    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    LinearLayout rootLayout;

    TextView songNameView;
    TextView artistNameView;
    TextView headerText;

    ListView listView;
    /**
     * Every song the service reports, sorted by title. showDetails searches this list rather than
     * folderSongs.
     */
    ArrayList<Song> songs;
    /**
     * The subset of songs whose parent directory string equals folderPath exactly, in the chosen
     * order; this is what the adapter displays.
     */
    ArrayList<Song> folderSongs;
    /**
     * Song ids of folderSongs in displayed order. refreshList rebuilds it, and playSong and
     * flsongclicked hand it to the service as the queue.
     */
    long[] queueIds;
    SongAdapter4 songAdapter;

    Bitmap albumBitmap;

    /**
     * Holds the list's scroll state across refreshList, so replacing the adapter does not jump the
     * list back to the top.
     */
    Parcelable listState=null;

    boolean serviceBound=false;
    /**
     * Local mirror of the service's playing state; the play/pause button flips it at once, and
     * each timer tick overwrites it if the service disagrees.
     */
    boolean isPlaying=false;
    /**
     * Copied from service.isLive() whenever the current track changes. When true, tapping the
     * current song replays it through playById instead of only resuming it.
     */
    boolean isLive=false;
    boolean artPending=false;
    /**
     * Loaded from the keepscreenon setting in onCreate; when true, the window keeps the screen on.
     */
    boolean keepScreenOn=false;

    /**
     * Compared with the service's current id on every tick; any difference, or a different URI,
     * triggers a full bottom-bar refresh.
     */
    long currentSongId=-1;
    /**
     * Read from the folderpath extra on each service connection. It also forms this folder's queue
     * name: the path, a space, and the folder label string in parentheses.
     */
    String folderPath;
    int themeIndex=0;
    int savedPage=0;

    /**
     * Indexed by the theme preference; values 0 to 2 select one of these three images in
     * applyTheme.
     */
    int[] wallpapers=
            {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2,
                    R.drawable.z_bk_3
            };
    /**
     * Bridges binding to the list. The list can only be filled once the service is available, so
     * the first refreshList happens here, not in onCreate.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serv)
        {
            try
            {
                // If the binder is not a MainService.LocalBinder, the cast throws, the catch skips
                // it and service keeps its previous value.
                MainService.LocalBinder binder = (MainService.LocalBinder) serv;
                service = binder.getService();

            }catch (Exception e){}


            try
            {
                // Must be set before refreshList below, which compares every song's parent
                // directory with this path.
                folderPath=getIntent().getStringExtra("folderpath");
            }catch (Exception e) {}




            // serviceBound is still false while this runs, which is why refreshList calls service
            // without testing the flag.
            refreshList();

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing the flag makes guarded actions do nothing until the next bind in onStart.
            serviceBound = false;
        }
    };
    /**
     * Asks for confirmation, then removes the song through the service and redraws the folder
     * list.
     */
    public void deleteSong(long id)
    {
        try
        {
            // Final copy so the OK listener can reach the song id; that listener's own int
            // parameter is also named id and would otherwise shadow it.
            final long songId=id;
            final android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
            builder.a(getResources().getString(R.string.delete_song));
            builder.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Both removal and redraw are skipped if the service was unbound while the
                    // confirmation was open; the dialog is closed either way.
                    if(serviceBound==true)
                    {
                        service.removeSong(songId);
                        refreshList();
                    }
                    dialog.cancel();
                }
            });
            builder.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            android.support.v7.app.b dialog = builder.c();
        } catch (Exception e) {}
    }
    /**
     * index is the position in service.getPlaylists() at the time of the call. An index out of
     * range throws, and the catch drops the request.
     */
    public void addSongToPlaylist(long id,int index)
    {
        try
        {
            if(serviceBound==true)
            {
                // The list entry is cast to Playlist, and its getId value, not the index, is what
                // addToPlaylist receives.
                service.addToPlaylist(id,((Playlist) service.getPlaylists().get(index)).getId());
            }
        } catch (Exception e) {}
    }
    /**
     * Opens a popup anchored on the given view: the fixed items from popupmenu7, followed by one
     * entry per playlist.
     */
    public void showPlaylistMenu(final long id, final View view)
    {
        try
        {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu7, popup.getMenu());
            try
            {
                if(serviceBound==true)
                {
                    // Each playlist becomes an item in group 1 whose item id is its index and
                    // whose order is index+1. For example, the third playlist gets id 2 and order
                    // 3, and its label is the add_to string followed by the playlist's name.
                    for(int count=0;count<service.getPlaylists().size();count++)
                    {
                        popup.getMenu().add(1,count,count+1,getResources().getString(R.string.add_to)+" "+
                                ((Playlist) service.getPlaylists().get(count)).getName());
                    }
                }
            }catch (Exception e){}
            popup.show();
            // The listener is attached after show(); clicks arrive later on the UI thread, so it
            // is in place before any click is handled.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        // The makeplaylist item from the inflated menu starts a new playlist
                        // containing just this song.
                        if(item.getItemId()==R.id.makeplaylist)
                        {
                            createPlaylist(id);
                        }
                        else
                        {
                            // Any other item id is taken as the playlist index assigned when the
                            // menu was built.
                            addSongToPlaylist(id,item.getItemId());
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }
    /**
     * Stores the order in the service and rebuilds the list; nothing happens while unbound. This
     * file passes name, date, album or artist.
     */
    public void setSortOrder(String parm)
    {
        try
        {
            if(serviceBound==true)
            {
                service.setSongSortOrder(parm);
                refreshList();
            }
        } catch (Exception e) {}
    }
    /**
     * Every position, including 0, 1 and any other, yields the same listView.
     */
    public View getPageView(int position)
    {
        switch (position)
        {
            case 0:
            {
                return listView;
            }
            case 1:
            {
                return listView;
            }
            default:
            {
                return listView;
            }
        }
    }
    /**
     * Builds a details dialog for one song: title, album, artist, duration, file name, directory,
     * size, sample rate, channel count and an estimated bit rate.
     */
    public void showDetails(long id)
    {
        try
        {

            boolean           songFound=false;
            Song              selectedSong=null;
            // Searches all songs, not only this folder's songs. An id not found returns silently,
            // without a dialog.
            for(int count=0;count<songs.size();count++)
            {
                if(songs.get(count).getId()==id)
                {
                    selectedSong=songs.get(count);
                    songFound=true;
                    break;
                }
            }

            if(songFound==false)
            {
                return;
            }


            long     fileSize;
            String   duration;
            String   fileSizeInMb;
            int      samplingRate;
            int      channels;
            int      bitRate;


            LinearLayout dialogLayout=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.detailslayout, null);

            TextView name=(TextView) dialogLayout.findViewById(R.id.name);
            TextView album=(TextView) dialogLayout.findViewById(R.id.album);
            TextView artist=(TextView) dialogLayout.findViewById(R.id.artist);
            TextView dur=(TextView) dialogLayout.findViewById(R.id.dur);
            TextView samplingRateTxt=(TextView) dialogLayout.findViewById(R.id.samplerate);
            TextView channelsTxt=(TextView) dialogLayout.findViewById(R.id.chnls);
            TextView bitRateTxt=(TextView) dialogLayout.findViewById(R.id.bitrate);
            TextView file=(TextView) dialogLayout.findViewById(R.id.file);
            TextView dir=(TextView) dialogLayout.findViewById(R.id.dir);
            TextView size=(TextView) dialogLayout.findViewById(R.id.size);




            // Duration arrives in milliseconds. For example, 185000 gives 185 seconds, then min 3
            // and seconds 5; the branch below pads it to 3:05.
            long seconds = selectedSong.getDuration() / 1000;
            long min = seconds / 60;
            seconds = seconds % 60;

            if (seconds < 10)
                duration = Long.toString(min)+":0"+Long.toString(seconds);
            else
                duration = Long.toString(min)+":"+Long.toString(seconds);

            name.setText(selectedSong.getTitle());
            album.setText(selectedSong.getAlbum());
            artist.setText(selectedSong.getArtist());
            dur.setText(duration);

            File f=new File(selectedSong.getPath());

            fileSize=f.length();
            // 1024*1024/10 is integer-divided to 104857. A 5,000,000-byte file gives
            // 5,000,000/104857 = 47, and 47/10f prints as 4.7 MB. The result is truncated to one
            // decimal, never rounded up.
            fileSizeInMb=Float.toString((int)(fileSize/(1024*1024/10))/10f)+" MB";

            file.setText(f.getName());
            dir.setText(f.getParent());
            size.setText(fileSizeInMb);

            MediaExtractor extractor = new MediaExtractor();

            try
            {
                // A failure here is dropped; whether a format can still be read is decided by the
                // next step.
                extractor.setDataSource(selectedSong.getPath());
            } catch (Exception e) {}

            MediaFormat format;
            try
            {
                // The extractor is released whether or not reading track 0's format succeeds. An
                // exception thrown here skips everything after it, including the dialog.
                format = extractor.getTrackFormat(0);
            } finally { extractor.release(); }

            try
            {
                // Formats without a sample-rate or channel-count key fall back to 0 through the
                // catch blocks.
                samplingRate=format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) { samplingRate=0; }

            try
            {
                channels=format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) { channels=0; }

            try
            {
                // Estimated from file size and duration, not read from the file: 5,000,000 bytes
                // over 250,000 ms gives 40,000,000,000/256,000,000 = 156 kbps. A zero duration
                // divides by zero, and the catch sets 0.
                bitRate=(int)((fileSize*8000L)/(selectedSong.getDuration()*1024L));
            } catch (Exception e) { bitRate=0; }

            samplingRateTxt.setText(Integer.toString(samplingRate)+" Hz");
            bitRateTxt.setText(Integer.toString(bitRate)+" kbps");
            channelsTxt.setText(Integer.toString(channels));


            // The dialog is assembled only after every field of the inflated layout has been
            // filled.
            android.support.v7.app.b.a builder=new android.support.v7.app.b.a (this);
            builder.a(getResources().getString(R.string.details));
            builder.b(dialogLayout);
            android.support.v7.app.b dialog=builder.c();
        }catch (Exception e){}



    }

    //---------------------------------------------------------------------
    public class SongPagerAdapter extends android.support.v4.view.p
    {
        /**
         * Fixed at 1, matching getPageView, which yields listView for every position.
         */
        @Override
        public int a()
        {
            return 1;
        }
        /**
         * Takes the page from getPageView, inserts it at child index 0 of the pager, and returns
         * that same view, which the two methods below receive as object.
         */
        @Override
        public Object a(ViewGroup container, int position)
        {
            View v=getPage(position);
            ((ViewPager) container).addView(v,0);
            return  v;
        }
        /**
         * Detaches the view that the method above added.
         */
        @Override
        public void a(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }
        /**
         * Plain identity test between a child view and the object handed out for a page.
         */
        @Override
        public boolean a(View pageView, Object object)
        {
            return pageView==((View) object);
        }
        public View getPage(int position)
        {
            return FolderSongs.this.getPageView(position);
        }
    }
    //-------------------------------------------------------------
    public void backClicked(View v)
    {
        // Finishing leads to onStop, which unbinds, and onDestroy, which cancels the refresh
        // timer.
        finish();
    }
    public void bottomClicked(View v)
    {
        try
        {
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running PlayerActivity forward instead of
            // stacking a new one; NO_ANIMATION suppresses the transition.
            intent=new Intent(getApplicationContext(),PlayerActivity.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }
    /**
     * Plays a song by id from the menu path. flsongclicked repeats the same logic for taps on list
     * rows.
     */
    public void playSong(long id)
    {
        try
        {
            if(serviceBound==true)
            {
                // the folder's songs become the queue unless it already is
                if(!service.getQueueName().equals(folderPath+" ("+getString(R.string.folder)+")"))
                {
                    // Passes the current queueIds, so the queue matches the folder's displayed
                    // order at the moment of playing.
                    service.setQueue(queueIds);
                    service.setQueueName(folderPath+" ("+getString(R.string.folder)+")");
                }
                // When the song is already current and the source is not live, only a paused song
                // is resumed, so tapping the playing song does not restart it. Every other case
                // jumps to the song with playById.
                if((service.getCurrentSongId()==id) &&(isLive==false))
                {
                    if(service.isPlaying()==false)
                    {
                        service.play();
                    }
                }
                else
                {
                    service.playById(id);
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Sets the song's MediaStore content URI, built from its id under the external audio table, as
     * the default ringtone and confirms with a toast.
     */
    public void setAsRingtone(long id)
    {
        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id));
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            try
            {
                // Only on Android M and later, and only when the app lacks permission to write
                // system settings, does a failure lead to a toast and the system page where that
                // permission is granted for this package. Other failures pass silently.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(android.provider.Settings.System.canWrite(this)==false)
                    {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.write_settings_permission_required),
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:renvania.musicplayer.pro"));
                        startActivity(intent);
                    }
                }
            }catch (Exception ex){}
        }
    }
    public void shareSong(long id)
    {
        try
        {
            Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id);
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM,uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));

        }catch (Exception e){}
    }
    /**
     * Hands the id to the service's queueNext; nothing happens while unbound.
     */
    public void playNext(long id)
    {
        try
        {
            if(serviceBound==true)
            {
                service.queueNext(id);
            }
        }catch (Exception e){}
    }

    /**
     * Row tap handler. The song id comes from the SongViewHolder stored as the row's tag;
     * otherwise it matches playSong step for step, including the queue-name check.
     */
    public void flsongclicked(View view)
    {
        try
        {
            if(serviceBound==true)
            {
                if(!service.getQueueName().equals(folderPath+" ("+getString(R.string.folder)+")"))
                {
                    service.setQueue(queueIds);
                    service.setQueueName(folderPath+" ("+getString(R.string.folder)+")");
                }
                if((service.getCurrentSongId()==((SongViewHolder)view.getTag()).songId) &&(isLive==false))
                {
                    if(service.isPlaying()==false)
                    {
                        service.play();
                    }
                }
                else
                {
                    service.playById(((SongViewHolder)view.getTag()).songId);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Opens MultiSelect for this folder. The extras carry the list's scroll position, the id that
     * started the selection, and the folder path.
     */
    public void openMultiSelect(long id)
    {
        try
        {
            // The first visible row index, together with the first child's top offset in pixels,
            // describes the exact scroll position. If no row is laid out, getChildAt(0) returns
            // null, the outer catch is reached and nothing opens.
            int tmp1=listView.getFirstVisiblePosition();
            int tmp2=listView.getChildAt(0).getTop();
            long tmp3=id;
            intent=new Intent(getApplicationContext(),MultiSelect.class);
            try
            {
                intent.putExtra("tmp1",tmp1);
                intent.putExtra("tmp2",tmp2);
                intent.putExtra("tmp3",tmp3);
                intent.putExtra("intentextra","folder");
                intent.putExtra("folderpath",folderPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            } catch (Exception e) {}
            startActivity(intent);
        }catch (Exception e) {}


    }

    /**
     * Prompts for a name and creates a playlist that starts with this one song.
     */
    public void createPlaylist(long id)
    {
        try
        {
            final ArrayList<Long> ids=new ArrayList<Long>();
            ids.add(id);
            android.support.v7.app.b.a builder =new android.support.v7.app.b.a(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            builder.a(getResources().getString(R.string.create_playlist));
            builder.b(input);
            builder.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String t = input.getText().toString();

                    if(serviceBound==true)
                    {
                        // An empty name is ignored, though the dialog still closes; a name of only
                        // spaces is accepted as given.
                        if(!t.equals(""))
                        {
                            service.newPlaylist(ids, t);
                            refreshList();
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            android.support.v7.app.b dialog = builder.c();
        } catch (Exception e) {}
    }
    /**
     * Hands the id to the service's addFavorite; nothing happens while unbound.
     */
    public void addToFavorites(long id)
    {
        try
        {
            if(serviceBound==true)
            {
                service.addFavorite(id);
            }
        } catch (Exception e) {}
    }

    /**
     * Rebuilds the folder view from the service: it saves the scroll state, sorts every song by
     * title, keeps the songs directly in folderPath, re-sorts them for date, album or artist,
     * rebuilds queueIds and the adapter, updates the header and restores the scroll state. Each
     * stage has its own try, so a failure in one still lets the later ones run.
     */
    public void refreshList()
    {
        try
        {
            listState=listView.onSaveInstanceState();
        } catch (Exception e) {}
        try
        {
            // Title order is applied first, case-insensitively through toUpperCase. It is the
            // final order for name, and the tie-break order for the other sorts.
            songs=service.getSongs();
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
        }
        catch (Exception e){}

        //get songs of this folder

        try
        {
            // Starts from an empty list on every call, so repeated refreshes never accumulate
            // duplicates.
            folderSongs=new ArrayList<Song>();

            for(int count=0;count<songs.size();count++)
            {
                File file=new File(songs.get(count).getPath());
                String parent=file.getParent();
                // Exact string comparison of the parent directory. With folderPath
                // /sdcard/Music/Rock, the file /sdcard/Music/Rock/a.mp3 matches, but
                // /sdcard/Music/Rock/Live/b.mp3 does not, so subfolders are excluded.
                if(parent.equals(folderPath))
                {
                    folderSongs.add(songs.get(count));
                }
            }

            String str="";

            try
            {
                str=service.getSongSortOrder();
            } catch (Exception e) {}

            // If getSongSortOrder throws, str stays empty and no branch matches. That case, like
            // name, keeps the title order from the first sort.
            if(str.equals("date"))
            {
                // newest first
                Collections.sort(folderSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Subtracts the two dateAdded values and casts to int. With o1 at 1500 and
                        // o2 at 1700 the result is 200, which is positive, so o1 sorts after o2.
                        return (int) (o2.getDateAdded() - o1.getDateAdded());
                    }
                });

            }else if(str.equals("album"))
            {
                // Collections.sort is stable, so songs on the same album keep their title order
                // from the earlier sort; the same holds for the artist sort.
                Collections.sort(folderSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            }else if(str.equals("artist"))
            {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }
        }
        catch (Exception e){}

        try
        {
            queueIds = new long [folderSongs.size()];
            for(int count = 0; count < folderSongs.size(); count++)
                queueIds[count] = folderSongs.get(count).getId();
            String source=folderPath+" ("+getString(R.string.folder)+")";
            // The service's queue is replaced only when it already plays this folder, so a new
            // sort order or a deletion reaches the running queue. A queue started elsewhere is
            // left alone until the user plays from here.
            if(service.getQueueName().equals(source))
            {
                service.setQueue(queueIds);
            }
        }
        catch (Exception e){}
        try
        {
            // A new adapter is built on each refresh; the scroll state saved at the start is
            // restored afterwards.
            songAdapter=new SongAdapter4(this,folderSongs);
            listView.setAdapter(songAdapter);
        }
        catch (Exception e){}
        try
        {
            String str;
            str=Integer.toString(folderSongs.size());


            if(folderSongs.size()==1)
                str+=(" "+getResources().getString(R.string.song));
            else
                str+=(" "+getResources().getString(R.string.songs));


            // The header shows the last path segment: for /sdcard/Music/Rock it shows Rock,
            // followed by the folder label in parentheses.
            String folder=new File(folderPath).getName();
            headerText.setText(folder+" ("+getResources().getString(R.string.folder)+")");

        }catch (Exception e) {}
        try
        {
            // Restores the saved scroll state. Before the list has ever been drawn, listState may
            // be null, and any failure is dropped.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {}
    }
	/**
	 * Per-row overflow menu. The pressed view's parent row carries the SongViewHolder tag, which
	 * supplies the song id for every action.
	 */
	public void openMenu(View view)
	{
        try
        {
            final View anchorView=view;
            PopupMenu popup=new PopupMenu(this,view);
            MenuInflater inflater=getMenuInflater();
            inflater.inflate(R.menu.popupmenu1, popup.getMenu());
            popup.show();
            // Read after show() but before any click can be handled; if the tag is missing, the
            // outer catch drops the menu's listener.
            final long songId=((SongViewHolder)((View)view.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.play)
                        {
                            playSong(songId);
                        }
                        else if(item.getItemId()==R.id.playnext)
                        {
                            playNext(songId);
                        }
                        else if(item.getItemId()==R.id.addtoqueue)
                        {
                            // The only action here that calls the service directly; it is guarded
                            // inline because it has no helper method.
                            if(serviceBound==true)
                                service.addToQueue(songId);
                        }
                        else if(item.getItemId()==R.id.addtofav)
                        {
                            addToFavorites(songId);
                        }
                        else if(item.getItemId()==R.id.addtoplaylist)
                        {
                            // The submenu is anchored on the same view as this menu, so it opens
                            // in the same place.
                            showPlaylistMenu(songId,anchorView);
                        }
                        else if(item.getItemId()==R.id.setring)
                        {
                            setAsRingtone(songId);
                        }
                        else if(item.getItemId()==R.id.share)
                        {
                            shareSong(songId);
                        }
                        else if(item.getItemId()==R.id.details)
                        {
                            showDetails(songId);
                        }
                        else if(item.getItemId()==R.id.delete)
                        {
                            deleteSong(songId);
                        }

                    } catch (Exception e) {}
                    return false;
                }
            });

        } catch (Exception e){}
	}


    /**
     * Asks the service to rescan songs, albums and artists, then redraws the list. refreshList
     * runs even while unbound; its service calls then end in its catches.
     */
    public void refreshClicked(View v)
    {
        try
        {
            if(serviceBound==true)
            {
                service.refreshSongs();
                service.refreshAlbums();
                service.refreshArtists();
            }
            refreshList();
        }catch (Exception e){}
    }
    public void searchClicked(View v)
    {
        try
        {
            // REORDER_TO_FRONT reuses a running SearchActivity instead of opening a second one.
            intent=new Intent(getApplicationContext(),SearchActivity.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            startActivity(intent);

        }catch (Exception e){}
    }
    /**
     * Shows the four sort choices from sortflsongs. Children 0 to 3 of the radio group are taken,
     * in that order, as name, date, album and artist.
     */
    public void showSortDialog()
    {
        try
        {
            RadioGroup radioGroup;
            radioGroup = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.sortflsongs, null);
            android.support.v7.app.b.a builder=new android.support.v7.app.b.a (this);
            builder.a(getResources().getString(R.string.sort_songs));
            builder.b(radioGroup);
            final android.support.v7.app.b dialog=builder.c();
            String str="";
            try
            {
                str=service.getSongSortOrder();
            } catch (Exception e) {}

            try
            {
                // The current order is checked by child position, so the layout's child order must
                // match name, date, album, artist.
                if(str.equals("name"))
                {
                    RadioButton radioButton=(RadioButton)radioGroup.getChildAt(0);
                    radioButton.setChecked(true);
                }
                else if(str.equals("date"))
                {
                    RadioButton radioButton=(RadioButton)radioGroup.getChildAt(1);
                    radioButton.setChecked(true);
                }
                else if(str.equals("album"))
                {
                    RadioButton radioButton=(RadioButton)radioGroup.getChildAt(2);
                    radioButton.setChecked(true);
                }
                else if(str.equals("artist"))
                {
                    RadioButton radioButton=(RadioButton)radioGroup.getChildAt(3);
                    radioButton.setChecked(true);
                }
            } catch (Exception e) {}

            // The listener is attached only after the preset check above, so that setChecked does
            // not trigger a sort change.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    try
                    {
                        if(i==R.id.name)
                        {
                            setSortOrder("name");
                        }
                        else if(i==R.id.date)
                        {
                            setSortOrder("date");
                        }
                        else if(i==R.id.album)
                        {
                            setSortOrder("album");
                        }
                        else if(i==R.id.artist)
                        {
                            setSortOrder("artist");
                        }

                        // The dialog closes as soon as one choice is made; setSortOrder has
                        // already refreshed the list by then.
                        dialog.cancel();
                    } catch (Exception e) {}
                }
            });
        }catch (Exception e){}
    }
    /**
     * With no timer running, it asks for minutes directly. Otherwise it shows the remaining time
     * and offers to cancel and set a new one.
     */
    public void showSleepTimer()
    {
        try
        {
            if(serviceBound==true)
            {
                if(service.getSleepTimerRemaining()==0)
                {
                    showSleepTimerInput();
                }
                else
                {
                    android.support.v7.app.b.a builder=new android.support.v7.app.b.a (this);
                    builder.a(getResources().getString(R.string.timer_already_set));
                    // Whole minutes, truncated: 1,799,000 ms left divides by 60,000 to show 29.
                    builder.b(getResources().getString(R.string.timer_is_running_for)+" "+
                            Long.toString(service.getSleepTimerRemaining()/(60*1000))+" "+
                            getResources().getString(R.string.minutes)+", "+
                            getResources().getString(R.string.do_you_want_to_cancel_timer));


                    builder.a(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        // Answering yes cancels the running timer and opens the input dialog for a
                        // new one.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Passing 0 clears the running timer; 0 is also the value that
                            // getSleepTimerRemaining reports when no timer is set.
                            service.setSleepTimer(0);
                            showSleepTimerInput();
                            dialog.cancel();
                        }
                    });
                    builder.b(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    android.support.v7.app.b dialog=builder.c();
                }
            }
        }catch (Exception e){}
    }

    public void multiClicked(View view)
    {
        // Entered from a button rather than a row, so 0 is passed as the id.
        openMultiSelect(0);
    }

    /**
     * Reads the sleep time in minutes and accepts 1 to 600.
     */
    public void showSleepTimerInput()
    {
        try
        {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            try
            {
                // Numeric input type, so the keyboard offers digits only.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {}

            android.support.v7.app.b.a builder=new android.support.v7.app.b.a (this);
            builder.a(getResources().getString(R.string.sleep_timer_2));
            builder.b(input);
            builder.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    long minutes=0;
                    try
                    {
                        // Invalid input is reported but not set. 0 or 700 shows the range toast.
                        // Empty text makes parseLong throw, so minutes stays 0 and no toast
                        // appears; the check below then skips the timer.
                        minutes=Long.parseLong(input.getText().toString());

                        if((minutes<1) ||(minutes>600))
                        {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.enter_between_1_600_minutes),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {}
                    if((minutes>0) && (minutes<=600))
                    {
                        if(serviceBound==true)
                        {
                            // Converted to milliseconds: 30 minutes becomes 30*60*1000 =
                            // 1,800,000.
                            service.setSleepTimer(minutes*60*1000);
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.music_will_stop_after)+
                                    " "+Long.toString(minutes)+" "+getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }


                    dialog.cancel();
                }
            });
            builder.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            android.support.v7.app.b dialog = builder.c();
        } catch (Exception e) {}
    }

    /**
     * Picks the background from the theme preference. 0 to 2 use the built-in wallpapers, -1 uses
     * a custom image file, and any other value falls back to the first wallpaper; every branch
     * sets the same translucent color on header and bottom bar.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex=themePrefs.getInt("theme",0);
            if((themeIndex>=0) && (themeIndex<wallpapers.length))
            {
                backImage.setImageResource(wallpapers[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else if(themeIndex==-1)
            {
                // The custom image is a fixed file under external storage. If it is missing, the
                // background image keeps whatever it already showed.
                File file=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/"+"customwall.png");
                if(file.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                }
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else
            {
                backImage.setImageResource(wallpapers[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        }catch (Exception e){}
    }

    @Override
    public void onBackPressed()
    {
        // Plain back handling; the service binding ends in onStop, as with any other exit.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Views are only looked up after the content layout is set.
        setContentView(R.layout.activity_folder_songs);

        try
        {
            // Initial URI compared by the refresh task; until the service reports another, album
            // art is looked up through getAlbumId.
            trackUri=Uri.parse("one://one");
        }catch (Exception e){}

        rootLayout=(LinearLayout) findViewById(R.id.root);
        backImage =(ImageView) findViewById(R.id.back_img);
        headerLayout =(LinearLayout) findViewById(R.id.header);
        bottomLayout=(LinearLayout) findViewById(R.id.bottom);

        inflater=LayoutInflater.from(this);

        // The list is inflated on its own, with no parent, and reaches the screen only as the
        // pager's page.
        listView=(ListView) inflater.inflate(R.layout.listview,null);

        viewPager=(ViewPager) findViewById(R.id.viewpager);

        viewPager.a(true,new PageTransformer());
        pagerAdapter=new SongPagerAdapter();
        // The pager shows listView through the adapter; the list stays empty until the service
        // connects and refreshList fills it.
        viewPager.setAdapter(pagerAdapter);

        try
        {
            themePrefs=getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPrefs=getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);

            settingsEditor=settingsPrefs.edit();
            // If reading preferences fails, keepScreenOn stays false and the screen is allowed to
            // sleep.
            keepScreenOn=settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {}

        try
        {
            if(keepScreenOn)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch (Exception e) {}

        prevButton=(ImageView)findViewById(R.id.prev);
        playPauseButton =(ImageView)findViewById(R.id.playpause);
        nextButton =(ImageView)findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(serviceBound==true)
                        service.previous();
                } catch (Exception e) {}
            }
        });
        // Flips the icon and the local flag at once, before the service responds. The next timer
        // tick corrects both if the service ends up in another state.
        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(serviceBound==true)
                    {
                        if(isPlaying==true)
                        {
                            isPlaying=false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        }
                        else
                        {
                            isPlaying=true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.play();
                        }
                    }
                } catch (Exception e) {}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(serviceBound==true)
                        service.next();
                } catch (Exception e) {}
            }
        });

        dotsButton=(ImageView)findViewById(R.id.dots);

        // Screen-level menu: sort, sleep timer, equalizer, settings and search.
        dotsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    PopupMenu popup=new PopupMenu(FolderSongs.this,v);
                    MenuInflater inflater=getMenuInflater();
                    inflater.inflate(R.menu.popupmenu12, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try
                            {
                                if(item.getItemId()==R.id.sortflsongs)
                                {
                                    showSortDialog();
                                }
                                else if(item.getItemId()==R.id.sleeptimer)
                                {
                                    showSleepTimer();
                                }
                                else if(item.getItemId()==R.id.equalizer)
                                {
                                    // type 2 means the system equalizer is used
                                    if(service.getEqualizerType()==2)
                                    {
                                        // The system panel is used only if some activity can
                                        // handle the intent; otherwise a toast says no system
                                        // equalizer was found.
                                        intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        try{
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {}
                                        if(intent.resolveActivity(getPackageManager())== null)
                                        {
                                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found),Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            startActivity(intent);
                                        }
                                    }
                                    else
                                    {
                                        // Any equalizer type other than 2 opens the in-app
                                        // Equalizer activity.
                                        intent = new Intent(getApplicationContext(), Equalizer.class);
                                        try
                                        {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {}
                                        startActivity(intent);
                                    }
                                }
                                else if(item.getItemId()==R.id.settings)
                                {
                                    intent=new Intent(getApplicationContext(),Settings.class);
                                    try
                                    {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    } catch (Exception e) {}
                                    startActivity(intent);
                                }
                                else if(item.getItemId()==R.id.search)
                                {
                                    intent=new Intent(getApplicationContext(),SearchActivity.class);
                                    try
                                    {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    } catch (Exception e) {}
                                    startActivity(intent);
                                }
                            }catch (Exception e) {}
                            return false;
                        }
                    });
                }catch (Exception e) {}
            }
        });


        headerText=(TextView)findViewById(R.id.headertxt);
        albumArtView =(ImageView)findViewById(R.id.albumart);
        songNameView =(TextView)findViewById(R.id.songname);
        artistNameView =(TextView)findViewById(R.id.artistname);



        try
        {
            // Selected text views are allowed to marquee-scroll when the layout sets them to
            // ellipsize that way.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
            headerText.setSelected(true);
        }catch (Exception e){}
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    // A long press opens multi-select with the pressed row's song id already
                    // chosen.
                    openMultiSelect(((SongViewHolder)(view.getTag())).songId);
                } catch (Exception e) {}

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });



        timer=new Timer();
        handler=new Handler();
        refreshTask=new TimerTask()
        {
            @Override
            public void run()
            {
                // Timer ticks run off the main thread, so every view change is posted to the
                // main-thread handler.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if(serviceBound==true)
                        {
                            try
                            {
                                // Only a change of state updates the icon, so an unchanged tick
                                // does no work.
                                if(isPlaying!=service.isPlaying())
                                {
                                    isPlaying=service.isPlaying();
                                    if(isPlaying==true)
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    else
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                }
                            }catch (Exception e){}
                            try
                            {
                                // A new song id, or the same id with a different URI, counts as a
                                // new track.
                                if(currentSongId!=service.getCurrentSongId() ||(!trackUri.toString().equals(service.getCurrentUri().toString())))
                                {
                                    artPending=false;
                                    currentSongId=service.getCurrentSongId();
                                    // Saved before the art lookup, so the next tick sees no change
                                    // and the lookup runs once per track.
                                    trackUri=service.getCurrentUri();


                                    isLive=service.isLive();

                                    songNameView.setText(service.getSongName());
                                    artistNameView.setText(service.getArtistName());

                                    if(!trackUri.toString().equals("one://one"))
                                    {
                                        if(trackUri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
                                        {
                                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            final ContentResolver resolver = getContentResolver();
                                            final BitmapFactory.Options options= new BitmapFactory.Options();
                                            // inSampleSize 2 decodes the art at half width and
                                            // half height, a quarter of the pixels.
                                            options.inSampleSize=2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());
                                            try
                                            {
                                                InputStream in = resolver.openInputStream(uri);
                                                albumBitmap=BitmapFactory.decodeStream(in, null, options);
                                                // A missing art entry makes openInputStream throw,
                                                // and the catch turns that into the default image
                                                // below.
                                                in.close();
                                            }catch (Exception e) {albumBitmap=null;}

                                            if(albumBitmap!=null)
                                                albumArtView.setImageDrawable(ArtUtils.createDrawable(albumBitmap, getApplicationContext()));
                                            else
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else if(trackUri.getScheme().equals(ContentResolver.SCHEME_FILE))
                                        {
                                            BitmapFactory.Options options= new BitmapFactory.Options();
                                            options.inSampleSize=2;
                                            MediaMetadataRetriever mmr=new MediaMetadataRetriever();
                                            try
                                            {
                                                // If the path cannot be read, the failure is
                                                // dropped; getEmbeddedPicture then decides whether
                                                // any art comes back.
                                                mmr.setDataSource(trackUri.getPath());
                                            } catch (Exception e) {}
                                            byte[] tmp;
                                            try
                                            {
                                                tmp = mmr.getEmbeddedPicture();
                                            } finally
                                            {
                                                // The retriever is released even if reading the
                                                // picture throws.
                                                try { mmr.release(); } catch (Exception e) {}
                                            }
                                            try
                                            {
                                                // A file without embedded art gives a null array;
                                                // tmp.length then throws, and the catch leaves
                                                // albumBitmap null, so the default art is used.
                                                albumBitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length, options);
                                            }catch (Exception e) {albumBitmap=null;}



                                            if(albumBitmap!=null)
                                                albumArtView.setImageDrawable(ArtUtils.createDrawable(albumBitmap, getApplicationContext()));
                                            else
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else
                                        {
                                            // Schemes other than content and file get the default
                                            // art without a lookup.
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }

                                    }
                                    else
                                    {
                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        final ContentResolver resolver = getContentResolver();
                                        final BitmapFactory.Options options= new BitmapFactory.Options();
                                        options.inSampleSize=2;
                                        // Same lookup as the content branch, but with getAlbumId
                                        // instead of getUriAlbumId.
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                        try
                                        {
                                            InputStream in = resolver.openInputStream(uri);
                                            albumBitmap=BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }catch (Exception e) {albumBitmap=null;}

                                        if(albumBitmap!=null)
                                            albumArtView.setImageDrawable(ArtUtils.createDrawable(albumBitmap, getApplicationContext()));
                                        else
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                    }
                                }

                            }catch (Exception e) {}
                        }
                    }
                });
            }
        };
        // Runs at once and then every 100 ms, until onDestroy cancels the timer.
        timer.schedule(refreshTask, 0, 100);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Cancelling stops future ticks. The timer and its task are created only in onCreate,
            // so nothing restarts them.
            timer.cancel();
        }catch (Exception e) {}
        super.onDestroy();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Zero animations for the transition away from this screen, matching the NO_ANIMATION
            // flags used to open others.
            overridePendingTransition(0, 0);
        }catch (Exception e){}
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }
    @Override
    public void onResume()
    {
        // Runs on every return to the screen, so a theme changed elsewhere shows up here.
        applyTheme();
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
        try
        {
            serviceIntent=new Intent(this,MainService.class);
            // Android O and later require startForegroundService for starting a service while the
            // app may be in the background; earlier versions use startService.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }
            // Binds only when not already bound. onStop clears the flag, so every onStart after an
            // onStop binds again and, on connection, refreshes the list.
            if(serviceBound==false)
            {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }

        }catch (Exception e){}
    }
    @Override
    public void onStop()
    {
        try
        {
            if(serviceBound==true)
            {
                // Unbinds when leaving the screen. The flag is cleared at once, because
                // onServiceDisconnected is not called for a deliberate unbind.
                unbindService(serviceConnection);
                serviceBound=false;
            }
        }catch (Exception e){}
        super.onStop();
    }
}
