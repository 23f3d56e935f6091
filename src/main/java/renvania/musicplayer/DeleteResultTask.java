/*
 * Runs on the main thread after a single-song delete attempt. It closes the task's waiting dialog,
 * then either shows a permission-denied toast, or shows a success toast and removes the song from
 * the service library through the task's activity.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.ToggleTask;

class DeleteResultTask extends ToggleTask
{
    final ActivityGenreSongs.DeleteSongTask task;

    DeleteResultTask(ActivityGenreSongs.DeleteSongTask task, boolean completed)
    {
        super(completed);
        this.task = task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();
        if(!enabled)
        {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            task.activity.service.removeSongFromLibrary(task.songId);
        }
    }
}
