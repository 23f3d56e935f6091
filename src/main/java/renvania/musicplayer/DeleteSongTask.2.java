package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

/**
 * Deletes the media row off the main thread, then posts completion through the handler so the
 * dialog and toast run on that handler's thread.
 */
class DeleteSongTask extends UriLoaderThread {

    final ActivityFolderSongs activity;
    final long songId;
    final Handler handler;
    final AlertDialog dialog;

    DeleteSongTask(
        ActivityFolderSongs activity,
        Context context,
        Uri uri,
        String filePath,
        String defaultPath,
        Handler handler,
        AlertDialog dialog,
        long songId
    ) {
        super(context, uri, filePath, defaultPath);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) { }
        // Completion is posted whether or not the delete call threw.
        handler.post(new DeleteCompleteTask(this, false));
    }

}
