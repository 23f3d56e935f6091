/*
 * Shows one playlist's songs in a list and drives playback through a bound MainService. Binding in
 * onStart leads to onServiceConnected, which reads the playlist id from the launching intent and
 * calls reloadPlaylist. reloadPlaylist builds the song list from the service's library, sorts it
 * by the service's sort order, and pushes the result to the list adapter and, when it is the
 * active queue, to the service. A 100 ms timer task, posted to the main thread, keeps the
 * play/pause icon, title, artist and album art in step with the service. Popup menus and dialogs
 * call back into the service for queueing, removal, deletion, sorting, the sleep timer and
 * ringtone setting.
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
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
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

public class Playlists2 extends android.support.v7.app.c {
	
	/**
	 * Set only by the service connection callbacks and onStop; most service calls in this class
	 * check it first.
	 */
	boolean serviceBound = false;
	/**
	 * Local mirror of the service's playing state: the play/pause click flips it at once, and the
	 * refresh task resets it whenever it differs from service.isPlaying().
	 */
	boolean playing = false;
	/**
	 * Copied from the service when the current song changes; playSong and plsongclicked only
	 * resume, rather than restart, when this is false and the tapped song is the current one.
	 */
	boolean playingFromPlaylist = false;
	/**
	 * Last song id and URI the refresh task displayed; a change in either triggers a reload of the
	 * title, artist and art.
	 */
	long currentSongId = -1;
	/**
	 * Stays -1 until onServiceConnected reads the "playlistid" extra, whose default is also -1.
	 */
	long playlistId = -1;
	int theme = 0;
	/**
	 * Scroll state captured before the adapter is replaced in reloadPlaylist and restored
	 * afterwards, so the list keeps its position across reloads.
	 */
	Parcelable listState = null;
	boolean albumArtLoaded = false;
	int lastPosition = 0;
	boolean keepScreenOn = false;
	/**
	 * Indexed by the "theme" preference in applyTheme; values outside 0..2 other than -1 fall back
	 * to the first entry.
	 */
	int[] wallpaperIds = new int[]{R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
	
	MainService service;
	
	LinearLayout rootLayout,headerLayout,bottomLayout;
	ImageView backImage;
	Bitmap albumArtBitmap;
	SharedPreferences themePrefs,settingsPrefs;
	SharedPreferences.Editor settingsEditor;
	LayoutInflater inflater;
	ViewPager viewPager;
	PlaylistPagerAdapter pagerAdapter;
	
	ImageView prevButton,playPauseButton,nextButton,albumArtView,dotsButton;
	TextView songNameView,artistNameView,headerText;
	
	Handler handler;
	Timer timer;
	TimerTask refreshTask;
	
	Uri currentUri;
	
	Playlist playlist;
	ArrayList<Song> playlistSongs, allSongs;
	String playlistName;
	/**
	 * Song ids in display order; with playlistName this is what gets handed to the service as the
	 * queue.
	 */
	long[] playlistIds;
	
	/**
	 * Position values from the playlist, parallel to its song ids; read only for the default sort
	 * order.
	 */
	ArrayList<Integer> songOrder;
	SongAdapter adapter;
	
	ListView listView;
	
	Intent serviceIntent,tempIntent;
	
	/**
	 * Reads the playlist id only after the binder arrives, so reloadPlaylist has both the service
	 * and the id. reloadPlaylist runs before serviceBound becomes true and uses the service field
	 * directly rather than the flag.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {    
        @Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
        	try {
	        	MainService.LocalBinder binder = (MainService.LocalBinder)iBinder;
	            service = binder.getService();
            } catch(Exception e) { }
             try{
	            playlistId = getIntent().getLongExtra("playlistid", -1);
             }catch(Exception e){ }
            reloadPlaylist();
            serviceBound = true;
        }

        @Override
		public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
           
        }
    };
    
    /**
     * Asks for confirmation before deletion; the OK handler deletes only if the service is still
     * bound, then reloads so the removed song leaves the list.
     */
    public void confirmDelete(final long songid){
    	try{
    	android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
        builder.a(this.getResources().getString(R.string.delete_song));
        builder.a(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {            			
            @Override
			public void onClick(DialogInterface dialog, int which) {

            	if(serviceBound) {
            		service.deleteSong(songid);
            		reloadPlaylist();
            	}
            	dialog.cancel();
            }	 
        });
        
        builder.b(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {            			
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	
            	dialog.cancel();
            }	 
        });
        
        builder.c();
    	}catch(Exception e){ }
    }
    
    /**
     * Stores the mode in the service, which reloadPlaylist reads back, so the service holds the
     * sort order rather than this activity.
     */
    public void setSortMode(String mode){
    	try{
    		if(serviceBound){
    			service.setPlaylistSortOrder(mode);
    			reloadPlaylist();
    		}
    	}catch(Exception e){ }
    }
    
    /**
     * Pager adapter holding one page: its count override returns 1, and the add/remove overrides
     * put the single list view into the container and take it out again.
     */
    public class PlaylistPagerAdapter extends android.support.v4.view.p
    {

        @Override
        public int a() {
            return 1;
        }

        @Override
        public Object a(ViewGroup container, int position) {

            View view = getPageView(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void a(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean a(View view, Object object) {
            return (view == (View) object);
        }

        public View getPageView(int position) {
            return Playlists2.this.getPageView(position);
        }
    }
    
    /**
     * Both branches return the one list view inflated in onCreate, so the page index has no effect
     * on the result.
     */
    public View getPageView(int position){
    	View tmpView;
    	
    	if(position == 0){
    		tmpView = listView;
    	}else{
    		tmpView = listView;
    	}
    	return tmpView;
    }
    
    /**
     * Looks the song up in allSongs by id and returns without a dialog when it is absent. The
     * details view is then filled from the Song fields, from the file on disk, and from track 0's
     * media format.
     */
    public void showDetails(long songid){
    	try{
	    	Song tempSong = null;
	    	LinearLayout detailsLayout;
	   	 	boolean songfound = false;
	   	 	
	   	 	for(int i=0; i<allSongs.size(); i++){
	   	 		if(allSongs.get(i).getId() == songid){
	   	 			tempSong = allSongs.get(i);
	   	 			songfound = true;
	   	 			break;
	   	 		}
	   	 	}
	   	 	if(!songfound){
	   	 		return;
	   	 	}
	   	 	
	   	 	detailsLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detailslayout, null);
		    TextView dnametext = (TextView) detailsLayout.findViewById(R.id.name);
		    TextView dalbumtext = (TextView) detailsLayout.findViewById(R.id.album);
		    TextView dartisttext = (TextView) detailsLayout.findViewById(R.id.artist);
		    TextView ddurtext = (TextView) detailsLayout.findViewById(R.id.dur);
		    TextView dsamplerate = (TextView) detailsLayout.findViewById(R.id.samplerate);
		    TextView dchnls = (TextView) detailsLayout.findViewById(R.id.chnls);
		    TextView dbitrate = (TextView) detailsLayout.findViewById(R.id.bitrate);
		    TextView dfile = (TextView) detailsLayout.findViewById(R.id.file);
		    TextView ddir = (TextView) detailsLayout.findViewById(R.id.dir);
		    TextView dsize = (TextView) detailsLayout.findViewById(R.id.size);
	    	
	   	    // Milliseconds to m:ss with the seconds zero-padded, e.g. 185000 ms gives 185 s, then
	   	    // 3 minutes and 5 seconds, shown as "3:05".
	   	    long duration = tempSong.getDuration() / 1000;
	        long minute = duration / 60;
	        long second = duration % 60;
	        String dduration = "";
	        if(second < 10){
	        	dduration =  Long.toString(minute) + ":0" + Long.toString(second);
	        }else{
	        	dduration =  Long.toString(minute) + ":" + Long.toString(second);
	        }
	        dnametext.setText(tempSong.getTitle());
	        dalbumtext.setText(tempSong.getAlbum());
	        dartisttext.setText(tempSong.getArtist());
	        ddurtext.setText(dduration);
	        
	        File fl = new File(tempSong.getPath());
	        long flSize = fl.length();
	        // Integer division by 104857 (a tenth of a MiB) and then by 10 yields megabytes to one
	        // decimal place, e.g. 5,242,880 bytes / 104857 = 50, /10 = 5.0 MB.
	        float flSizeTemp = (int) (flSize/104857);
	        flSizeTemp = flSizeTemp / 10;
	        String dflsize = Float.toString(flSizeTemp) + " MB";
	        dfile.setText(fl.getName());
	        ddir.setText(fl.getParent());
	        dsize.setText(dflsize);
	        
	     	// The extractor is released in the finally block right after the format is read, so it
	     	// is held only for that call.
	     	MediaExtractor mextractor = new MediaExtractor();
	     	
	     	try{
	     		mextractor.setDataSource(tempSong.getPath());
	     	}catch(Exception err){ }
	     	
	     	MediaFormat mFormat;
	     	try{
	     		mFormat = mextractor.getTrackFormat(0);
	     	}finally{
	     		mextractor.release();
	     	}
	     	
	     	// Each value defaults to 0 so a missing key or a failed lookup still shows "0 Hz", "0"
	     	// or "0 kbps" rather than aborting the dialog.
	     	int samplerateTemp = 0;
	     	int chnlsTemp = 0;
	     	int bitrateTemp = 0;
	     	
	     	try{
	     		samplerateTemp = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
	     	}catch(Exception err){ }
	     	
	     	try{
	     		chnlsTemp = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	     	}catch(Exception err){ }
	     	   	
	     	try{
	     		// Average bitrate from file size and duration: bytes*8000/(ms*1024) gives kbit/s,
	     		// e.g. 5,242,880 bytes over 185000 ms gives 41,943,040,000 / 189,440,000 = 221
	     		// kbps. A zero duration throws here and leaves 0.
	     		bitrateTemp = (int)((flSize*8000)/(tempSong.getDuration()*1024));
	     	}catch(Exception err){ }
	     	
	     	dsamplerate.setText(Integer.toString(samplerateTemp) + " Hz");
	     	dbitrate.setText(Integer.toString(bitrateTemp) + " kbps");
	     	dchnls.setText(Integer.toString(chnlsTemp));
	     	
	 	    android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
	        builder.a(this.getResources().getString(R.string.details));
	        builder.b(detailsLayout);
	        builder.c();
    	}catch(Exception err){ }

    }
    
    public void backClicked(View v){
    	finish();
    }
    
    /**
     * Opens PlayerActivity with no animation, and with REORDER_TO_FRONT so an existing instance is
     * brought forward rather than stacked again.
     */
    public void bottomClicked(View v){
    	try{
    		tempIntent = new Intent(getApplicationContext(),PlayerActivity.class);
    		
    		try{
        		tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}catch(Exception err){  }
    		
    		startActivity(tempIntent);
    	}catch(Exception err){ }
    }
    
    /**
     * Makes this playlist the service's queue only when the service's queue name differs from
     * playlistName. Tapping the current song while it was not started from a playlist only resumes
     * it if paused. Any other case starts the requested id.
     */
    public void playSong(long id){
    	try{
        	if(serviceBound){
        		if(!service.getQueueName().equals(playlistName)){
        			service.setQueue(playlistIds);
        			service.setQueueName(playlistName);
        		}
        		if(service.getCurrentSongId() == id  && !playingFromPlaylist){
           		 	if(!service.isPlaying()){
           		 		service.play();
           		 	}
           	  	}else{
           		  	service.playSong(id);
           	  	}
        	}
        }catch(Exception err){ }
    }
    
    /**
     * Writes the system default ringtone to the song's MediaStore URI. If that throws on API 23 or
     * later without write-settings permission, the user is sent to the system screen that grants
     * it instead.
     */
    public void setAsRingtone(long id){
    	try{
	    	final Uri currentSongUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id);
	    	RingtoneManager.setActualDefaultRingtoneUri(Playlists2.this, RingtoneManager.TYPE_RINGTONE, currentSongUri);
	    	Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
    	}catch(Exception err){ 
    		try{
	    		if(Build.VERSION.SDK_INT >= 23){
		    	    if (!android.provider.Settings.System.canWrite(this)) {
		    	    	Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
		    	    	Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    	    	intent.setData(Uri.parse("package:renvania.musicplayer.pro"));
		    	    	startActivity(intent);
		    	    }
	    		}
    		}catch(Exception err2){  }
    	}
    }
    
    /**
     * Shares the MediaStore content URI of the song, not a file path, through the system chooser.
     */
    public void shareSong(long id){
    	try{
	    	final Uri songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id);
	    	
	    	Intent share = new Intent(Intent.ACTION_SEND);
	    	share.setType("audio/*");
	    	share.putExtra(Intent.EXTRA_STREAM, songUri);
	    	startActivity(Intent.createChooser(share, Playlists2.this.getResources().getString(R.string.share_song)));
    	}catch(Exception err){ }
    }
    
    public void playNext(long id){
    	try{
	    	if(serviceBound){
	    		service.playNext(id);
	    	}
    	}catch(Exception err){ }
    }
    
    /**
     * Passes the list's first visible position and the first row's top offset along with the song
     * id, so the multi-select screen gets the current scroll state. An empty list makes
     * getChildAt(0) null; the catch then skips starting the activity.
     */
    public void openMultiSelect(long songid){
    	try{
    		int currentSongPosition = listView.getFirstVisiblePosition();
    		int tempTop = listView.getChildAt(0).getTop();
    		tempIntent = new Intent(getApplicationContext(),MultiSelect.class);
    		try{
        		tempIntent.putExtra("tmp1", currentSongPosition);
        		tempIntent.putExtra("tmp2", tempTop);
        		tempIntent.putExtra("tmp3", songid);
        		tempIntent.putExtra("intentextra", "playlist");
        		tempIntent.putExtra("playlistid", playlistId);
        		tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	}catch(Exception err){  }
    		startActivity(tempIntent);
    	}catch(Exception err2){ }
    }
    
    /**
     * Each stage has its own try block, so a failure in one stage still lets the later stages run
     * on whatever the fields hold at that point.
     */
    public void reloadPlaylist(){
    	try {
        	listState = listView.onSaveInstanceState();
        } catch (Exception e) { }
    	
    	try{
	    	// The full library is sorted by upper-cased title; showDetails also searches this
	    	// list.
	    	allSongs = service.getAllSongs();
	   	 	Comparator< Song > songcompare = new Comparator< Song> () {
	   	         public int compare(Song a, Song b) {
	   	             return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
	   	         }
	   	    };
	   	    Collections.sort(allSongs, songcompare);
    	}catch(Exception e){ }
    	
    	try{ 
    		// Builds playlistSongs in the playlist's id order, taking the first library song with
    		// each id and silently skipping ids no longer in the library.
    		playlist = service.getPlaylist(playlistId);
    		songOrder = playlist.getSongOrder();
    		
	    	playlistSongs = new ArrayList<Song>();
	    	
	    	for(int idno=0; idno<playlist.getSongIds().size(); idno++){
	    		boolean foundInList = false;
	    		for(int i=0; i<allSongs.size() && foundInList == false; i++){
	    			if(playlist.getSongIds().get(idno) == allSongs.get(i).getId()){
	    				playlistSongs.add(allSongs.get(i));
	    				foundInList = true;
	    			}
	    		}
	    	}
	    	String sortType = "";
	    	try {
	    		// An empty or unrecognised sort type falls through to the default branch below,
	    		// the playlist's own stored order.
	    		sortType = service.getPlaylistSortOrder();
			} catch (Exception err2) { }
	    	if(sortType.equals("name")){
	    		Comparator< Song > songcompare1 = new Comparator< Song> () {
		   	         public int compare(Song a, Song b) {
		   	             return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
		   	         }
		   	    };
		   	    Collections.sort(playlistSongs, songcompare1);
	    	}else if(sortType.equals("date")){
	    		Comparator< Song > songcompare2 = new Comparator< Song> () {
		   	         public int compare(Song a, Song b) {
		   	             // Descending by date added, so the newest song comes first.
		   	             return (int)(b.getDateAdded() - a.getDateAdded());
		   	         }
		   	    };
		   	    Collections.sort(playlistSongs, songcompare2);
	    	}else if(sortType.equals("album")){
	    		Comparator< Song > songcompare3 = new Comparator< Song> () {
		   	         public int compare(Song a, Song b) {
		   	             return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
		   	         }
		   	    };
		   	    Collections.sort(playlistSongs, songcompare3);
	    	}else if(sortType.equals("artist")){
	    		Comparator< Song > songcompare4 = new Comparator< Song> () {
		   	         public int compare(Song a, Song b) {
		   	             return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
		   	         }
		   	    };
		   	    Collections.sort(playlistSongs, songcompare4);
	    	}else{
	    		// default order: bubble sort the songs by their stored playlist positions
	    		int[] orderlist = new int[playlistSongs.size()];
	    		// Walks the playlist ids alongside playlistSongs, copying the order value only
	    		// where the ids line up, because missing songs were skipped above. E.g. ids
	    		// [7,9,4] with order [2,0,1] and song 9 gone gives orderlist [2,1] for songs
	    		// [7,4], which the swap loop turns into [4,7].
	    		int k = 0;
	    		for(int i=0; i<songOrder.size() && k<playlistSongs.size(); i++){
	    			if(playlist.getSongIds().get(i) == playlistSongs.get(k).getId()){
	    				orderlist[k++] = songOrder.get(i);
	    			}
	    		}
	    		
	    		// Every swap of order values also swaps the songs at the same indexes, keeping
	    		// both arrays aligned.
	    		for(int i=0; i<playlistSongs.size(); i++){
	    			for(int j=0; j<playlistSongs.size()-1; j++){
	    				if(orderlist[j] > orderlist[j+1]){
	    					int tmp = orderlist[j];
	    					orderlist[j] = orderlist[j+1];
	    					orderlist[j+1] = tmp;
	    					Song tmpsong = playlistSongs.get(j);
	    					playlistSongs.set(j,playlistSongs.get(j+1));
	    					playlistSongs.set(j+1,tmpsong);
	    				}
	    			}
	    		}
	    	}

    	}catch(Exception e){  }
    	
    	try{
    		// When the service is already playing this playlist by name, the queue is replaced
    		// with the newly sorted ids so playback order follows the display order.
    		playlistIds = new long[playlistSongs.size()];
    		for(int i=0; i<playlistSongs.size(); i++){
    			playlistIds[i] = playlistSongs.get(i).getId();
    		}
    		// The same composed name is compared in playSong and plsongclicked; this is how a
    		// queue is recognised as belonging to this playlist.
    		playlistName = playlist.getName() + " (" + getString(R.string.playlist) + ")";
    		if(service.getQueueName().equals(playlistName)){
      			 service.setQueue(playlistIds);
      		}
    	}catch(Exception err){  }
    	
    	try{
    		adapter = new SongAdapter(Playlists2.this,playlistSongs);
    		listView.setAdapter(adapter);
    	}catch(Exception err){ }
    	
    	try{
    		String songsText = Integer.toString(playlistSongs.size());
    		if(playlistSongs.size() == 1){
    			songsText = songsText + " " + this.getResources().getString(R.string.song);
    		}else{
    			songsText = songsText + " " + this.getResources().getString(R.string.songs);
    		}
    		headerText.setText(playlist.getName() + " (" + this.getResources().getString(R.string.playlist) + ")");
    	}catch(Exception err){}
    	
    	try {
        	// Runs after the new adapter is set, so the scroll state saved at the top of this
        	// method applies to the rebuilt list.
        	listView.onRestoreInstanceState(listState);
        } catch (Exception e) { }
    	
    }
    
    /**
     * Preselects the radio button at child index 0-4, matching default, name, date, album and
     * artist. The preselection happens before the listener is attached, so it does not trigger a
     * reload.
     */
    public void showSortDialog(){
    	try{
	    	RadioGroup sortLayout = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.sortplsongs, null);
	    	android.support.v7.app.b.a dialogbuilder = new android.support.v7.app.b.a(this);
	    	dialogbuilder.a(getResources().getString(R.string.sort_songs));
	        dialogbuilder.b(sortLayout);
	       
      		final android.support.v7.app.b alertDialogObject = dialogbuilder.c();
      		String sortType = "";
      		try {
      			sortType = service.getPlaylistSortOrder();
			} catch (Exception err2) { }
      		
      		try{
	      		if(sortType.equals("default")){
	      			((RadioButton)sortLayout.getChildAt(0)).setChecked(true);
	      		}else if(sortType.equals("name")){
	      			((RadioButton)sortLayout.getChildAt(1)).setChecked(true);
	      		}else if(sortType.equals("date")){
	      			((RadioButton)sortLayout.getChildAt(2)).setChecked(true);
	      		}else if(sortType.equals("album")){
	      			((RadioButton)sortLayout.getChildAt(3)).setChecked(true);
	      		}else if(sortType.equals("artist")){
	      			((RadioButton)sortLayout.getChildAt(4)).setChecked(true);
	      		}
      		}catch(Exception e){ }
      		
      		// Any choice applies at once through setSortMode and closes the dialog, so the dialog
      		// has no confirm button.
      		sortLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
     			 public void onCheckedChanged(RadioGroup group, int checkedId) {
     				try {
	     				if(checkedId == R.id.name){
	     					setSortMode("name");
	     				}else if(checkedId == R.id.defaultorder){
	     					setSortMode("default");
	     				}else if(checkedId == R.id.date){
	     					setSortMode("date");
	     				}
	     				else if(checkedId == R.id.album){
	     					setSortMode("album");
	     				}
	     				else if(checkedId == R.id.artist){
	     					setSortMode("artist");
	     				}
	     				alertDialogObject.cancel();
     				} catch (Exception e) {
     					
     				} 
     			 }     		
      		});
    	}catch(Exception err){}
    }
    
    /**
     * A non-zero remaining time counts as a running timer, shown in whole minutes, e.g. 150000 ms
     * shows as 2. Otherwise the input dialog opens directly.
     */
    public void showSleepTimer(){
    	try{
    	if(serviceBound){    		
    		if(service.getSleepTimerRemaining() != 0){
    			
    			android.support.v7.app.b.a dialogbuilder = new android.support.v7.app.b.a(this);
	        	dialogbuilder.a(getResources().getString(R.string.timer_already_set));
	        	dialogbuilder.b(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining()/60000) + " " + 
	        	getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));  
	        	
	        	dialogbuilder.a(getResources().getString(R.string.yes),
	        		    new DialogInterface.OnClickListener() {
	        		        @Override
	        		        public void onClick(DialogInterface dialog, int which) {
	        		            // Choosing yes cancels the running timer and opens the input
	        		            // dialog to set a new one.
	        		            service.setSleepTimer(0);
	        		            startSleepTimer();
	        		            dialog.cancel();
	        		        }
	        		    });
	        	
	       	 	dialogbuilder.b(getResources().getString(R.string.no),
	       		    new DialogInterface.OnClickListener() {
	       		        @Override
	       		        public void onClick(DialogInterface dialog, int which) {
	       		            dialog.cancel();
	       		        }
	       		    });
	       	 	
	       	 	dialogbuilder.c();
	       	 	  	
    		}else{
    			startSleepTimer();
    		}
    	}
    	}catch(Exception err){ }
    }
    
    /**
     * Passes 0 as the song id because this button is not tied to any row.
     */
    public void multiClicked(View v){
    	openMultiSelect(0);
    }
    
    /**
     * Asks for minutes in a numeric field. Only 1 to 600 is accepted and is sent to the service as
     * milliseconds. Non-numeric input leaves the amount at 0 and closes the dialog without a
     * toast.
     */
    public void startSleepTimer(){
    	try{
	    	final EditText input = new EditText(this);
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        input.setLayoutParams(lp);
	        try{
	        	input.setInputType(InputType.TYPE_CLASS_NUMBER);
	        }catch(Exception err){ }
	        
	        android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
	        builder.a(this.getResources().getString(R.string.sleep_timer_2));
	        builder.b(input);
	        builder.a(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {            			
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	long samount = 0;
	            	try{
	            		samount = Long.parseLong(input.getText().toString());
	            		if(samount < 1 || samount > 600){
	            			Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
	            		}
	            	}catch(Exception err){ }
	            	if(samount > 0 && samount <= 600){
	            		 if(serviceBound){
		            		 // Minutes to milliseconds, e.g. 30 gives 1,800,000.
		            		 service.setSleepTimer(samount*60000);
		            		 Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(samount) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
	            		 }
	            	}
	            	dialog.cancel();
	            }	 
	        });
	        
	        builder.b(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {            			
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	
	            	dialog.cancel();
	            }	 
	        });
	        
	        builder.c();
    	}catch(Exception err){ }
    }
    
    /**
     * Reads the theme index each time it runs. Values 0..2 use a bundled wallpaper, -1 uses the
     * custom image file only if it exists, and anything else uses the first wallpaper. The header
     * and bottom bar get the same colour in every branch.
     */
    public void applyTheme(){
    	try{
    		theme = themePrefs.getInt("theme", 0);
    		if(theme>=0 && theme<wallpaperIds.length){
    			backImage.setImageResource(wallpaperIds[theme]);
    			headerLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
    			bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
    		}else if(theme==-1){	    				
    				// With theme -1 and no file present, backImage keeps whatever image it already
    				// had.
    				File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png" );
    				if(imgFile.exists()){    				
	    			    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    			    Drawable wallDrawable = new BitmapDrawable(myBitmap);
		    			backImage.setImageDrawable(wallDrawable);
    			    }
    			headerLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
    			bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
    		}else{
    			backImage.setImageResource(wallpaperIds[0]);
    			headerLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
    			bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
    		}
    	}catch(Exception err){ }
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists2);
		
		try{
			// Initial value that the refresh task compares against. Any real service URI differs
			// from it, so the first tick after binding loads the title and art.
			currentUri = Uri.parse("one://one");
		}catch(Exception err){ }
		
		rootLayout = (LinearLayout) findViewById(R.id.root);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		backImage = (ImageView) findViewById(R.id.back_img);
		
		inflater = LayoutInflater.from(this);
		// The list is inflated without a parent and handed to the pager through getPageView, not
		// placed in the layout directly.
		listView = (ListView) inflater.inflate(R.layout.listview,null);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.a(true, new PageTransformer());
		pagerAdapter = new PlaylistPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		
		try{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings",0);
        	settingsEditor = settingsPrefs.edit();
        	// Read once here, so changing the keep-screen-on setting takes effect the next time
        	// this activity is created.
        	keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
		}catch(Exception err){ }
		
		try{
			 if(keepScreenOn){
			 	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			 }
		}catch(Exception err){ }
		
		prevButton = (ImageView) findViewById(R.id.prev);
    	playPauseButton = (ImageView) findViewById(R.id.playpause);
    	nextButton = (ImageView) findViewById(R.id.next);
    	
    	prevButton.setOnClickListener(new View.OnClickListener() {
    	    
    		 @Override
    		 public void onClick(View v) {
    			 try{
	    			 if(serviceBound){
	    				 service.previous();
		    		 }
    			 }catch(Exception err){ }
    		 }	 
    	}); 
    	
    	// Updates the icon before calling the service so the tap shows at once. The refresh task
    	// corrects the icon if the service ends up in the other state.
    	playPauseButton.setOnClickListener(new View.OnClickListener() {
    	    
   		 @Override
   		 public void onClick(View v) {
   			try{
	   			 if(serviceBound){
	   				 if(playing){
	   					 playing = false;
	   					 playPauseButton.setImageResource(R.drawable.playselector);
	   					 service.pause();
	   				 }else{
	   					 playing = true;
	   					 playPauseButton.setImageResource(R.drawable.pauseselector);
	   					 service.play();
	   				 }
	   			 }
   			 }catch(Exception err){ }
   		 }	 
    	}); 
    	
    	nextButton.setOnClickListener(new View.OnClickListener() {
    	   
    		 @Override
    		 public void onClick(View v) {
    			 try{
	    			 if(serviceBound){
	    				 service.next();
	    			 }
    			 }catch(Exception err){ }
    		 }
    		 	 
    	});
    	
    	dotsButton = (ImageView) findViewById(R.id.dots);
    	
    	dotsButton.setOnClickListener(new View.OnClickListener() {
    	    
    		 @Override
    		 public void onClick(View v) {
    			 
    			 try{
	    			 PopupMenu popup = new PopupMenu(Playlists2.this, v);
	    			 getMenuInflater().inflate(R.menu.popupmenu17, popup.getMenu());
	    			 popup.show();
	    				
	    				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    				        public boolean onMenuItemClick(MenuItem item) {
	    				        	try{
		    				        	if (item.getItemId() == R.id.sortplsongs) {
		    				        		showSortDialog();
		    				        	}else if(item.getItemId() == R.id.sleeptimer){
		    				        		showSleepTimer();
		    				        	}
		    				        	else if(item.getItemId() == R.id.equalizer){   				        				
			    				        	// Equalizer mode 2 opens the system audio-effect panel
			    				        	// when some activity can handle it, and shows a toast
			    				        	// otherwise. All other modes open the in-app Equalizer
			    				        	// screen.
			    				        	if(service.getEqualizerMode() == 2){
			    				        		tempIntent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL"); 
			    				        		try{
			    				         	    	tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    				         	    }catch(Exception err){  }
			    				        		if(tempIntent.resolveActivity(getPackageManager()) == null){
			    				        			Toast.makeText(getApplicationContext(), Playlists2.this.getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
			    				        			return false;
			    				        		}
			    				        		startActivity(tempIntent);
			    				        	}else{
			    				        		tempIntent = new Intent(getApplicationContext(),Equalizer.class);
			    				        		try{
			    				         	    	tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    				         	    }catch(Exception err){  }
			    				        		startActivity(tempIntent);
			    				        	}
			    				        }else if(item.getItemId() == R.id.settings){
			    				        	tempIntent = new Intent(getApplicationContext(),Settings.class);
		    				        		try{
		    				         	    	tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    				         	    }catch(Exception err){  }
		    				        		startActivity(tempIntent);
			    				        }else if(item.getItemId() == R.id.search){
			    				        	tempIntent = new Intent(getApplicationContext(),SearchActivity.class);
		    				        		try{
		    				         	    	tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    				         	    }catch(Exception err){  }
		    				        		startActivity(tempIntent);
			    				        }
	    				        	}catch(Exception err){ }
	    				        	return false;
	    				            
	    				        }
	    				 });
    			    	}catch(Exception err){ }
    			 
    		}	 
    	});
    	
    	headerText = (TextView) findViewById(R.id.headertxt);
		albumArtView = (ImageView) findViewById(R.id.albumart);
		songNameView = (TextView) findViewById(R.id.songname);
		artistNameView = (TextView) findViewById(R.id.artistname);
		
		try{
			// Selecting the text views lets them marquee-scroll, since a TextView only runs its
			// marquee while selected.
			songNameView.setSelected(true);
			artistNameView.setSelected(true);
			headerText.setSelected(true);
    	}catch(Exception err){ }
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override 
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                 try{
                	 // The row's tag holds a SongViewHolder, which is how the long-pressed row is
                	 // mapped to a song id.
                	 openMultiSelect(((SongViewHolder)view.getTag()).songId);
                 }catch(Exception err){ }
                 return false;
            }
        });	
		
		timer = new Timer();
    	handler = new Handler();
    	
    	// Timer callbacks run on a background thread, so the work is posted to the Handler created
    	// here on the main thread, where views may be touched.
    	refreshTask = new TimerTask() {    	    	  
        	@Override
        	public void run() {
        
        		handler.post(new Runnable() {
                    public void run() {
                    	if(serviceBound){
                    		
                    		try{
                    			
	                    		if(playing != service.isPlaying()){
		                    		playing = service.isPlaying();
		                    		if(playing){
		               				 	playPauseButton.setImageResource(R.drawable.pauseselector);
		              				}else{
		               				 	playPauseButton.setImageResource(R.drawable.playselector);
		              				}
		                    	}
                    		}catch(Exception err){ }
                    		
                    		try{
		                    	// Art is reloaded only when the song id or the URI changes, not on
		                    	// every 100 ms tick.
		                    	if(currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())){
		                    		albumArtLoaded = false;
		                    		currentSongId = service.getCurrentSongId();
		                    		currentUri = service.getCurrentUri();
		                    		playingFromPlaylist = service.isPlayingFromPlaylist();                    		
		                    		songNameView.setText(service.getCurrentTitle());
		                    		artistNameView.setText(service.getCurrentArtist());
		                    		
		                    		Drawable albumArtDrawable;
		                    		
		                    		// The initial literal means the current song is identified by
		                    		// id only, so the branch at the end fetches art by
		                    		// getCurrentAlbumId. Otherwise the URI scheme picks the
		                    		// source.
		                    		if(!currentUri.toString().equals("one://one")){
		                    			if(currentUri.getScheme().equals("content")){
			                    			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				                	   	    ContentResolver res = getContentResolver();
				                	   	    	BitmapFactory.Options options = new BitmapFactory.Options();
					                	   	    // A sample size of 2 decodes at half width and half
					                	   	    // height, a quarter of the pixels.
					                	   	    options.inSampleSize = 2;
				                	   	    
				                	   	    // Content URIs take their art from the MediaStore
				                	   	    // album-art table, keyed by the album id the service
				                	   	    // reports for that URI.
				                	   	    Uri songArtUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentUriAlbumId());
				                	   	    	
				                	   	    try{
				                	   	    	InputStream inStream = res.openInputStream(songArtUri);
					                		    albumArtBitmap = BitmapFactory.decodeStream(inStream,null,options);
					                		    inStream.close();
				                	   	    	
				                	   	    }catch(Exception err){
				                	   	    	 albumArtBitmap = null;
				                	   	    }
				                	   	    if(albumArtBitmap != null){
					                	   	    albumArtDrawable = ArtUtils.toDrawable(albumArtBitmap, getApplicationContext());	
				                	   	    }else{
				                	   	    	 albumArtDrawable = getResources().getDrawable(R.drawable.albumart2);
				                	   	    }
				                	   	    albumArtView.setImageDrawable(albumArtDrawable);
			                	   	    	
			                	   	    }else if(currentUri.getScheme().equals("file")){
			                	   	    	BitmapFactory.Options options = new BitmapFactory.Options();
				                	   	    options.inSampleSize = 2;
			                	   	    	// For file URIs the art is the picture embedded in the
			                	   	    	// file. The retriever is released right after it is
			                	   	    	// read; if no picture is present, decoding lands in
			                	   	    	// the catch and the fallback drawable is used.
			                	   	    	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			                	   	    	
			                	   	    	try{
			                	   	    		mmr.setDataSource(currentUri.getPath());
				                	   	    }catch(Exception err){  }
			                	   	    	
				                	   	    byte[] albumArt;
				                	   	    try{
				                	   	    	albumArt = mmr.getEmbeddedPicture();
				                	   	    }finally{
				                	   	    	try{ mmr.release(); }catch(Exception err){ }
				                	   	    }
				                	   	    try {
				                	   	    	albumArtBitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length, options);
				                	   	    } catch (Exception err){
				                	   	    	 albumArtBitmap = null;
				                	   	    }
				                	   	    if(albumArtBitmap != null){
				                	   	    	albumArtDrawable = ArtUtils.toDrawable(albumArtBitmap, getApplicationContext());	
				                	   	    }else{
				                	   	    	 albumArtDrawable = getResources().getDrawable(R.drawable.albumart2);
				                	   	    }
				                	   	    albumArtView.setImageDrawable(albumArtDrawable);
				                	   	    	
			                	   	    }else{
			                	   	    	 // Any other scheme always shows the fallback art.
			                	   	    	 albumArtDrawable = getResources().getDrawable(R.drawable.albumart2);
			                	   	    	 albumArtView.setImageDrawable(albumArtDrawable);
			                	   	    }
		                	   	}else{
		                	   		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		                	   	    ContentResolver res = getContentResolver();
		                	   	    	BitmapFactory.Options options = new BitmapFactory.Options();
			                	   	    options.inSampleSize = 2;
		                	   	    
		                	   	    Uri songArtUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
		                	   	    
		                	   	    try{
		                	   	    	InputStream inStream = res.openInputStream(songArtUri);
			                		    albumArtBitmap = BitmapFactory.decodeStream(inStream,null,options);
			                		    inStream.close();
		                	   	    
		                	   	    }catch(Exception err){
		                	   	    	 albumArtBitmap = null;
		                	   	    }
		                	   	    if(albumArtBitmap != null){
			                	   	    albumArtDrawable = ArtUtils.toDrawable(albumArtBitmap, getApplicationContext());	
		                	   	    }else{
		                	   	    	 albumArtDrawable = getResources().getDrawable(R.drawable.albumart2);
		                	   	    }
		                	   	    albumArtView.setImageDrawable(albumArtDrawable);
		                	   	}
		                	}
                    		}catch(Exception err){ }
                	 }
                    	
                    }
                });
        	}
        };
        	
        // Starts with no delay and repeats every 100 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 0, 100);
		
	}
	
	@Override
	public void onDestroy() {

		try{
        	// Cancelling here stops further posts to a destroyed activity's views.
        	timer.cancel();
        }catch(Exception err){ }
        
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		try{
			// Zero resource ids suppress the transition animation when leaving this screen.
			overridePendingTransition(0, 0);
		}catch(Exception err){ }
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {	
		// Runs on every resume so a theme changed in Settings shows on return.
		applyTheme();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {	
		super.onSaveInstanceState(savedInstanceState);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The service is started before binding, as a foreground service on API 26 and later, so
		// it keeps running after onStop unbinds.
		try{
			serviceIntent = new Intent(this,MainService.class);
			
			if(Build.VERSION.SDK_INT >= 26){
				startForegroundService(serviceIntent);
			}else{
				startService(serviceIntent);
			}
			
			if(!serviceBound){
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}catch(Exception err){  }
	}
	
	@Override
	public void onStop() { 
		
		// Paired with the bind in onStart. Clearing the flag makes the next onStart bind again.
		try{
			if(serviceBound){
	            unbindService(serviceConnection);
	            serviceBound = false;	   	           
			}
		}catch(Exception err){}
		
		super.onStop();
	}
	
	public void openMenu(View v){
    	try{
	        PopupMenu popup = new PopupMenu(this, v);
	        this.getMenuInflater().inflate(R.menu.popupmenu4, popup.getMenu());
	        
	        popup.show();
	        
	        // The menu button sits inside a list row whose tag is a SongViewHolder, so the song id
	        // is taken from the parent view.
	        final long songid  =  ((SongViewHolder)((android.view.View)v.getParent()).getTag()).songId;
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        	
	        	public boolean onMenuItemClick(MenuItem item) {
	        		try{
		        		if (item.getItemId() == R.id.play) {
		        			playSong(songid);
				        }else if(item.getItemId() == R.id.playnext){
				        	playNext(songid);
				        }else if(item.getItemId() == R.id.addtoqueue){
				        	if(serviceBound){
				        		service.addToQueue(songid);
				        	}
				        }else if(item.getItemId() == R.id.remfromplaylist){
				        	if(serviceBound){
				        		// Reloads after removal so the list and, if this playlist is the
				        		// active queue, the service queue both drop the song.
				        		service.removeFromPlaylist(songid, playlistId);
				        		reloadPlaylist();
				        	}
				        }else if(item.getItemId() == R.id.addtofav){
				        	if(serviceBound){
				        		service.addToFavorites(songid);
				        	}
				        }else if(item.getItemId() == R.id.setring){
				        	setAsRingtone(songid);
				        }else if(item.getItemId() == R.id.share){
				        	shareSong(songid);
				        }else if(item.getItemId() == R.id.details){
				        	showDetails(songid);
				        }else if(item.getItemId() == R.id.delete){
				        	confirmDelete(songid);
				        }
	        		}catch(Exception err){ }
			        return false;
	            }
	            
	        });
        }catch(Exception err){
        	
        }
	}
	
	/**
	 * Handles a tap on a row using the same queue-and-play rules as playSong, with the song id
	 * taken from the tapped view's tag.
	 */
	public void plsongclicked(View v){
		try{
			if(serviceBound){
	    		if(!service.getQueueName().equals(playlistName)){
	    			service.setQueue(playlistIds);
	    			service.setQueueName(playlistName);
	    		}
       		 	if(service.getCurrentSongId() == ((SongViewHolder) v.getTag()).songId  && !playingFromPlaylist){
       		 		if(!service.isPlaying()){
       		 			service.play();
       		 		}
       	  		}else{
       	  			service.playSong(((SongViewHolder)v.getTag()).songId);
       	  		}
	    	}
		}catch(Exception err){ }
	}
	
	/**
	 * Refreshes the service's song, album and artist data before rebuilding, so songs added or
	 * removed on disk show up in the playlist.
	 */
	public void refreshClicked(View v){
		try{
			if(serviceBound){
				service.refreshSongs();
				service.refreshAlbums();
				service.refreshArtists();
			}
			reloadPlaylist();
		}catch(Exception err){ }
	}
	
	/**
	 * Opens search with no animation, bringing an existing instance to the front when there is
	 * one.
	 */
	public void searchClicked(View v){
    	try{
    		tempIntent = new Intent(getApplicationContext(),SearchActivity.class);
    		
    		try{
        		tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}catch(Exception err){ }
    		
    		startActivity(tempIntent);
    	}catch(Exception err){  }
    }

}
