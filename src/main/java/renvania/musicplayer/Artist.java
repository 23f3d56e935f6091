/*
 * Collects an artist's songs and keeps a running count of distinct albums as they arrive. addSong
 * compares each new song's album with those of the songs already held, so the count rises only for
 * the first song from each album.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Artist {
	private long albumid;
	private String title;
	ArrayList<Song> songs;
	int albumscount = 0;
	public Artist(long albumid, String title)
	{
		this.albumid = albumid;
		this.title = title;
		songs = new ArrayList<Song>();
	}

	public void addSong(Song song)
	{
		boolean albumfound = false;
		for(int i = 0; i < songs.size(); i++)
		{
			if(song.getAlbum().equals(songs.get(i).getAlbum()))
			{
				albumfound = true;
				break;
			}
		}
		songs.add(song);
		// For example, songs from albums A, A, B leave albumscount at 2.
		if(!albumfound)
			albumscount++;
	}
	public long getAlbumID() { return albumid; }
	public String getTitle() { return title; }
	public int getSongscount() { return songs.size(); }
	public int getAlbumscount() { return albumscount; }
	public Song getSong(int index) { return songs.get(index); }
}
