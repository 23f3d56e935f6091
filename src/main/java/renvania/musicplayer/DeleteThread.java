/*
 * Deletes one MediaStore audio row through the content resolver on its own thread. It then posts a
 * DeleteFinishTask to the given handler, so the result is handled on that handler's thread.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

class DeleteThread extends UriLoaderThread {
    final ActivityFavoriteSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    DeleteThread(ActivityFavoriteSongs activity, Context context, Uri uri, String param1, String param2, Handler handler, AlertDialog alertDialog, long songId) {
        super(context, uri, param1, param2);
        this.activity = activity;
        this.handler = handler;
        dialog = alertDialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        boolean failed = false;
        try {
            // The returned row count is ignored; only a thrown exception marks failure.
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {
            failed = true;
        }
        handler.post(new DeleteFinishTask(this, !failed));
    }
}
