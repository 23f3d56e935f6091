/*
 * Applies an already-decoded artwork bitmap to an image view and a tint color to a layout
 * background when run. Because it changes Android views, it has to run on the thread that owns
 * those views.
 */
package renvania.musicplayer.task;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ArtworkUpdate implements Runnable{

    public ImageView imageView;
    public LinearLayout layout;
    public Bitmap bitmap;
    public int color;
    public long albumId;

    public ArtworkUpdate(Bitmap bitmap,long albumId,String albumName,int color, ImageView imageView, LinearLayout layout){
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.albumId = albumId;
        this.color = color;
        this.layout = layout;
    }

    @Override
    public void run(){
        imageView.setImageBitmap(bitmap);
        layout.setBackgroundColor(color);
    }
}
