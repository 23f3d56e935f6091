/*
 * Shows a list of songs taken from the bound playback service and lets the user tick songs and act
 * on them as a group. The list is the whole library, the favorites, one playlist, one folder or
 * one artist, chosen by an intent extra. Row taps add or remove ids in a shared selection list.
 * Most group actions pass that list to the service and close the screen, while sharing sends it to
 * a system chooser. The service is started and bound in onStart and unbound in onStop, and a 100
 * ms timer keeps the bottom bar's play/pause icon, title and album art in step with the service.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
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
 * Fields are shared by click listeners, the service connection callbacks and the timer task. All
 * of these run on the main thread, because the timer never touches the views itself and only posts
 * work through the handler created in onCreate.
 */
public class MultiSelect extends AppCompatActivity {
    ListView listView;
    Intent serviceIntent;
    /**
     * Set true only as the last step of onServiceConnected, and cleared in onStop or when the
     * service disconnects. The transport buttons, the timer body, refreshClicked, the playlist
     * chooser and the delete and create-playlist dialogs check it before they use the service.
     */
    boolean serviceBound=false;
    LinearLayout rootLayout;
    /**
     * Assigned in onServiceConnected. A call made on it before the first connection throws on the
     * null reference, and the calling method's catch block swallows the error.
     */
    MainService service;
    SharedPreferences themePrefs,settingsPrefs;
    ImageView backImage;
    SharedPreferences.Editor editor;
    /**
     * Changed only by toggleSelectAll; row taps in multiselect leave it as it is. It decides what
     * the next select-all toggle does and which title the first popup menu item shows.
     */
    boolean allSelected=false;
    LayoutInflater inflater;
    ViewPager viewPager;
    PageAdapter pageAdapter;
    TextView headerText,songName,artistName;
    Timer timer;
    Handler handler;
    LinearLayout header,bottom;
    TimerTask updateTask;
    ImageView prev,playpause,next,dots,artImage;
    /**
     * songList is the list on screen and the one the adapter is built from. allSongs is the full
     * library fetched from the service, which the favorites, playlist, folder and artist filters
     * pick from.
     */
    ArrayList<Song> songList,allSongs;
    /**
     * A local copy of the play state. The play/pause button flips it at once, and the timer
     * overwrites it whenever it differs from the service.
     */
    boolean playing=false;
    boolean shuffle=false;
    /**
     * The song id last shown in the bottom bar. On each tick the timer compares it with the
     * service's current id, and a mismatch reloads the title, artist and art.
     */
    long id=-1;
    int theme=0;
    SongAdapter3 adapter;
    Intent intent;
    /**
     * Holds "songs" until the connection callback replaces it with the "intentextra" extra. The
     * values "favorites", "playlist", "folder" and "artist" choose a filtered list, and any other
     * value shows the whole library.
     */
    String intentExtra="songs";
    /**
     * selectedIds keeps ticked song ids in the order they were ticked, and that order is what
     * play, play next and add-to-queue pass on. favids holds the favorite ids fetched during the
     * last favorites load.
     */
    ArrayList<Long> selectedIds,favids;
    Uri oldUri;
    boolean loaded=false;
    Bitmap firstBitmap;
    int i=0;
    boolean keepScreenOn=false;
    String folderPath="";
    /**
     * playlistPositions and p keep the data from the last playlist load. The entries of
     * playlistPositions line up one-to-one with the playlist's song ids.
     */
    ArrayList<Integer> playlistPositions;
    long playlistid=0;
    Playlist p;
    String artist="";

    /**
     * Indexed by the "theme" preference. applyTheme uses values 0 to 2 directly, loads a custom
     * image for -1, and falls back to the first entry for any other value.
     */
    int[] backgrounds={R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};



    /**
     * Linear scan of the selection, so the cost grows with the number of ticked songs. Any
     * exception, such as a null list, gives false.
     */
    public boolean isSelected(long id){

        try{
            boolean flag=false;

            for(int i=0;i<selectedIds.size();i++){
                if(id==selectedIds.get(i)){
                    flag=true;
                    break;
                }
            }

            return flag;
        }catch(Exception e){
            return false;
        }
    }



    /**
     * ind is a position in the service's playlist list; openPlaylistChooser uses these positions
     * as menu item ids. If the lookup or the add throws, the error is swallowed and the screen
     * stays open with the selection intact.
     */
    public void addToPlaylist(int ind){
        try{
            service.addSongsToPlaylist(selectedIds,((Playlist) service.getPlaylists().get(ind)).getId());
            finish();
        }catch (Exception eee){}
    }

    /**
     * Linear scan of the visible list. pruneSelection calls it once per selected id, so pruning
     * takes selected × listed comparisons.
     */
    public boolean isInCurrentList(long id){

        try{

            boolean flag=false;

            for(int i=0;i<songList.size();i++){
                if(id==songList.get(i).getId()){
                    flag=true;
                    break;
                }
            }

            return flag;
        }catch(Exception e){
            return false;
        }

    }


