/*
 * Holds a genre's songs and the distinct album names taken from them; the album list is rebuilt
 * from the song copy at construction and then extended by addSong.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Genre {

    long id;
    String name;

    ArrayList<String> albums;

    ArrayList<Song> songs;

    public Genre(long id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;

        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);

        // Must run after songs is filled; albums stays null until here, so getAlbumCount and
        // hasAlbum would throw before it.
        rebuildAlbumList();
    }

    public int getAlbumCount() {
        return albums.size();
    }

    public void addSong(Song song) {
        try {
            songs.add(song);

            if (!hasAlbum(song.getAlbum())) {
                albums.add(song.getAlbum());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches ignoring case, like Artist.hasAlbum; a null name throws once the list holds any
     * name.
     */
    public boolean hasAlbum(String name) {
        for (int i=0; i<albums.size(); i++) {
            if (name.equalsIgnoreCase(albums.get(i))) {
                return true;
            }
        }
        return false;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songs.size();
    }

    /**
     * Starts a fresh list, so a second call drops stale names; an exception stops the scan and
     * keeps the names found so far.
     */
    public void rebuildAlbumList() {
        try {
            albums = new ArrayList<String>();

            for (int i=0; i<songs.size(); i++) {
                if (!hasAlbum(songs.get(i).getAlbum())) {
                    albums.add(songs.get(i).getAlbum());
                }
            }
        } catch (Exception e) {
        }
    }
}
