/*
 * Deletes one MediaStore entry on its own thread through the context and uri given to
 * UriLoaderThread, then hands the outcome to DeleteFinishedTask on the handler's thread. The
 * activity, dialog and song id are kept so that task can close the dialog and update the library.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

class DeleteSongTask extends UriLoaderThread {

    final ActivityAlbumSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;
    DeleteSongTask(ActivityAlbumSongs activity, Context context, Uri uri, String path, String exception, Handler handler, AlertDialog dialog, long songId) {
        super(context, uri, path, exception);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }
    @Override
    public void run() {
        // Stays false when the resolver throws.
        boolean deleted = false;
        try { context.getContentResolver().delete(uri, null, null); deleted = true; } catch (Exception e) {}
        // Posted either way, so the dialog closes; DeleteFinishedTask keeps the song when the delete threw.
        handler.post(new DeleteFinishedTask(this, deleted));
    }
}
