/*
 * Applies one search's results on the UI thread: if its query still equals the activity's
 * searchQuery, the matches replace the search lists and new adapters go on all three pages;
 * otherwise the run does nothing. Each view's scroll state is saved before the swap and restored
 * after it, so new results keep the position.
 */
package renvania.musicplayer;

import java.util.ArrayList;
import java.util.Collections;

import renvania.musicplayer.task.PlaylistBuilder;

class SearchResultApplier extends PlaylistBuilder {
    SearchTask task;
    SearchResultApplier(SearchTask task, ArrayList Songs, ArrayList Albums,
                               ArrayList Artists, long[]songIds, String name){
        super(Songs, Albums, Artists, songIds, name);
        this.task = task;
    }
    public void run(){
        //results of an outdated query are dropped
        if (name.equals(task.activity.searchQuery)){
            task.activity.searchSongs = new ArrayList<>();
            task.activity.searchSongs.addAll(songs);

            task.activity.searchAlbums = new ArrayList<>();
            task.activity.searchAlbums.addAll(albums);

            task.activity.searchArtists = new ArrayList<>();
            task.activity.searchArtists.addAll(artists);

            // With songIds null the previous selectedSongIds stays.
            if (songIds != null){
                task.activity.selectedSongIds = new long[songIds.length];
                System.arraycopy(songIds, 0, task.activity.selectedSongIds, 0, songIds.length);
            }

            try {
                task.activity.songListState = task.activity.songListView.onSaveInstanceState();
                task.activity.albumGridState = task.activity.albumGridView.onSaveInstanceState();
                task.activity.artistListState = task.activity.artistListView.onSaveInstanceState();
            } catch (Exception ex) {}

            try {
                task.activity.songAdapter = new SongAdapter(task.activity, task.activity.searchSongs);
                task.activity.albumAdapter = new AlbumAdapter(task.activity, task.activity.searchAlbums);
                task.activity.artistAdapter = new ArtistAdapter(task.activity, task.activity.searchArtists);
                task.activity.emptyAdapter = new EmptyListAdapter(task.activity, new ArrayList<String>(Collections.singleton("")));
                // An empty query always shows the full adapter; a non-empty query with no matches
                // on a page shows the single-row empty adapter there.
                task.activity.songListView.setAdapter(task.activity.searchQuery.length() == 0 ? task.activity.songAdapter : (task.activity.searchSongs.size() > 0 ? task.activity.songAdapter : task.activity.emptyAdapter));
                task.activity.albumGridView.setAdapter(task.activity.searchQuery.length() == 0 ? task.activity.albumAdapter : (task.activity.searchAlbums.size() > 0 ? task.activity.albumAdapter : task.activity.emptyAdapter));
                task.activity.artistListView.setAdapter(task.activity.searchQuery.length() == 0 ? task.activity.artistAdapter : (task.activity.searchArtists.size() > 0 ? task.activity.artistAdapter : task.activity.emptyAdapter));
                // -1 is GridView.AUTO_FIT, fitting as many columns as the width allows; with no
                // albums one column lets the empty row span the grid.
                task.activity.albumGridView.setNumColumns(task.activity.searchAlbums.size() > 0 ? -1 : 1);
            } catch (Exception ex){}

            try {
                task.activity.songListView.onRestoreInstanceState(task.activity.songListState);
                task.activity.albumGridView.onRestoreInstanceState(task.activity.albumGridState);
                task.activity.artistListView.onRestoreInstanceState(task.activity.artistListState);
            } catch (Exception ex) {}
        }
    }


}
