/*
 * Collects an artist's songs and the distinct album names among them, both filled only through
 * addSong, which keeps the two lists in step.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Artist {

    long id;
    String name;

    ArrayList<String> albumNames;
    ArrayList<Song> songs;

    public Artist(long id, String name) {
        this.id = id;
        this.name = name;

        songs = new ArrayList<Song>();
        albumNames = new ArrayList<String>();
    }

    public long getId() {
        return id;
    }

    public Song getSong(int position) {
        if (position < 0 || position >= songs.size()) {
            return null;
        }
        return songs.get(position);
    }

    /**
     * The song is stored first; a null album then throws NullPointerException in hasAlbum once any
     * album name is stored, with the song already kept.
     */
    public void addSong(Song song) {
        songs.add(song);

        if (!hasAlbum(song.getAlbum())) {
            albumNames.add(song.getAlbum());
        }
    }

    /**
     * Case-insensitive linear scan, so "Blue" and "BLUE" count as one album and the first spelling
     * added is the one kept.
     */
    public boolean hasAlbum(String name) {
        for (int i=0; i<albumNames.size(); i++) {
            if (name.equalsIgnoreCase(albumNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    public int getAlbumCount() {
        return albumNames.size();
    }

    public int getSongCount() {
        return songs.size();
    }

    public String getName() {
        return name;
    }
}
