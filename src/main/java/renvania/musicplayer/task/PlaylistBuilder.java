/*
 * Runnable base that keeps its own copies of song, album and artist lists, an optional array of
 * song IDs and a name for subclasses to use.
 */
package renvania.musicplayer.task;

import java.util.ArrayList;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Song;

public abstract class PlaylistBuilder implements Runnable {

    public String name;
    public ArrayList<Song> songs;
    public ArrayList<Album> albums;
    public ArrayList<Artist> artists;
    public long[] songIds;

    /**
     * Each list is copied into a new ArrayList and the ID array element by element, so later
     * changes to the caller's collections do not reach this task.
     */
    public PlaylistBuilder(ArrayList<Song> songs, ArrayList<Album> albums, ArrayList<Artist> artists, long[] songIds, String name) {

        this.name = name;

        this.songs = new ArrayList<>();
        this.songs.addAll(songs);

        this.albums = new ArrayList<>();
        this.albums.addAll(albums);

        this.artists = new ArrayList<>();
        this.artists.addAll(artists);

        // A null array leaves songIds null rather than empty.
        if (songIds != null) {
            this.songIds = new long[songIds.length];
            System.arraycopy(songIds, 0, this.songIds, 0, songIds.length);
        }
    }
}
