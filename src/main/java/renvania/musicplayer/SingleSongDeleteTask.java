/*
 * Background thread that deletes one song's MediaStore entry through the ContentResolver. It then
 * posts a DeleteDoneRunnable to the main-thread handler, carrying whether the delete completed
 * without throwing.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

class SingleSongDeleteTask extends UriLoaderThread {

    final ActivityArtistSongs artistSongs;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    SingleSongDeleteTask(ActivityArtistSongs artistSongs, Context context, Uri uri, String str, String ext,
                         Handler handler, AlertDialog dialog, long songId) {
        super(context, uri, str, ext);
        this.artistSongs = artistSongs;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        boolean deleted = false;
        try {
            context.getContentResolver().delete(uri, null, null);
            // Reached only if delete() did not throw. Any exception leaves deleted false, which
            // the callback reports as a permission failure.
            deleted = true;
        } catch (Exception e) {

        }
        // Posted through the handler created on the main thread, because the dialog and toasts
        // cannot be touched from this worker thread.
        handler.post(new DeleteDoneRunnable(this, deleted));
    }
}
