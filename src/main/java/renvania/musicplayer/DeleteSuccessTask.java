/*
 * Runs after a song delete attempt to report the result. It dismisses the delete dialog, shows a
 * toast chosen by the success flag passed to the constructor, and on success removes the song from
 * the service's library.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

    class DeleteSuccessTask extends ToggleTask {
        /**
         * Gives access to the dialog, activity and song id of the delete being reported.
         */
        final ActivityMain.DeleteSongTask deleteSongTask;

        DeleteSuccessTask(ActivityMain.DeleteSongTask deleteSongTask, boolean deleted) {
            super(deleted);
            this.deleteSongTask = deleteSongTask;
        }

        @Override
        public void run() {


            // The dialog is dismissed first, whether or not the delete succeeded.
            deleteSongTask.dialog.cancel();
            // enabled is true only when the delete did not throw; on failure the library keeps the song.
            if (!enabled) {
                Toast.makeText(deleteSongTask.activity.getApplicationContext(),deleteSongTask.activity.getString(R.string.delete_failed_permission_denied),Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(deleteSongTask.activity.getApplicationContext(),deleteSongTask.activity.getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();

            // Runs only after success, so a failed delete leaves the library entry in place.
            deleteSongTask.activity.service.removeSongFromLibrary(deleteSongTask.songId);

        }
    }
