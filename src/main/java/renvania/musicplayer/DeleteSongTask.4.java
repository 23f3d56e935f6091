package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.g_2;

import renvania.musicplayer.task.UriLoaderThread;

    /**
     * Deletes the media entry for uri, then posts the success step to the handler.
     */
    class DeleteSongTask extends UriLoaderThread {
        final ActivityMain activity;
        final Handler handler;
        final g_2 dialog;
        final long songId;

        DeleteSongTask(ActivityMain activity, Context context, Uri uri, String albumArtPath, String title, Handler handler, g_2 dialog, long songId) {

            super(context, uri, albumArtPath,title);

            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.songId = songId;
        }

        @Override
        public void run() {


            try {
                // Any failure is ignored, and the success step below is posted in either case.
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception ignored) {     }


            handler.post(new DeleteSuccessTask(this, false));

        }
    }
