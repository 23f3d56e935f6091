package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

/**
 * Holds the context and the URI of the song that the thread deletes.
 */
public class UriLoaderThread extends Thread {
    public Uri uri;
    public Context context;

    public UriLoaderThread(Context context, Uri uri, String path, String dir) {
        this.context = context;
        this.uri = uri;
    }
}
