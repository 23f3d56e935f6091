package renvania.musicplayer.model;

import java.util.ArrayList;

/**
 * A folder of the library: its name, its full path and the songs found in it.
 */
public class Folder {

    long id;
    String name;
    String path;

    ArrayList<Song> songs;

    public Folder(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;

        songs = new ArrayList<Song>();
    }

    public void addSong(Song song) {
        songs.add(song);
    }

    public int getSongCount() {
        return songs.size();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
