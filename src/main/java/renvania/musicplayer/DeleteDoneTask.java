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
        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.activity.musicService.removeSongFromLibrary(task.songId);
    }
}
