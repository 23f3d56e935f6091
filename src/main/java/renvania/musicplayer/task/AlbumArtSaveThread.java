/*
 * Thread that carries a bitmap, album, artist and genre names and a song list for work run on it.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

public class AlbumArtSaveThread extends Thread {
    public Context context;
    public Bitmap bitmap;

    public String albumName;
    public String artistName;
    public String genreName;

    public ArrayList<Song> songs;

    public AlbumArtSaveThread(Context context, Bitmap bitmap, String albumName, String artistName, String genreName, ArrayList<Song> songs) {
        this.context = context;
        this.bitmap = bitmap;

        this.albumName = albumName;
        this.artistName = artistName;
        this.genreName = genreName;

        // Shallow copy: later changes to the caller's list aren't seen, but the Song objects are
        // shared; a null list throws NullPointerException.
        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);
    }
}