    public void backClicked(View v){
        finish();
    }


    public void bottomClicked(View v){
        try{
            openPlayer();
        }catch(Exception e){}
    }


    /**
     * Returns the one list view for every position, which matches the single page that PageAdapter
     * reports.
     */
    public View getPageView(int position) {
        View rootView;
        if (position==0) {
            rootView=listView;
        } else {
            rootView=listView;
        }
        return rootView;
    }



    /**
     * Rebuilds songList from the service for the current intentExtra and sorts it by that view's
     * sort preference. It then drops selected ids that are no longer listed and puts a new adapter
     * on the list view. Both the connection callback and refreshClicked call it. An exception
     * part-way through leaves songList as far as it got, and the adapter is still rebuilt from it.
     */
    public void loadSongs(){

        try{

            // If the service is not set yet, this throws, and allSongs keeps its earlier value,
            // which is null on the first call.
            allSongs = service.getSongs();

        }catch(Exception ee){}

        try{
            // Favorites follow the order of the favorite ids. For example, ids [7, 3] give song 7
            // then song 3. Ids that have no matching library song are skipped. Each id scans the
            // library, so the cost is favorites × library size.
            if(intentExtra.equals("favorites")){
                songList=new ArrayList<Song>();
                favids=service.getFavoriteIds();
                for(int i=0;i<favids.size();i++){
                    for(int k=0;k<allSongs.size();k++){
                        if(favids.get(i)==allSongs.get(k).getId()){
                            songList.add(allSongs.get(k));
                            break;
                        }
                    }
                }
                // Stays empty if the service call fails, and an empty or unrecognized order
                // matches no branch below, so the list keeps favorite-id order.
                String sortOrder="";
                try{
                    sortOrder=service.getFavoritesSortOrder();
                }catch(Exception eee){}
                if(sortOrder.equals("name")){
                    Collections.sort(songList, new Comparator<Song>() {
                        public int compare(Song a, Song b) {
                            // Upper-casing both names makes the comparison ignore case, so "abba"
                            // and "ABBA" sort as equal.
                            return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                        }
                    });
                }
                else if(sortOrder.equals("date")){
                    Collections.sort(songList, new Comparator<Song>() {
                        public int compare(Song a, Song b) {
                            // b minus a puts the larger dateAdded first, so the newest songs come
                            // first.
                            return (int) (b.getDateAdded()-a.getDateAdded());
                        }
                    });
                }
                else if(sortOrder.equals("album")){
                    Collections.sort(songList, new Comparator<Song>() {
                        public int compare(Song a, Song b) {
                            return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                        }
                    });
                }
                else if(sortOrder.equals("artist")){
                    Collections.sort(songList, new Comparator<Song>() {
                        public int compare(Song a, Song b) {
                            return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                        }
                    });
                }

            }else{
                if(intentExtra.equals("playlist")){
                     // The playlist's song ids and its stored positions are read side by side by
                     // index m. Ids with no matching library song are skipped together with their
                     // position, so songList and songPositions stay aligned.
                     p= service.getPlaylist(playlistid);
                    playlistPositions=p.getPositions();
                    songList=new ArrayList<Song>();
                    ArrayList<Integer> songPositions=new ArrayList<Integer>();
                    for(int m=0;m<p.getSongIds().size();m++){

                        for(int a=0;a<allSongs.size();a++){
                            if(((Long) p.getSongIds().get(m)).longValue()==allSongs.get(a).getId()){
                                songList.add(allSongs.get(a));
                                songPositions.add(playlistPositions.get(m));
                                break;
                            }
                        }

                    }

                    // A name, date, album or artist preference replaces the playlist's own order.
                    // Only an unrecognized or missing value reaches the position sort below.
                    String sortOrder="";
                    try{
                        sortOrder=service.getPlaylistSortOrder();
                    }catch(Exception eee){}

                    if(sortOrder.equals("name")){
                        Collections.sort(songList, new Comparator<Song>() {
                            public int compare(Song a, Song b) {
                                return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                            }
                        });
                    }
                    else if(sortOrder.equals("date")){
                        Collections.sort(songList, new Comparator<Song>() {
                            public int compare(Song a, Song b) {
                                return (int) (b.getDateAdded()-a.getDateAdded());
                            }
                        });
                    }
                    else if(sortOrder.equals("album")){
                        Collections.sort(songList, new Comparator<Song>() {
                            public int compare(Song a, Song b) {
                                return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                            }
                        });
                    }
                    else if(sortOrder.equals("artist")){
                        Collections.sort(songList, new Comparator<Song>() {
                            public int compare(Song a, Song b) {
                                return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                            }
                        });
                    }

                    else{
                        // Keep the playlist's own order: sort songs by their stored positions
                        int[] positions=new int[songPositions.size()];
                        for(int k=0; k<songPositions.size(); k++){
                            positions[k]=songPositions.get(k);
                        }
                        // Bubble sort on positions that swaps the songs in lockstep. For example,
                        // songs [A, B, C] with positions [2, 0, 1] become [B, A, C] and then [B,
                        // C, A] in the first pass, ending with positions [0, 1, 2].
                        for(int y=0; y<songList.size(); y++){
                            for(int u=0; u<songList.size()-1; u++){
                                if (positions[u]>positions[(u+1)]) {
                                    int temp=(int) positions[u];
                                    positions[u]=positions[(u+1)];
                                    positions[(u+1)]=temp;

                                    Song temp2=songList.get(u);
                                    songList.set(u, songList.get(u+1));
                                    songList.set(u+1,temp2);
                                }
                            }
                        }
                    }

                }else{

                    if(intentExtra.equals("folder")){
                        songList=new ArrayList<Song>();
                        for(int p=0;p<allSongs.size();p++){
                            // The parent directory of each song's file must equal folderPath
                            // exactly as a string, with no case folding or path normalization.
                            if(new File(allSongs.get(p).getPath()).getParent().equals(folderPath)){
                                songList.add(allSongs.get(p));
                            }
                        }

                        String sortOrder="";
                        try{
                            sortOrder=service.getFolderSortOrder();
                        }catch(Exception eee){}
                        if(sortOrder.equals("name")){
                            Collections.sort(songList, new Comparator<Song>() {
                                public int compare(Song a, Song b) {
                                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                                }
                            });
                        }
                        else if(sortOrder.equals("date")){
                            Collections.sort(songList, new Comparator<Song>() {
                                public int compare(Song a, Song b) {
                                    return (int) (b.getDateAdded()-a.getDateAdded());
                                }
                            });
                        }
                        else if(sortOrder.equals("album")){
                            Collections.sort(songList, new Comparator<Song>() {
                                public int compare(Song a, Song b) {
                                    return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                                }
                            });
                        }
                        else if(sortOrder.equals("artist")){
                            Collections.sort(songList, new Comparator<Song>() {
                                public int compare(Song a, Song b) {
                                    return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                                }
                            });
                        }
                    }else {

                        if (intentExtra.equals("artist")) {
                            songList = new ArrayList<Song>();
                            for (int p = 0; p < allSongs.size(); p++) {
                                // The artist name must match the extra exactly, case included.
                                if (allSongs.get(p).getArtist().equals(artist)) {
                                    songList.add(allSongs.get(p));
                                }
                            }
                            String sortOrder = "";
                            try {
                                sortOrder = service.getArtistSortOrder();
                            } catch (Exception eee) {
                            }

                            // Unlike the other views, this sort has no artist case because every
                            // song shares the artist. An unknown order keeps library order.
                            if (sortOrder.equals("name")) {
                                Collections.sort(songList, new Comparator<Song>() {
                                    public int compare(Song a, Song b) {
                                        return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                                    }
                                });
                            } else if (sortOrder.equals("date")) {
                                Collections.sort(songList, new Comparator<Song>() {
                                    public int compare(Song a, Song b) {
                                        return (int) (b.getDateAdded() - a.getDateAdded());
                                    }
                                });
                            } else if (sortOrder.equals("album")) {
                                Collections.sort(songList, new Comparator<Song>() {
                                    public int compare(Song a, Song b) {
                                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                                    }
                                });
                            }
                        } else {

                            // The library is sorted by name first, so name order is the default.
                            // Collections.sort is stable, so a later date, album or artist sort
                            // keeps name order among ties. For example, two songs on the same
                            // album stay alphabetical by title.
                            songList = service.getSongs();
                            Collections.sort(songList, new Comparator<Song>() {
                                public int compare(Song a, Song b) {
                                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                                }
                            });

                            String sortOrder = "";
                            try {
                                sortOrder = service.getSongsSortOrder();
                            } catch (Exception eee) {
                            }
                            if (sortOrder.equals("date")) {
                                Collections.sort(songList, new Comparator<Song>() {
                                    public int compare(Song a, Song b) {
                                        return (int) (b.getDateAdded() - a.getDateAdded());
                                    }
                                });
                            } else if (sortOrder.equals("album")) {
                                Collections.sort(songList, new Comparator<Song>() {
                                    public int compare(Song a, Song b) {
                                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                                    }
                                });
                            } else if (sortOrder.equals("artist")) {
                                Collections.sort(songList, new Comparator<Song>() {
                                    public int compare(Song a, Song b) {
                                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                                    }
                                });
                            }
                        }
                    }
                }
            }

        }catch(Exception e){}

        // Runs before the new adapter is built so the header count and the highlights reflect only
        // songs that are still listed. This matters after a refresh, or when a preselected id is
        // not in this view.
        pruneSelection();

        try{
            // A new adapter is built on every load rather than updating the old one, so earlier
            // changes to the list view's contents are replaced.
            adapter = new SongAdapter3(this,songList);
            listView.setAdapter(adapter);
        }catch(Exception e){
        }
    }




