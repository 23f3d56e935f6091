/*
 * Shows the songs of one named playlist for multi-selection and applies batch actions to the
 * chosen songs through the bound MainService: play, play next, add to queue, shuffle, remove from
 * the playlist, share or delete. Binding starts in onResume. onServiceConnected then reads the
 * playlist name from the intent, loads its songs and applies the scroll position and preselected
 * song carried in the intent extras. A timer polls the service every 200 ms and redraws the
 * mini-player on the main thread. Most actions end in returnToPlaylist, which reopens
 * ActivityPlaylistSongs at the same scroll position and finishes this activity.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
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

/**
 * Implements both listener interfaces: a selection event from the service closes the activity, and
 * a visibility event reloads the playlist.
 */
public class ActivityMultiSelectPlaylistSongs extends LocaleActivity implements VisibilityListener, SelectionListener {
	
    MainService service;
	Intent serviceIntent;
	/**
	 * serviceBound is true only while a connection is live; bindRequested records that bindService
	 * was called, so onResume binds once and onDestroy unbinds only after a bind.
	 */
	boolean serviceBound = false;
	boolean bindRequested = false;
	
	/**
	 * The Timer thread cannot touch views, so its task posts each update to handler, which is
	 * created on the main thread in onCreate.
	 */
	Timer timer;
	Handler handler;
	TimerTask timerTask;
	SharedPreferences settings;
	
	ListView songListView;
	ArrayList<Song> songs;
	
	MultiSelectSongAdapter songAdapter;
	/**
	 * Ordered list of selected song ids. Order matters because playSelectedSongs starts with the
	 * first entry, and syncSelectedSongs keeps it in playlist order.
	 */
	ArrayList<Long> selectedIds;
	/**
	 * Flips on each toggleSelectAll call; selecting rows one at a time does not update it.
	 */
	boolean allSelected = false;
	
	ImageView playPauseButton;
	ImageView albumArt;
	TextView songNameText;
	TextView artistNameText;
	TextView headerText;
	
	boolean isPlaying = false;
	/**
	 * Starts at -1, so the first poll that reads a different id from the service fills in the
	 * mini-player.
	 */
	long currentSongId = -1;
	
	LayoutInflater inflater;
	
	ViewPager viewPager;
	ViewPagerAdapter pagerAdapter;
	
	/**
	 * Theme index read from the "theme" preference: 0 or 1 picks an entry of backgroundResIds, and
	 * -1 selects the custom wallpaper.
	 */
	int theme18 = 0;
	/**
	 * Theme the current window was built with; applyThemeSetting recreates the activity when the
	 * stored preference no longer matches it.
	 */
	int appliedTheme = 0;
	
	Playlist playlist;
	String playlistName = "";
	
	/**
	 * ListView scroll state saved before the adapter is replaced in loadPlaylistSongs and restored
	 * right after.
	 */
	Parcelable listState;
	
	/**
	 * Copy of the selection at the time the system delete request is made; onActivityResult
	 * removes these ids from the library once the user confirms.
	 */
	ArrayList<Long> pendingDeleteIds;
	
