package renvania.musicplayer.task;

import java.util.ArrayList;

// Subclasses supply run().
public abstract class IdListTask implements Runnable {
    public int state;
    public ArrayList<Long> ids;

    public IdListTask(int state, int index, ArrayList<Long> ids) {
        this.state = index;
        this.ids = new ArrayList<Long>();
        this.ids.addAll(ids);
    }
}