    /**
     * Select-all replaces the whole selection with every listed id in list order, discarding the
     * tap order. Deselect-all empties it. Both refresh the rows through the adapter and update the
     * header count.
     */
    public void toggleSelectAll(){
        try{
            if(allSelected){

                selectedIds.clear();

                adapter.notifyDataSetChanged();

                allSelected=false;
            }
            else{
                selectedIds.clear();
                for(int i=0;i<songList.size();i++){
                    selectedIds.add(songList.get(i).getId());
                }
                adapter.notifyDataSetChanged();
                allSelected=true;
            }

            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        }catch(Exception e){}
    }



    /**
     * Replaces the service's queue with the selected ids in tap order, starting at the first one.
     * For example, tapping songs 12, 5 and 9 queues [12, 5, 9] and sets 12 as the current song.
     */
    public void playSelected(){
        try{
            if(selectedIds.size()>0){
                long[] ids=new long[selectedIds.size()];
                for(int i=0;i<selectedIds.size();i++){
                    ids[i]=selectedIds.get(i);
                }
                // Shuffle is turned off before the queue is set, so playback follows the tapped
                // order.
                service.setShuffle(false);
                service.setCurrentIndex(0);
                service.setCurrentSongId(ids[0]);
                service.setQueue(ids);
                service.setQueueName(getString(R.string.custom));
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }



    /**
     * Row click handler; the row's tag is its view holder, which carries the song id. The
     * highlight is painted on the row directly, so the tapped row changes without a full adapter
     * refresh.
     */
    public void multiselect(View view){
        try{
            if(isSelected(((SongViewHolder) view.getTag()).songId)){
                // Boxing to Long makes this call remove(Object), which removes the matching id.
                // With a primitive index it would remove by position instead, which pruneSelection
                // relies on.
                selectedIds.remove(Long.valueOf(((SongViewHolder) view.getTag()).songId));
                LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.root);
                rootLayout.setBackgroundColor(Color.argb(0,0,0,0));
            }
            else{
                selectedIds.add(Long.valueOf(((SongViewHolder) view.getTag()).songId));
                LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.root);
                // Alpha 32 out of 255 gives a faint white tint over the theme background. Alpha 0
                // above clears it.
                rootLayout.setBackgroundColor(Color.argb(32,255,255,255));
            }

            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        }catch(Exception e){}
    }

