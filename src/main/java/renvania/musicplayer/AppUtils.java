package renvania.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.InputStream;

/**
 * Bitmap helpers shared by the screens, the adapters and the service: album art from the app's
 * own art folder or the media library, the custom wallpaper, and the player's backgrounds.
 */
public class AppUtils {

    /**
     * The wallpaper chosen in ActivityThemes, cropped to the screen's shape in the given
     * orientation. Null when none was chosen.
     */
    public static Bitmap loadCustomWallpaper(Context context, int orientation) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir().getPath() + "/custom_wallpaper.png");
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
            int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return cropToShape(bitmap, longSide, shortSide);
            }
            return cropToShape(bitmap, shortSide, longSide);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rounds up, so a timer with 30 seconds left still shows one minute rather than "off".
     */
    public static int secondsToMinutes(int seconds) {
        return (seconds + 59) / 60;
    }

    /**
     * The art saved for this album name by the tag editors, else the media library's art for the
     * album id. Null when neither exists.
     */
    public static Bitmap loadCachedAlbumArt(Context context, long albumId, String albumName) {
        try {
            File file = new File(context.getFilesDir().getPath() + "/music_player/album_arts/" + albumName);
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception e) {}
        return loadAlbumArt(context, albumId);
    }

    public static Bitmap loadAlbumArt(Context context, long albumId) {
        try {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The largest centred square.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Scales down so that neither side is over maxPx; smaller bitmaps are returned as they are.
     */
    public static Bitmap limitSize(Bitmap bitmap, int maxPx) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= maxPx) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxPx / longSide, bitmap.getHeight() * maxPx / longSide, true);
    }

    /**
     * radius is in dp.
     */
    public static Bitmap roundCorners(Context context, Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float px = radius * context.getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), px, px, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * A screen-sized gradient from the art's average colour down to black (or white when light).
     */
    public static Bitmap createGradientBackground(Context context, Bitmap art, boolean light, int orientation) {
        Bitmap output = screenBitmap(context, orientation);
        int top = Bitmap.createScaledBitmap(art, 1, 1, true).getPixel(0, 0);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, output.getHeight(), top, light ? Color.WHITE : Color.BLACK, Shader.TileMode.CLAMP));
        new Canvas(output).drawRect(0, 0, output.getWidth(), output.getHeight(), paint);
        return output;
    }

    /**
     * The art shrunk to a few pixels and stretched over the screen, which blurs it, then darkened.
     */
    public static Bitmap createBlurredBackground(Context context, Bitmap art, int orientation) {
        Bitmap output = screenBitmap(context, orientation);
        Bitmap small = Bitmap.createScaledBitmap(cropToShape(art, output.getWidth(), output.getHeight()), 12, 12 * output.getHeight() / output.getWidth() + 1, true);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(Bitmap.createScaledBitmap(small, output.getWidth(), output.getHeight(), true), 0, 0, null);
        canvas.drawColor(Color.argb(120, 0, 0, 0));
        return output;
    }

    static Bitmap screenBitmap(Context context, int orientation) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        int longSide = Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Bitmap.createBitmap(longSide, shortSide, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createBitmap(shortSide, longSide, Bitmap.Config.ARGB_8888);
    }

    /**
     * The largest centred part of the bitmap with the width:height shape given.
     */
    static Bitmap cropToShape(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if ((long) w * height > (long) h * width) {
            int cropW = (int) ((long) h * width / height);
            return Bitmap.createBitmap(bitmap, (w - cropW) / 2, 0, Math.max(1, cropW), h);
        }
        int cropH = (int) ((long) w * height / width);
        return Bitmap.createBitmap(bitmap, 0, (h - cropH) / 2, w, Math.max(1, cropH));
    }
}
