/*
 * Thread subclass that only holds a context, a content URI and a title handed to its constructor.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

public class ImportTask extends Thread {

    public Uri uri;
    public Context context;
    public String title;

    public ImportTask(Context context, Uri uri, String title, String artist, String album) {
        this.context = context;
        this.uri = uri;
        this.title = title;
    }
}
