/*
 * Holds the context, album id and name, and the image view and layout that album artwork is meant
 * for, and sets up full-size bitmap decode options. extractDominantColor turns a bitmap into one
 * opaque tint by averaging every pixel, balancing the three channels against their total,
 * stretching contrast around mid-gray and clamping to 0–255. Any failure along the way gives a
 * fixed gray instead of an exception.
 */
package renvania.musicplayer.task;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AlbumArtLoader extends Thread{

    public ImageView imageView;
    public LinearLayout layout;
    public Bitmap bitmap;
    public int color;
    public long albumId;
    public Context context;
    public String albumName;
    public BitmapFactory.Options options;
    
    public AlbumArtLoader(Context context,long albumId,String albumName,ImageView imageView, LinearLayout layout){
        this.context = context;
        this.albumId = albumId;
        this.albumName = albumName;
        this.imageView = imageView;
        this.layout = layout;
        
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        ContentResolver res = context.getContentResolver();
        
        this.options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, with no downscaling.
        this.options.inSampleSize = 1;
    }

    // Averages the bitmap's pixels, rescales the channels by their share of the total and boosts the contrast.
    public int extractDominantColor(Bitmap bitmap){
        int color;
        try {
            int mRed = 0;
            int mGreen = 0;
            int mBlue = 0000;
            int mWidth = bitmap.getWidth();
            int mHeight = bitmap.getHeight();
            // Copies every pixel into one int array of width times height, row by row with a
            // stride of mWidth.
            int[] mSampleImage = new int[mWidth * mHeight];
            bitmap.getPixels(mSampleImage, 0, mWidth, 0, 0, mWidth, mHeight);

            // The sums are longs so that many pixels of up to 255 each cannot overflow.
            long red = 0;
            long green = 0;
            long blue = 0;

            for (int i = 0; i < mSampleImage.length; i++) {
                red += Color.red(mSampleImage[i]);
                green += Color.green(mSampleImage[i]);
                blue += Color.blue(mSampleImage[i]);

            }
            // A bitmap with no pixels makes this division throw, which lands in the gray fallback.
            red = red / mSampleImage.length;
            green = green / mSampleImage.length;
            blue = blue / mSampleImage.length;

            mRed = (int) red;
            mGreen = (int) green;
            mBlue = (int) blue;

            // Rescales the channels so they add up to about 270. For averages of 60, 30 and 30
            // (sum 120) this gives 135, 67 and 67. An all-black image has a sum of 0, so the
            // division throws and the fallback is used.
            int sum = mRed + mGreen + mBlue;
            mRed = mRed * 270 / sum;
            mGreen = mGreen * 270 / sum;
            mBlue = mBlue * 270 / sum;

            // Pushes each channel 1.5 times further from 128, with integer division truncating
            // toward zero. 135 becomes 138, and 67 becomes 128 - 91 = 37.
            mRed = 128 + (mRed - 128) * 150 / 100;
            mGreen = 128 + (mGreen - 128) * 150 / 100;
            mBlue = 128 + (mBlue - 128) * 150 / 100;

            // The stretch can leave the byte range, for example 270 becomes 341, so each channel
            // is clamped.
            if (mRed > 255) {
                mRed = 255;
            } else if (mRed < 0) {
                mRed = 0;
            }

            if (mGreen > 255) {
                mGreen = 255;
            } else if (mGreen < 0) {
                mGreen = 0;
            }

            if (mBlue > 255) {
                mBlue = 255;
            } else if (mBlue < 0) {
                mBlue = 0;
            }

            color = Color.argb(255, mRed, mGreen, mBlue);
        }catch (Exception e){
            // Any exception, such as a null bitmap or a zero sum, yields an opaque dark gray.
            color = Color.argb(255, 96, 96, 96);
        }
        return color;
    }

}
