/*
 * Abstract runnable base holding a bitmap and a public large flag for subclasses to read.
 */
package renvania.musicplayer.task;

import android.graphics.Bitmap;

// Subclasses supply run().
public abstract class BitmapTask implements Runnable {
    public boolean large;
    public Bitmap bitmap;

    public BitmapTask(boolean large, Bitmap bitmap) {
        this.large = large;
        this.bitmap = bitmap;
    }
}
