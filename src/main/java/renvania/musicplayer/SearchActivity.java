/*
 * Searches the music library held by a bound playback service and shows the hits on four pager
 * pages: songs, albums, artists and genres. When the service connects, loadLibrary copies and
 * sorts its songs, groups them into albums and artists, and then calls updateSearchResults. Query
 * edits only store the text and set searchPending, and a 300 ms timer runs the search on the main
 * thread when that flag is set. A second timer polls the service every 100 ms to keep the
 * play/pause icon, song name, artist and album art in step. Song menu actions go to the service or
 * to system intents, and service calls triggered by taps check serviceBound first.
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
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

public class SearchActivity extends android.support.v7.app.c
{

	/**
	 * Calls the service only while bound. Any exception from the call is swallowed, so a failed
	 * add shows nothing to the user.
	 */
	public void addToFavorites(long songId)
	{
		try
		{
			if (serviceBound == true)
			{
				mainService.addToFavorites(songId);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * playlistNumber is a position in the service's current playlist list, not a playlist id. The
	 * id is looked up here, so an index past the end throws and is ignored.
	 */
	public void addToPlaylist(long songId, int playlistNumber)
	{
		try
		{
			if(serviceBound==true)
			{
				mainService.addToPlaylist(songId,((Playlist) mainService.getPlaylists().get(playlistNumber)).getId());
			}
		}
		catch(Exception e){ }
	}

	public void showPlaylistMenu(final long songId, View v)
	{
		try
		{
			PopupMenu p = new PopupMenu(SearchActivity.this, v);
			getMenuInflater().inflate(R.menu.popupmenu7, p.getMenu());

			/////// Add Menu Items
			try
			{
				if(serviceBound==true)
				{
					// Each playlist gets group 1, an item id equal to its index i, and order i+1.
					// This lets the click handler pass the item id straight to addToPlaylist as
					// the index.
					for(int i=0; i<mainService.getPlaylists().size();i++)
					{
						p.getMenu().add(1,i,i+1,getResources().getString(R.string.add_to)+" "+((Playlist) mainService.getPlaylists().get(i)).getName());
					}
				}
			}
			catch(Exception e){ }

			p.show();
			p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
						// The create entry prompts for a name and starts a new playlist holding
						// just this song. Any other item id is treated as a playlist index.
						if(item.getItemId()==R.id.makeplaylist)
						{
							showCreatePlaylistDialog(songId);
						}
						else
						{
							addToPlaylist(songId, item.getItemId());
						}
					}
					catch(Exception e){ }
					return false;
				}
			});
		}
		catch(Exception e){ }
	}

	/**
	 * Playback always uses the full title-sorted library in songIds as the service's list, not
	 * only the songs that matched the query.
	 */
	public void playFromList(long id, String s)
	{
		try
		{
			if (serviceBound == true)
			{

				// The service's list is replaced only when another list is active, so tapping
				// again within the songs list keeps the service's current list.
				if (!mainService.getListName().equals(SearchActivity.this.getString(R.string.songs)))
				{
					mainService.setListSongs(songIds);
					mainService.setListName(SearchActivity.this.getString(R.string.songs));
				}

				// Tapping the song that is already current, when it was not started from the
				// queue, resumes it if paused and does nothing if it is playing. It does not call
				// playSong again.
				if (mainService.getCurrentSongId() == id && isCurrentQueue == false)
				{
					if (mainService.isPlaying() == false)
					{
						mainService.play();
					}
				}
				else
				{
					mainService.playSong(id);
				}

			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rebuilds the four match lists from the loaded library for s, swaps fresh adapters into the
	 * result views and restores their scroll states. It runs on the main thread, from the search
	 * timer and at the end of loadLibrary.
	 */
	public void updateSearchResults(String s)
	{
//// Remove Starting Spaces From Query
		try
		{
			// Only plain spaces are trimmed here; tabs and separators stay in the query. For
			// example, '  love ' becomes 'love'.
			while (s.length() > 0)
			{
				if (s.charAt(0) == ' ')
				{
					s = s.substring(1);
				}
				else
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
		}

//// Remove Ending Spaces From Query
		try
		{
			while (s.length() > 0)
			{
				if (s.charAt(s.length() - 1) == ' ')
				{
					s = s.substring(0, s.length() - 1);
				}
				else
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
		}

		// The query is lowercased but never passed through normalizeText. It is therefore compared
		// against both the raw lowercased name and the normalized name.
		query = s.toLowerCase();


/////// Save List and Grid State
		try
		{
			// Scroll positions are captured before the adapters are replaced, so each view can be
			// put back where it was once its new adapter is set.
			songListState = songResultsList.onSaveInstanceState();
			albumGridState = albumResultsGrid.onSaveInstanceState();
			artistListState = artistResultsList.onSaveInstanceState();
			genreListState = genreResultsList.onSaveInstanceState();
		}
		catch (Exception e)
		{
		}

///// Reset Query Results
		matchedSongs = new ArrayList<Song>();
		matchedAlbums = new ArrayList<Album>();
		matchedArtists = new ArrayList<Artist>();
		matchedGenres = new ArrayList<Genre>();


		// Queries of 0 or 1 characters after trimming are not searched. For example, 'a' shows
		// nothing while 'ab' does.
		if(!query.equals("") && query.length()>=2)
		{
			try
			{

////// Filter NAME
				for (int i = 0; i < songs.size(); i++)
				{
					// A song matches on title if the lowercased title, or its normalizeText form,
					// contains the query. For example, 'Rock_And-Roll' normalizes to 'rock and
					// roll' and so matches the query 'rock and'.
					if (songs.get(i).getTitle().toLowerCase().contains(query) || normalizeText(songs.get(i).getTitle()).contains(query))
					{
						matchedSongs.add(songs.get(i));
					}
				}

////// Filter ALBUM
				for (int i = 0; i < songs.size(); i++)
				{
					// The album and artist passes append after the title hits, so title matches
					// lead the list. The inner scan by id stops a song that matches on several
					// fields from appearing twice.
					if (songs.get(i).getAlbum().toLowerCase().contains(query) || normalizeText(songs.get(i).getAlbum()).contains(query))
					{
						boolean alreadyMatched = false;
						for (int j = 0; j < matchedSongs.size(); j++)
						{
							if (matchedSongs.get(j).getId() == songs.get(i).getId())
							{
								alreadyMatched = true;
								break;
							}
						}
						if (alreadyMatched == false)
						{
							matchedSongs.add(songs.get(i));
						}
					}
				}


////// Filter ARTIST
				for (int i = 0; i < songs.size(); i++)
				{
					if (songs.get(i).getArtist().toLowerCase().contains(query) || normalizeText(songs.get(i).getArtist()).contains(query))
					{
						boolean alreadyMatched = false;
						for (int j = 0; j < matchedSongs.size(); j++)
						{
							if (matchedSongs.get(j).getId() == songs.get(i).getId())
							{
								alreadyMatched = true;
								break;
							}
						}
						if (alreadyMatched == false)
						{
							matchedSongs.add(songs.get(i));
						}
					}
				}


////// Filter ALBUMS
				for (int i = 0; i < albums.size(); i++)
				{
					// Albums match on their own name first, then on artist, with the same id check
					// to avoid duplicates.
					if (albums.get(i).getName().toLowerCase().contains(query) || normalizeText(albums.get(i).getName()).contains(query))
					{
						matchedAlbums.add(albums.get(i));
					}
				}

////// Filter ALBUMS by Artist
				for (int i = 0; i < albums.size(); i++)
				{
					if (albums.get(i).getArtist().toLowerCase().contains(query) || normalizeText(albums.get(i).getArtist()).contains(query))
					{
						boolean alreadyMatched = false;
						for (int j = 0; j < matchedAlbums.size(); j++)
						{
							if (matchedAlbums.get(j).getId() == albums.get(i).getId())
							{
								alreadyMatched = true;
								break;
							}
						}
						if (alreadyMatched == false)
						{
							matchedAlbums.add(albums.get(i));
						}
					}
				}


////// Filter ARTISTS
				for (int i = 0; i < artists.size(); i++)
				{
					// Artists and genres each get a single pass, so no duplicate check is needed.
					if (artists.get(i).getName().toLowerCase().contains(query) || normalizeText(artists.get(i).getName()).contains(query))
					{
						matchedArtists.add(artists.get(i));
					}
				}

////// Filter GENRES
				for (int i = 0; i < genres.size(); i++)
				{
					if (genres.get(i).getName().toLowerCase().contains(query) || normalizeText(genres.get(i).getName()).contains(query))
					{
						matchedGenres.add(genres.get(i));
					}
				}

			}
			catch (Exception e)
			{
			}

		}

/////// Select Genre Page if Song Not Found, But Genre Is
		try
		{
			// With no song hits but some genre hits, the pager jumps to the genre page (index 3).
			// A later query with no genre hits moves it from that page back to songs.
			if(matchedSongs.size()==0 && matchedGenres.size()>0)
			{
				pager.setCurrentItem(3);
			}

			if(matchedGenres.size()==0 && pager.getCurrentItem()==3)
			{
				pager.setCurrentItem(0);
			}
		}
		catch(Exception e){ }

/////// Update Adapters
		try
		{
			// New adapter objects are built each time rather than updating the old ones. This is
			// why the scroll states are saved before this block and restored after it.
			songAdapter = new SongAdapter2(SearchActivity.this, matchedSongs);
			albumAdapter = new AlbumAdapter(SearchActivity.this, matchedAlbums);
			artistAdapter = new ArtistAdapter(SearchActivity.this, matchedArtists);
			genreAdapter = new GenreAdapter(SearchActivity.this, matchedGenres);
			songResultsList.setAdapter(songAdapter);
			albumResultsGrid.setAdapter(albumAdapter);
			artistResultsList.setAdapter(artistAdapter);
			genreResultsList.setAdapter(genreAdapter);
		}
		catch (Exception e)
		{
		}


		try
		{
			if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 1 && pager.getCurrentItem() != 2)
			{
				pager.getCurrentItem();
			}
		}
		catch(Exception e){ }

/////// Restore List and Grid State
		try
		{
			// Puts the positions captured earlier back onto the views, which now hold their new
			// adapters.
			songResultsList.onRestoreInstanceState(songListState);
			genreResultsList.onRestoreInstanceState(genreListState);
			albumResultsGrid.onRestoreInstanceState(albumGridState);
			artistResultsList.onRestoreInstanceState(artistListState);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the album id from the tapped view's AlbumTag and opens AlbumSongs with it under the
	 * 'albumid' extra. A view without that tag throws, and nothing opens.
	 */
	public void albumclicked(View v)
	{
		try
		{
			long albumId = ((AlbumTag) v.getTag()).albumId;
			activityIntent = new Intent(SearchActivity.this.getApplicationContext(), AlbumSongs.class);
			try
			{
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch (Exception e)
			{
			}
			activityIntent.putExtra("albumid", albumId);
			startActivity(activityIntent);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Opens Albums with 'intentextra' set to 'artist' and the artist name taken from the tapped
	 * view's SongViewHolder tag.
	 */
	public void artistclicked(View w)
	{
		try
		{
			String g = ((SongViewHolder) w.getTag()).artist;
			activityIntent = new Intent(SearchActivity.this.getApplicationContext(), Albums.class);
			try
			{
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch (Exception e)
			{
			}
			activityIntent.putExtra("intentextra", "artist");
			activityIntent.putExtra("artist", g);
			startActivity(activityIntent);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Produces a loose form of a name for matching. It lowercases, trims '-', '_', '.' and spaces
	 * from both ends, turns inner separators into spaces, collapses runs of spaces, and turns an
	 * apostrophe after 'in' into 'g'. For example, '--Rockin'_In.The-Night--' becomes 'rocking in
	 * the night'.
	 */
	public String normalizeText(String s)
	{

/////// Lowercase
		try
		{
			s = s.toLowerCase();
		}
		catch (Exception e)
		{
		}

/////// Remove Starting Spaces and Separators
		try
		{
			// Each pass drops one character and stops at the first character that is not a space
			// or separator. A name made only of separators, such as '--', becomes empty.
			while (s.length() > 0)
			{
				if (s.charAt(0) == ' ' || s.charAt(0)=='-' || s.charAt(0)=='_' || s.charAt(0)=='.')
				{
					s = s.substring(1);
				}
				else
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
		}

/////// Remove Ending Spaces and Separators
		try
		{
			while (s.length() > 0)
			{
				if (s.charAt(s.length() - 1) == ' ' || s.charAt(s.length() - 1) == '-' || s.charAt(s.length() - 1) == '_' || s.charAt(s.length() - 1)=='.')
				{
					s = s.substring(0, s.length() - 1);
				}
				else
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
		}

/////// Replace Separators with Spaces
		try
		{
			// Replacing one character with one space keeps the length the same, so the index stays
			// valid while scanning.
			for (int i = 0; i < s.length(); i++)
			{
				if (s.charAt(i) == '-' || s.charAt(i)=='_' || s.charAt(i)=='.')
				{
					s = s.substring(0, i) + (new String(" ")) + s.substring(i + 1);
				}
			}
		}
		catch (Exception e)
		{
		}

/////// Remove Double Spaces
		try
		{
			// The loop starts at 1 so that i-1 exists. After deleting the first of two spaces, i
			// steps back so a third space is also compared. For example, 'a   b' becomes 'a b'.
			for (int i = 1; i < s.length(); i++)
			{
				if (s.charAt(i) == ' ')
				{
					if (s.charAt(i - 1) == ' ')
					{
						s = s.substring(0, i - 1) + s.substring(i);
						i--;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

/////// Replace in' Endings with ing
		try
		{
			// The loop starts at 2 so that i-2 exists. Only the apostrophe itself is replaced,
			// anywhere in the text, so "goin' home" becomes 'going home'.
			for (int i = 2; i < s.length(); i++)
			{
				if (s.charAt(i) == '\'')
				{
					if (s.charAt(i - 1) == 'n')
					{
						if (s.charAt(i - 2) == 'i')
						{
							s = s.substring(0, i) + (new String("g")) + s.substring(i + 1);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}


		return s;

	}

	/**
	 * Asks before deleting. The listener on the ok label deletes through the service only while
	 * bound, and both listeners close the prompt with cancel.
	 */
	public void confirmDelete(final long id)
	{
		try
		{
			android.support.v7.app.b.a bu = new android.support.v7.app.b.a(SearchActivity.this);
			bu.a(getResources().getString(R.string.delete_song));
			bu.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (serviceBound == true)
					{
						mainService.deleteSong(id);
						// Reloading rebuilds songs, albums, artists and genres and runs the
						// current query again, so the deleted song leaves the results.
						loadLibrary();
					}
					dialog.cancel();
				}
			});
			bu.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			bu.c();
		}
		catch (Exception e)
		{
		}
	}

	public void backClicked(View v)
	{
		finish();
	}

	/**
	 * REORDER_TO_FRONT brings an existing PlayerActivity forward instead of stacking another copy.
	 * NO_ANIMATION matches the zero transition set in onPause.
	 */
	public void bottomClicked(View v)
	{
		try
		{
			activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);

			try
			{
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch (Exception e)
			{
			}
			startActivity(activityIntent);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Looks the song up in the loaded library and returns quietly if the id is absent. It then
	 * fills a details layout from the song's metadata, the file on disk and the first track's
	 * format.
	 */
	public void showDetails(long songId)
	{
		try
		{
			boolean idFound = false;
			Song s = null;
			for (int i = 0; i < songs.size(); i++)
			{
				if (songs.get(i).getId() == songId)
				{
					idFound = true;
					s = songs.get(i);
					break;
				}
			}
			if (idFound == false)
			{
				return;
			}


			LinearLayout mainlayout = (LinearLayout) LayoutInflater.from(SearchActivity.this).inflate(R.layout.detailslayout, null);
			TextView name = (TextView) mainlayout.findViewById(R.id.name);
			TextView album = (TextView) mainlayout.findViewById(R.id.album);
			TextView artist = (TextView) mainlayout.findViewById(R.id.artist);
			TextView dur = (TextView) mainlayout.findViewById(R.id.dur);
			TextView samplerate = (TextView) mainlayout.findViewById(R.id.samplerate);
			TextView chnls = (TextView) mainlayout.findViewById(R.id.chnls);
			TextView bitrate = (TextView) mainlayout.findViewById(R.id.bitrate);
			TextView partfile = (TextView) mainlayout.findViewById(R.id.file);
			TextView dir = (TextView) mainlayout.findViewById(R.id.dir);
			TextView size = (TextView) mainlayout.findViewById(R.id.size);


////// Duration
			long d = s.getDuration() / 1000L;
			long min = d / 60;
			long sec = d % 60;
			String duration;
			if (sec < 10)
			{
				duration = Long.toString(min) + ":" + "0" + Long.toString(sec);
			}
			else
			{
				duration = Long.toString(min) + ":" + Long.toString(sec);
			}


			name.setText(s.getTitle());
			album.setText(s.getAlbum());
			artist.setText(s.getArtist());
			dur.setText(duration);


//// Get File Info
			File file1 = new File(s.getPath());
			long fsz = file1.length();
			// Rounds down to tenths of a MB using an integer divisor of 104857 bytes. For example,
			// 5,000,000 bytes gives 47, which shows as 4.7 MB.
			int fszc = (int) (fsz / (1024 * 1024 / 10));
			float fsizemb = (float) fszc / 10;
			String fsize = Float.toString(fsizemb) + " MB";


/////// File Info
			partfile.setText(file1.getName());
			dir.setText(file1.getParent());
			size.setText(fsize);


			// Only the first track's format is read. If the file cannot be opened, mediaFormat
			// stays null, the getInteger calls below throw, and sample rate and channels stay 0.
			MediaExtractor mediaExtractor = new MediaExtractor();
			MediaFormat mediaFormat = null;
			try
			{
				mediaExtractor.setDataSource(s.getPath());
				mediaFormat = mediaExtractor.getTrackFormat(0);
			}
			catch (Exception e)
			{
			}
			mediaExtractor.release();
			int bitrt = 0, ch = 0, sr = 0;
			try
			{
				sr = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			}
			catch (Exception e)
			{
			}
			try
			{
				ch = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			}
			catch (Exception e)
			{
			}


			try
			{
				// Bitrate is averaged from size and duration: bytes*8 over ms/1000 gives bits per
				// second, then dividing by 1024 gives kbps. For example, 4,800,000 bytes over
				// 300,000 ms gives 38,400,000,000 / 307,200,000 = 125 kbps. A zero duration throws
				// and leaves 0.
				bitrt = (int) ((fsz * 8000) / (s.getDuration() * 1024L));
			}
			catch (Exception e)
			{
			}

			samplerate.setText(Integer.toString(sr) + " Hz");
			bitrate.setText(Integer.toString(bitrt) + " kbps");
			chnls.setText(Integer.toString(ch));


			android.support.v7.app.b.a bu = new android.support.v7.app.b.a(SearchActivity.this);
			bu.a(getResources().getString(R.string.details));
			bu.b(mainlayout);
			bu.c();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds the media store URI for the song id and makes it the default ringtone. If that write
	 * throws on API 23 or later without write-settings access, the catch shows a notice and opens
	 * the system screen that grants the access.
	 */
	public void setAsRingtone(long songId)
	{
		try
		{
			Uri newUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			RingtoneManager.setActualDefaultRingtoneUri(SearchActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			try
			{
				if(Build.VERSION.SDK_INT>=23)
				{
					if (!android.provider.Settings.System.canWrite(this))
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
						Intent q = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						q.setData(Uri.parse("package:renvania.musicplayer.pro"));
						startActivity(q);
					}
				}
			}
			catch(Exception er){ }
		}
	}

	/**
	 * Shares the media store content URI rather than a file path, with a chooser titled from
	 * resources.
	 */
	public void shareSong(long songId)
	{
		try
		{
			Uri newUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("audio/*");
			share.putExtra(Intent.EXTRA_STREAM, newUri);
			startActivity(Intent.createChooser(share, getResources().getString(R.string.share_song)));
		}
		catch (Exception e)
		{
		}
	}

	public void playNext(long s)
	{
		try
		{
			if (serviceBound == true)
			{
				mainService.playNext(s);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The new playlist starts with only songId. An empty name or an unbound service closes the
	 * prompt without creating anything, and a created playlist triggers loadLibrary.
	 */
	public void showCreatePlaylistDialog(final long songId)
	{
		try
		{
			final ArrayList<Long> songIds = new ArrayList<Long>();
			songIds.add(songId);
			android.support.v7.app.b.a bu = new android.support.v7.app.b.a(SearchActivity.this);
			final EditText playlistNameEditor = new EditText(SearchActivity.this);
			playlistNameEditor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			bu.a(getResources().getString(R.string.create_playlist));
			bu.b(playlistNameEditor);
			bu.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String s = playlistNameEditor.getText().toString();
					if (serviceBound == true)
					{
						if (!s.equals(""))
						{
							mainService.createPlaylist(songIds, s);
							loadLibrary();
						}
					}
					dialog.cancel();
				}
			});
			bu.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			bu.c();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Genre rows carry a FolderHolder tag. Its genreId is sent to Albums with 'intentextra' set to
	 * 'genre'.
	 */
	public void genreclicked(View v)
	{
		try
		{
			long id = ((FolderHolder) v.getTag()).genreId;
			activityIntent = new Intent(getApplicationContext(), Albums.class);
			try
			{
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch (Exception e)
			{
			}
			activityIntent.putExtra("intentextra", "genre");
			activityIntent.putExtra("genreid", id);
			startActivity(activityIntent);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Copies the library from the service and builds what the search needs: songs sorted by title,
	 * songIds in that order, albums and artists grouped from the songs, and the genres that have
	 * songs. It reads mainService without checking serviceBound. Each caller runs it only after
	 * mainService has been assigned.
	 */
	public void loadLibrary()
	{
		try
		{
			songs = mainService.getSongs();
		}
		catch (Exception e)
		{
		}
		try
		{
			class SongComparator implements Comparator<Song>
			{
				@Override
				public int compare(Song s1, Song s2)
				{
					// Sorting ignores case by uppercasing both titles, so 'abd' and 'ABC' sort as
					// ABC before ABD.
					return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
				}
			}
			Collections.sort(songs, new SongComparator());
		}
		catch (Exception e)
		{
		}

		try
		{
			// songIds follows the sorted order and is the play order handed to the service for the
			// songs list. The service's list is refreshed here only when the songs list is already
			// active.
			songIds = new long[songs.size()];
			for (int i = 0; i < songs.size(); i++)
			{
				songIds[i] = songs.get(i).getId();
			}
			if (mainService.getListName().equals(SearchActivity.this.getString(R.string.songs)))
			{
				mainService.setListSongs(songIds);
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			albums = new ArrayList<Album>();
			for (int i = 0; i < songs.size(); i++)
			{
				boolean albumFound = false;
				for (int j = 0; j < albums.size(); j++)
				{
					// Albums are grouped by exact album name. Songs sharing a name but with
					// different album ids land in one Album, which keeps the id and artist of the
					// first song seen.
					if (songs.get(i).getAlbum().equals(albums.get(j).getName()))
					{
						albums.get(j).addSong(songs.get(i));
						albumFound = true;
						break;
					}
				}
				if (albumFound == false)
				{
					Album a = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
					albums.add(a);
					albums.get(albums.size() - 1).addSong(songs.get(i));
				}
			}
			class AlbumComparator implements Comparator<Album>
			{
				@Override
				public int compare(Album arg0, Album arg1)
				{
					return arg0.getName().toUpperCase().compareTo(arg1.getName().toUpperCase());
				}
			}
			Collections.sort(albums, new AlbumComparator());
		}
		catch (Exception e)
		{
		}

		try
		{
			artists = new ArrayList<Artist>();
			for (int i = 0; i < songs.size(); i++)
			{
				boolean artistFound = false;
				for (int j = 0; j < artists.size(); j++)
				{
					if (songs.get(i).getArtist().equals(artists.get(j).getName()))
					{
						artists.get(j).addSong(songs.get(i));
						artistFound = true;
						break;
					}
				}
				if (artistFound == false)
				{
					// Artists are grouped by exact artist name. Each Artist takes the album id of
					// its first song as its id.
					Artist a = new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist());
					artists.add(a);
					artists.get(artists.size() - 1).addSong(songs.get(i));
				}
			}
			class ArtistComparator implements Comparator<Artist>
			{
				@Override
				public int compare(Artist arg0, Artist arg1)
				{
					return arg0.getName().toUpperCase().compareTo(arg1.getName().toUpperCase());
				}
			}
			Collections.sort(artists, new ArtistComparator());
		}
		catch (Exception e)
		{
		}

		try
		{
			genres = mainService.getGenres();

			for (int i = 0; i < genres.size(); i++)
			{
				// Genres with no songs are dropped. The i-- keeps the index on the element that
				// shifted into the removed slot: removing index 2 moves the old index 3 to 2,
				// which is checked next.
				if (genres.get(i).getSongCount() <= 0)
				{
					genres.remove(i);
					i--;
					continue;
				}
			}

			class GenreComparator implements Comparator<Genre>
			{
				@Override
				public int compare(Genre g1, Genre g2)
				{
					return g1.getName().toUpperCase().compareTo(g2.getName().toUpperCase());
				}
			}
			Collections.sort(genres, new GenreComparator());
		}
		catch (Exception e)
		{
		}
		updateSearchResults(query);
	}

	/**
	 * A theme preference of 0 to 2 picks a bundled background. A value of -1 loads a custom image
	 * from external storage, keeping the current image if the file is missing, and any other value
	 * falls back to the first background. Header and bottom bar get the same colour resource in
	 * every case.
	 */
	public void applyTheme()
	{
		try
		{
			themeIndex = themePrefs.getInt("theme", 0);
			if (themeIndex >= 0 && themeIndex < backgrounds.length)
			{
				backImage.setImageResource(backgrounds[themeIndex]);
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			}
			else if (themeIndex == -1)
			{
				File test = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
				if (test.exists())
				{
					Bitmap recbmp = BitmapFactory.decodeFile(test.getAbsolutePath());
					BitmapDrawable ob = new BitmapDrawable(recbmp);
					backImage.setImageDrawable(ob);
				}
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			}
			else
			{
				backImage.setImageResource(backgrounds[0]);
				headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
				bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Back first returns the pager to the songs page and leaves the activity only from page 0.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			if(pager.getCurrentItem()!=0)
			{
				pager.setCurrentItem(0);
			}
			else
			{
				super.onBackPressed();
			}
		}
		catch (Exception e)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		try
		{
			// This placeholder keeps currentUri non-null for the first comparison in the playback
			// timer. When the service reports this same value, the timer loads art by the current
			// album id.
			currentUri = Uri.parse("one://one");
		}
		catch (Exception e)
		{
		}

		searchBox = (SearchView) findViewById(R.id.searchbox);
		rootLayout = (LinearLayout) findViewById(R.id.root);
		backImage = (ImageView) findViewById(R.id.back_img);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		pager = (ViewPager) findViewById(R.id.viewpager);


///// Settings
		try
		{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
			themeEditor = themePrefs.edit();
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
			settingsEditor = settingsPrefs.edit();
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		}
		catch (Exception e)
		{
		}

///// Keep Screen On
		try
		{
			if (keepScreenOn == true)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception e)
		{
		}

		// The listeners only record the text and set searchPending. The search runs on the next
		// tick of the 300 ms timer, so fast typing triggers at most one search per tick.
		searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				query = newText;
				searchPending = true;
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				SearchActivity.this.query = query;
				searchPending = true;
				return false;
			}
		});


		prevButton = (ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);

		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				try
				{
					if (serviceBound == true)
					{
						mainService.previous();
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				try
				{
					if (serviceBound == true)
					{
						// The icon and flag flip at once so the tap shows a response. The playback
						// timer later resets them from mainService.isPlaying() if they disagree.
						if (isPlaying == true)
						{
							isPlaying = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							mainService.pause();
						}
						else if (isPlaying == false)
						{
							isPlaying = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							mainService.play();
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				try
				{
					if (serviceBound == true)
					{
						mainService.next();
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		albumArtView = (ImageView) findViewById(R.id.albumart);
		songNameView = (TextView) findViewById(R.id.songname);
		artistNameView = (TextView) findViewById(R.id.artistname);

		try
		{
			songNameView.setSelected(true);
			artistNameView.setSelected(true);
		}
		catch (Exception e)
		{
		}


		pager.a(true, new PageTransformer());
		pagerAdapter = new SearchPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.j()
		{
			@Override
			public void a(int position)
			{
				try
				{
					if (serviceBound == true)
					{

					}
				}
				catch (Exception e)
				{
				}
			}
		});


		try
		{
			// With four pages, a limit of 3 keeps every result view in the pager while switching
			// pages.
			pager.setOffscreenPageLimit(3);
		}
		catch (Exception e)
		{
		}


		inflater = LayoutInflater.from(this);
		// The four result views are inflated once, without a parent, and reused. The pager adapter
		// hands out these same instances, and updateSearchResults swaps their adapters.
		songResultsList = (ListView) (inflater.inflate(R.layout.listview2, null));
		genreResultsList = (ListView) (inflater.inflate(R.layout.listview2, null));
		albumResultsGrid = (GridView) (inflater.inflate(R.layout.gridview, null));
		artistResultsList = (ListView) (inflater.inflate(R.layout.listview2, null));


/////// Searching Timer
		searchTimer = new Timer();
		uiHandler = new Handler();
		// A TimerTask runs on a timer thread, so the search is posted to uiHandler. That handler
		// was created here on the main thread, where the views may be touched.
		uiTask = new TimerTask()
		{
			@Override
			public void run()
			{
				uiHandler.post(new Runnable()
				{
					public void run()
					{
						try
						{
							if (searchPending == true)
							{
								searchPending = false;
								updateSearchResults(query);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
			}
		};
		// Starts with no delay, then runs every 300 ms until onDestroy cancels it.
		searchTimer.schedule(uiTask, 0, 300);


//////// Playback Timer
		playbackTimer = new Timer();
		playbackHandler = new Handler();
		playbackTask = new TimerTask()
		{
			@Override
			public void run()
			{
				playbackHandler.post(new Runnable()
				{
					public void run()
					{
						if (serviceBound == true)
						{

							//// Update Play Pause Button
							try
							{
								if (isPlaying != mainService.isPlaying())
								{
									isPlaying = mainService.isPlaying();
									if (isPlaying)
									{
										playPauseButton.setImageResource(R.drawable.pauseselector);
									}
									else
									{
										playPauseButton.setImageResource(R.drawable.playselector);
									}
								}
							}
							catch (Exception e)
							{
							}
							//// END Update Play Pause Button


							//// Update Song Info
							try
							{
								// Song info and art reload only when the song id or the URI string
								// changes. This way, polling every 100 ms does not decode art on
								// every tick.
								if (currentSongId != mainService.getCurrentSongId() ||
									!currentUri.toString().equals(mainService.getCurrentUri().toString())
										)
								{
									artLoaded=false;
									currentSongId = mainService.getCurrentSongId();
									currentUri = mainService.getCurrentUri();
									isCurrentQueue = mainService.isCurrentQueue();

									songNameView.setText(mainService.getSongName());
									artistNameView.setText(mainService.getArtistName());

									Drawable draw=null;
									if(!currentUri.toString().equals("one://one"))
									{
										if (currentUri.getScheme().equals("content"))
										{
											Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver res = SearchActivity.this.getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											// An inSampleSize of 2 decodes at half width and half
											// height, a quarter of the pixels.
											options.inSampleSize = 2;
											Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getUriAlbumId());
											try
											{
												InputStream in = res.openInputStream(uri);
												albumArt = BitmapFactory.decodeStream(in, null, options);
												in.close();
											}
											catch (Exception e)
											{
												albumArt = null;
											}
										}
										else if (currentUri.getScheme().equals("file"))
										{
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 2;
											byte[] awt;
											// For file URIs, the picture embedded in the audio
											// file is used. The retriever is released in finally.
											// A file without a picture makes awt.length throw,
											// which leaves albumArt null.
											MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
											try
											{
												metaRetriver.setDataSource(currentUri.getPath());
											}
											catch (Exception e)
											{
											}
											try
											{
												awt = metaRetriver.getEmbeddedPicture();
											}
											finally
											{
												metaRetriver.release();
											}
											try
											{
												albumArt = BitmapFactory.decodeByteArray(awt, 0, awt.length, options);
											}
											catch (Exception e)
											{
												albumArt = null;
											}
										}
										else
										{
											// Other schemes always show the default art
											draw = getResources().getDrawable(R.drawable.albumart2);
										}

									}
									else
									{

										// For the placeholder URI, art is looked up through the
										// media store by getCurrentAlbumId().
										Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = SearchActivity.this.getContentResolver();
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;
										Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
										try
										{
											InputStream in = res.openInputStream(uri);
											albumArt = BitmapFactory.decodeStream(in, null, options);
											in.close();
										}
										catch (Exception e)
										{
											albumArt = null;
										}
									}
									// The default drawable from the other-scheme branch wins
									// first, then decoded art, and otherwise the default album
									// image.
									if (draw != null)
									{
										albumArtView.setImageDrawable(draw);
									}
									else if (albumArt != null)
									{
										draw =ArtUtils.toDrawable(albumArt, SearchActivity.this.getApplicationContext());
										albumArtView.setImageDrawable(draw);
									}
									else
									{
										albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
									}
								}
							}
							catch (Exception e)
							{
							}

						}
					}
				});
			}
		};
		// Polls every 100 ms with no initial delay.
		playbackTimer.schedule(playbackTask, 0, 100);
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Both timers are cancelled so their threads stop posting work after the activity is
			// gone.
			playbackTimer.cancel();
		}
		catch(Exception e){ }

		try
		{
			searchTimer.cancel();
		}
		catch(Exception e){ }

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// Zero transitions suppress the animation when leaving, matching the NO_ANIMATION
			// flags on the launched activities.
			overridePendingTransition(0, 0);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Applying the theme here shows a theme chosen elsewhere when the user returns.
		applyTheme();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		////// Start Service
		try
		{
			serviceIntent = new Intent(this, MainService.class);
			// API 26 and later use startForegroundService. Starting the service, and not only
			// binding to it, keeps it running after onStop unbinds.
			if (Build.VERSION.SDK_INT >= 26)
			{
				startForegroundService(serviceIntent);
			}
			else
			{
				startService(serviceIntent);
			}

			////// Connect To Service
			if (serviceBound == false)
			{
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			// Expands the search box 200 ms after start, posted through the view's own queue.
			searchBox.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					searchBox.onActionViewExpanded();
				}
			}, 200);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			// serviceBound is cleared by hand because onServiceDisconnected is not called for a
			// normal unbind.
			if (serviceBound == true)
			{
				unbindService(serviceConnection);
				serviceBound = false;
			}
		}
		catch (Exception e)
		{
		}
		super.onStop();
	}

	public void openMenu(final View v)
	{
		try
		{
			final PopupMenu p = new PopupMenu(this, v);
			MenuInflater inf = getMenuInflater();
			inf.inflate(R.menu.popupmenu1, p.getMenu());
			p.show();

//////// Get ID
			final long songId = ((SongViewHolder) ((View) v.getParent()).getTag()).songId;

			p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{

						if (item.getItemId() == R.id.play)
						{
							playFromList(songId, SearchActivity.this.getString(R.string.songs));
						}
						else if (item.getItemId() == R.id.playnext)
						{
							playNext(songId);
						}
						else if (item.getItemId() == R.id.addtoqueue)
						{
							if (serviceBound == true)
							{
								mainService.addToQueue(songId);
							}
						}
						else if (item.getItemId() == R.id.addtofav)
						{
							addToFavorites(songId);
						}
						else if(item.getItemId()==R.id.addtoplaylist)
						{
							showPlaylistMenu(songId,v);
						}
						else if (item.getItemId() == R.id.setring)
						{
							setAsRingtone(songId);
						}
						else if (item.getItemId() == R.id.share)
						{
							shareSong(songId);
						}
						else if (item.getItemId() == R.id.details)
						{
							showDetails(songId);
						}
						else if (item.getItemId() == R.id.delete)
						{
							confirmDelete(songId);
						}

					}
					catch (Exception e)
					{
					}
					return false;
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Scans the current song matches linearly by id.
	 */
	public boolean isSongMatched(long id)
	{
		for (int i = 0; i < matchedSongs.size(); i++)
		{
			if (matchedSongs.get(i).getId() == id)
			{
				return true;
			}
		}
		return false;
	}

	public boolean isAlbumMatched(long id)
	{
		for (int i = 0; i < matchedAlbums.size(); i++)
		{
			if (matchedAlbums.get(i).getId() == id)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows the same flow as playFromList, with the id taken from the tapped row's
	 * SongViewHolder tag.
	 */
	public void songclicked(View v)
	{
		try
		{
			if (serviceBound == true)
			{

				if (!mainService.getListName().equals(SearchActivity.this.getString(R.string.songs)))
				{
					mainService.setListSongs(songIds);
					mainService.setListName(SearchActivity.this.getString(R.string.songs));
				}

				if (mainService.getCurrentSongId() == ((SongViewHolder) v.getTag()).songId && isCurrentQueue == false)
				{
					if (mainService.isPlaying() == false)
					{
						mainService.play();
					}
				}
				else
				{
					mainService.playSong(((SongViewHolder) v.getTag()).songId);
				}

			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * On connect, takes the service from its local binder and loads the library before setting
	 * serviceBound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				MainService.LocalBinder binder = (MainService.LocalBinder) service;
				mainService = binder.getService();
			}
			catch (Exception e)
			{
			}

			loadLibrary();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing the flag turns every guarded call into a no-op until onStart binds again.
			serviceBound = false;
		}
	};


	/**
	 * Main-thread handler for the search timer, created in onCreate.
	 */
	Handler uiHandler;
	TimerTask uiTask;

	/**
	 * Library copies built by loadLibrary, which the search filters read.
	 */
	ArrayList<Song> songs;
	ArrayList<Album> albums;
	ArrayList<Artist> artists;
	ArrayList<Genre> genres;

	ListView songResultsList, artistResultsList, genreResultsList;
	GridView albumResultsGrid;

	SongAdapter2 songAdapter;
	AlbumAdapter albumAdapter;
	ArtistAdapter artistAdapter;
	GenreAdapter genreAdapter;


	LayoutInflater inflater;
	ViewPager pager;
	SearchPagerAdapter pagerAdapter;

	LinearLayout headerLayout;
	LinearLayout bottomLayout;

	Bitmap albumArt;

	SearchView searchBox;

	/**
	 * Hits for the current query, rebuilt on each search and null until the first one runs.
	 */
	ArrayList<Song> matchedSongs;
	ArrayList<Album> matchedAlbums;
	ArrayList<Artist> matchedArtists;
	ArrayList<Genre> matchedGenres;


	LinearLayout rootLayout;
	ImageView backImage;
	SharedPreferences themePrefs, settingsPrefs;
	SharedPreferences.Editor themeEditor, settingsEditor;

	ImageView prevButton, playPauseButton, nextButton, albumArtView;
	TextView songNameView, artistNameView;

	/**
	 * True from onServiceConnected until onStop or a disconnect.
	 */
	boolean serviceBound = false;

	MainService mainService;
	Intent serviceIntent;
	Intent activityIntent;
	/**
	 * URI of the track last shown in the bottom bar.
	 */
	Uri currentUri;

	/**
	 * Ids of all library songs in title order.
	 */
	long[] songIds;


	Timer playbackTimer;
	Handler playbackHandler;
	TimerTask playbackTask;


	boolean isPlaying = false;
	boolean isCurrentQueue = false;
	/**
	 * Starts at -1 so the first poll that reports a real song id reloads the info.
	 */
	long currentSongId = -1;

	int themeIndex = 0;

	/**
	 * Set by the query listeners and cleared by the search timer just before it searches.
	 */
	boolean searchPending = false;
	boolean artLoaded = false;
	int pendingIndex=0;

	/**
	 * Text from the search box. updateSearchResults replaces it with the trimmed, lowercased form.
	 */
	String query="";

	Timer searchTimer;

	/**
	 * Scroll states carried across a single updateSearchResults call.
	 */
	Parcelable songListState=null;
	Parcelable albumGridState=null;
	Parcelable artistListState=null;
	Parcelable genreListState=null;

	boolean keepScreenOn=false;

	/**
	 * Bundled backgrounds, indexed by theme preference values 0 to 2.
	 */
	int[] backgrounds =
							{
								R.drawable.z_bk_1,
								R.drawable.z_bk_2,
								R.drawable.z_bk_3,
							};

	/**
	 * Serves the four result views as pager pages: position 1 is albums, 2 is artists, 3 is
	 * genres, and any other position is songs.
	 */
	public class SearchPagerAdapter extends android.support.v4.view.p
	{
		@Override
		public int a()
		{
			// Four, one for each view getPageView hands out.
			return 4;
		}

		@Override
		public Object a(ViewGroup container, int position)
		{
			// The view instance itself is returned as the page key, which the identity check below
			// depends on.
			View pageView = getPageView(position);
			((ViewPager) container).addView(pageView, 0);
			return pageView;
		}

		@Override
		public void a(ViewGroup container, int position, Object view)
		{
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public boolean a(View view, Object obj)
		{
			return view == ((View) obj);
		}

		public View getPageView(int pos)
		{
			if (pos == 1)
			{
				return albumResultsGrid;
			}
			else if(pos==2)
			{
				return artistResultsList;
			}
			else if(pos==3)
			{
				return genreResultsList;
			}
			else
			{
				return songResultsList;
			}
		}
	}

}
