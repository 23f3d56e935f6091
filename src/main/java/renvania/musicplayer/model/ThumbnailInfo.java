package renvania.musicplayer.model;

import android.widget.ImageView;

/**
 * Mutable holder pairing an ImageView with rotation, height and width values.
 */
public class ThumbnailInfo {
    public ImageView thumbnail;
    public int rotation;
    public int height;
    public int width;
}
