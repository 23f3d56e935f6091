/*
 * Shows the user's playlists and a now-playing bar, with both driven by a bound MainService that
 * owns the playlists, playback and the sleep timer. onStart starts and binds the service. Once it
 * connects, refreshPlaylists pulls the list into a new PlaylistAdapter, and the create, rename and
 * delete dialogs call into the service and then refresh. A 100 ms TimerTask, posted to the main
 * thread through a Handler, copies the service's play state, song and artist names and album art
 * into the bottom bar. Most service calls check serviceBound first; the connection sets that flag,
 * and onStop and onServiceDisconnected clear it.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class Playlists extends android.support.v7.app.c {

	/**
	 * Taken from the binder in onServiceConnected and kept after unbinding, so the serviceBound
	 * flag, not a null check, decides whether it may be used.
	 */
	MainService service;
	Intent serviceIntent;
	/**
	 * Scratch intent shared by every navigation handler; each handler replaces it before calling
	 * startActivity.
	 */
	Intent intent;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; gates the button
	 * handlers, the dialogs' OK handlers and the timer task.
	 */
	boolean serviceBound = false;
	/**
	 * Local mirror of the service's play state. The play/pause button flips it at once, and the
	 * timer task resyncs it whenever it differs from service.isPlaying().
	 */
	boolean playing = false;
	boolean shuffleEnabled = false;
	/**
	 * Starts at -1 so that the first tick that sees a real id from the service reloads the bottom
	 * bar.
	 */
	long currentTrackId = -1;
	LinearLayout rootLayout, headerLayout, bottomLayout;
	ImageView backImage, prevButton, playPauseButton, nextButton, dotsButton;
	ListView listView;
	ArrayList<Playlist> playlists;
	ImageView albumArt;
	/**
	 * URI of the track whose name and art are on screen; each tick compares it, together with
	 * currentTrackId, against the service.
	 */
	Uri currentArtUri;
	TextView songNameText, artistNameText, headerText;
	Timer timer;
	Handler handler;
	TimerTask timerTask;
	Bitmap albumBitmap;
	SharedPreferences themePrefs, settingsPrefs;
	/**
	 * Value of the "theme" preference: 0 to themeBackgrounds.length - 1 picks a bundled
	 * background, -1 picks the custom wallpaper file, and any other value falls back to index 0.
	 */
	int themeIndex = 0;
	/**
	 * Scroll state of listView, captured before the adapter is replaced and restored afterwards so
	 * a refresh does not jump back to the top.
	 */
	Parcelable listState = null;
	SharedPreferences.Editor prefsEditor;
	boolean artLoaded = false;
	int counter = 0;
	boolean keepScreenOn = false;
	/**
	 * Bundled backgrounds indexed by themeIndex; with three entries, the valid indices are 0, 1
	 * and 2.
	 */
	int[] themeBackgrounds = { R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3 };
	PlaylistAdapter adapter;

	private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // The cast sits inside the try, so a binder of another type leaves service
                    // unchanged instead of crashing the connection callback.
                    MainService.LocalBinder localBinder = (MainService.LocalBinder)binder;
                    Playlists.this.service = localBinder.getService();
                } catch (Exception e) {
                }
                // Runs before serviceBound is set; refreshPlaylists calls the service without
                // checking the flag, so the list loads on the first connection.
                Playlists.this.refreshPlaylists();
                Playlists.this.serviceBound = true;
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only fires if the service's process dies unexpectedly; from then on the buttons
                // and the timer task stop calling into it until the next bind.
                Playlists.this.serviceBound = false;
            }
    };

	/**
	 * Linear scan that returns the first playlist with a matching id. It returns null when nothing
	 * matches, or when playlists was never loaded, because the resulting exception is swallowed.
	 */
	public Playlist findPlaylist(long playlistId) {
		Playlist temp = null;
		try {
			for(int i=0;i<playlists.size();i++) {
				if(playlistId == playlists.get(i).getId()) {
					temp = playlists.get(i);
					break;
				}
			}
		} catch(Exception e) {
			
		}
		return temp;
	}
	
	/**
	 * Confirmation dialog. OK deletes through the service and reloads the list, but only while
	 * bound; otherwise it just closes. Cancel only closes.
	 */
	public void showDeleteDialog(long playlistId) {
		try {
			android.support.v7.app.b.a alertDialogBuilder = new  android.support.v7.app.b.a(this);
			// set title
			alertDialogBuilder.a(getResources().getString(R.string.delete_playlist));
			// set buttons
			alertDialogBuilder.a(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							if(serviceBound) {
								service.deletePlaylist(playlistId);
								refreshPlaylists();
							}
							dialog.cancel();
						}
					});
			alertDialogBuilder.b(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
			// show dialog
			alertDialogBuilder.c();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Opens PlayerActivity; REORDER_TO_FRONT brings an existing instance in the task forward
	 * instead of stacking a new one, and NO_ANIMATION skips the transition.
	 */
	public void bottomClicked(View view) {
		try {
			// show player
	    	intent = new Intent(getApplicationContext(), PlayerActivity.class);
	    	// bring to front without animation
        	try {
        		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	} catch(Exception e) {
            	
            }
        	startActivity(intent);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * The input box is prefilled with the current name and fully selected, so typing replaces it.
	 * If findPlaylist returns null, the inner try swallows the exception and the box starts empty.
	 */
	public void showRenameDialog(long playlistId) {
		try {
			android.support.v7.app.b.a alertDialogBuilder = new  android.support.v7.app.b.a(this);
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			// set old name
			try {
				input.setText(findPlaylist(playlistId).getName());
				input.selectAll();
			} catch(Exception e) {
				
			}
			// set title
			alertDialogBuilder.a(getResources().getString(R.string.rename_playlist));
			// set input view
			alertDialogBuilder.b(input);
			alertDialogBuilder.a(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// An empty entry is ignored, so a playlist cannot be renamed to an
							// empty name; text made only of spaces is still accepted.
							String temp = input.getText().toString();
	    					if(serviceBound) {
	    						if(!temp.equals("")) {
	    	    					service.renamePlaylist(playlistId, temp);
	    	    					refreshPlaylists();
	    	    				}
	    					}
							dialog.cancel();
						}
					});
			alertDialogBuilder.b(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
			// show dialog
			alertDialogBuilder.c();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Builds a fresh adapter from the service's list on every call. Because setAdapter resets the
	 * scroll position, the list's instance state is saved before the swap and restored after it.
	 * With three playlists, the header reads the playlists string followed by " : 3".
	 */
	public void refreshPlaylists() {
		try {
			listState = listView.onSaveInstanceState();
		} catch(Exception e) {
			
		}
		try {
			// Throws while service is still null, before any connection; the catch then leaves the
			// previous adapter and header in place.
			playlists = service.getPlaylists();
			adapter = new PlaylistAdapter(this, playlists);
			listView.setAdapter(adapter);
			// update header text
			headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
		} catch(Exception e) {
			
		}
		try {
			// Restores the saved state even when the fetch failed, so the list stays where it was.
			listView.onRestoreInstanceState(listState);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Same flow as renaming: OK creates the playlist only while bound and only for a non-empty
	 * name, then reloads the list.
	 */
	public void showCreateDialog() {
		try {
			android.support.v7.app.b.a alertDialogBuilder = new  android.support.v7.app.b.a(this);
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			// set title
			alertDialogBuilder.a(getResources().getString(R.string.create_playlist));
			// set input view
			alertDialogBuilder.b(input);
			alertDialogBuilder.a(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							String temp = input.getText().toString();
	    					if(serviceBound) {
	    						if(!temp.equals("")) {
	    	    					service.createPlaylist(temp);
	    	    					refreshPlaylists();
	    	    				}
	    					}
							dialog.cancel();
						}
					});
			alertDialogBuilder.b(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
			// show dialog
			alertDialogBuilder.c();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Does nothing while unbound. With a timer running, it shows the remaining whole minutes
	 * (150000 ms / 60000 truncates to 2) and asks whether to cancel. Without a running timer, it
	 * goes straight to the entry dialog.
	 */
	public void toggleSleepTimer() {
		try {
			// check if timer is already set
        	if(serviceBound) {
        		if(service.getSleepTimerRemaining() != 0) {
        			android.support.v7.app.b.a alertDialogBuilder = new  android.support.v7.app.b.a(this);
        			// set title
        			alertDialogBuilder.a(getResources().getString(R.string.timer_already_set));
        			// set dialog message
        			alertDialogBuilder.b(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining()/60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
        			alertDialogBuilder.a(getResources().getString(R.string.yes),
        					new DialogInterface.OnClickListener() {
        						// Yes cancels the timer, then opens the entry dialog so a new
        						// duration can be set.
        						public void onClick(DialogInterface dialog,int id) {
        							// Zero is the value that getSleepTimerRemaining reports for
        							// "no timer", so passing 0 clears the old timer before a new
        							// one is prompted for.
        							service.setSleepTimer(0);
        							// call method
        							promptSleepTimer();
        							dialog.cancel();
        						}
        					});
        			alertDialogBuilder.b(getResources().getString(R.string.no),
        							new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog,int id) {
        									dialog.cancel();
        								}
        							});
        			// show dialog
        			alertDialogBuilder.c();
        		} else {
        			// call method
        			promptSleepTimer();
        		}
        	}
		} catch(Exception e) {
			
		}
	}
	
	public void promptSleepTimer() {
		try {
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			try {
				// setup input method
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			} catch(Exception e) {
				
			}
			android.support.v7.app.b.a alertDialogBuilder = new  android.support.v7.app.b.a(this);
			// set title
			alertDialogBuilder.a(getResources().getString(R.string.sleep_timer_2));
			// set input view
			alertDialogBuilder.b(input);
			alertDialogBuilder.a(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// If parsing fails, for an empty or non-numeric entry, minutes stays
							// 0: no timer is set and no toast appears. Parsed values outside
							// 1..600, such as 0 or 700, show the range toast and are then rejected
							// by the second check.
							long minutes = 0;
							try {
								minutes = Long.parseLong(input.getText().toString());
								if(minutes < 1 || minutes > 600) {
									// show message
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
								}
							} catch(Exception e) {
								
							}
							// check if entered correctly
							if(minutes > 0 && minutes <= 600) {
								// set timer
								if(serviceBound) {
									// Converts minutes to milliseconds, so 45 minutes becomes 45 *
									// 60000 = 2,700,000 ms.
									service.setSleepTimer(minutes * 60000);
									// show message
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
								}
							}
							dialog.cancel();
						}
					});
			alertDialogBuilder.b(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
			// show dialog
			alertDialogBuilder.c();
		} catch(Exception e) {
			
		}
	}

	/**
	 * Reads the theme preference on each call and sets the background image. All three branches
	 * also give the header and bottom bar the same translucent colour.
	 */
	public void applyTheme() {
		try {
			themeIndex = themePrefs.getInt("theme", 0);
			if(themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
				// ok entered index is correct
				backImage.setImageResource(themeBackgrounds[themeIndex]);
				headerLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
			} else if(themeIndex == -1) {
				// Custom wallpaper stored under external storage. If the file is missing,
				// backImage keeps whatever image it already had.
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/" + "customwall.png");
				if(file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					backImage.setImageDrawable(new BitmapDrawable(bitmap));
				}
				headerLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
			} else {
				// out of range, apply default background
				backImage.setImageResource(themeBackgrounds[0]);
				headerLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.transHeaderColor));
			}
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists);
		
		try {
			// Starting value that the timer task compares against. It also keeps currentArtUri
			// non-null, so the first tick's toString comparison does not throw.
			currentArtUri = Uri.parse("one://one");
		} catch(Exception e) {
			
		}
		
		rootLayout = (LinearLayout)findViewById(R.id.root);
		
		backImage = (ImageView)findViewById(R.id.back_img);
		
		headerLayout = (LinearLayout)findViewById(R.id.header);
		
		bottomLayout = (LinearLayout)findViewById(R.id.bottom);
		
		listView = (ListView)findViewById(R.id.list);
		
		try {
			// Theme and general settings live in two separate preference files; only keepscreenon
			// is read here.
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			prefsEditor = settingsPrefs.edit();
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		} catch(Exception e) {
			
		}
		
		try {
			// apply screen on setting
			if(keepScreenOn) {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
		} catch(Exception e) {
			
		}
		
		prevButton = (ImageView)findViewById(R.id.prev);
		
		playPauseButton = (ImageView)findViewById(R.id.playpause);
		
		nextButton = (ImageView)findViewById(R.id.next);
		
		prevButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// prev
			try {
				if(serviceBound) {
					service.playPrevious();
				}
			} catch(Exception e) {
				
			}
		}});
		
		playPauseButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// play toggle
			try {
				if(serviceBound) {
					// The icon and flag change before the service call, so the button responds at
					// once. If the service ends up in another state, the next tick corrects them.
					if(playing) {
						playing = false;
						playPauseButton.setImageResource(R.drawable.playselector);
						// pause
						service.pause();
					} else {
						playing = true;
						playPauseButton.setImageResource(R.drawable.pauseselector);
						// play
						service.play();
					}
				}
			} catch(Exception e) {
				
			}
		}});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// next
			try {
				if(serviceBound) {
					service.playNext();
				}
			} catch(Exception e) {
				
			}
		}});
		
		dotsButton = (ImageView)findViewById(R.id.dots);
		// Overflow menu with create playlist, sleep timer, equalizer and settings. Every branch
		// returns false, so the menu closes normally.
		dotsButton.setOnClickListener(new ImageView.OnClickListener() {
		@Override
		public void onClick(View view) {
			// show popup menu
        	try {
            	PopupMenu popupMenu = new PopupMenu(Playlists.this, view);
            	getMenuInflater().inflate(R.menu.popupmenu8, popupMenu.getMenu());
    	        popupMenu.show();

    	        //implement item click listener of PopUpMenu
    	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
    	        	
    	        @Override
    	        public boolean onMenuItemClick(MenuItem item) {
    	        	try {
        	        	// create playlist
	    	        	if(item.getItemId() == R.id.makeplaylist) {
	    	        		showCreateDialog();
	    	        	} else if(item.getItemId() == R.id.sleeptimer) {
	    	        		// set timer
	    	        		toggleSleepTimer();
	    	        	} else if(item.getItemId() == R.id.equalizer) {
	    	        		// open system equalizer
    	        			if(service.getEqualizerType() == 2) {
    	        				intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
    	        				try {
    	                			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	                		} catch(Exception e) {
    	                			
    	                		}
    	        				PackageManager manager = getPackageManager();
    	        				// Checking resolveActivity first avoids ActivityNotFoundException
    	        				// on devices where no app handles the effect-panel action; a toast
    	        				// is shown instead.
    	        				if (intent.resolveActivity(manager) == null) {
    	        	             					// intent not resolved  show message
    		                                      Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
    		                                      return false;
    		                                   }
    	        				startActivity(intent);
    	        			} else {
    	        				// open app equalizer
    	        				intent = new Intent(getApplicationContext(), Equalizer.class);
    	        				try {
    	                			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	                		} catch(Exception e) {
    	                			
    	                		}
    	        				startActivity(intent);
    	        			}
	    	        	} else if(item.getItemId() == R.id.settings) {
	    					intent = new Intent(getApplicationContext(), Settings.class);
	    					try {
	                			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                		} catch(Exception e) {
	                			
	                		}
	    					startActivity(intent);
	    				}
    	        	} catch(Exception e) {
    	        		
    	        	}
    	        	return false;
    	        }
    	        });
        	} catch(Exception e) {

        	}
		}});
		
		headerText = (TextView)findViewById(R.id.headertxt);
		
		albumArt = (ImageView)findViewById(R.id.albumart);
		
		songNameText = (TextView)findViewById(R.id.songname);
		
		artistNameText = (TextView)findViewById(R.id.artistname);
		
		// Long press opens a rename/delete menu for the row. The playlist id is read from the row
		// view's PlaylistHolder tag before the menu listener is built, so the listener captures a
		// fixed id.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?>adapter, View view, int position, long id) {
			// open edit dialog
			try {
				// open popup menu
    	    	PopupMenu popupMenu = new PopupMenu(Playlists.this, view);
    	    	getMenuInflater().inflate(R.menu.popupmenu3, popupMenu.getMenu());
    	        popupMenu.show();
    	        long playlistId = ((PlaylistHolder)view.getTag()).playlistId;
    	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    	        	
	    	        @Override
	    	        public boolean onMenuItemClick(MenuItem item) {		    	        	
	    	        	try {
	    	        		if(item.getItemId() == R.id.rename) {
	    	        			showRenameDialog(playlistId);
	    	        		} else if(item.getItemId() == R.id.delete) {
	    	        			showDeleteDialog(playlistId);
	    	        		}
	    	        	} catch(Exception e) {
	    	        		
	    	        	}
	    	        	return false;
	    	        }
	    	        });
			} catch(Exception e) {
				
			}
			return false;
		}});
		
		// create a timer to update ui from running service
    	timer = new Timer();
    	handler = new Handler();

    	timerTask = new TimerTask() {
    	@Override
    	public void run() {
    	handler.post(new Runnable() {
		public void run() {
			if(serviceBound) {
				try {
					// update play pause button
					if(playing != service.isPlaying()) {
						playing = service.isPlaying();
						if(playing) {
							playPauseButton.setImageResource(R.drawable.pauseselector);
						} else {
							playPauseButton.setImageResource(R.drawable.playselector);
						}
					}
				} catch(Exception e) {
					
				}
				try {
					// get current id
					if(currentTrackId != service.getCurrentSongId() || !currentArtUri.toString().equals(service.getCurrentUri().toString())) {
						artLoaded = false;
						currentTrackId = service.getCurrentSongId();
						currentArtUri = service.getCurrentUri();
						shuffleEnabled = service.isShuffleEnabled();
						// update song name
						songNameText.setText(service.getSongName());
						// update artist name
						artistNameText.setText(service.getArtistName());
						// playing an external uri
						if(!currentArtUri.toString().equals("one://one")) {
							// check uri scheme
			    			if(currentArtUri.getScheme().equals("content")) {   			
			    				final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");  					
			    				final ContentResolver musicResolver = getContentResolver();
			    				BitmapFactory.Options options = new BitmapFactory.Options();
			    		        // inSampleSize 2 decodes at half the width and height, so a
			    		        // 1000x1000 cover becomes a 500x500 bitmap with a quarter of the
			    		        // pixels.
			    		        options.inSampleSize = 2;
			    		        Uri uri = ContentUris.withAppendedId(artworkUri, service.getExternalAlbumId());
			    		        InputStream stream = null;
			    		        try {
			    		        	stream = musicResolver.openInputStream(
			    		                    uri);
			    		            albumBitmap = BitmapFactory.decodeStream(stream, null, options);
			    		            stream.close();
			    		        } catch (Exception e) {
			    		            albumBitmap = null;
			    		        }
			    		        if(albumBitmap != null) {
			    		        	albumArt.setImageDrawable(ArtUtils.createDrawable(albumBitmap, getApplicationContext()));
			    				} else {
			    					albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
			    				}
			    			} else if(currentArtUri.getScheme().equals("file")) {
		            	        BitmapFactory.Options options = new BitmapFactory.Options();
		            		    options.inSampleSize = 2;
		            	        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		            	        try {
		            	        	// A failed setDataSource is ignored here. The finally below
		            	        	// still releases the retriever whether or not extraction
		            	        	// succeeds.
		            	        	retriever.setDataSource(currentArtUri.getPath());
		            	        } catch (Exception ex) {
		            	            // do nothing
		            	        }
		            	        byte[] rawArt = null;
		            	        try {
		            	        	rawArt = retriever.getEmbeddedPicture();
		            	        } finally {
		            	        	try {
		            	        		retriever.release();
		            	        	} catch (Exception ex) {
		            	        		// do nothing
		            	        	}
		            	        }
		            	        try {
		            	        	// When no picture is embedded, rawArt is null, rawArt.length
		            	        	// throws, and albumBitmap becomes null, which selects the
		            	        	// placeholder.
		            	        	albumBitmap = BitmapFactory.decodeByteArray(rawArt,
		            	        			0, rawArt.length, options);
		            	        } catch (Exception ex) {
		            	        	albumBitmap = null;
		            	        }
			    				// set art
			    		        if(albumBitmap != null) {
			    		        	albumArt.setImageDrawable(ArtUtils.createDrawable(albumBitmap, getApplicationContext()));
			    				} else {
			    					albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
			    				}
			    			} else {
			    				albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
			    			}
			    		} else {
			    			// Library track: the same MediaStore lookup, keyed by
			    			// service.getAlbumId() instead of the external album id.
			    			final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");  					
		    				final ContentResolver musicResolver = getContentResolver();
		    				BitmapFactory.Options options = new BitmapFactory.Options();
		    		        options.inSampleSize = 2;
		    		        Uri uri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
		    		        InputStream stream = null;
		    		        try {
		    		        	stream = musicResolver.openInputStream(
		    		                    uri);
		    		            albumBitmap = BitmapFactory.decodeStream(stream, null, options);
		    		            stream.close();
		    		        } catch (Exception e) {
		    		            albumBitmap = null;
		    		        }
		    		        if(albumBitmap != null) {
		    		        	albumArt.setImageDrawable(ArtUtils.createDrawable(albumBitmap, getApplicationContext()));
		    				} else {
		    					albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
		    				}
			    		}
					}
				} catch(Exception e) {
					
				}
			}
    	}});
    	}};
    	
    	// schedule timer
    	timer.schedule(timerTask, 0, 100);
	}
	
	@Override
	public void onDestroy() {
		try {
			// Stops the timer thread, so no further ticks are posted after the activity is
			// destroyed.
			timer.cancel();
		} catch(Exception e) {
			
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// apply transition effect
			overridePendingTransition(0, 0);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		// apply theme
		applyTheme();
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// start service
			serviceIntent = new Intent(this, MainService.class);
			// From API 26 a background app cannot use startService, so startForegroundService is
			// used and the service must then move to the foreground. Starting the service as well
			// as binding keeps it alive after onStop unbinds.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(serviceIntent);
            } else {
               startService(serviceIntent);
            }
			// bind service
			if(!serviceBound) {
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void onStop() {
		try {
			// unbindService does not call onServiceDisconnected, so the flag is cleared here.
			// Clearing it first also stops ticks already queued from calling into the service.
			serviceBound = false;
			unbindService(serviceConnection);
		} catch(Exception e) {
			
		}
		super.onStop();
	}
	
	/**
	 * Opens Playlists2 for the tapped row, passing its id as the long extra "playlistid".
	 */
	public void playlistclicked(View view) {
		try {
			long playlistId = ((PlaylistHolder)view.getTag()).playlistId;
			// launch playlist activity
			intent = new Intent(getApplicationContext(), Playlists2.class);
			try {
				// add flag
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch(Exception e) {
				
			}
			// pass playlist id
			intent.putExtra("playlistid", playlistId);
			startActivity(intent);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Asks the service to reload songs, albums and artists while bound, then rebuilds the playlist
	 * list in either case.
	 */
	public void refreshClicked(View view) {
		try {
			if(serviceBound) {
				service.reloadSongs();
				service.reloadAlbums();
				service.reloadArtists();
			}
			refreshPlaylists();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Opens SearchActivity, reusing an existing instance in the task and skipping the transition
	 * animation.
	 */
	public void searchClicked(View view) {
		try {
			// open search activity
			intent = new Intent(getApplicationContext(), SearchActivity.class);
			// bring to front without animation
        	try {
        		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	} catch(Exception e) {
            	
            }
			startActivity(intent);
		} catch(Exception e) {
			
		}
	}

}
