package renvania.musicplayer.task;

// Subclasses supply run().
public abstract class StubTask implements Runnable {
    public StubTask(boolean enabled) {
    }
}
