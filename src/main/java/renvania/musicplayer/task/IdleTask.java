package renvania.musicplayer.task;

// Subclasses supply run().
public abstract class IdleTask implements Runnable {
    public IdleTask(boolean enabled) {
    }
}
