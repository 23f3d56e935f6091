package renvania.musicplayer.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The tags that the tag editor writes into one song's file, with the song, its file and the
 * album it had before the edit.
 */
public class MusicLibrary {
    public String title;
    public String album;
    public String artist;
    public String track;
    public String year;
    public String genre;
    public String lyrics;
    public String originalAlbum;
    public Bitmap bitmap;
    public String path;
    public Uri uri;
    public Song song;

    public MusicLibrary(String title, String album, String artist, String track, String year, String genre, String lyrics,
                        String originalAlbum, Bitmap bitmap, String path, Uri uri, Song song) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.track = track;
        this.year = year;
        this.genre = genre;
        this.lyrics = lyrics;
        this.originalAlbum = originalAlbum;
        this.bitmap = bitmap;
        this.path = path;
        this.uri = uri;
        this.song = song;
    }
}
