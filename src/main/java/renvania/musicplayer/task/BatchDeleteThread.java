package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Holds the songs (ids, uris and names) that a caller's run() deletes, one by one.
 * Each list is copied at construction, so changes by the caller afterwards don't reach the thread.
 * A null list throws NullPointerException.
 */
public class BatchDeleteThread extends Thread {

    public Context context;
    public ArrayList<Long> ids;
    public ArrayList<Uri> uris;
    public ArrayList<String> names;

    public BatchDeleteThread(Context context, ArrayList<Long> selectedIds, ArrayList<Uri> selectedUris, ArrayList<String> selectedNames, String extra) {
        this.context = context;
        this.names = new ArrayList<String>();
        this.names.addAll(selectedNames);
        this.uris = new ArrayList<Uri>();
        this.uris.addAll(selectedUris);
        this.ids = new ArrayList<Long>();
        this.ids.addAll(selectedIds);
    }
}
