/*
 * Keeps a named playlist as two parallel lists, Song objects and their ids, in the same order;
 * every mutator here updates both, and containsSong answers from the id list. getSongs and
 * getSongIds return the live lists, so callers that change them must keep both in step.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Playlist {

    String name;
    String description;

    ArrayList<Song> songs;
    ArrayList<Long> songIds;

    /**
     * Copies the given list, so later changes by the caller don't reach the playlist; a null list
     * throws NullPointerException.
     */
    public Playlist(String name, String description, ArrayList<Song> songs) {
        this.name = name;
        this.description = description;

        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);

        this.songIds = new ArrayList<Long>();
        for (int i=0; i<songs.size(); i++) {
            songIds.add(songs.get(i).getId());
        }
    }

    public String getFirstSongAlbum() {
        if (songs.size() == 0) {
            return "";
        } else {
            return songs.get(0).getAlbum();
        }
    }

    /**
     * Moving from 0 to 2 in [A, B, C] removes A to get [B, C], then inserts at 2 giving [B, C, A];
     * an invalid from throws in get and is swallowed, an invalid to returns early, and both leave
     * the lists unchanged.
     */
    public void moveSong(int from, int to) {
        try {
            Song temp = songs.get(from);
            if (to < 0 || to >= songs.size()) {
                return;
            }
            songs.remove(from);
            songs.add(to, temp);

            Long id = songIds.get(from);
            songIds.remove(from);
            songIds.add(to, id);
        } catch (Exception e) {
        }
    }

    public void rename(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void addSong(Song song) {
        try {
            songs.add(song);
            songIds.add(song.getId());
        } catch (Exception e) {
        }
    }

    public boolean containsSong(long songId) {
        try {
            return songIds.contains(songId);
        } catch (Exception e) {
            return false;
        }
    }

    public long getFirstSongDuration() {
        if (songs.size() == 0) {
            return -1;
        } else {
            return songs.get(0).getAlbumId();
        }
    }

    /**
     * Song has no equals, so songs.remove matches the same object, while the id list is matched by
     * value; each list drops only its first match.
     */
    public void removeSong(Song song) {
        try {
            songs.remove(song);
            songIds.remove(Long.valueOf(song.getId()));
        } catch (Exception e) {
        }
     }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Long> getSongIds() {
        return songIds;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public int getSongCount() {
        return songs.size();
    }

    /**
     * The playlist's file, which every caller passes as the description.
     */
    public String getFilePath() {
        return description;
    }
}
