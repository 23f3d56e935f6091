/*
 * Abstract runnable base holding an image bitmap and its thumbnail as public fields for
 * subclasses.
 */
package renvania.musicplayer.task;

import android.graphics.Bitmap;

// Subclasses supply run().
public abstract class BitmapPairTask implements Runnable {
    public Bitmap image;
    public Bitmap thumbnail;

    public BitmapPairTask(Bitmap image, Bitmap thumbnail) {
        this.image = image;
        this.thumbnail = thumbnail;
    }
}
