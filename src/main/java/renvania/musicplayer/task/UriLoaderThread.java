package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

/**
 * Holds the context and album-art URI for the thread's work.
 */
public class UriLoaderThread extends Thread {
    public Uri uri;
    public Context context;

    public UriLoaderThread(Context context, Uri albumArtUri, String path, String dir) {
        this.context = context;
        this.uri = albumArtUri;
    }
}