    /**
     * Passes the selected ids to the service's addToQueue in tap order, then closes. An empty
     * selection only shows a toast.
     */
    public void addSelectedToQueue(){
        try{
            if(selectedIds.size()>0){
                long[] ids=new long[selectedIds.size()];
                for(int j=0;j<selectedIds.size();j++){
                    ids[j]=selectedIds.get(j);
                }
                service.addToQueue(ids);
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }



    /**
     * Passes the selected ids to the service's playNext in tap order, then closes. An empty
     * selection only shows a toast.
     */
    public void playSelectedNext(){
        try{
            if(selectedIds.size()>0){
                long[] ids=new long[selectedIds.size()];
                for(int j=0;j<selectedIds.size();j++){
                    ids[j]=selectedIds.get(j);
                }
                service.playNext(ids);
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }


    /**
     * Builds the views and the 100 ms update timer. The service itself is not reached here:
     * binding happens in onStart, and the list is loaded only after the connection arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select);

        try{
            // Starting with the same value the service may report makes the timer's comparison
            // treat it as "nothing loaded by uri" and use the album-id lookup.
            oldUri=Uri.parse("one://one");
        }catch (Exception ppp){}

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView)findViewById(R.id.back_img);
        header = (LinearLayout)findViewById(R.id.header);
        bottom = (LinearLayout)findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list view is inflated without a parent. It appears on screen only when PageAdapter
        // adds it to the ViewPager.
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager= (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new PageTransformer());
        pageAdapter=new PageAdapter();
        viewPager.setAdapter(pageAdapter);

        try{
            themePrefs= getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs=getApplicationContext().getSharedPreferences("mysettings", 0);
            editor = settingsPrefs.edit();
            // Defaults to false if the preference is missing or reading it fails, and in that case
            // the flag below is not added.
            keepScreenOn=settingsPrefs.getBoolean("keepscreenon", false);
        }catch(Exception e){}

        try{
            if(keepScreenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch(Exception e){}



        try{
            // Created before any callback can run, because isSelected, pruneSelection and the
            // connection callback all read it.
            selectedIds=new ArrayList<Long>();
        }catch(Exception e){}




        artImage=(ImageView) findViewById(R.id.albumart);
        headerText = (TextView)findViewById(R.id.headertxt);
        songName = (TextView)findViewById(R.id.songname);
        artistName = (TextView)findViewById(R.id.artistname);
        headerText.setText(getResources().getString(R.string.selected) + " : 0");
        try{
            // Selecting the text views lets a marquee ellipsize scroll long titles, if the layout
            // sets one.
            songName.setSelected(true);
            artistName.setSelected(true);
        }catch(Exception e){}
        prev = (ImageView)findViewById(R.id.prev);
        playpause = (ImageView)findViewById(R.id.playpause);
        next = (ImageView) findViewById(R.id.next);

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(serviceBound){
                        service.previous();
                    }
                }catch(Exception e){}
            }
        });

        // Flips the icon and the local state before calling the service so the button reacts at
        // once. If the service ends up in a different state, the next timer tick corrects the
        // icon.
        playpause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(serviceBound){
                        if(playing){
                            playing=false;
                            playpause.setImageResource(R.drawable.playselector);
                            service.pause();
                        }
                        else{
                            playing=true;
                            playpause.setImageResource(R.drawable.pauseselector);
                            service.play();
                        }
                    }
                }catch(Exception e){}
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(serviceBound){
                        service.next();
                    }
                }catch(Exception e){}
            }
        });


        dots = (ImageView)findViewById(R.id.dots);
        // Builds the same menu as openMenu, anchored to the dots icon.
        dots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    PopupMenu popup = new PopupMenu(MultiSelect.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu6, popup.getMenu());
                    try{
                        // The first item of this menu resource is the select-all entry, and its
                        // title follows allSelected.
                        if(allSelected){
                            popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                        }
                        else{
                            popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                        }

                        // The favorites view shows "remove from favorites" instead of "add", and
                        // the playlist view shows "remove from playlist" instead of "add to
                        // playlist". Every other view shows the two add entries.
                        if(intentExtra.equals("favorites")){
                            popup.getMenu().removeItem(R.id.addtofav);
                        }else{
                            popup.getMenu().removeItem(R.id.removefromfav);
                        }

                        if(intentExtra.equals("playlist")){
                            popup.getMenu().removeItem(R.id.addtoplaylist);
                        }
                        else{
                            popup.getMenu().removeItem(R.id.removefromplaylist);
                        }

                    }catch(Exception e){}
                    popup.show();

                    // Returning false reports the click as unhandled, but each action has already
                    // run by then.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try{
                                if(item.getItemId()==R.id.selectall){
                                    toggleSelectAll();
                                }else if(item.getItemId()==R.id.playselected){
                                    playSelected();
                                }else if(item.getItemId()==R.id.playnext){
                                    playSelectedNext();
                                }else if(item.getItemId()==R.id.addtoqueue){
                                    addSelectedToQueue();
                                }else if(item.getItemId()==R.id.addtofav){
                                    addSelectedToFavorites();
                                }else if(item.getItemId()==R.id.removefromfav){
                                    removeSelectedFromFavorites();
                                }else if(item.getItemId()==R.id.addtoplaylist){
                                    openPlaylistChooser(view);
                                }else if(item.getItemId()==R.id.removefromplaylist){
                                    removeSelectedFromPlaylist();
                                }else if(item.getItemId()==R.id.share){
                                    shareSelected();
                                }else if(item.getItemId()==R.id.delete){
                                    confirmDeleteSelected();
                                }
                            }catch(Exception e){}

                            return false;
                        }
                    });

                }catch(Exception e){}
            }
        });



        // The Handler is created here on the main thread, so the Runnables it posts run there and
        // may touch views.
        timer=new Timer();
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer's own thread, so all view and service work
                // is handed to the main thread instead of being done here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Before binding finishes, and after onStop, each tick does nothing.
                        if(serviceBound){

                            try{
                                // The icon is reset only when the state changes, so the image
                                // resource is not set again every 100 ms.
                                if(playing!=service.isPlaying()){
                                    playing=service.isPlaying();
                                    if(playing){
                                        playpause.setImageResource(R.drawable.pauseselector);
                                    }else{
                                        playpause.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }catch(Exception e){}

                            try{
                                // Title, artist and art reload only when the current song id or
                                // uri differs from the last one shown. This keeps the 100 ms tick
                                // light while a song keeps playing.
                                if(id != service.getCurrentSongId() || !oldUri.toString().equals(service.getCurrentUri().toString())){
                                    loaded=false;
                                    id=service.getCurrentSongId();
                                    oldUri=service.getCurrentUri();
                                    shuffle=service.isShuffle();
                                    songName.setText(service.getSongName());
                                    artistName.setText(service.getArtistName());

                                                // The sentinel uri means art comes from the media
                                                // store by the service's album id, decoded from the
                                                // albumart content uri.
                                                if(oldUri.toString().equals("one://one")){
                                                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                                    ContentResolver res = MultiSelect.this.getContentResolver();
                                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                                    // A sample size of 2 halves each dimension, so a
                                                    // 600×600 cover decodes to 300×300 with a quarter of
                                                    // the pixels.
                                                    options.inSampleSize = 2 ;
                                                    Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                                    InputStream in = null;
                                                    try {
                                                        in = res.openInputStream(uri);
                                                        firstBitmap = BitmapFactory.decodeStream(in, null, options);
                                                        in.close();
                                                    }catch (Exception e){
                                                        firstBitmap=null;
                                                    }

                                                    if(firstBitmap!=null){
                                                        artImage.setImageDrawable(ArtUtils.toDrawable(firstBitmap, MultiSelect.this.getApplicationContext()));
                                                    }else{
                                                        artImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                                    }

                                                }else{

                                                    // For content uris, the album id comes from
                                                    // getUriAlbumId and the media store is queried in
                                                    // the same way as above.
                                                    if(oldUri.getScheme().equals("content"))
                                                    {
                                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                                        ContentResolver res = MultiSelect.this.getContentResolver();
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inSampleSize = 2 ;
                                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());
                                                        InputStream in = null;
                                                        try {
                                                            in = res.openInputStream(uri);
                                                            firstBitmap = BitmapFactory.decodeStream(in, null, options);
                                                            in.close();
                                                        }catch (Exception e){
                                                            firstBitmap=null;
                                                        }

                                                        if(firstBitmap!=null){
                                                            artImage.setImageDrawable(ArtUtils.toDrawable(firstBitmap, MultiSelect.this.getApplicationContext()));
                                                        }else{
                                                            artImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                                        }
                                                    }
                                                    else if(oldUri.getScheme().equals("file"))
                                                    {

                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inSampleSize = 2 ;
                                                        // For file uris, the cover is read from the picture
                                                        // embedded in the file. The retriever is released in
                                                        // the finally block whether or not reading succeeds.
                                                        MediaMetadataRetriever mData = new MediaMetadataRetriever();
                                                        try{
                                                            mData.setDataSource(oldUri.getPath());
                                                        }catch (Exception ex){}
                                                        byte[] rawArt;
                                                        try{
                                                            rawArt = mData.getEmbeddedPicture();
                                                        }finally{
                                                            try{
                                                                mData.release();
                                                            }catch (Exception ex){}
                                                        }
                                                        try {
                                                            // If the file has no embedded picture, rawArt is
                                                            // null and reading its length throws, so the catch
                                                            // falls through to the default art.
                                                            firstBitmap = BitmapFactory.decodeByteArray(rawArt,0, rawArt.length,options);
                                                        }catch (Exception e){
                                                            firstBitmap=null;
                                                        }

                                                        if(firstBitmap!=null){
                                                            artImage.setImageDrawable(ArtUtils.toDrawable(firstBitmap, MultiSelect.this.getApplicationContext()));
                                                        }else{
                                                            artImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Any other scheme shows the bundled default art.
                                                        artImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                                    }

                                                }

                                }
                            }catch(Exception e){}

                            }

                    }
                });
            }
        };

        // No initial delay, then every 100 ms for as long as the activity lives.
        timer.schedule(updateTask, 0, 100L);

    }


    /**
     * Cancelling the timer stops further ticks, so no Runnables are posted to a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {

        //Cancel the timer
        try{
            timer.cancel();
        }catch (Exception e11){}

        //Call the superclass method
        super.onDestroy();
    }

    /**
     * A zero transition turns off the leave animation when another screen opens over this one.
     */
    @Override
    public void onPause() {
        super.onPause();
        try{
            overridePendingTransition(0, 0);
        }catch (Exception eee){}
    }


    //When the activity resumes
    @Override
    public void onResume() {

        // Runs on every resume, so a theme changed on another screen shows up when the user
        // returns here.
        applyTheme();

        //Call the superclass method
        super.onResume();



    }

    //When the activity starts
    @Override
    public void onStart() {
        //Call the superclass method
        super.onStart();

        //Start the service and bind it if it isn't bound yet
        try{
            // Starting the service as well as binding keeps it running after this screen unbinds.
            // From API 26 it must be started as a foreground service when launched this way.
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // Skips a second bind if the connection is still up.
            if(!serviceBound){
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch(Exception e){}

    }

    //When the activity stops
    @Override
    public void onStop() {
	
		//Unbind the service
		try{
			// Unbinding in onStop and clearing the flag stops the buttons and the timer from using
			// the service while the screen is not visible. onStart binds again and reloads the
			// list.
			if(serviceBound){
				unbindService(serviceConnection);
				serviceBound=false;
			}
        }catch(Exception e){}

		//Call the superclass method
		super.onStop();

	}

    /**
     * Popup for the overflow menu, likely tied to a layout onClick. It has the same items, title
     * rule and dispatch as the dots listener.
     */
    public void openMenu(View v){
        try{
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu6, popup.getMenu());
            try{

                if(allSelected){
                    popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                }
                else{
                    popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                }

                if(intentExtra.equals("favorites")){
                    popup.getMenu().removeItem(R.id.addtofav);
                }else{
                    popup.getMenu().removeItem(R.id.removefromfav);
                }

                if(intentExtra.equals("playlist")){
                    popup.getMenu().removeItem(R.id.addtoplaylist);
                }
                else{
                    popup.getMenu().removeItem(R.id.removefromplaylist);
                }

            }catch(Exception e){}
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if(item.getItemId()==R.id.selectall){
                            toggleSelectAll();
                        }else if(item.getItemId()==R.id.playselected){
                            playSelected();
                        }else if(item.getItemId()==R.id.playnext){
                            playSelectedNext();
                        }else if(item.getItemId()==R.id.addtoqueue){
                            addSelectedToQueue();
                        }else if(item.getItemId()==R.id.addtofav){
                            addSelectedToFavorites();
                        }else if(item.getItemId()==R.id.removefromfav){
                            removeSelectedFromFavorites();
                        }else if(item.getItemId()==R.id.addtoplaylist){
                            openPlaylistChooser(v);
                        }else if(item.getItemId()==R.id.removefromplaylist){
                            removeSelectedFromPlaylist();
                        }else if(item.getItemId()==R.id.share){
                            shareSelected();
                        }else if(item.getItemId()==R.id.delete){
                            confirmDeleteSelected();
                        }
                    }catch(Exception e){}

                    return false;
                }
            });

        }catch(Exception e){}
    }


    /**
     * Lists "create playlist" from the menu resource and adds one item per service playlist. When
     * the service is not bound, only the resource items are shown. With nothing selected, it only
     * shows a toast.
     */
    public void openPlaylistChooser(View v){
        try{

            if(selectedIds.size()>0){
                PopupMenu playlistPopup = new PopupMenu(MultiSelect.this, v);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.popupmenu7, playlistPopup.getMenu());

                try{
                    if(serviceBound){
                        // Item id is the playlist's index in the service's list
                        for(int i=0; i<service.getPlaylists().size();i++){
                            // Items go into group 1 with order i + 1, so playlists appear in the
                            // service's list order.
                            playlistPopup.getMenu().add(1,i,(i+1),getResources().getString(R.string.add_to)+" "+((Playlist) service.getPlaylists().get(i)).getName());
                        }
                    }
                }catch(Exception e){}

                playlistPopup.show();

                playlistPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try{
                            // Any id other than makeplaylist is taken as a playlist position and
                            // passed to addToPlaylist.
                            if(item.getItemId()==R.id.makeplaylist){
                                showCreatePlaylistDialog();
                            }else{
                                addToPlaylist(item.getItemId());
                            }
                        }catch(Exception e){}

                        return false;
                    }
                });
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * Passes the whole selection to the service's addToFavorites, then closes. An empty selection
     * only shows a toast.
     */
    public void addSelectedToFavorites(){
        try{
            if(selectedIds.size()>0){
                service.addToFavorites(selectedIds);
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * Offered only in the favorites view. It removes the selected ids from favorites through the
     * service, then closes.
     */
    public void removeSelectedFromFavorites(){
        try{
            if(selectedIds.size()>0){
                service.removeFromFavorites(selectedIds);
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * Offered only in the playlist view. It removes the selected ids from the playlist whose id
     * came in the intent, then closes.
     */
    public void removeSelectedFromPlaylist(){
        try{
            if(selectedIds.size()>0){
                service.removeFromPlaylist(selectedIds,playlistid);
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * When bound, reloads songs, playlists and favorites in the service first, so loadSongs
     * filters fresh data. loadSongs then prunes the selection against the new list.
     */
    public void refreshClicked(View v){
        try{
            if(serviceBound){
                service.reloadSongs();
                service.reloadPlaylists();
                service.reloadFavorites();
            }
            loadSongs();
        }catch (Exception pp){}
    }

    /**
     * Each id is turned into an external media store audio uri. All of them are sent as one
     * ACTION_SEND_MULTIPLE stream list through a chooser, and the screen closes right after
     * starting it.
     */
    public void shareSelected(){
        try{
            if(selectedIds.size()>0){
                ArrayList<Uri> sharedUris=new ArrayList<Uri>();
                for(int i=0;i<selectedIds.size();i++){
                    sharedUris.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ee){}

    }

    /**
     * REORDER_TO_FRONT brings an existing search screen forward instead of stacking a new one, and
     * NO_ANIMATION skips the transition.
     */
    public void searchClicked(View v){
        try{
            intent=new Intent(getApplicationContext(),SearchActivity.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e){}
            startActivity(intent);
        }catch(Exception ee){}
    }

    /**
     * Asks for confirmation first. OK deletes only while bound, and otherwise just closes the
     * dialog.
     */
    public void confirmDeleteSelected(){
        try{
            if(selectedIds.size()>0){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(serviceBound){
                            deleteSelected();
                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * Hands all selected ids to the service's deleteSongs, then closes. A failure is swallowed and
     * the screen stays open.
     */
    public void deleteSelected(){
        try{
            service.deleteSongs(selectedIds);
            finish();
        }catch(Exception ee){}
    }

    /**
     * Prompts for a name and creates a playlist holding the selection. The EditText is built in
     * code and fills the dialog's content area.
     */
    public void showCreatePlaylistDialog(){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            builder.setTitle(this.getResources().getString(R.string.create_playlist));
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name=input.getText().toString();

                    // An empty name, or an unbound service, creates nothing. The dialog still
                    // closes and the screen stays open.
                    if(serviceBound && !name.equals("")){
                        service.createPlaylist(selectedIds,name);
                        finish();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        }catch(Exception eee){}
    }


    /**
     * Removes selected ids that are not in songList, then updates the header count.
     */
    public void pruneSelection(){
        try{
            int pp=0;
            // The index advances only when an id is kept, because removing one shifts the next
            // into the same slot. For example, [5, 9, 12] with 9 missing keeps 5, removes 9 at
            // index 1, then checks 12 at index 1, giving [5, 12].
            while(pp<selectedIds.size()){
                if(!isInCurrentList(selectedIds.get(pp))){
                    selectedIds.remove(pp);
                }
                else{
                    pp++;
                }
            }
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        }catch(Exception e){}
    }


    /**
     * Uses the same flags as searchClicked, so an existing player screen is brought forward
     * without animation.
     */
    public void openPlayer(){
        try{
            intent=new Intent(getApplicationContext(),PlayerActivity.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e){}
            startActivity(intent);
        }catch(Exception e){}
    }

    //Service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Callback order matters: it takes the service, reads the extras that decide the view,
        // loads the list, and restores scroll and any preselected song. Only then is serviceBound
        // set, so the timer and buttons start using the service after the list is ready. A failure
        // in any step is swallowed and later steps still run.
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            //Get the service from the binder
            try{
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                renvania.musicplayer.MultiSelect.this.service = binder.getService();
            }catch(Exception e){}

            try{

                // A missing "intentextra" leaves the value null, and calling equals on it throws.
                // The catch then skips the remaining extras, and loadSongs, finding no match,
                // shows the whole library.
                intentExtra=getIntent().getStringExtra("intentextra");

                if(intentExtra.equals("folder")){
                    folderPath=getIntent().getStringExtra("folderpath");
                }else{
                    if(intentExtra.equals("playlist")){
                        playlistid=getIntent().getLongExtra("playlistid",0);
                    }else{
                        if(intentExtra.equals("artist")){
                            artist=getIntent().getStringExtra("artist");
                        }
                    }
                }

            }catch(Exception eee){}

            loadSongs();

            try{

                // tmp1 and tmp2 are passed as the list position and the pixel offset from the top.
                // A nonzero tmp3 is added to the selection as a song id. The preselected id is
                // added after loadSongs has pruned, so it is not checked against the list.
                int tmp1=getIntent().getIntExtra("tmp1",0);
                int tmp2=getIntent().getIntExtra("tmp2",0);
                long tmp3=getIntent().getLongExtra("tmp3",0);

                listView.setSelectionFromTop(tmp1,tmp2);

                if(tmp3!=0){
                    selectedIds.add(tmp3);
                }

                // Refreshes the rows so the preselected song shows as highlighted, then updates
                // the header count to match.
                adapter.notifyDataSetChanged();
                headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));

            }catch(Exception e){}

            serviceBound=true;
        }

        // Called when the service's process goes away unexpectedly, not on unbindService. Clearing
        // the flag stops the timer and buttons from calling it.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound=false;
        }
    };

    /**
     * Picks the background from the "theme" preference and gives the header and bottom bar the
     * same translucent color in every case. Any failure leaves the current look unchanged.
     */
    public void applyTheme(){
        try{
            theme=themePrefs.getInt("theme",0);
            if(theme>=0 && theme<backgrounds.length){
                backImage.setImageResource(backgrounds[theme]);
                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottom.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }else{
                if(theme==-1){
                    // Theme -1 loads a custom wallpaper PNG from external storage. If the file is
                    // absent, the background image is left as it was and only the bars are
                    // recolored.
                    File iMgFile = new  File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                    if(iMgFile.exists()){
                        Bitmap myBitmap = BitmapFactory.decodeFile(iMgFile.getAbsolutePath());
                        Drawable d = new BitmapDrawable(myBitmap);
                        backImage.setImageDrawable(d);
                    }
                    header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                    bottom.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                }
                else{
                    backImage.setImageResource(backgrounds[0]);
                    header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                    bottom.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                }
            }
        }catch(Exception e){

        }
    }



    /**
     * A single-page pager adapter whose only page is the list view from getPageView.
     */
    public class PageAdapter extends PagerAdapter{

        public PageAdapter(){
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same list view object is added to the pager and returned as the page key.
            // destroyItem removes it and isViewFromObject matches it by identity.
            View view = viewForPosition(position);
            ((ViewPager)container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // key.
            return (arg0==(View)arg1);
        }

        public View viewForPosition(int position) {
            return MultiSelect.this.getPageView(position);
        }

    }

}
