/*
 * Runs on the handler after a DeleteThread finishes. It closes the waiting dialog, then shows a
 * failure toast or, on success, a success toast and drops the song from the service's library.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteFinishTask extends ToggleTask {
    final DeleteThread thread;

    DeleteFinishTask(DeleteThread thread, boolean auto) {
        super(auto);
        this.thread = thread;
    }

    @Override
    public void run() {
        // Closed first, so the dialog goes away on both outcomes.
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
        thread.activity.service.removeSongFromLibrary(thread.songId);
    }
}
