/*
 * Shows the user's favorite songs and controls playback through a bound MainService. onStart
 * starts and binds the service, and once connected, refreshList pulls every song and the favorite
 * IDs from it. It builds and sorts the favorites list, then stores the IDs in songIds, which
 * become the service queue whenever playback starts from this screen. Row taps and popup menus
 * pass song IDs to helpers that play, queue, share, delete, add to playlists, show details or set
 * a ringtone. A timer polls the service every 100 ms and, on the main thread, syncs the bottom
 * bar's play/pause icon, title, artist and album art; onStop unbinds and onDestroy cancels the
 * timer.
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
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

public class Favorites extends AppCompatActivity {

	/**
	 * Set true after the connection callback and cleared in onStop or on disconnect; callers check
	 * it because the service field can still hold a reference after unbinding.
	 */
	boolean serviceBound = false;
	/**
	 * Local copy of the service's playback state: the play/pause button flips it at once, and the
	 * polling task resets it whenever it differs from service.isPlaying().
	 */
	boolean isPlaying = false;
	/**
	 * Copied from the service when the polled track changes; while true, choosing the current song
	 * calls service.playSong again instead of just resuming.
	 */
	boolean isStreaming = false;
	MainService service;
	Intent serviceIntent;
	ArrayList<Song> allSongs;
	/**
	 * Songs from allSongs whose IDs are in the service's favorite list, in that list's order, then
	 * re-sorted by refreshList; this list backs the adapter.
	 */
	ArrayList<Song> favoriteSongs;
	ArrayList<Long> playlistIds;
	/**
	 * Scroll state captured before refreshList replaces the adapter and restored afterwards, so a
	 * refresh keeps the user's place.
	 */
	Parcelable listState = null;
	/**
	 * IDs of favoriteSongs in displayed order, handed to the service as the play queue; filled by
	 * refreshList, so it is null before the first refresh.
	 */
	long[] songIds;
	LinearLayout rootLayout;
	ImageView backImage;
	LinearLayout headerLayout;
	LinearLayout bottomLayout;
	Intent intent;
	Bitmap albumBitmap;
	ListView listView;
	TextView headerText;
	/**
	 * Built-in backgrounds, indexed by the "theme" preference value 0 to 2 in applyTheme.
	 */
	int[] wallpaperIds = { R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3 };
	FavoritesAdapter adapter;
	SharedPreferences themePrefs;
	SharedPreferences settingsPrefs;
	SharedPreferences.Editor prefsEditor;	
	int themeIndex = 0;
	ImageView prevButton;
	ImageView playPauseButton;
	ImageView nextButton;
	/**
	 * Starts at -1 so that the first poll normally sees a different ID and fills the bottom bar.
	 */
	long currentSongId = -1;
	ImageView albumArtView;
	ImageView dotsButton;
	TextView songNameView;
	TextView artistNameView;
	/**
	 * Starts at the same marker URI the polling task compares against; together with currentSongId
	 * it detects track changes even when the ID stays the same but the URI differs.
	 */
	Uri currentUri;
	Timer timer;
	Handler handler;
	TimerTask updateTask;
	boolean artPending = false;
	LayoutInflater inflater;
	ViewPager viewPager;
	FavoritesPagerAdapter pagerAdapter;	
	int unusedIndex = 0;
	boolean keepScreenOn = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
	// If the cast fails, service keeps its old value; refreshList still runs, because it reads
	// service directly rather than checking serviceBound.
	try {
	MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
	service = localBinder.getService();
	}
	catch (Exception e) { }
	refreshList();
	serviceBound = true;
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
	// Android calls this only when the service's process dies, not after unbindService, which is
	// why onStop clears the flag itself.
	serviceBound = false;
	}
	};

	/**
	 * Asks for confirmation before deleting; on OK the service deletes the song and the list is
	 * rebuilt, and while unbound OK only closes the dialog.
	 */
	public void confirmDelete(final long songId) {

		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Favorites.this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.delete_song));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (serviceBound) {
						service.deleteSong(songId);
						refreshList();
					}
					dialog.cancel();
				}});
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			alertDialogBuilder.show();
		} catch (Exception e) { }
	}

	/**
	 * position is the menu item ID assigned in showPlaylistMenu, used as an index into
	 * service.getPlaylists() as it stands when the item is clicked.
	 */
	public void addToPlaylistAt(long songId, int position) {

		try {
			if (serviceBound)
				service.addToPlaylist(songId, ((Playlist) service.getPlaylists().get(position)).getId());
		} catch (Exception e) { }
	}

	/**
	 * Inflates a menu resource holding the create-playlist entry, then adds one item per playlist
	 * whose item ID is its index and whose order is index + 1. A click on the create-playlist
	 * entry opens createPlaylist, and any other item ID is treated as a playlist index.
	 */
	public void showPlaylistMenu(final long songId, View v) {

		try {
			final PopupMenu popupMenu = new PopupMenu(Favorites.this, v);
			getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
			try {
				if (serviceBound) {
					for (int i=0; i < service.getPlaylists().size(); i++) {
						popupMenu.getMenu().add(1, i, i+1, getResources().getString(R.string.add_to) + " " + ((Playlist) service.getPlaylists().get(i)).getName());
					}
				}
			} catch (Exception e) { }
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.makeplaylist)
							createPlaylist(songId);
						else
							addToPlaylistAt(songId, item.getItemId());
					} catch (Exception e) { }
					return false;
				}
			});
		} catch (Exception e) { }
	}

	/**
	 * Stores the chosen order in the service, so it persists there, then rebuilds the list;
	 * nothing happens while unbound.
	 */
	public void setSortOrder(String order) {

		try {
			if (serviceBound) {
				service.setFavoritesSortOrder(order);
				refreshList();
			}
		} catch (Exception e) { }
	}

	/**
	 * Supplies the pager's single page; the index does not change the result, which is the list
	 * view inflated in onCreate.
	 */
	public View getPageView(int pageIndex) {
		
		if (pageIndex == 0)
			return listView;
		return listView;
	}

	/**
	 * Finds the song in allSongs by ID and returns silently if it is absent, for example before
	 * the first refreshList. It then fills the details layout with tags, duration, file size and
	 * location, and audio-format values read through MediaExtractor, and shows it in a dialog.
	 */
	public void showDetails(long songId) {

		try {
			boolean match = false;
			Song theSong = null;
			for (int i=0; i < allSongs.size(); i++) {
				if (allSongs.get(i).getId() == songId) {
					theSong = allSongs.get(i);
					match = true;
					break;
				}
			}
			if (!match)
				return;
			LayoutInflater inflater = LayoutInflater.from(Favorites.this);
			LinearLayout root = (LinearLayout) inflater.inflate(R.layout.detailslayout, null);
			TextView tx1 = (TextView) root.findViewById(R.id.name);
			TextView tx2 = (TextView) root.findViewById(R.id.album);
			TextView tx3 = (TextView) root.findViewById(R.id.artist);
			TextView tx4 = (TextView) root.findViewById(R.id.dur);
			TextView tx5 = (TextView) root.findViewById(R.id.samplerate);
			TextView tx6 = (TextView) root.findViewById(R.id.chnls);
			TextView tx7 = (TextView) root.findViewById(R.id.bitrate);
			TextView tx8 = (TextView) root.findViewById(R.id.file);
			TextView tx9 = (TextView) root.findViewById(R.id.dir);
			TextView tx10 = (TextView) root.findViewById(R.id.size);
			String d = "0:00";
			String size = "0 MB";
			// Example: 185,000 ms gives 185 s, that is 3 minutes and 5 seconds; seconds below 10
			// get a leading zero, so the text is "3:05".
			long duration = theSong.getDuration() / 1000;
			long minutes = duration / 60;
			long seconds = duration % 60;
			if (seconds < 10)
				d = Long.toString(minutes) + ":0" + Long.toString(seconds);
			else
				d = Long.toString(minutes) + ":" + Long.toString(seconds);
			// size in MB, truncated to one decimal
			float b = (int)(new File(theSong.getPath()).length() / 104857) / 10.0f;
			// Example: a 5,242,880-byte file gives 5,242,880 / 104857 = 50 by integer division,
			// then 50 / 10.0 = 5.0, shown as "5.0 MB"; a missing file has length 0 and shows "0.0
			// MB".
			size = Float.toString(b) + " MB";
			tx1.setText(theSong.getTitle());
			tx2.setText(theSong.getAlbum());
			tx3.setText(theSong.getArtist());
			tx4.setText(d);
			File trackFile = new File(theSong.getPath());
			tx8.setText(trackFile.getName());
			tx9.setText(trackFile.getParent());
			tx10.setText(size);
			MediaExtractor mEx = new MediaExtractor();
			try {
				mEx.setDataSource(theSong.getPath());
			}
			catch (Exception e) { }
			// If setDataSource failed or the file has no track, getTrackFormat throws and mf stays
			// null, so both reads below throw and leave sample rate and channels at 0; only track
			// 0 is inspected.
			MediaFormat mf = null;
			try {
				mf = mEx.getTrackFormat(0);
			} catch (Exception e) { }
			mEx.release();
			int sampleRate = 0;
			try {
				sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			} catch (Exception e) { }
			int channels = 0;
			try {
				channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			} catch (Exception e) { }
			int bitRate = 0;
			try {
				// Example: 4,096,000 bytes over 256,000 ms gives (4,096,000 × 8 × 1000) / (256,000
				// × 1024) = 125 kbps; a zero duration throws on the division and the value stays
				// 0.
				bitRate = (int)((trackFile.length() * 8 * 1000) / (theSong.getDuration() * 1024));
			} catch (Exception e) { }
			tx5.setText(Integer.toString(sampleRate) + " Hz");
			tx7.setText(Integer.toString(bitRate) + " kbps");
			tx6.setText(Integer.toString(channels));
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Favorites.this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.details));
			alertDialogBuilder.setView(root);
			alertDialogBuilder.show();
		} catch (Exception e) { }
	}

	public void backClicked(View v) {

		try {
			finish();
		} catch (Exception e) { }
	}

	/**
	 * REORDER_TO_FRONT brings an existing PlayerActivity forward instead of stacking a new one,
	 * and NO_ANIMATION suppresses the transition.
	 */
	public void bottomClicked(View v) {

		try {
			intent = new Intent(getApplicationContext(), PlayerActivity.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch (Exception e) { }
			startActivity(intent);
		}
		catch (Exception e) { }
	}

	/**
	 * The service queue is replaced only when its name differs, so an active favorites queue kept
	 * current by refreshList is left as is. If the chosen song is already current and not a
	 * stream, it only resumes when paused; otherwise the service starts that song by ID.
	 */
	public void playSong(long songId) {

		try {
			if (serviceBound) {
				if (!service.getQueueName().equals(getString(R.string.favorites))) {
					service.setQueue(songIds);
					service.setQueueName(getString(R.string.favorites));
				}
				if (service.getCurrentSongId() == songId && !isStreaming) {
					if (!service.isPlaying()) 
						service.play();
				}
				else
					service.playSong(songId);
			}
		} catch (Exception e) { }
	}

	public void setAsRingtone(long songId) {

		try {
			// The song ID is appended to the MediaStore external audio URI, giving the content URI
			// the ringtone setting needs.
			Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			RingtoneManager.setActualDefaultRingtoneUri(Favorites.this, RingtoneManager.TYPE_RINGTONE, song);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			try {
				if (Build.VERSION.SDK_INT >= 23) {
					if(!android.provider.Settings.System.canWrite(Favorites.this)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
						Intent msIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						msIntent.setData(Uri.parse("package:renvania.musicplayer.pro"));
						startActivity(msIntent);
					}
				}
			}
			catch (Exception e1) { }
		}
	}

	public void shareSong(long songId) {

		try {
			Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("audio/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, song);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
		} catch (Exception e) { }
	}

	public void playNext(long songId) {

		try {
			if (serviceBound)
				service.playNext(songId);
		} catch (Exception e) { }
	}

	/**
	 * Row click handler with the same queue and resume logic as playSong; the song ID comes from
	 * the SongViewHolder stored as the tapped view's tag.
	 */
	public void favsongclicked(View v) {

		try {
			if (serviceBound) {
				if (!service.getQueueName().equals(getString(R.string.favorites))) {
					service.setQueue(songIds);
					service.setQueueName(getString(R.string.favorites));
				}
				if (service.getCurrentSongId() == ((SongViewHolder) v.getTag()).songId && !isStreaming) {
					if (!service.isPlaying()) 
						service.play();
				}
				else
					service.playSong(((SongViewHolder) v.getTag()).songId);
			}
		} catch (Exception e) { }
	}

	/**
	 * The service updates its favorite list, and the rebuild then also shortens the queue if
	 * favorites is playing.
	 */
	public void removeFavorite(final long songId) {

		try {
			if (serviceBound) {
				service.removeFavorite(songId);
				refreshList();
			}
		} catch (Exception e) { }
	}

	/**
	 * Passes MultiSelect the first visible position and the pixel offset of the top row so it can
	 * open at the same scroll position, plus the chosen song ID and "favorites" as the source.
	 * With an empty list getChildAt(0) returns null; the exception is caught and nothing opens.
	 */
	public void openMultiSelect(long songId) {

		try {
			int tmp1 = listView.getFirstVisiblePosition();
			int tmp2 = listView.getChildAt(0).getTop();
			intent = new Intent(getApplicationContext(), MultiSelect.class);
			try {
				intent.putExtra("tmp1", tmp1);
				intent.putExtra("tmp2", tmp2);
				intent.putExtra("tmp3", songId);
				intent.putExtra("intentextra", "favorites");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch (Exception e) { }
			startActivity(intent);
		}
		catch (Exception e) { }
	}

	/**
	 * The new playlist starts with just this one song; an empty name is ignored, and the dialog
	 * closes either way.
	 */
	public void createPlaylist(final long songId) {

		try {
			final ArrayList<Long> vals = new ArrayList<Long>();
			vals.add(songId);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Favorites.this);
			final EditText input = new EditText(Favorites.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			input.setLayoutParams(lp);
			alertDialogBuilder.setTitle(getResources().getString(R.string.create_playlist));
			alertDialogBuilder.setView(input);
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String name = input.getText().toString();
					if (serviceBound && !name.equals("")) {
						service.createPlaylist(vals, name);
						refreshList();
					}
					dialog.cancel();
				}});
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			alertDialogBuilder.show();
		} catch (Exception e) { }
	}

	/**
	 * Rebuilds everything shown from the service: it saves the scroll state, reloads all songs,
	 * builds and sorts the favorites, updates songIds and possibly the queue, installs a fresh
	 * adapter and restores the scroll state. Each stage has its own try, so a failure in one stage
	 * leaves that stage's fields unchanged while later stages still run.
	 */
	public void refreshList() {

		try {
			// Saved here because setting a new adapter below resets the list to its top.
			listState = listView.onSaveInstanceState();
		} catch (Exception e) { }

		try {
			allSongs = service.getAllSongs();
			// Case-insensitive title order by comparing upper-cased strings, so "apple" sorts
			// before "Banana".
			Collections.sort(allSongs, new Comparator() {
				int compareTitles(Song song1, Song song2) {
					return song1.getTitle().toUpperCase().compareTo(song2.getTitle().toUpperCase());
				}
				@Override
				public int compare(Object arg0, Object arg1) {
					return compareTitles((Song)arg0, (Song)arg1);
				}
			});
		} catch (Exception e) { }

		try {
			favoriteSongs = new ArrayList<Song>();
			// For each favorite ID, the first song in allSongs with that ID is appended, so the
			// list follows the service's favorite order. IDs with no matching song are dropped,
			// and a repeated ID would be appended again.
			playlistIds = service.getFavoriteIds();
			for (int i=0; i < playlistIds.size(); i++) {
				for (int j=0; j < allSongs.size(); j++) {
					if (playlistIds.get(i) == allSongs.get(j).getId()) {
						favoriteSongs.add(allSongs.get(j));
						break;
					}
				}
			}
			// "default", or any value not named below, matches no branch and keeps the favorite-ID
			// order; if reading fails the value stays blank and no branch matches.
			String sortOrder = "";
			try {
				sortOrder = service.getFavoritesSortOrder();
			} catch (Exception e) { }
			if (sortOrder.equals("name")) {
				Collections.sort(favoriteSongs, new Comparator() {
					int compareTitles(Song song1, Song song2) {
						return song1.getTitle().toUpperCase().compareTo(song2.getTitle().toUpperCase());
					}
					@Override
					public int compare(Object arg0, Object arg1) {
						return compareTitles((Song)arg0, (Song)arg1);
					}
				});
			}
			else if (sortOrder.equals("date")) {
				Collections.sort(favoriteSongs, new Comparator() {
					int compareDates(Song song1, Song song2) {
						// Newest first: with dates 100 and 200, compare(100-song, 200-song)
						// returns 200 − 100 = 100, which is positive, so the older song sorts
						// after.
						return (int)(song2.getDateAdded() - song1.getDateAdded());
					}
					@Override
					public int compare(Object arg0, Object arg1) {
						return compareDates((Song)arg0, (Song)arg1);
					}
				});
			}
			else if (sortOrder.equals("album")) {
				Collections.sort(favoriteSongs, new Comparator() {
					int compareAlbums(Song song1, Song song2) {
						return song1.getAlbum().toUpperCase().compareTo(song2.getAlbum().toUpperCase());
					}
					@Override
					public int compare(Object arg0, Object arg1) {
						return compareAlbums((Song)arg0, (Song)arg1);
					}
				});
			}
			else if (sortOrder.equals("artist")) {
				Collections.sort(favoriteSongs, new Comparator() {
					int compareArtists(Song song1, Song song2) {
						return song1.getArtist().toUpperCase().compareTo(song2.getArtist().toUpperCase());
					}
					@Override
					public int compare(Object arg0, Object arg1) {
						return compareArtists((Song)arg0, (Song)arg1);
					}
				});
			}
		} catch (Exception e) { }

		try {
			songIds = new long[favoriteSongs.size()];
			for (int i=0; i < favoriteSongs.size(); i++)
				songIds[i] = favoriteSongs.get(i).getId();
			// The queue is replaced only while the service is playing from favorites, so removals
			// and re-sorting change what plays next there, while any other queue stays untouched.
			if (service.getQueueName().equals(getString(R.string.favorites)))
				service.setQueue(songIds);
		} catch (Exception e) { }

		try {
			// A new adapter is built on every refresh; the restore at the end of this method puts
			// back the scroll position saved at its start.
			adapter = new FavoritesAdapter(Favorites.this, favoriteSongs);
			listView.setAdapter(adapter);
		} catch (Exception e) { }

		try {
			String songCount = Integer.toString(favoriteSongs.size());
			if (favoriteSongs.size() == 1)
				songCount += " " + getResources().getString(R.string.song);
			else
				songCount += " " + getResources().getString(R.string.songs);
			headerText.setText(getResources().getString(R.string.favorites));
		} catch (Exception e) { }

		try {
			listView.onRestoreInstanceState(listState);
		} catch (Exception e) { }
	}

	/**
	 * Radio children 0 to 4 are taken to be default, name, date, album and artist, in that order
	 * in the sortfav layout. The current order is checked before the listener is attached, so the
	 * preset does not call setSortOrder or close the dialog; a user choice stores the order,
	 * refreshes the list and closes the dialog.
	 */
	public void showSortDialog() {

		try {
			LayoutInflater inflater = LayoutInflater.from(Favorites.this);
			final RadioGroup rg = (RadioGroup) inflater.inflate(R.layout.sortfav, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Favorites.this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.sort_favorites));
			alertDialogBuilder.setView(rg);
			final AlertDialog dialog = alertDialogBuilder.show();
			String sortOrder = "";
			try {
				sortOrder = service.getFavoritesSortOrder();
			} catch (Exception e) { }
			try {
				if (sortOrder.equals("default")) {
					RadioButton rb = (RadioButton) rg.getChildAt(0);
					rb.setChecked(true);
				}
				else if (sortOrder.equals("name")) {
					RadioButton rb = (RadioButton) rg.getChildAt(1);
					rb.setChecked(true);
				}
				else if (sortOrder.equals("date")) {
					RadioButton rb = (RadioButton) rg.getChildAt(2);
					rb.setChecked(true);
				}
				else if (sortOrder.equals("album")) {
					RadioButton rb = (RadioButton) rg.getChildAt(3);
					rb.setChecked(true);
				}
				else if (sortOrder.equals("artist")) {
					RadioButton rb = (RadioButton) rg.getChildAt(4);
					rb.setChecked(true);
				}
			} catch (Exception e) { }
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup rg, int checkedId) {
					try {
						if (checkedId == R.id.defaultorder)
							setSortOrder("default");
						else if (checkedId == R.id.name)
							setSortOrder("name");
						else if (checkedId == R.id.date)
							setSortOrder("date");
						else if (checkedId == R.id.album)
							setSortOrder("album");
						else if (checkedId == R.id.artist)
							setSortOrder("artist");
						dialog.cancel();
					} catch (Exception e2) { }
				}
			});
		} catch (Exception e) { }
	}

	/**
	 * When a timer is running, shows the time left in whole minutes, for example 1,500,000 ms /
	 * 60,000 = 25. Yes clears it with 0 and opens the dialog for a new one; with no timer running
	 * it goes straight to that dialog.
	 */
	public void toggleSleepTimer() {

		try {
			if (serviceBound) {
				if (service.getSleepTimerRemaining() != 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Favorites.this);
					alertDialogBuilder.setTitle(getResources().getString(R.string.timer_already_set));
					alertDialogBuilder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining()/60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							service.setSleepTimer(0);
							showSleepTimerDialog();
							dialog.cancel();
						}});
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}});
					alertDialogBuilder.show();
				}
				else
					showSleepTimerDialog();
			}
		} catch (Exception e) { }
	}

	/**
	 * A theme value of 0 to 2 picks a built-in wallpaper. A value of -1 decodes a custom wallpaper
	 * file from external storage and keeps the current image if the file is missing; any other
	 * value falls back to the first wallpaper. Header and bottom bar get the same translucent
	 * color in all three cases.
	 */
	public void applyTheme() {

		try {
			themeIndex = themePrefs.getInt("theme", 0);
			if (themeIndex >= 0 && themeIndex < wallpaperIds.length) {
				backImage.setImageResource(wallpaperIds[themeIndex]);
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			}
			else if (themeIndex == -1) {
				String path = Environment.getExternalStorageDirectory().toString();
				File file = new File(path + "/.poweraudio/customwall.png");
				if (file.exists()) {
					Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
					Drawable drawable = new BitmapDrawable(bm);
					backImage.setImageDrawable(drawable);
				}
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			}
			else {
				backImage.setImageResource(wallpaperIds[0]);
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			}
		} catch (Exception e) { }
	}

	/**
	 * Exposes exactly one page, the list view from getPageView: instantiateItem attaches it to the
	 * pager, destroyItem detaches it, and isViewFromObject compares by identity because the view
	 * itself serves as the page key.
	 */
	public class FavoritesPagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			
			return 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			View v = viewAt(position);
			((ViewPager) container).addView(v, 0);
			return v;
		}

		public View viewAt(int position) {
			
			View v = getPageView(position);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			
			return view == ((View) object);
		}
	}
	
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * The list view is inflated without a parent before the pager adapter is set, because the
	 * adapter hands out that same view when the pager creates its page.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		try {
			// Same marker value the polling task checks for when choosing how to load album art.
			currentUri = Uri.parse("one://one");
		} catch (Exception e) { }
		rootLayout = (LinearLayout) findViewById(R.id.root);
		backImage = (ImageView) findViewById(R.id.back_img);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		inflater = LayoutInflater.from(Favorites.this);
		listView = (ListView) inflater.inflate(R.layout.listview, null);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setPageTransformer(true, new PagerAnimation());
		pagerAdapter = new FavoritesPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		try {
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			prefsEditor = settingsPrefs.edit();
			// The keep-screen-on preference comes from the "mysettings" file and is applied once
			// here as a window flag.
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		} catch (Exception e) { }

		try {
			if (keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) { }

		prevButton = (ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (serviceBound)
						service.previous();
				} catch (Exception e) { }
			}
		});

		// Flips the icon and flag before calling the service so the button responds at once; the
		// polling task corrects both within 100 ms if the service ends up in another state.
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						if (isPlaying) {
							isPlaying = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pause();
						}
						else {
							isPlaying = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							service.play();
						}
					}
				} catch (Exception e) { }
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						service.next();
					}
				} catch (Exception e) { }
			}
		});

		dotsButton = (ImageView) findViewById(R.id.dots);

		dotsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PopupMenu popupMenu = new PopupMenu(Favorites.this, v);
					getMenuInflater().inflate(R.menu.popupmenu9, popupMenu.getMenu());
					popupMenu.show();
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.sortfav) 
									showSortDialog();
								else if (item.getItemId() == R.id.sleeptimer)
									toggleSleepTimer();
								else if (item.getItemId() == R.id.equalizer) {
									// Equalizer type 2 selects the system audio-effect panel. The
									// resolveActivity check avoids ActivityNotFoundException on
									// devices without one and shows a toast instead; other types
									// open the in-app Equalizer.
									if (service.getEqualizerType() == 2) {
										intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
										try {
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										} catch (Exception e) { }
										if (intent.resolveActivity(getPackageManager()) != null)
											startActivity(intent);
										else {
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
											return false;
										}
									}
									else {
										intent = new Intent(getApplicationContext(), Equalizer.class);
										try {
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										} catch (Exception e) { }
										startActivity(intent);
									}												
								}
								else if (item.getItemId() == R.id.settings) {
									intent = new Intent(getApplicationContext(), Settings.class);
									try {
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									} catch (Exception e) { }
									startActivity(intent);									
								}
								else if (item.getItemId() == R.id.search) {
									intent = new Intent(getApplicationContext(), SearchActivity.class);
									try {
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									} catch (Exception e) { }
									startActivity(intent);									
								}
							}
							catch (Exception e) { }
							return false;
						}
					});
				} catch (Exception e) { }
			}
		});

		headerText = (TextView) findViewById(R.id.headertxt);
		albumArtView = (ImageView) findViewById(R.id.albumart);
		songNameView = (TextView) findViewById(R.id.songname);
		artistNameView = (TextView) findViewById(R.id.artistname);

		try {
			songNameView.setSelected(true);
			artistNameView.setSelected(true);
		} catch (Exception e) { }

		// A long press opens multi-select with the pressed row's song ID, read from its
		// SongViewHolder tag.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
				try {
					openMultiSelect(((SongViewHolder) v.getTag()).songId);
				} catch (Exception e) { }						
				return false;
			}
		});

        // The Timer runs on its own thread, so each tick posts its work to this Handler, which is
        // created on the main thread, because views may only be changed there.
        timer = new Timer();
        handler = new Handler();
        updateTask = new TimerTask() {
        @Override
        public void run() {
        handler.post(new Runnable() {
        public void run() {
        if (serviceBound) {
        	try {
 	            if (isPlaying != service.isPlaying()) {
 	            	isPlaying = service.isPlaying();
 	            	if (isPlaying)
 	            		playPauseButton.setImageResource(R.drawable.pauseselector);
 	            	else
 	            		playPauseButton.setImageResource(R.drawable.playselector);
 				}
 			}
            catch (Exception e) { }
            try {
            	// A track counts as changed when either the song ID or the URI string differs from
            	// the last values seen, and the bottom bar is refreshed only then.
            	if (currentSongId != service.getCurrentSongId() || !(currentUri.toString().equals(service.getCurrentUri().toString()))) {
             		artPending = false;
            		currentSongId = service.getCurrentSongId();
            		currentUri = service.getCurrentUri();
            		isStreaming = service.isStreaming();
            		songNameView.setText(service.getSongTitle());
            		artistNameView.setText(service.getArtistName());
        			// A URI other than the marker picks its art source by scheme: a content URI
        			// uses the service's external album ID, a file URI uses the picture embedded
        			// in the file, and any other scheme gets the default art.
        			if (!currentUri.toString().equals("one://one")) {
            			if (currentUri.getScheme().equals("content")) {
     						Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
     						Uri albumUri = ContentUris.withAppendedId(artworkUri, service.getExternalAlbumId());
     						ContentResolver contentResolver = getContentResolver();
     						BitmapFactory.Options options = new BitmapFactory.Options();
     						// inSampleSize 2 decodes at half the width and half the height, so a
     						// quarter of the pixels, which keeps the bottom-bar thumbnail small in
     						// memory.
     						options.inSampleSize = 2;
     						try {
     							InputStream inputStream = contentResolver.openInputStream(albumUri);
     							albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
     							inputStream.close();
     						}
     						catch (Exception ex) { albumBitmap = null; }
     						if (albumBitmap != null)
     							albumArtView.setImageDrawable(ArtUtils.toDrawable(albumBitmap, getApplicationContext() ));
     						else
     							albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
            			}
            			else if (currentUri.getScheme().equals("file")) {
    						BitmapFactory.Options options = new BitmapFactory.Options();
    						options.inSampleSize = 2;
	                    	MediaMetadataRetriever retr = new MediaMetadataRetriever();
	                    	try {
	                    		retr.setDataSource(currentUri.getPath());
	                    	}
	                    	catch (Exception e) { }
	                    	// getEmbeddedPicture returns null for files without a picture;
	                    	// artBytes.length then throws, the catch sets null and the default art
	                    	// is shown. The finally block releases the retriever even if reading
	                    	// throws.
	                    	byte[] artBytes;
	                    	try {
	                    		artBytes =  retr.getEmbeddedPicture();
	                    	}
	                    	finally {
	                    		retr.release();
	                    	}
	                    	try {
	                    		albumBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
	                    	}
	                    	catch (Exception e) { albumBitmap = null; }
	                    	if (albumBitmap != null)
	                    		albumArtView.setImageDrawable(ArtUtils.toDrawable(albumBitmap, getApplicationContext()));
	                    	else
	                    		albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
            			}
            			else
                    		albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
        			}
        			else {
 						// While the service still reports the marker URI, the art is looked up by
 						// the service's MediaStore album ID.
 						Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
 						Uri albumUri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
 						ContentResolver contentResolver = getContentResolver();
 						BitmapFactory.Options options = new BitmapFactory.Options();
 						options.inSampleSize = 2;
 						try {
 							InputStream inputStream = contentResolver.openInputStream(albumUri);
 							albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
 							inputStream.close();
 						}
 						catch (Exception ex) { albumBitmap = null; }
 						if (albumBitmap != null)
 							albumArtView.setImageDrawable(ArtUtils.toDrawable(albumBitmap, getApplicationContext() ));
 						else
 							albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
        			}
        		}
            }
            catch (Exception e) { }
        }
        }
        });
        }};
        // First run immediately, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 0, 100);
	}

	/**
	 * Cancelling stops further ticks, so no posted update touches the views of a destroyed
	 * activity.
	 */
	public void onDestroy() {

        try {
        	timer.cancel();
        } catch (Exception e) { }
		super.onDestroy();
	}

	/**
	 * Zero transition resources suppress the animation when leaving this screen.
	 */
	public void onPause() {

		super.onPause();
		try {
			overridePendingTransition(0, 0);
		} catch (Exception e) { }
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The theme is reapplied on every resume, so a wallpaper changed in Settings shows when the
	 * user returns.
	 */
	public void onResume() {

		applyTheme();
		super.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * The service is started before binding so it keeps running after onStop unbinds. On API 26
	 * and later, startForegroundService is needed to start a service from the app. The bind is
	 * skipped if a connection is still marked active.
	 */
	public void onStart() {

		super.onStart();
		try {
			serviceIntent = new Intent(this, MainService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(serviceIntent);
			}
			else {
				startService(serviceIntent);
			}
			if (!serviceBound)
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e) { }
	}

	/**
	 * Unbinds and clears the flag here because no disconnect callback follows a normal unbind;
	 * later clicks then skip service calls until onStart binds again.
	 */
	public void onStop () {

		try {
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (Exception e) { }
		super.onStop();
	}

	/**
	 * v is the menu button inside a row, so the song ID is read from the SongViewHolder tag on its
	 * parent view; each menu choice then passes that ID to the matching helper.
	 */
	public void openMenu(View v) {

        try {
            PopupMenu popupMenu = new PopupMenu(Favorites.this, v);
            getMenuInflater().inflate(R.menu.popupmenu2, popupMenu.getMenu());
            popupMenu.show();
            final long songId = ((SongViewHolder) ((View) v.getParent()).getTag()).songId;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                	try {
	                	if (item.getItemId() == R.id.play) 
	                		playSong(songId);
	                	else if (item.getItemId() == R.id.playnext)
	                		playNext(songId);
	                	else if (item.getItemId() == R.id.addtoqueue) {
	                		if (serviceBound) 
	                			service.addToQueue(songId);
	                	}
	                	else if (item.getItemId() == R.id.removefav)
	                		removeFavorite(songId);
	                	else if (item.getItemId() == R.id.addtoplaylist)
	                		showPlaylistMenu(songId, v);
	                	else if (item.getItemId() == R.id.setring)
	                		setAsRingtone(songId);
	                	else if (item.getItemId() == R.id.share)
	                		shareSong(songId);
	            		else if (item.getItemId() == R.id.details)
	                		showDetails(songId);
	                	else if (item.getItemId() == R.id.delete)
	                		confirmDelete(songId);
                	} catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
	}

	/**
	 * Opens multi-select with 0 as the song ID, from the toolbar rather than from a long press.
	 */
	public void multiClicked(View v) {

		openMultiSelect(0);
	}

	/**
	 * Asks the service to rescan songs, playlists and favorites before rebuilding the list from
	 * its fresh data.
	 */
	public void refreshClicked(View v) {

		try {
			if (serviceBound) {
				service.reloadSongs();
				service.reloadPlaylists();
				service.reloadFavorites();
			}
			refreshList();
		}
		catch (Exception e) { }
	}

	public void searchClicked(View v) {

		try {
			intent = new Intent(getApplicationContext(), SearchActivity.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch (Exception e) { }
			startActivity(intent);
		}
		catch (Exception e) { }
	}

	/**
	 * Reads a whole number of minutes between 1 and 600; for example 30 becomes 1 × 60 × 1000 × 30
	 * = 1,800,000 ms. An out-of-range number shows a toast, non-numeric input fails parsing and
	 * leaves the value at 0 with no message, and the dialog closes in every case.
	 */
	public void showSleepTimerDialog() {

		try {
			final EditText input = new EditText(Favorites.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			input.setLayoutParams(lp);
			try {
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			} catch (Exception e) { }
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Favorites.this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.sleep_timer_2));
			alertDialogBuilder.setView(input);
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					long proceed = 0;
					try {
						proceed = Long.parseLong(input.getText().toString());
						if (proceed < 1 || proceed > 600)
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
					} catch (Exception e) { }
					if (proceed > 0 && proceed <= 600 && serviceBound) {
						service.setSleepTimer(1 * 60 * 1000 * proceed);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " +Long.toString(proceed) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}});
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			alertDialogBuilder.show();
		} catch (Exception e) { }
	}

}
