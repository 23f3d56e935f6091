package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

/**
 * Deletes one song's MediaStore entry off the main thread, then posts the outcome to the Handler.
 */
class DeleteSongTask extends UriLoaderThread
{
    final ActivityGenreSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    DeleteSongTask(ActivityGenreSongs activity, Context context, Uri uri, String path, String regex, Handler handler, AlertDialog dialog, long songId)
    {
        super(context, uri, path, regex);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    @Override
    public void run()
    {
        boolean deleted = false;
        try
        {
            context.getContentResolver().delete(uri, null, null);
            // Set only if delete returned without an exception.
            deleted = true;
        }
        catch (Exception e){}
        // The result is posted, not handled here, because dialogs and toasts must run on the main
        // thread.
        handler.post(new DeleteResultTask(this, deleted));

    }
}
