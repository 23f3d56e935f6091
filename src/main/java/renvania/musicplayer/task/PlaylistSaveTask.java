/*
 * Abstract runnable base that snapshots the song, selection, name, playlist and id lists plus a
 * playlist name, so a subclass's run() works on lists the caller can no longer resize or reorder.
 */
package renvania.musicplayer.task;

import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

// Subclasses supply run().
public abstract class PlaylistSaveTask implements Runnable {

    public ArrayList<Song> songs;
    public ArrayList<Song> selectedSongs;
    public ArrayList<String> names;
    public ArrayList<Playlist> playlists;
    public ArrayList<Long> ids;
    public ArrayList<Long> addedIds;
    public ArrayList<Long> removedIds;
    public String playlistName;

    /**
     * Each list is copied shallowly: Song and Playlist objects stay shared, so edits to them are
     * still visible; any null list throws NullPointerException before the later fields are set.
     */
    public PlaylistSaveTask(ArrayList<Song> songs, ArrayList<Song> selectedSongs, ArrayList<String> names, ArrayList<Playlist> playlists, ArrayList<Long> ids, ArrayList<Long> addedIds, ArrayList<Long> removedIds, String playlistName) {

        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);

        this.selectedSongs = new ArrayList<Song>();
        this.selectedSongs.addAll(selectedSongs);

        this.names = new ArrayList<String>();
        this.names.addAll(names);

        this.playlists = new ArrayList<Playlist>();
        this.playlists.addAll(playlists);

        this.ids = new ArrayList<Long>();
        this.ids.addAll(ids);

        this.addedIds = new ArrayList<Long>();
        this.addedIds.addAll(addedIds);

        this.removedIds = new ArrayList<Long>();
        this.removedIds.addAll(removedIds);

        this.playlistName = playlistName;
    }

}
