/*
 * Deletes one song's media-store entry away from the UI thread. The dialog, activity and song id
 * are kept so that DeleteSongFinishedTask can close the dialog and update the library.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

class DeleteSongThread extends UriLoaderThread {

    final Handler handler;
    final AlertDialog dialog;
    final ActivityPlaylistSongs activity;
    final long songId;

    DeleteSongThread(ActivityPlaylistSongs activityPlaylistSongs, Context context, Uri uri, String path, String extra, Handler handler, AlertDialog dialog, long songId) {
        super(context, uri, path, extra);
        this.activity = activityPlaylistSongs;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        boolean failed = false;
        try {
            context.getContentResolver().delete(
                    uri,
                    null,
                    null
            );
        } catch (Exception e) {
            // Any exception from the delete counts as failure, so the task receives false.
            failed = true;
        }

        handler.post(new DeleteSongFinishedTask(this, !failed));
    }

}
