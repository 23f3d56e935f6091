package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

    /**
     * Closes the dialog, shows the deleted message and drops the song from the service's library.
     */
    class DeleteSuccessTask extends ToggleTask {
        final ActivityMain.DeleteSongTask deleteSongTask;

        DeleteSuccessTask(ActivityMain.DeleteSongTask deleteSongTask, boolean running) {
            super(running);
            this.deleteSongTask = deleteSongTask;
        }

        @Override
        public void run() {


            deleteSongTask.dialog.cancel();

            Toast.makeText(deleteSongTask.activity.getApplicationContext(),deleteSongTask.activity.getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();

            // This is the same id the delete task was created with.
            deleteSongTask.activity.service.removeSongFromLibrary(deleteSongTask.songId);

        }
    }
