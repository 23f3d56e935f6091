/*
 * Holds one album's id, title and artist, and collects its songs in the order they are added, with
 * no check for duplicates. Songs are read back by position, so an index must lie between zero and
 * getSongscount minus one.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Album
{
	private long albumid;
	private String title;
	private String artist;
	ArrayList<Song> songs;
	
	public Album(long albumid, String title, String artist)
	{
		this.albumid = albumid;
		this.title = title;
		this.artist = artist;
		songs = new ArrayList<Song>();
	}

	public void addSong(Song song)
	{
		songs.add(song);
	}
	public long getAlbumID() { return albumid; }
	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public int getSongscount() { return songs.size(); }
	public Song getSong(int index) { return songs.get(index); }
}
