/*
 * Abstract runnable base whose constructor takes a boolean and keeps no state.
 */
package renvania.musicplayer.task;

// Subclasses supply run().
public abstract class FlagStubTask implements Runnable {
    public FlagStubTask(boolean enabled) {
    }
}
