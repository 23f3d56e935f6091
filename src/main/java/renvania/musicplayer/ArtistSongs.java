/*
 * Shows the songs of one artist, named by the "artist" extra of the launching intent, and drives
 * playback through a bound MainService. onStart starts and binds the service; once it connects,
 * reloadSongs filters the service's full song list by exact artist name, orders it by the stored
 * sort order and shows it in a ListView that is the single page of a ViewPager. Playing a row
 * installs the artist's id array as the service queue, keyed by a queue name built from the artist
 * name, unless that queue is already active. A 100 ms timer posts to the main thread to keep the
 * bottom player bar's play icon, song text and album art in step with the service. Popup menus and
 * dialogs send per-song actions (queueing, playlists, ringtone, share, details, delete) and screen
 * actions (sort, sleep timer, equalizer, settings, search) to the service or to other activities.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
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

public class ArtistSongs extends AppCompatActivity
{
	/**
	 * Song ids in the same order as the displayed rows; they are handed to the service as the
	 * queue, so the queue order follows the current sort.
	 */
	long [] artistSongIds;//ids of visible songs

	Timer refreshTimer;//periodic update timer
	/**
	 * Scheduled in onCreate and stopped only when onDestroy cancels the timer; each run just posts
	 * work to the main-thread handler, because views may be touched only on that thread.
	 */
	TimerTask refreshTask;

	ListView songListView;//where songs are shown
	/**
	 * allSongList holds every song from the service sorted by title; artistSongList is the
	 * filtered and re-sorted subset that backs the adapter. showDetailsDialog searches
	 * allSongList.
	 */
	ArrayList<Song> artistSongList,allSongList;
	SongListAdapter songAdapter;
	/**
	 * Scroll position captured at the start of reloadSongs and restored at its end, so that
	 * replacing the adapter does not jump the list back to the top.
	 */
	Parcelable listState;

	TextView headerText;
	ImageView albumArtImage,prevButton,playPauseButton,nextButton,backImage;
	LinearLayout rootLayout,headerLayout,bottomLayout;
	TextView songNameText,artistNameText;
	ImageView dotsButton;
	
	Intent pendingIntent,serviceIntent;
	SharedPreferences themePrefs,settingsPrefs;
	SharedPreferences.Editor prefsEditor;
	LayoutInflater layoutInflater;
	Handler handler;
	String artistName="";
	
	MainService mainService;
	/**
	 * serviceBound becomes true only after onServiceConnected has loaded the songs, and false
	 * again in onStop; most actions check it before using mainService. isPlaying mirrors the
	 * service's play state for the play/pause icon, and isStreaming records whether the current
	 * track is played from a URI.
	 */
	boolean serviceBound=false,isPlaying=false,isStreaming=false;
	/**
	 * Starting at -1 makes the first refresh tick see a change and fill the player bar.
	 */
	long currentSongId=-1;
	Uri currentArtUri;
	/**
	 * Built-in backgrounds chosen by the "theme" preference in applyTheme; valid indexes are 0 to
	 * 2.
	 */
	int[] backgroundIds={R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
	int themeIndex=0;

	boolean artLoaded=false;
	int spareCounter=0;
	boolean keepScreenOn=false;
	Bitmap albumArtBitmap;
	
	ViewPager myPager;
	ArtistSongsPagerAdapter pagerAdapter;
	/**
	 * Pager adapter with exactly one page, whose view is songListView; this puts the list inside
	 * the ViewPager so the PageTransformer set in onCreate applies to it.
	 */
	public class ArtistSongsPagerAdapter extends PagerAdapter
	{
		@Override
        public int getCount()
		{
			return 1;
        }
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The same view instance is returned, so isViewFromObject can match it by identity.
			View v=viewForPosition(position);
			((ViewPager)container).addView(v,0);
            return v;
        }
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object v)
		{
			((ViewPager)container).removeView((View)v);
        }

		@Override
		public boolean isViewFromObject(View v, Object o)
		{
			return v==((View)o);
		}

		public View viewForPosition(int position)
		{
			return ArtistSongs.this.getPageView(position);
		}
    }
	
	public View getPageView(int which)
	{
		if(which==0)
			return songListView;
		return songListView;
	}
	
	/**
	 * Sets the background image and the header and bottom bar colour from the "theme" preference:
	 * 0 to 2 pick from backgroundIds, -1 loads customwall.png from the .poweraudio folder on
	 * external storage, and any other value falls back to the first built-in image. Any exception
	 * leaves the views as they were.
	 */
	public void applyTheme()
	{
		try{
		themeIndex=themePrefs.getInt("theme",0);
		if(themeIndex>=0 && themeIndex<backgroundIds.length)
		{
			backImage.setImageResource(backgroundIds[themeIndex]);
			headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
		}
		else if(themeIndex==-1)
		{
				// If the file is missing, only the bar colours change and the previous background
				// image stays.
				File iconFile=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
				if(iconFile.exists())
				{
					Bitmap wallpaperBitmap=BitmapFactory.decodeFile(iconFile.getAbsolutePath());
					backImage.setImageDrawable(new BitmapDrawable(wallpaperBitmap));
				}
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
		}
		else
		{
			backImage.setImageResource(backgroundIds[0]);
			headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
		}
		}
		catch(Exception e){}
	}
	
	//connect to the service
	private ServiceConnection serviceConnection=new ServiceConnection()
	{
		// Runs on the main thread once binding succeeds. reloadSongs calls mainService directly
		// rather than checking serviceBound, so it works even though the flag is still false at
		// this point.
		public void onServiceConnected(ComponentName name, IBinder service)
	    {
			try
			{
			MainService.LocalBinder binder=(MainService.LocalBinder)service;
			mainService=binder.getService();
			}
			catch(Exception e){}

			try{
			Intent intent=getIntent();
			artistName=intent.getStringExtra("artist");
			}
			catch(Exception e){}

			// serviceBound is set after the reload, so the button handlers stay inactive until the
			// list and the queue ids exist.
			reloadSongs();    
			serviceBound=true;
	    }

	    // Called when the service's process goes away unexpectedly, not on unbindService; onStop
	    // clears the flag in the normal case.
	    public void onServiceDisconnected(ComponentName name)
	    {
	      serviceBound=false;
	    }
	};


	/**
	 * Builds the view tree, wires the player-bar buttons and menus and starts the refresh timer;
	 * song data arrives later through the service connection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_songs);
		
		try{
		currentArtUri=Uri.parse("one://one");
		}catch(Exception e){}

		rootLayout=(LinearLayout)findViewById(R.id.root);
		backImage=(ImageView)findViewById(R.id.back_img);
		headerLayout=(LinearLayout)findViewById(R.id.header);
		bottomLayout=(LinearLayout)findViewById(R.id.bottom);
		layoutInflater=LayoutInflater.from(this);
		// Inflated without a parent because the pager adapter, not the layout, attaches the list.
		songListView=(ListView)layoutInflater.inflate(R.layout.listview,null);

		myPager=(ViewPager)findViewById(R.id.viewpager);
		myPager.setPageTransformer(true, new PageTransformer());
		pagerAdapter=new ArtistSongsPagerAdapter();
		myPager.setAdapter(pagerAdapter);

		try{
		themePrefs=getApplicationContext().getSharedPreferences("themesettings",0);
		settingsPrefs=getApplicationContext().getSharedPreferences("mysettings",0);
		prefsEditor=settingsPrefs.edit();
		// Read once at creation, so a change to this setting takes effect the next time this
		// activity is created.
		keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
		}
		catch(Exception e){}
		try{
    	if(keepScreenOn)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch(Exception e){}
        
		prevButton=(ImageView)findViewById(R.id.prev);
	    playPauseButton=(ImageView)findViewById(R.id.playpause);
	    nextButton=(ImageView)findViewById(R.id.next);
		
		prevButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
				    if(serviceBound)
						mainService.previous();
					}
					catch(Exception e){}
				}
			});

		// Flips the local flag and icon at once instead of waiting for the next refresh tick; the
		// timer corrects the icon later if the service's state differs.
		playPauseButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
					if(serviceBound)
					{
					if(isPlaying)
					{
					isPlaying=false;
					playPauseButton.setImageResource(R.drawable.playselector);
					mainService.pause();
					}
					else
					{
					isPlaying=true;
					playPauseButton.setImageResource(R.drawable.pauseselector);
					mainService.play();
					}
					}
					}
					catch(Exception e){}
				}
			});

		nextButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
				    if(serviceBound)
						mainService.next();
					}
					catch(Exception e){}
				}
			});
			
		//options menu layout
		dotsButton=(ImageView)findViewById(R.id.dots);
		dotsButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
				try
				{
				// Screen-level menu offering sort, sleep timer, equalizer, settings and search.
				PopupMenu innerPopup=new PopupMenu(ArtistSongs.this,v);
				MenuInflater menuInflater12=getMenuInflater();
				menuInflater12.inflate(R.menu.popupmenu12,innerPopup.getMenu());
				innerPopup.show();
				
				innerPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								try
								{
								if(item.getItemId()==R.id.sortflsongs)
								{
									showSortDialog();
								}
								else if(item.getItemId()==R.id.sleeptimer)
								{
									handleSleepTimer();
								}
								else if(item.getItemId()==R.id.equalizer)
								{
									// An equalizer type of 2 opens the platform audio-effect
									// panel. If no activity resolves that intent, a toast is shown
									// instead of calling startActivity. Any other type opens the
									// in-app Equalizer activity.
									if(mainService.getEqualizerType()==2)
									{
										pendingIntent=new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
										try{pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
										if(pendingIntent.resolveActivity(getPackageManager())!=null)
										{
											startActivity(pendingIntent);
										}
										else
										{
											Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found),Toast.LENGTH_SHORT).show();
										}
									}
									else
									{
										pendingIntent=new Intent(getApplicationContext(),Equalizer.class);
										try{pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
										startActivity(pendingIntent);
									}
								}
								else if(item.getItemId()==R.id.settings)
								{
									pendingIntent=new Intent(getApplicationContext(),Settings.class);
									try{pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
                    				startActivity(pendingIntent);
								}
								else if(item.getItemId()==R.id.search)
								{
									pendingIntent=new Intent(getApplicationContext(),SearchActivity.class);
									try{pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
									startActivity(pendingIntent);
								}
								}
								catch(Exception e){}
								return false;
							}
						});
				}
				catch(Exception e){}
				}
			});

		//now get all the other resources from our layout
		headerText=(TextView)findViewById(R.id.headertxt);
		albumArtImage=(ImageView)findViewById(R.id.albumart);
		songNameText=(TextView)findViewById(R.id.songname);
		artistNameText=(TextView)findViewById(R.id.artistname);

		//make this marquee
		try
		{
			songNameText.setSelected(true);
	    	artistNameText.setSelected(true);
			headerText.setSelected(true);
		}
		catch(Exception e){}

		// Long-pressing a row opens the multi-select screen with that row's song id, read from the
		// SongViewHolder stored as the row's tag.
		songListView.setOnItemLongClickListener(new OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long rowId)
					{
					try
					{
					SongViewHolder viewHolder=(SongViewHolder)v.getTag();
					long id=viewHolder.songId;
					openMultiSelect(id);
					}
					catch(Exception e){}
					return false;
					}
				});

		refreshTimer=new Timer();//timer to perform periodic updates of custom playerbar
        handler=new Handler();
		refreshTask=new TimerTask(){
        	@Override
        	public void run()
			{
        		handler.post(new Runnable(){
						@Override
						public void run()
						{
							if(serviceBound)
							{
							try
							{
			            	// The icon is redrawn only when the cached flag differs, which covers
			            	// playback state changed outside this screen.
			            	if(isPlaying!=mainService.isPlaying())
					      	{
					      		isPlaying=mainService.isPlaying();
					      		if(isPlaying)
					      			playPauseButton.setImageResource(R.drawable.pauseselector);
					      		else
					      			playPauseButton.setImageResource(R.drawable.playselector);
				      	   	}
			            	}
							catch(Exception e){}
			            	
			            	//now update album art and song info for new songs
				            try
				            {
							// A change in either the song id or the URI string triggers a full
							// redraw, so a new URI is picked up even when the id stays the same.
							if(currentSongId!=mainService.getCurrentSongId() || !currentArtUri.toString().equals(mainService.getCurrentUri().toString()))
							{
					        	artLoaded=false;
					            currentSongId=mainService.getCurrentSongId();
					            currentArtUri=mainService.getCurrentUri();
					            isStreaming=mainService.isPlayingFromUri();
					            //now update songinfo on playerbar
					            songNameText.setText(mainService.getCurrentSongName());
					            artistNameText.setText(mainService.getCurrentArtistName());
								
					           //get art for playerbar
				       		if(!currentArtUri.toString().equals("one://one"))
				        	{
		    					if(currentArtUri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
		    					{
		    				    	final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart");
		    						ContentResolver res=getContentResolver();
		    				        BitmapFactory.Options options=new BitmapFactory.Options();
		                        	// inSampleSize 2 decodes at half width and half height, so a
		                        	// 1000x1000 cover becomes 500x500 and uses a quarter of the
		                        	// memory.
		                        	options.inSampleSize=2;
		    						Uri uri=ContentUris.withAppendedId(sArtworkUri,mainService.getUriAlbumId());
		    						try
		    				        {
		    				            InputStream in=res.openInputStream(uri);
		    				            albumArtBitmap=BitmapFactory.decodeStream(in,null,options);
		    				            in.close();
		    				        }
				                    catch(Exception e)
				                    {
				                    	albumArtBitmap=null;
				                	}
				                	if(albumArtBitmap!=null)
				    	    			albumArtImage.setImageDrawable(ArtUtils.createArtDrawable(albumArtBitmap,getApplicationContext()));
		    	                	else
		    	                		albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
		    	    			}
				    			else if(currentArtUri.getScheme().equals(ContentResolver.SCHEME_FILE))
		                    	{
		                    		BitmapFactory.Options options=new BitmapFactory.Options();
		                    		options.inSampleSize=2;
				                    byte[] embeddedImg;
				                    MediaMetadataRetriever metaRetriver=new MediaMetadataRetriever();
				                    // If there is no embedded picture, embeddedImg is null and
				                    // reading its length throws; the catch below then sets the
				                    // bitmap to null, which selects the default art.
				                    try{metaRetriver.setDataSource(currentArtUri.getPath());}catch(Exception e){}
				                    // release runs in finally, so the retriever is freed whatever
				                    // getEmbeddedPicture does.
				                    try{embeddedImg=metaRetriver.getEmbeddedPicture();}finally{try{metaRetriver.release();}catch(Exception e){}}
				                    try{albumArtBitmap=BitmapFactory.decodeByteArray(embeddedImg,0,embeddedImg.length,options);}catch(Exception e){albumArtBitmap=null;}
				                    if(albumArtBitmap!=null)
				                    	albumArtImage.setImageDrawable(ArtUtils.createArtDrawable(albumArtBitmap,getApplicationContext()));
				                    else
				                    	albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
				                }
				                else
				                	albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
		        			}
				    	    else
	    					{
	    						//now get and display album art
			    				final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart");
			    				ContentResolver res=getContentResolver();
			    			    BitmapFactory.Options options=new BitmapFactory.Options();
			                	options.inSampleSize=2;
			    				// When the service reports the placeholder URI, art is looked up
			    				// by the current library song's album id instead.
			    				Uri uri=ContentUris.withAppendedId(sArtworkUri,mainService.getCurrentAlbumId());
			    				try
			    			    {
			    			        InputStream in=res.openInputStream(uri);
			    			        albumArtBitmap=BitmapFactory.decodeStream(in,null,options);
			    			        in.close();
			    			    }
			                    catch(Exception e)
			                   	{
			                    	albumArtBitmap=null;
			                    }
			                    if(albumArtBitmap!=null)
			                    	albumArtImage.setImageDrawable(ArtUtils.createArtDrawable(albumArtBitmap,getApplicationContext()));
			                    else
				    				albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
			    			}
							}
							}
							catch(Exception e){}
						}
					}
				});
			}
		};
		// First run is immediate, then every 100 ms.
		refreshTimer.schedule(refreshTask,0,100);   
	}

	//this method checks if song is already playing;if not plays the song
	public void playSong(long songId)
	{
		// Installs this artist's ids as the service queue only when the queue name differs. It
		// then starts the song if it is not the current one, or if the current track is streaming.
		// If the song is already loaded, it only resumes playback when paused.
		try
		{
		if(serviceBound)
		{
		// The queue name acts as the identity check: artistName followed by the localized artist
		// label in parentheses. Two screens for the same artist therefore share one queue.
		if(!mainService.getQueueName().equals(artistName+" ("+getString(R.string.artist)+")"))//if not already on
		{
			mainService.setQueue(artistSongIds);//set the queue
			mainService.setQueueName(artistName+" ("+getString(R.string.artist)+")");//set the queue id
		}
		// While streaming, playSong runs even for the same id, because the service is then playing
		// a URI and not this library entry.
		if(mainService.getCurrentSongId()!=songId || isStreaming)
			mainService.playSong(songId);  
		else
		{
			if(!mainService.isPlaying())
				mainService.play();
		}
		}
		}
		catch(Exception e){}
	}

	//this is when song is selected from songlist
	public void artistsongclicked(View v)
	{
		// Repeats playSong's logic, taking the id from the clicked view's SongViewHolder tag, so v
		// must be the row view that carries that tag.
		try
		{
		if(serviceBound)
		{
			if(!mainService.getQueueName().equals(artistName+" ("+getString(R.string.artist)+")"))//if not already on
			{
				mainService.setQueue(artistSongIds);//set the queue
				mainService.setQueueName(artistName+" ("+getString(R.string.artist)+")");//set the queue id
			}
			SongViewHolder viewHolder=(SongViewHolder)v.getTag();
			if(mainService.getCurrentSongId()!=viewHolder.songId || isStreaming)
				mainService.playSong(viewHolder.songId);
			else
			{
				if(!mainService.isPlaying())
					mainService.play();
			}
	 	}
		}
		catch(Exception e){}
	}
	
	//back button in the header
	public void backClicked(View v)
	{
		finish();
	}
	
	//open the multi-select screen
	public void multiClicked(View v)
	{
		// Passes 0 instead of a real song id, unlike the long-press path.
		openMultiSelect(0);
	}
	
	//ask before deleting the song
	public void showDeleteDialog(final long songId)
	{
		try
		{
		// On OK the service deletes the song and the list is rebuilt, so the row and its queue id
		// disappear; without a bound service the dialog only closes.
		AlertDialog.Builder deleteDialog=new AlertDialog.Builder(ArtistSongs.this);
		deleteDialog.setTitle(getResources().getString(R.string.delete_song));
        	deleteDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
					if(serviceBound)
						{
						mainService.deleteSong(songId);
						reloadSongs();
						}
						dialog.cancel();
    				}
    			});
		deleteDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
    					dialog.cancel();
    				}
    			});
		deleteDialog.show();
		}
		catch(Exception e){}
	}
	
	//add song to the chosen playlist
	public void addSongToPlaylist(long songId,int position)
	{
		try
		{
		if(serviceBound)
		{
			// position is an index into the service's playlist list, matching the menu item ids
			// assigned in showSongMenu.
			mainService.addToPlaylist(songId,mainService.getPlaylists().get(position).getId());
		}
		}
		catch(Exception e){}
	}

	//submenu which shows available playlists
	public void showSongMenu(final long songId,View v)
	{
		try
		{
		PopupMenu svMenu=new PopupMenu(ArtistSongs.this,v);
		MenuInflater menuInflater7=getMenuInflater();
		menuInflater7.inflate(R.menu.popupmenu7,svMenu.getMenu());
		try
		{
		if(serviceBound)
		{
			// Each playlist becomes a menu item whose id and order come from its index i, which
			// addSongToPlaylist uses to look the playlist up again.
			for(int i=0;i<mainService.getPlaylists().size();i++)
				svMenu.getMenu().add(1,i,i+1,getResources().getString(R.string.add_to)+" "+mainService.getPlaylists().get(i).getName());
		}
		}
		catch(Exception e){}
    	svMenu.show();
    	svMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        		{
        			@Override
        			public boolean onMenuItemClick(MenuItem item)
        			{
        				try
					{
					if(item.getItemId()==R.id.makeplaylist)
        				{
        					showCreatePlaylistDialog(songId);
	    				}
                   		else
						addSongToPlaylist(songId,item.getItemId());
					}
					catch(Exception e){}
                   		return false;
        			}
       		});
		}
		catch(Exception e){}
	}
	
	public void openMultiSelect(long songId)
	{
		try
		{
		// Captures the scroll position as the first visible row and that row's top offset in
		// pixels. These are passed with the song id, the mode "artist" and the artist name.
		int tmp1=songListView.getFirstVisiblePosition();
		int tmp2=songListView.getChildAt(0).getTop();
		pendingIntent=new Intent(getApplicationContext(),MultiSelect.class);
		try{pendingIntent.putExtra("tmp1",tmp1);pendingIntent.putExtra("tmp2",tmp2);pendingIntent.putExtra("tmp3",songId);pendingIntent.putExtra("intentextra","artist");pendingIntent.putExtra("artist",artistName);pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
        startActivity(pendingIntent);
		}
		catch(Exception e){}
	}
	
	//to show the create playlist dialog
	public void showCreatePlaylistDialog(final long songId)
	{
		try
		{
		// createPlaylist takes a list, so the single id is wrapped in one.
		final ArrayList<Long> songIds=new ArrayList<Long>();
		songIds.add(Long.valueOf(songId));
		AlertDialog.Builder newplaylistDialog=new AlertDialog.Builder(ArtistSongs.this);
		//now we create a custom editText view or our dialog
		final EditText input=new EditText(ArtistSongs.this);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
		newplaylistDialog.setTitle(getResources().getString(R.string.create_playlist));
		newplaylistDialog.setView(input);
        	newplaylistDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
					String entryString=input.getText().toString();
					// Empty names are ignored; the dialog closes either way.
					if(serviceBound && !entryString.equals(""))
						{
						mainService.createPlaylist(songIds,entryString);
						reloadSongs();
						}
						dialog.cancel();
    				}
    			});
		newplaylistDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
    					dialog.cancel();
    				}
    			});
		newplaylistDialog.show();
		}
		catch(Exception e){}
	}
	
	//loadlistviewwith new song details
	public void reloadSongs()
	{
		//save listview state
		try{listState=songListView.onSaveInstanceState();}catch(Exception e){}
	
	   //get all songs from service
	 	try
		{
	 	// Sorts every song by title compared in upper case, so "abc" and "ABC" sort together. The
	 	// artist list keeps this title order when the sort order is "name" or any value not
	 	// handled below.
	 	allSongList=mainService.getAllSongs();
    		Collections.sort(allSongList,new Comparator(){
        				public int compare(Object a,Object b)
					{   
					String s1=((Song)a).getTitle().toUpperCase();
					String s2=((Song)b).getTitle().toUpperCase();
        				return s1.compareTo(s2);
        				}
    			});
		}
		catch(Exception e){}

		//get songs of this artist
		try
		{
		// Matching uses String.equals, so it is exact and case-sensitive. Collections.sort is
		// stable, so songs with equal dates or albums keep their title order.
		artistSongList=new ArrayList<Song>();
		for(int i=0;i<allSongList.size();i++)
		{
			if(allSongList.get(i).getArtist().equals(artistName))
				artistSongList.add(allSongList.get(i));
		}
		
		String sortOrder="";
		try{sortOrder=mainService.getSongSortOrder();}catch(Exception e){}
		if(sortOrder.equals("date"))
		{
			Collections.sort(artistSongList,new Comparator<Song>()
					{
						public int compare(Song a, Song b)
						{
							// Subtracting a from b puts the newest date first; for example, 200
							// sorts before 100.
							long compareValue=b.getDateAdded()-a.getDateAdded();
							return (int)compareValue;
						}
					});
		}
		else if(sortOrder.equals("album"))
		{
			Collections.sort(artistSongList,new Comparator<Song>()
					{
						public int compare(Song a, Song b)
						{
							String nameA=a.getAlbum().toUpperCase();
							String nameB=b.getAlbum().toUpperCase();
							return nameA.compareTo(nameB);
						}
					});
		}
		}
		catch(Exception e){}
		
		try
		{
		// The id array follows the row order. A queue already running under this artist's name is
		// replaced, so a new sort or a deletion reaches playback.
		artistSongIds=new long[artistSongList.size()];//long list for queue
		for(int i=0;i<artistSongList.size();i++)
		{
			artistSongIds[i]=artistSongList.get(i).getId();
		}
		if(mainService.getQueueName().equals(artistName+" ("+getString(R.string.artist)+")"))//if already on
		{
			mainService.setQueue(artistSongIds);//set the queue
		}
		}
		catch(Exception e){}
	
		try
	 	{
		// A new adapter is set on each reload rather than updating the old one, which is why the
		// scroll state is saved and restored around this step.
		songAdapter=new SongListAdapter(ArtistSongs.this,artistSongList);
		songListView.setAdapter(songAdapter);
		}
		catch(Exception e){}
		try{
		String songCount=Integer.toString(artistSongList.size());
		if(artistSongList.size()==1)
			songCount+=" "+getResources().getString(R.string.song);
		else
			songCount+=" "+getResources().getString(R.string.songs);
		headerText.setText(artistName);
		}catch(Exception e){}
		
		try{songListView.onRestoreInstanceState(listState);}catch(Exception e){}
	}

	//now to show the sorting dialog
	public void showSortDialog()
	{
		try
		{
		// The inflated layout's root is itself the RadioGroup; children 0, 1 and 2 are the name,
		// date and album buttons, in the order used below.
		LinearLayout sortLayout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.sortartistsongs,null);
		RadioGroup sortRadioGroup=(RadioGroup)sortLayout;
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.sort_songs));
		adb.setView(sortRadioGroup);
		final AlertDialog dialog=adb.show();
		try
		{
		String sortOrder="";
		try{sortOrder=mainService.getSongSortOrder();}catch(Exception e){}
    	// The current order is checked before the change listener is attached, so pre-checking a
    	// button neither calls setSortOrder nor closes the dialog.
    	if(sortOrder.equals("name"))
		{
		RadioButton tmpRadioButton=(RadioButton)sortRadioGroup.getChildAt(0);
		tmpRadioButton.setChecked(true);
		}
		else if(sortOrder.equals("date"))
		{
		RadioButton tmpRadioButton=(RadioButton)sortRadioGroup.getChildAt(1);
		tmpRadioButton.setChecked(true);
		}
		else if(sortOrder.equals("album"))
		{
		RadioButton tmpRadioButton=(RadioButton)sortRadioGroup.getChildAt(2);
		tmpRadioButton.setChecked(true);
		}
		}
		catch(Exception e){}
		sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				public void onCheckedChanged(RadioGroup group,int checkedId)
				{
				try
				{
				// A choice stores the order in the service, rebuilds the list and closes the
				// dialog at once.
				if(checkedId==R.id.name)
					setSortOrder("name");
				else if(checkedId==R.id.date)
					setSortOrder("date");
				else if(checkedId==R.id.album)
					setSortOrder("album");
            			dialog.cancel();
            			}catch(Exception e){}
				}
		});
		}
		catch(Exception e){}
	}

	//when sort order is changed
	public void setSortOrder(String type)
	{
		try
		{
		if(serviceBound)
		{
			mainService.setSongSortOrder(type);
			reloadSongs();
		}
		}
		catch(Exception e){}
	}

	/**
	 * Finds the song by id in the full song list. If it is found, a dialog shows title, album,
	 * artist, length, file name, folder, size, sample rate, channel count and an average bitrate
	 * derived from file size and duration. An unknown id shows nothing.
	 */
	public void showDetailsDialog(long songId)
	{
	try
	{
    boolean songFound=false;
    Song receivedSong=null;
    for(int i=0;i<allSongList.size();i++)
    {
    	if(allSongList.get(i).getId()==songId)
    	{
    		receivedSong=allSongList.get(i);
    		songFound=true;
    		break;
    	}
    }
	if(songFound)
    {
    	//show song details
    	LinearLayout detLayout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.detailslayout,null);
		TextView nameText=(TextView)detLayout.findViewById(R.id.name);
		TextView albumText=(TextView)detLayout.findViewById(R.id.album);
		TextView artistText=(TextView)detLayout.findViewById(R.id.artist);
		TextView durationText=(TextView)detLayout.findViewById(R.id.dur);
		TextView srText=(TextView)detLayout.findViewById(R.id.samplerate);
		TextView chnlsText=(TextView)detLayout.findViewById(R.id.chnls);
		TextView bitRateText=(TextView)detLayout.findViewById(R.id.bitrate);
		TextView fileText=(TextView)detLayout.findViewById(R.id.file);
		TextView dirText=(TextView)detLayout.findViewById(R.id.dir);
		TextView sizeText=(TextView)detLayout.findViewById(R.id.size);
		
		//get duration
		String duration;
    	// Duration is in milliseconds; for example, 185000 gives 185 s, which is 3 min 5 s, shown
    	// as "3:05" because seconds under 10 get a leading zero.
    	long totalSeconds = receivedSong.getDuration()/1000;
    	long minutes= totalSeconds/ 60;
	    long seconds= totalSeconds% 60;
	    if(seconds < 10)
	    	duration=Long.toString(minutes)+":0"+Long.toString(seconds);
    	else
			duration=Long.toString(minutes)+":"+Long.toString(seconds);
    		
    	//get details
    	nameText.setText(receivedSong.getTitle());
    	albumText.setText(receivedSong.getAlbum());
    	artistText.setText(receivedSong.getArtist());
    	durationText.setText(duration);
    	
    	//get file size and path
    	File songFile=new File(receivedSong.getPath());
	    long songSize=songFile.length();
	    // Integer division followed by one decimal place: 5242880 bytes divided by 104857 gives
	    // 50, and 50 divided by 10f shows as "5.0 MB".
	    String songSizeInMB=Float.toString((int)(songSize/104857)/10f)+" MB";
	    fileText.setText(songFile.getName());
	    dirText.setText(songFile.getParent());
	    sizeText.setText(songSizeInMB);
	    
	    //get sample rate and channels
	    int sampleRate=0,channelCount=0,totalBitrateInKbps=0;
	  	MediaExtractor extractor=new MediaExtractor();
        try
        {
            extractor.setDataSource(receivedSong.getPath());
        }
        catch(Exception e){}
        MediaFormat format;
        // release runs in finally, so the extractor is freed even when reading the format throws;
        // keys missing from the format leave sample rate and channels at 0.
        try{format=extractor.getTrackFormat(0);}finally{extractor.release();}
       	try{sampleRate=format.getInteger(MediaFormat.KEY_SAMPLE_RATE);}catch(Exception e){}
       	try{channelCount=format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);}catch(Exception e){}

       	//get bitrate
       	try{totalBitrateInKbps=(int)((long)(songSize*8000)/(receivedSong.getDuration()*1024));}catch(Exception e){}
       	
       	//now set the attributes
        srText.setText(Integer.toString(sampleRate)+" Hz");
        bitRateText.setText(Integer.toString(totalBitrateInKbps)+" kbps");
        chnlsText.setText(Integer.toString(channelCount));
       	
        AlertDialog.Builder detailsDialog=new AlertDialog.Builder(this);
		detailsDialog.setTitle(getResources().getString(R.string.details));
        	detailsDialog.setView(detLayout);
		detailsDialog.show();
	}
	}
	catch(Exception e){}
	}
	
	/**
	 * Asks for a whole number of minutes. Only 1 to 600 is passed on to the service, in
	 * milliseconds. Numbers out of range show a toast. Text that does not parse leaves entryLong
	 * at 0, so no timer is set and no toast appears.
	 */
	public void showSleepTimerDialog()
	{
		try
		{
		//now we create a custom editText view or our dialog
		final EditText input=new EditText(ArtistSongs.this);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
            	try
            	{
            	input.setInputType(InputType.TYPE_CLASS_NUMBER);
            	}
            	catch(Exception e){}
            	AlertDialog.Builder promptDialog=new AlertDialog.Builder(ArtistSongs.this);
		promptDialog.setTitle(getResources().getString(R.string.sleep_timer_2));
		promptDialog.setView(input);
        	promptDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
    					long entryLong=0;
    					try
    					{
    					entryLong=Long.parseLong(input.getText().toString());
    					if(entryLong<1 || entryLong>600)
    					{
    						Toast.makeText(getApplicationContext(),getResources().getString(R.string.enter_between_1_600_minutes),Toast.LENGTH_SHORT).show();
    					}
    					}
    					catch(Exception e){}
    					if(entryLong>0 && entryLong<=600)
    					{
    						if(serviceBound)
    						{
    							// Minutes to milliseconds; for example, 30 becomes 1800000.
    							mainService.setSleepTimer(entryLong*60*1000);
    							Toast.makeText(getApplicationContext(),getResources().getString(R.string.music_will_stop_after)+" "+Long.toString(entryLong)+" "+getResources().getString(R.string.minutes),Toast.LENGTH_SHORT).show();
    						}
    					}
						dialog.cancel();
    				}
    			});
		promptDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
    					dialog.cancel();
    				}
    			});
		promptDialog.show();
		}
		catch(Exception e){}
	}
	
	//this method shows the dialog if timer is already running
	public void handleSleepTimer()
	{
		try
		{
		if(serviceBound)
		{
		// A non-zero remainder means a timer is running. "Yes" cancels it and leads to the entry
		// dialog, where a new value goes to setSleepTimer.
		if(mainService.getSleepTimerRemaining()!=0)
		{
			AlertDialog.Builder deleteDialog=new AlertDialog.Builder(ArtistSongs.this);
			deleteDialog.setTitle(getResources().getString(R.string.timer_already_set));
			// The remaining time is shown in whole minutes by integer division; for example,
			// 125000 ms shows as 2.
			deleteDialog.setMessage(getResources().getString(R.string.timer_is_running_for)+" "+Long.toString(mainService.getSleepTimerRemaining()/(1000*60))+" "+getResources().getString(R.string.minutes)+", "+getResources().getString(R.string.do_you_want_to_cancel_timer));
			deleteDialog.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
						// Zero clears the running timer before the entry dialog asks for a new
						// value.
						mainService.setSleepTimer(0);
						showSleepTimerDialog();
						dialog.cancel();
    				}
    			});
			deleteDialog.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int id)
    				{
    					dialog.cancel();
    				}
    			});
			deleteDialog.show();
		}
		else
			showSleepTimerDialog();
		}
		}
		catch(Exception e){}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
    	// Starting the service, not only binding to it, keeps it running after this screen unbinds
    	// in onStop; from Android O onward it is started as a foreground service.
    	serviceIntent=new Intent(this,MainService.class);
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
    		startForegroundService(serviceIntent);
    	else
    		startService(serviceIntent);
        // Binding is skipped while the flag is still set, so repeated starts do not bind twice.
        if(!serviceBound)
        	bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
    	}
		catch(Exception e){}
	}

	@Override
	public void onStop()
	{
		try
		{
		// Pairs with the bind in onStart. The refresh timer keeps running while the activity is
		// stopped, but its posted work does nothing because serviceBound is false.
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound=false;
		}
		}
		catch(Exception e){}
		super.onStop();
	}
	
	@Override
	public void onPause()
	{
 		super.onPause();
 		try
 		{
			// Passing 0 for both animations turns off the transition animation.
			overridePendingTransition(0,0);
		}
		catch(Exception e)
		{}
	}

    @Override
    public void onDestroy()
    {
    	try
    	{
		// Stops the 100 ms refresh; the timer's thread would otherwise keep posting after the
		// activity is gone.
		refreshTimer.cancel();
		}
		catch(Exception e)
		{}
		super.onDestroy();
	}
	
	//back button is pressed
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	//to open search
	public void searchClicked(View v)
	{
		try
		{
		pendingIntent=new Intent(getApplicationContext(),SearchActivity.class);
		// REORDER_TO_FRONT brings an existing instance of the search screen forward instead of
		// stacking a new one.
		try{pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
		startActivity(pendingIntent);
		}
		catch(Exception e){}
	}

    //open menu
	public void openMenu(final View views)
	{
		try
		{
	    PopupMenu popup=new PopupMenu(ArtistSongs.this,views);
       	MenuInflater menuInflater1=getMenuInflater();
    	menuInflater1.inflate(R.menu.popupmenu1,popup.getMenu());
    	popup.show();

        // The clicked view sits inside a row, so the song id is read from the parent view's
        // SongViewHolder tag; views must therefore be a direct child of the row view.
        final long songId=((SongViewHolder)((View)views.getParent()).getTag()).songId;

    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        		{
        			@Override
        			public boolean onMenuItemClick(MenuItem item)
        			{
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
						if(serviceBound)
                    					mainService.addToQueue(songId);
                    			}
            			    	else if(item.getItemId()==R.id.addtofav)
                    			{
                        				addToFavorites(songId);
                    			}
                    			else if(item.getItemId()==R.id.addtoplaylist)
                    			{
                    				// The playlist submenu is anchored to the same view as this
                    				// popup.
                    				showSongMenu(songId,views);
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
                        				showDetailsDialog(songId);
                    			}
                    			else if(item.getItemId()==R.id.delete)
                    			{
                        				showDeleteDialog(songId);
                    			}
					}
					catch(Exception e){}
                   		return false;
        			}
       		});
		}
		catch(Exception e){}
	}

	//add song to favorites
	public void addToFavorites(long songId)
	{
		try
		{
    	if(serviceBound)
    		mainService.addToFavorites(songId);  
		}
		catch(Exception e){}
	}

	//set this song as ringtone
	public void setAsRingtone(long songId)
	{
		try
		{
		// Sets the system default ringtone to this song's MediaStore URI; writing that setting
		// fails without the write-settings permission, and the catch handles that case.
		RingtoneManager.setActualDefaultRingtoneUri(ArtistSongs.this,RingtoneManager.TYPE_RINGTONE,ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId));
		Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),Toast.LENGTH_SHORT).show();
 		}
		catch(Exception e)
		{
			try
			{
			// On API 23 and later, if the write-settings permission is missing, the user is sent
			// to this app's system screen for granting it; other failures are silent.
			if(Build.VERSION.SDK_INT>=23 && !android.provider.Settings.System.canWrite(this))
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.write_settings_permission_required),Toast.LENGTH_LONG).show();
				Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            	intent.setData(Uri.parse("package:" + "renvania.musicplayer.pro"));
            	startActivity(intent);
			}
			}
			catch(Exception e1)
			{}
		}
	}

	//share the song with all installed apps
	public void shareSong(long songId)
	{
		try
    	{
    	final Uri currentSongUri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId);
		final Intent shareIntent=new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("audio/*");
	    shareIntent.putExtra(Intent.EXTRA_STREAM,currentSongUri);
		startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_song)));
		}
		catch(Exception e){}
	}

	//play this next
	public void playNext(long songId)
	{
		try
		{
		if(serviceBound)
			mainService.playAfterCurrent(songId);  
		}
		catch(Exception e){}
	}

	//go to player
    public void bottomClicked(View v)
    {
        try
        {
            pendingIntent=new Intent(getApplicationContext(),PlayerActivity.class);
            try{pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
            startActivity(pendingIntent);
        }
        catch(Exception e){}
    }
    
    public void refreshClicked(View v)
    {
    	try
    	{
    	if(serviceBound)
    	{
    		// Refreshes the service's media store, playlist and favorites data before the list is
    		// rebuilt from it.
    		mainService.refreshMediaStore();
    		mainService.refreshPlaylists();
    		mainService.refreshFavorites();
    	}
		reloadSongs();
    	}
    	catch(Exception e){}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		// The theme is applied on every resume, so a change made on another screen shows on
		// return.
		applyTheme();
		super.onResume();
	}
}
