/*
 * Abstract runnable base keeping a failure count and its own copy of an id list; a null list
 * throws NullPointerException.
 */
package renvania.musicplayer.task;

import java.util.ArrayList;

// Subclasses supply run().
public abstract class IdListTask implements Runnable {
    public int failures;
    public ArrayList<Long> ids;

    public IdListTask(int total, int failures, ArrayList<Long> ids) {
        this.failures = failures;
        this.ids = new ArrayList<Long>();
        this.ids.addAll(ids);
    }
}