	// Delete songs using MediaStore.createDeleteRequest() for Android 11+
    private void requestMediaDelete() {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    selectedIds.get(i)
            ));
        }
        // subList(0, size) spans the whole list and is passed as the List the delete request
        // takes.
        List<Uri> list = uris.subList(0,uris.size());
        // createDeleteRequest exists only from Android 11, so on older versions this method
        // prepares the lists and does nothing else; checkAndDeleteSelectedSongs sends those
        // versions to showDeleteConfirmation.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.R) {
            PendingIntent deletePendingIntent = MediaStore.createDeleteRequest(getContentResolver(), list);
            try {
                // Request code 1236 is the value onActivityResult checks to recognise the user's
                // answer to the system delete dialog.
                startIntentSenderForResult(deletePendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }
	
	/**
	 * REORDER_TO_FRONT brings an existing ActivityPlayer instance forward instead of stacking a
	 * new one.
	 */
	public void openPlayer() {
		try {
			Intent intent = new Intent(getApplicationContext(),ActivityPlayer.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {}
			startActivity(intent);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Sets bar colours, then the window background from theme18. An in-range index uses that
	 * drawable (1 gives z_bk_2), -1 decodes the custom wallpaper for the current orientation, and
	 * any other value, such as 5, falls back to the first drawable.
	 */
	public void applyWindowTheme(Activity activity) {
		try {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
			window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax)); 
			if (theme18 >=0 && theme18 < backgroundResIds.length) {
				window.setBackgroundDrawableResource(backgroundResIds[theme18]);
			}
			else {
				if (theme18 == -1) {
				    Drawable asd = new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation));
				    window.setBackgroundDrawable(asd);
				}
				else {
				    window.setBackgroundDrawableResource(backgroundResIds[0]);
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Background drawables indexed by the theme preference; its length bounds the check in
	 * applyWindowTheme.
	 */
	int[] backgroundResIds = new int[] {
		R.drawable.z_bk_1,
		R.drawable.z_bk_2
	};
	
    /**
     * Deletes the files for the given ids on Android versions below 11. A non-cancellable waiting
     * dialog stays up while a background thread deletes each content URI; the result is then
     * posted back to the main thread.
     */
    public void deleteSongFiles(final ArrayList<Long> ids) {
		LinearLayout alertLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(alertLayout);
		builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
		
	    final Context context = this;
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i=0; i < ids.size(); i++) {
			// Titles and URIs are built here on the main thread, in the same order as ids, so
			// index i refers to the same song in all three lists.
			names.add(service.findSongById(ids.get(i)).getTitle());
			uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
		}
		
		// This method runs on the main thread, so this Handler posts to the main looper, where the
		// dialog and toasts can be touched.
		final Handler handler = new Handler();
		
		// Deletes the files on a background thread
	    new BatchDeleteThread(context,ids,uris,names,"null") {
	        @Override
	        public void run() {
               // index counts attempts and index2 counts failures. Example: three ids where the
               // second delete throws give index 3, index2 1 and succeded [id0, id2].
               int index = 0;
			   int index2 = 0;
			   final ArrayList<Long> succeded = new ArrayList<Long>();
			   for (int i=0; i < names.size(); i++) {
			       index+=1;
				   try {
					   context.getContentResolver().delete(uris.get(i),null,null);
					   succeded.add(ids.get(i));
				   }
				   catch(Exception e) {
					   index2+=1;
				   }
			   }
			   
               // Final copy of the failure count so the anonymous task below can read it.
               final int index3 = index2;
	           // Post Runnable object to Handler
	           handler.post(new IdListTask(index,index2,succeded){
	               @Override
	               public void run() {
				       dialog.cancel();
					   if (index3 != 0) {
					       Toast.makeText(getApplicationContext(),String.format(Locale.getDefault(),getString(R.string.delete_failed_for_this_many_files_permission_denied),index3),Toast.LENGTH_SHORT).show();
					   }
					   else {
						   Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
					   }
					   // Only ids whose delete did not throw are removed from the service's
					   // library, so failed files stay listed.
					   service.removeSongsFromLibrary(succeded);
					   returnToPlaylist();
				   }
			    });
	        }
        }.start();
	}
	
	/**
	 * Order on connect: store the service and register as listener, read the playlist name, load
	 * songs, then restore. loadPlaylistSongs needs the service and name, and restoreFromIntent
	 * needs the adapter it creates.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName arg0, IBinder arg1) {
    		try {
				MainService.LocalBinder mLocalBinder = (MainService.LocalBinder) arg1;
    		    service = mLocalBinder.getService();
    		    serviceBound = true;
			    service.addPlaybackListener((SelectionListener) ActivityMultiSelectPlaylistSongs.this);
			}
			catch (Exception e) {}
			
			try {
				playlistName = getIntent().getStringExtra("playlist_name");
			}
			catch (Exception e) {}
			
			loadPlaylistSongs();
			
			restoreFromIntent();
		}

    	public void onServiceDisconnected(ComponentName arg0) {
    		serviceBound = false;
    	}
    };
    
	@Override
	public void onSelectionChanged(boolean selected) {
		finish();
	}
	
	/**
	 * Linear search in the list; the long is boxed and compared by value with Long.equals.
	 */
	public boolean isSelected(long id) {
		return selectedIds.contains(id);
	}
	
	/**
	 * Copies the selection into a long[] in selection order and appends it to the end of the
	 * queue.
	 */
	public void addSelectedSongsToQueue(View v) {
		try {
			if (selectedIds.size() > 0) {
				long[] ids = new long[selectedIds.size()];
				for (int i=0; i < selectedIds.size(); i++) {
					ids[i] = selectedIds.get(i);
				}
				
				service.addToQueueLast(ids);
				returnToPlaylist();
			}
			else {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		loadPlaylistSongs();
	}
	
	/**
	 * Called by the adapter to mark the row matching the song the timer last read from the
	 * service.
	 */
	public boolean isCurrentSong(long id) {
		return id == currentSongId;
	}
	
	public void backButtonClicked(View v) {
		returnToPlaylist();
	}
	
	public void bottomClicked(View v) {
		openPlayer();
	}

    /**
     * Chooses the delete path by Android version: system delete request from 11 on, in-app
     * confirmation dialog before that.
     */
    public void checkAndDeleteSelectedSongs(View v) {
		try {
			if (selectedIds.size() == 0) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
				return;
			}

			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.R) {
				requestMediaDelete();
			} else {
				showDeleteConfirmation();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Inflates the shared multi-select menu and removes the items this screen does not offer
	 * before showing it. The listener dispatches on item id and returns false.
	 */
	public void menuButtonClicked(View v) {
		try {
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_multi_select, popup.getMenu());
			popup.getMenu().removeItem(R.id.select_all);

			popup.getMenu().removeItem(R.id.add_selected_to_favorites);
			popup.getMenu().removeItem(R.id.remove_selected_from_favorites);

			popup.getMenu().removeItem(R.id.add_selected_to_playlist);
			
			popup.show();
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {	
				public boolean onMenuItemClick(MenuItem item) {
					try {

			            if (item.getItemId()==R.id.select_all) {
							toggleSelectAll();
						}
						else if (item.getItemId()==R.id.play_selected) {
			            	playSelectedSongs(null);
			            }

                        else if (item.getItemId()==R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        }

                        else if (item.getItemId()==R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        }

						else if (item.getItemId()==R.id.remove_selected_from_playlist) {
			            	removeSelectedSongsFromPlaylist(null);
						}

                        else if (item.getItemId()==R.id.share_selected) {
                            shareSelectedSongs(null);
                        }

						else if (item.getItemId()==R.id.delete_selected) {
			            	checkAndDeleteSelectedSongs(null);
			            }
		        	}
		        	catch (Exception e) {}
		        	
					return false;
				}
			});
		}
		catch (Exception e) {}
	}
	
	public void nextButtonClicked(View v) {
		try {
			service.playNextTrack();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Handles only the delete request from requestMediaDelete; RESULT_OK means the user approved
	 * it in the system dialog. The ids are then removed from the library and the pending list is
	 * cleared.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1236 && resultCode == Activity.RESULT_OK) {
			try {
				service.removeSongsFromLibrary(pendingDeleteIds);
				pendingDeleteIds.clear();
				returnToPlaylist();
				Toast.makeText(getApplicationContext(),
						getString(R.string.deleted_successfully),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void onBackPressed() {
        returnToPlaylist();
	}
	
	/**
	 * The song ListView is inflated on its own and becomes the only page of the ViewPager. The
	 * stored theme is recorded as appliedTheme so later changes can be detected. The poll timer
	 * starts after 100 ms and repeats every 200 ms.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select_playlist_songs);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.root);
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.header);
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		
        inflater = LayoutInflater.from(this);
		
		songListView = (ListView) inflater.inflate(R.layout.listview, null);
        
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[] {getString(R.string.songs)}, new View[] {songListView});
        viewPager.setAdapter(pagerAdapter);
		
        try {
			settings = getApplicationContext().getSharedPreferences("my_settings", 0);
			theme18 = settings.getInt("theme",0);
			appliedTheme = theme18;
		}
		catch (Exception e) {}
		
		try {
			selectedIds = new ArrayList<Long>();
		}
		catch (Exception e) {}
		
		albumArt = (ImageView) findViewById(R.id.album_art);
		headerText = (TextView) findViewById(R.id.header_txt);
		songNameText = (TextView) findViewById(R.id.song_name);
		artistNameText = (TextView) findViewById(R.id.artist_name);
		playPauseButton = (ImageView) findViewById(R.id.play_pause);
		
		timer = new Timer();
		handler = new Handler();
        timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							// Icon changes only when the playing state differs from the last poll,
							// so unchanged ticks do no view work.
							if (isPlaying != service.isPlaying()) {
						        isPlaying = service.isPlaying();
								if (isPlaying) {
								    playPauseButton.setImageResource(R.drawable.pause_1);
								}
								else {
								    playPauseButton.setImageResource(R.drawable.play_1);
								}
							}
						}
						catch (Exception e) {}

						try {
							// Text, album art and row highlights are refreshed only when the
							// current song id changes.
							if (currentSongId != service.getCurrentSongId()) {
								currentSongId = service.getCurrentSongId();

								songNameText.setText(service.getCurrentTitle());
								artistNameText.setText(service.getCurrentArtist());

								Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
								ContentResolver ne = getContentResolver();

								BitmapFactory.Options opts = new BitmapFactory.Options();
								// inSampleSize 2 halves each dimension of the decoded art, so a
								// 600x600 image decodes as 300x300.
								opts.inSampleSize = 2;

								// Album art URI is the albumart base with the current album id
								// appended.
								Uri uri = ContentUris.withAppendedId(sArtworkUri,service.getCurrentAlbumId());
								Bitmap artWork = null;
								try {
									InputStream in = ne.openInputStream(uri);
									Bitmap decoded = BitmapFactory.decodeStream(in, null, opts);
									in.close();
									artWork = decoded;
								} catch (Exception e) {}

								// The placeholder is shown when opening or decoding the art failed
								// or returned no bitmap.
								if (artWork == null) {
									albumArt.setImageResource(R.drawable.albumart_1);
								} 
								else {
									albumArt.setImageBitmap(artWork);
								}

								// Redraws the rows so the isCurrentSong highlight follows the new
								// song.
								songAdapter.notifyDataSetChanged();
							}
						}
						catch (Exception e) {}
					}
				});
			}
		};

		timer.schedule(timerTask, 100, 200);
	}
	
	/**
	 * Unregisters the listener only while bound, unbinds only if a bind was requested, and cancels
	 * the timer so no further polls reach the service.
	 */
	@Override
	public void onDestroy() {
		try {
			if (serviceBound) {
				service.removePlaybackListener((SelectionListener) ActivityMultiSelectPlaylistSongs.this);
			}
			if (bindRequested) {
				bindRequested = false;
				unbindService(serviceConnection);
			}
			serviceBound = false;
		}
		catch(Exception e) {}
		
		try {
			timer.cancel();
		}
		catch (Exception e) {}
		super.onDestroy();
	}
	
	/**
	 * Replaces the stored intent so the restoreFromIntent call in onResume reads the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
		    setIntent(intent);
		} catch (Exception e) {}
		super.onNewIntent(intent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Starts the service in the foreground and binds once per instance. When not yet bound,
	 * restoring from the intent is left to onServiceConnected.
	 */
	@Override
	public void onResume() {
		
		try {
			if (!bindRequested) {
			    serviceIntent = new Intent(this, MainService.class);
			    startForegroundService(serviceIntent);
			    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			    bindRequested = true;
			}
		}
		catch(Exception e) {}
		
		applyThemeSetting();
		
		if (serviceBound) {
			restoreFromIntent(); 
		}
		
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
	
	/**
	 * The menu button sits inside a row, so its parent row is passed on and toggles selection like
	 * a row tap.
	 */
	public void openSongMenu(View v) {
		songClicked((View)v.getParent());
	}
	
	/**
	 * Uses the isPlaying value cached by the poll timer to choose between pause and resume.
	 */
	public void playPauseButtonClicked(View v) {
		try {
			if (isPlaying) {
				service.pausePlayback();
			}
			else {
				service.resumePlayback();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Plays the first selected song, then replaces the queue with the whole selection and labels
	 * it with the playlist name.
	 */
	public void playSelectedSongs(View v) {
		try {
			if (selectedIds.size() > 0) {
				long[] ids = new long[selectedIds.size()];
				for (int i=0; i < selectedIds.size(); i++) {
					ids[i] = selectedIds.get(i);
				}
				service.playSong(ids[0]);
				service.resetQueue2(ids);
				
				service.setQueueTitle(playlistName);
                service.setQueueType(getString(R.string.playlist));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				returnToPlaylist();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.playing_selected_songs),
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_song_selected),
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {}
	}

    /**
     * Inserts the selection into the queue to play after the current song.
     */
    public void playSelectedSongsNext(View v) {
        try {
            if (selectedIds.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i=0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }

                service.addToQueueNext(ids);
                returnToPlaylist();
            }
            else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {}
    }
	
	public void prevButtonClicked(View v) {
		try {
			service.skipToPrevious();
		}
		catch (Exception e) {}
	}

	/**
	 * Removes the selected ids from the playlist by name through the service, then returns to the
	 * playlist screen.
	 */
	public void removeSelectedSongsFromPlaylist(View v) {
		try {
			if (selectedIds.size() > 0) {
				service.removeSongsFromPlaylist(playlistName, selectedIds);
				returnToPlaylist();
			}
			else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_song_selected),
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Sends the selected songs as MediaStore content URIs in one ACTION_SEND_MULTIPLE intent
	 * through a chooser.
	 */
	public void shareSelectedSongs(View v) {
		try {
			if (selectedIds.size() > 0) {
				returnToPlaylist();
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (int i=0; i < selectedIds.size(); i++) {
					uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,selectedIds.get(i)));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("audio/*");
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
			}
			else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_song_selected),
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Starts from a random selected song; with four selected, nextInt(4) picks an index from 0 to
	 * 3. The queue is then reset to the selection in its stored order.
	 */
	public void shuffleButtonClicked(View v) {
		try {
			if (selectedIds.size() > 0) {
				long[] ids = new long[selectedIds.size()];
				for (int i=0; i < selectedIds.size(); i++) {
					ids[i] = selectedIds.get(i);
				}
				Random random = new Random();
				long songId = selectedIds.get(random.nextInt(selectedIds.size()));
				
				service.playSong(songId);
				service.resetQueue2(ids);
				service.setQueueTitle(playlistName);
                service.setQueueType(getString(R.string.playlist));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				service.setRepeatMode(3);
				returnToPlaylist();
			}
			else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_song_selected),
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Toggles the tapped row, whose tag holds its SongViewHolder, and redraws its background and
	 * check mark directly. The selection is re-sorted and the header count updated; an empty
	 * selection leaves multi-select.
	 */
	public void songClicked(View v) {
		try {
			if (isSelected(((SongViewHolder)v.getTag()).songId)) {
			    // Explicit boxing calls remove(Object), so the id value is removed rather than an
			    // element at an index.
			    selectedIds.remove(Long.valueOf(((SongViewHolder)v.getTag()).songId));
			    ((LinearLayout)v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
				((ImageView)v.findViewById(R.id.check_box_img)).setVisibility(View.GONE);
			}
			else {
				selectedIds.add(Long.valueOf(((SongViewHolder)v.getTag()).songId));
				((LinearLayout)v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
				((ImageView)v.findViewById(R.id.check_box_img)).setVisibility(View.VISIBLE);
			}
			
			syncSelectedSongs();
			
			headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
			
			if (selectedIds.size() == 0) {
				returnToPlaylist();
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Theme 1 selects the light night-mode setting and any other value the dark one. appliedTheme
	 * is updated before recreate so the recreated activity does not recreate again.
	 */
	public void applyThemeSetting() {
		try {
			theme18 = settings.getInt("theme",0);
			applyWindowTheme(this);
			if (theme18 == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
			else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}
			if (appliedTheme != theme18) {
			    appliedTheme = theme18;
				this.recreate();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Confirmation dialog for the in-app delete path; OK passes the current selection to
	 * deleteSongFiles.
	 */
	public void showDeleteConfirmation() {
		try {
			if (selectedIds.size() > 0) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);	
                builder.setTitle(getResources().getString(R.string.delete_songs));				
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
					    deleteSongFiles(selectedIds);
			        }
		        });
			
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
			        }
		        });
			
				builder.show();
			}
			else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_song_selected),
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Passes the first visible position and its top offset as tmp1 and tmp2, plus the playlist
	 * name. If the list has no rows, getChildAt(0) returns null, the launch is skipped by the
	 * catch, and the activity still finishes.
	 */
	public void returnToPlaylist() {
		try {
			int index = songListView.getFirstVisiblePosition();
			int top = songListView.getChildAt(0).getTop();
			Intent intent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
			try {
				intent.putExtra("tmp1", index);
				intent.putExtra("tmp2", top);
				intent.putExtra("intent_extra", "multiselect_playlist_songs");
				intent.putExtra("playlist_name",playlistName);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {}
			startActivity(intent);
		}
		catch (Exception e) {}
		
		finish();
	}
	
	/**
	 * Rebuilds the selection in playlist order and drops ids no longer in the playlist. With songs
	 * [A, B, C] and selection [C, A], the result is [A, C]; an id listed twice in the playlist is
	 * added twice.
	 */
	public void syncSelectedSongs() {
		try {
			ArrayList<Long> temp = new ArrayList<Long>();
			for (int i=0; i < songs.size(); i++) {
				if (isSelected(songs.get(i).getId())) {
					temp.add(Long.valueOf(songs.get(i).getId()));
				}
			}
			selectedIds.clear();
			selectedIds.addAll(temp);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Copies the service's playlist songs into a new list and sets a new adapter around it. The
	 * scroll state is saved before and restored after so reloading does not jump the list.
	 */
	public void loadPlaylistSongs() {
		try {
			listState = songListView.onSaveInstanceState();
		}
		catch (Exception e) {}
		
		try {
			playlist = service.findPlaylist(playlistName);
			songs = new ArrayList<Song>();
			songs.addAll(playlist.getSongs());
		}
		catch (Exception e) {}
		
		try {
	        songAdapter = new MultiSelectSongAdapter(this,songs);
	        songListView.setAdapter(songAdapter);
		}
		catch (Exception e) {}
		
		try {
			headerText.setText(playlistName);
		}
		catch (Exception e) {}
		
		try {
			songListView.onRestoreInstanceState(listState);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Reads the scroll position (tmp1, tmp2) and a song id to preselect (tmp3), then removes them
	 * from the intent so a later onResume does not apply them again.
	 */
	public void restoreFromIntent() {
		try {
			int j = getIntent().getIntExtra("tmp1", -1);
			int k = getIntent().getIntExtra("tmp2", -1);
			boolean hasK = getIntent().hasExtra("tmp2");
			long l = getIntent().getLongExtra("tmp3", -1);
			getIntent().removeExtra("tmp1");
			getIntent().removeExtra("tmp2");
			getIntent().removeExtra("tmp3");
			// tmp1 must differ from -1; tmp2 is checked for presence, since a top offset of -1 px
			// is a real value.
			if (j != -1 && hasK) {
		        songListView.setSelectionFromTop(j, k);
			}
			// Adds the passed song to the selection unless it is already there, then redraws rows
			// and the count.
			if (l != -1) {
			    if (!isSelected(l)) {
			        selectedIds.add(Long.valueOf(l));
			    }
				songAdapter.notifyDataSetChanged();
				headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * The first call selects every playlist song. The next call clears the selection and returns
	 * to the playlist, so the header text set after it is not seen for long.
	 */
	public void toggleSelectAll() {
		try {
			if (allSelected) {
				selectedIds.clear();
				allSelected = false;
				returnToPlaylist();
			}
			else {
				selectedIds.clear();
				for (int i=0; i < songs.size(); i++) {
					selectedIds.add(Long.valueOf(songs.get(i).getId()));
				}
				allSelected = true;
				songAdapter.notifyDataSetChanged();
			}
			// Keeps the selection in playlist order after either branch.
			syncSelectedSongs();
			headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
		}
		catch (Exception e) {}
	}
}
