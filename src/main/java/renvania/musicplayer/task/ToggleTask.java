/*
 * Abstract runnable base storing one public enabled flag for subclasses.
 */
package renvania.musicplayer.task;

// Subclasses supply run().
public abstract class ToggleTask implements Runnable {
    public boolean enabled;
    public ToggleTask(boolean enabled) {
        this.enabled = enabled;
    }
}
