/*
 * Groups an album's id, title and artist with an ordered track list built by repeated addTrack
 * calls; tracks keep insertion order and duplicates are not checked.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Album {

    long id;
    ArrayList<Song> tracks;

    String artist;
    String title;

    public Album(long id, String title, String artist) {
        this.id = id;
        this.title = title;
        this.artist = artist;

        tracks = new ArrayList<Song>();
    }

    public long getId() {
        return id;
    }

    /**
     * Out-of-range positions give null, not an exception: with 3 tracks, position 3 or -1 returns
     * null.
     */
    public Song getTrack(int position) {
        if (position < 0 || position >= tracks.size()) {
            return null;
        }
        return tracks.get(position);
    }

    public void addTrack(Song song) {
        tracks.add(song);
    }

    public String getArtist() {
        return artist;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public String getTitle() {
        return title;
    }
}
