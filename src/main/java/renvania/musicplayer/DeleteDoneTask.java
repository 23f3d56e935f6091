package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteDoneTask extends ToggleTask {
    DeleteFileTask task;
    DeleteDoneTask(DeleteFileTask task, boolean finished){
        super(finished);
        this.task = task;
    }
    /**
     * Runs on the main thread whether or not the delete threw. It closes the wait dialog, shows
     * the toast and removes the song from the library.
     */
    public void run(){
        task.dialog.cancel();
        // enabled is true only when the delete did not throw; on failure the library keeps the song.
        if(!enabled){
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.activity.musicService.removeSongFromLibrary(task.songId);
    }
}
