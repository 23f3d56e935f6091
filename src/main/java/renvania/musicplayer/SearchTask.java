/*
 * Runs search() into the inherited matched fields, then posts a SearchResultApplier with those
 * results and their query 50 ms later through the given handler; artist matches come from
 * matchedPlaylists.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.task.LibrarySearch;

class SearchTask extends LibrarySearch {
    ActivitySearch activity;
    Handler handler;
    SearchTask(ActivitySearch activity,
                      Context context, ArrayList Songs, ArrayList Albums,
                      ArrayList Artists, String query, Handler hnd){
        super(context, Songs, Albums, Artists, query);
        this.activity = activity;
        handler =  hnd;
    }
    public void run(){
        search();
        handler.postDelayed(new SearchResultApplier(this, matchedSongs, matchedAlbums, matchedPlaylists, matchedSongIds, query), 50);
    }
}
