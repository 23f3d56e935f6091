/*
 * Main-thread callback posted after a single-song delete. It closes the wait dialog, shows a
 * success or failure toast, and drops the song from the library only when the delete succeeded.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteDoneRunnable extends ToggleTask {

    final SingleSongDeleteTask task;

    DeleteDoneRunnable(SingleSongDeleteTask task, boolean flag) {
        super(flag);
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        // enabled is true only when the delete did not throw; on failure the library keeps the song.
        if (!enabled) {
            Toast.makeText(task.artistSongs.getApplicationContext(), task.artistSongs.getString(R.string.delete_failed_permission_denied),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(task.artistSongs.getApplicationContext(), task.artistSongs.getString(R.string.deleted_successfully),
                Toast.LENGTH_SHORT).show();
        // Runs only after a successful delete, so the library stays in step with the media store.
        task.artistSongs.service.removeSongFromLibrary(task.songId);
    }
}
