/*
 * Runs on the main thread after a single-song delete: it closes the waiting dialog, reports
 * success or failure, and on success removes the song from the service's library.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteFinishedTask extends ToggleTask {

    final DeleteSongTask task;
    /**
     * The flag is handed to ToggleTask and read back as enabled in run.
     */
    DeleteFinishedTask(DeleteSongTask task, boolean flag) { super(flag); this.task = task; }
    @Override
    public void run() {
        task.dialog.cancel();
        // enabled is true only when the delete did not throw; on failure the library keeps the song.
        if (!enabled) {
            Toast.makeText(task.activity.getApplicationContext(),
                    task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(task.activity.getApplicationContext(),
                task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.activity.playbackService.removeSongFromLibrary(task.songId);
    }
}
