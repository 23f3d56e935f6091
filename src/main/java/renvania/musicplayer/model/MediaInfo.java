/*
 * Serializable record of one media item's metadata: id plus title, artist, album, genre, year as
 * text, file path and folder, all set at construction and read through getters.
 */
package renvania.musicplayer.model;

import java.io.Serializable;

public class MediaInfo implements Serializable {

    long id;

    String year;
    String title;
    String album;
    String artist;
    String genre;
    String path;
    String folder;

    /**
     * Argument order differs from field order: folder comes before year, and path before genre,
     * all Strings, so a swap still compiles.
     */
    public MediaInfo(long id, String title, String artist, String album, String folder, String year, String path, String genre) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.folder = folder;
        this.year = year;
        this.path = path;
        this.genre = genre;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public long getId() {
        return id;
    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public String getFolder() {
        return folder;
    }

    public String getPath() {
        return path;
    }

}
