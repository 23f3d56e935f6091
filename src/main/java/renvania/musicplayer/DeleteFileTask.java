package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.task.UriLoaderThread;

/**
 * Background thread that deletes one media entry. Failures are passed on to the completion task,
 * which is always posted, so the wait dialog is always closed.
 */
class DeleteFileTask extends UriLoaderThread {
    ActivitySearch activity;
    Handler handler;
    AlertDialog dialog;
    long songId;
    DeleteFileTask(ActivitySearch activity, Context context, Uri uri, String path, String placeHolder, Handler hnd,
                          AlertDialog dialog, long songId){
        super(context, uri, path, placeHolder);
        this.activity = activity;
        handler = hnd;
        this.dialog = dialog;
        this.songId = songId;
    }
    public void run(){
        boolean failed = false;
        try{
            context.getContentResolver().delete(uri, null, null);
        }catch (Exception ex){
            failed = true;
        }
        // Posted to the main-thread handler because the follow-up touches a dialog, a toast and
        // the service.
        handler.post(new DeleteDoneTask(this, !failed));
    }
}
