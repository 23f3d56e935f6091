/*
 * Runnable base class that keeps one path for subclasses to work on.
 */
package renvania.musicplayer.task;

public abstract class PathTask implements Runnable {

    public String path;

    public PathTask(String path, boolean flag){
        this.path = path;
    }
}
