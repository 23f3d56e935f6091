/*
 * Finishes a delete started by DeleteSongThread, running through the Handler that the thread posts
 * it to. It closes the waiting dialog and shows a toast.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteSongFinishedTask extends ToggleTask {

    final DeleteSongThread thread;

    DeleteSongFinishedTask(DeleteSongThread deleteSongThread, boolean forced) {
        super(forced);
        this.thread = deleteSongThread;
    }

    @Override
    public void run() {
        thread.dialog.cancel();
        // enabled is true only when the delete did not throw; on failure the library keeps the song.
        if (!enabled) {
            Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(
                thread.activity.getApplicationContext(),
                thread.activity.getString(R.string.deleted_successfully),
                Toast.LENGTH_SHORT
        ).show();

        // This runs only on the success path, with the song id the thread was built with in
        // deleteSongFile.
        thread.activity.service.removeSongFromLibrary(thread.songId);
    }
}
