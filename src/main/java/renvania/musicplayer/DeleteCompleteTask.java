/*
 * Finishes a song delete on the main thread: it closes DeleteSongTask's waiting dialog, then
 * either shows a permission-failure toast or confirms and removes the song from the service
 * library. The constructor's flag carries DeleteSongTask's deleted result.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteCompleteTask extends ToggleTask {

    final ActivityFolderSongs.DeleteSongTask task;

    DeleteCompleteTask(ActivityFolderSongs.DeleteSongTask task, boolean colorful) {
        super(colorful);
        this.task = task;
    }

    @Override
    public void run() {
        // Closed first, so the dialog goes away on both outcomes.
        task.dialog.cancel();
        // enabled is true only when the delete did not throw; on failure the library keeps the song.
        if (!enabled) {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(
            task.activity.getApplicationContext(),
            task.activity.getString(R.string.deleted_successfully),
            Toast.LENGTH_SHORT
        ).show();
        task.activity.service.removeSongFromLibrary(task.songId);
    }

}
