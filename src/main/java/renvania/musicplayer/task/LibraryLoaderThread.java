/*
 * Thread that holds a context and a reference to a shared MusicLibrary, not a copy, for code run
 * on the thread.
 */
package renvania.musicplayer.task;

import android.content.Context;

import java.util.ArrayList;

public class LibraryLoaderThread extends Thread {
    public Context context;
    public renvania.musicplayer.model.MusicLibrary library;

    public LibraryLoaderThread(Context context, renvania.musicplayer.model.MusicLibrary library, ArrayList<renvania.musicplayer.model.Song> mainSongs) {
        this.context = context;
        this.library = library;
    }
}
