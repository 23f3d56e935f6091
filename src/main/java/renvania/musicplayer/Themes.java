package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import renvania.musicplayer.pro.R;

/**
 * Lets the user choose a background theme, stored as the int "theme" in the "themesettings"
 * preferences, and keeps MainService bound while visible.
 */
public class Themes extends AppCompatActivity
{
    LayoutInflater inflater;

    LinearLayout root;
    LinearLayout header;
    ImageView backImage;

    ViewPager pager;
    ThemePagerAdapter pagerAdapter;
    GridView themeGrid;
    ArrayList<ThemeItem> themeItems;
    ThemeGridAdapter gridAdapter;

    MainService service;
    Intent serviceIntent;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor prefsEditor;

    TextView headerText, customWallText;

    boolean bound = false;
    int currentTheme = 0;
    boolean keepScreenOn = false;

    String[] labels;

    int[] backgroundIds = {R.drawable.z_bk_1,
                           R.drawable.z_bk_2,
                           R.drawable.z_bk_3};

    int[] previewIds = {R.drawable.z_preview_1,
                        R.drawable.z_preview_2,
                        R.drawable.z_preview_3};

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder localService)
        {
            try
            {
                MainService.LocalBinder binder = (MainService.LocalBinder) localService;
                service = binder.getService();
            }
            catch (Exception ex)
            {

            }

            // bound turns true even if the cast failed, so service can still be null while bound
            // is true.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            bound = false;
        }
    };

    // Darkens the bitmap in proportion to its average brightness
    public Bitmap darkenBitmap(Bitmap bm)
    {
        try
        {
            int w, h;

            w = bm.getWidth();
            h = bm.getHeight();

            int[] pixels = new int[w * h];

            long total = 0;

            bm.getPixels(pixels, 0, w, 0, 0, w, h);

            for (int p = 0; p < pixels.length; p++)
            {
                // The sum is a long because each pixel adds up to 765, and an int would overflow
                // past about 2.8 million pixels, which a 1920x1920 image exceeds.
                total = total + Color.red(pixels[p]) + Color.green(pixels[p]) + Color.blue(pixels[p]);
            }

            // An empty bitmap makes this divide by zero, and the catch below then returns the
            // input unchanged.
            int averagecolor = (int)(total / (pixels.length * 3));
            int perc = 0;

            if (averagecolor > 0)
            {
                // perc scales from 0 for a black image to 90 for a pure white one, e.g. an average
                // of 128 gives 90*128/255 = 45.
                perc = 90 * (averagecolor - 0) / (255);
            }

            for (int p = 0; p < pixels.length; p++)
            {
                int a = 255;

                try
                {
                    a = Color.alpha(pixels[p]);
                }
                catch (Exception ex)
                {
                    a = 255;
                }

                int r = Color.red(pixels[p]);
                int g = Color.green(pixels[p]);
                int b = Color.blue(pixels[p]);

                // Each channel loses perc percent of itself, e.g. with perc 45 a red of 128
                // becomes 128 - 57 = 71, and with perc 90 a white 255 becomes 26.
                r = r - ((perc * r) / 100);
                g = g - ((perc * g) / 100);
                b = b - ((perc * b) / 100);

                // Keeps every channel inside the 0..255 range that Color.argb takes.
                a = (a > 255) ? 255 : (a < 0) ? 0 : a;
                r = (r > 255) ? 255 : (r < 0) ? 0 : r;
                g = (g > 255) ? 255 : (g < 0) ? 0 : g;
                b = (b > 255) ? 255 : (b < 0) ? 0 : b;

                pixels[p] = Color.argb(a, r, g, b);
            }

            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, w, 0, 0, w, h);

            return result;
        }
        catch (Exception ex)
        {
            return bm;
        }
    }

    public View getPageView(int position)
    {
        if(position == 0)
        {
            return themeGrid;
        }

        return themeGrid;
    }

    public void backClicked(View v)
    {
        finish();
    }

    public void customWallClicked(View v)
    {
        try
        {
            // Theme -1 marks the custom wallpaper and is saved before the picker opens, so it
            // stays set even if the pick is cancelled.
            currentTheme = -1;
            prefsEditor.putInt("theme", currentTheme);
            prefsEditor.commit();

            pickWallpaper();
        }
        catch (Exception ex)
        {

        }
    }

    public void pickWallpaper()
    {
        Intent imagePicker = new Intent(Intent.ACTION_GET_CONTENT);
        imagePicker.setType("image/*");
        startActivityForResult(imagePicker, 888);
    }

    public void applyBackground()
    {
        try
        {
            // Indices 0..2 are built-in backgrounds, -1 is the custom wallpaper, and any other
            // value falls back to background 0.
            currentTheme = themePrefs.getInt("theme", 0);

            if(currentTheme >= 0 && currentTheme < backgroundIds.length)
            {
                backImage.setImageResource(backgroundIds[currentTheme]);
                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else if(currentTheme == -1)
            {
                File wallfile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");

                // If no custom wallpaper has been stored yet, the current image is left as it is
                // and only the header color is set.
                if(wallfile.exists())
                {
                    final Bitmap bmp = BitmapFactory.decodeFile(wallfile.getAbsolutePath());

                    Drawable wall = new BitmapDrawable(bmp);
                    backImage.setImageDrawable(wall);
                }

                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else
            {
                backImage.setImageResource(backgroundIds[0]);
                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 888 matches the request code sent by pickWallpaper.
        if (requestCode == 888)
        {
            if (resultCode == RESULT_OK)
            {
                try
                {
                    InputStream inputStream = null;

                    Toast msg;

                    if (data != null)
                    {
                        inputStream = getContentResolver().openInputStream(data.getData());

                        // The picked image is copied in full first, and the decode below reads
                        // this copy rather than the content stream.
                        File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png");
                        FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());

                        byte[] buffer = new byte[1024];
                        int read;

                        while ((read = inputStream.read(buffer)) != -1)
                        {
                            fileOutputStream.write(buffer, 0, read);
                        }

                        try
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png");

                            int imageheight = bitmap.getWidth();
                            int imagewidth = bitmap.getHeight();
                            int scale = 1;

                            // Halves both sides until neither exceeds 1920, so scale is always a
                            // power of two as inSampleSize expects, e.g. 4000x3000 goes to
                            // 1000x750 with scale 4.
                            while (imageheight > 1920 || imagewidth > 1920)
                            {
                                imageheight /= 2;
                                imagewidth /= 2;
                                scale *= 2;
                            }

                            options.inJustDecodeBounds = false;
                            options.inSampleSize = scale;

                            // The downsampled image is darkened before it is stored, so
                            // applyBackground can show the stored file as it is.
                            final Bitmap bmp = darkenBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png", options));

                            file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                            OutputStream outputStream = new FileOutputStream(file);

                            // The result is compressed as JPEG at quality 90 into the file that
                            // applyBackground reads for theme -1.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.flush();
                            outputStream.close();
                        }
                        catch (Exception ex)
                        {
                            msg = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
                            msg.show();
                        }
                    }
                    else
                    {
                        msg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT);
                        msg.show();
                    }

                    // Finishes after a stored wallpaper and also after an inner failure or missing
                    // data, but not when the outer catch runs.
                    finish();
                }
                catch (Exception ex)
                {
                    Toast msg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT);
                    msg.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        labels = new String[] {getString(R.string.wallpapers), getString(R.string.gradients), getString(R.string.backgrounds)};

        root = (LinearLayout) findViewById(R.id.root);
        header = (LinearLayout) findViewById(R.id.header);
        backImage = (ImageView) findViewById(R.id.back_img);

        try
        {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            prefsEditor = themePrefs.edit();
            currentTheme = themePrefs.getInt("theme", 0);

            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }
        catch (Exception ex)
        {

        }

        try
        {
            headerText = (TextView) findViewById(R.id.headertxt);
            customWallText = (TextView) findViewById(R.id.custom_wallpaper);
        }
        catch (Exception ex)
        {

        }

        try
        {
            if (keepScreenOn)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception ex)
        {

        }

        inflater = LayoutInflater.from(this);
        themeGrid = (GridView) inflater.inflate(R.layout.theme_gridview, null);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ThemePagerAdapter();
        pager.setAdapter(pagerAdapter);

        themeItems = new ArrayList<>();

        // previewIds and labels are indexed with the same i, so all three arrays must be at least
        // as long as backgroundIds.
        for (int i = 0; i < backgroundIds.length; i++)
        {
            themeItems.add(new ThemeItem(backgroundIds[i], previewIds[i], i, labels[i]));
        }

        gridAdapter = new ThemeGridAdapter(this, themeItems);
        themeGrid.setAdapter(gridAdapter);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Turns off the transition animation when leaving this screen.
            overridePendingTransition(0, 0);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onResume()
    {
        // The theme is read again on every resume, so a value saved while this screen was hidden
        // is shown.
        applyBackground();
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            serviceIntent = new Intent(this, MainService.class);

            // From API 26 on, a service started from the app has to be started with
            // startForegroundService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }

            // The bound flag stops a second bind while one is active, and onStop clears it after
            // unbinding.
            if (!bound)
            {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onStop()
    {
        try
        {
            if (bound)
            {
                unbindService(serviceConnection);
                bound = false;
            }
        }
        catch (Exception ex)
        {

        }

        super.onStop();
    }

    public void themeClicked(View v)
    {
        try
        {
            // The clicked view's tag must be a ThemeTag, otherwise the catch drops the click
            // without saving anything.
            int index = ((ThemeTag)v.getTag()).index;

            currentTheme = ((ThemeTag)v.getTag()).theme;

            prefsEditor.putInt("theme", currentTheme);
            // commit writes the value synchronously, so it is stored before the activity finishes.
            prefsEditor.commit();

            finish();
        }
        catch (Exception ex)
        {

        }
    }

    public class ThemePagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // There is only one page, and getPageView returns the theme grid for every position.
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = getPageView(position);
            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == (View) object;
        }

        public View getPageView(int position)
        {
            return Themes.this.getPageView(position);
        }
    }
}
