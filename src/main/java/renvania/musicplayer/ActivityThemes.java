/*
 * Shows the built-in backgrounds as a grid on a single-page ViewPager and closes once a choice is
 * saved. Tapping a tile writes that background's index as the theme. Picking a custom image copies
 * it into app storage, downsamples it to at most 1920 px per side, darkens it, saves it as a PNG
 * and writes theme -1. Each onResume binds MainService if it is not bound and reapplies the stored
 * theme, recreating the activity when that theme differs from the one its layout was built with.
 * Any onSelectionChanged callback from the service also finishes the screen.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.ThemeInfo;
import renvania.musicplayer.pro.R;

/**
 * Lets the user choose a background theme, stored as the int "theme" in the "my_settings"
 * preferences that every screen reads on resume, and keeps MainService bound while open.
 */
public class ActivityThemes extends LocaleActivity implements SelectionListener
{
    LayoutInflater inflater;

    /**
     * The pager's only page is themeGrid; themeItems and gridAdapter supply its tiles.
     */
    ViewPager pager;
    ThemePagerAdapter pagerAdapter;
    GridView themeGrid;
    ArrayList<ThemeInfo> themeItems;
    ThemeListAdapter gridAdapter;

    /**
     * service is assigned only in onServiceConnected, so it is null until the binding completes.
     */
    MainService service;
    Intent serviceIntent;
    SharedPreferences themePrefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Set only after the binder cast succeeds; onResume binds only while it is false, and
     * onDestroy removes the listener only while it is true.
     */
    boolean bound = false;
    int currentTheme = 0;
    int appliedTheme = 0;

    /**
     * A background's position in this array is its theme value, so the array length fixes both the
     * number of grid tiles and the range applyWindowStyle accepts.
     */
    int[] backgroundIds = {R.drawable.z_bk_1,
                           R.drawable.z_bk_2};

    /**
     * Once connected, this activity is registered as a playback listener of the service. If the
     * cast fails, the exception is swallowed and bound stays false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder localService)
        {
            try
            {
                MainService.LocalBinder binder = (MainService.LocalBinder) localService;
                service = binder.getService();
                bound = true;
                service.addPlaybackListener(ActivityThemes.this);
            }
            catch (Exception ex)
            {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onResume bind again.
            bound = false;
        }
    };

    // Darkens the bitmap in proportion to its average brightness
    public Bitmap darkenBitmap(Bitmap bm)
    {
        try
        {
            // Any exception, including a null input, makes the method return bm unchanged.
            int w, h;

            w = bm.getWidth();
            h = bm.getHeight();

            int[] pixels = new int[w * h];

            long total = 0;

            bm.getPixels(pixels, 0, w, 0, 0, w, h);

            for (int p = 0; p < pixels.length; p++)
            {
                total = total + Color.red(pixels[p]) + Color.green(pixels[p]) + Color.blue(pixels[p]);
            }

            // The average of all channel values is in 0..255. A bitmap with no pixels makes this a
            // division by zero, and the catch then returns the input.
            int averagecolor = (int)(total / (pixels.length * 3));
            int perc = 0;

            if (averagecolor > 0)
            {
                // perc runs from 0 to 90. For example, average 128 gives 90*128/255 = 45, so a red
                // value of 200 becomes 200 - 9000/100 = 110. Brighter images are darkened more.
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

                r = r - ((perc * r) / 100);
                g = g - ((perc * g) / 100);
                b = b - ((perc * b) / 100);

                // Each channel is bounded to 0..255 before Color.argb packs it; alpha keeps its
                // own value.
                a = (a > 255) ? 255 : (a < 0) ? 0 : a;
                r = (r > 255) ? 255 : (r < 0) ? 0 : r;
                g = (g > 255) ? 255 : (g < 0) ? 0 : g;
                b = (b > 255) ? 255 : (b < 0) ? 0 : b;

                pixels[p] = Color.argb(a, r, g, b);
            }

            // The result is a new ARGB_8888 bitmap, so the source bitmap's pixels are left as they
            // were.
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, w, 0, 0, w, h);

            return result;
        }
        catch (Exception ex)
        {
            return bm;
        }
    }

    /**
     * Every position maps to the one theme grid, which matches the pager's count of 1.
     */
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
        // An exception from starting the picker, such as no app handling the intent, is swallowed
        // and nothing happens.
        try
        {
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
        // Request code 888 is the one onActivityResult checks for.
        startActivityForResult(imagePicker, 888);
    }

    /**
     * Reads the currentTheme field, so applyTheme loads the preference before calling this.
     */
    public void applyWindowStyle(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Indices 0 and 1 are built-in backgrounds, -1 is the custom wallpaper for the current
            // orientation, and any other value falls back to background 0.
            if(currentTheme >= 0 && currentTheme < backgroundIds.length)
            {
                window.setBackgroundDrawableResource(backgroundIds[currentTheme]);
            }
            else if(currentTheme == -1)
            {
                // The wallpaper is loaded for the current orientation value from the
                // configuration.
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            }
            else
            {
                window.setBackgroundDrawableResource(backgroundIds[0]);
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Runs on every onResume. Night mode is set through AppCompatDelegate's process-wide default.
     * For example, if the layout was built with theme 0 and the preference now holds -1,
     * appliedTheme becomes -1 and the activity is recreated. The new instance's onCreate then
     * reads -1 into appliedTheme, so it does not recreate again.
     */
    public void applyTheme()
    {
        try
        {
            currentTheme = themePrefs.getInt("theme", 0);
            applyWindowStyle(this);

            // Theme 1 is the light one; every other value uses night mode.
            if (currentTheme == 1)
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (appliedTheme != currentTheme)
            {
                appliedTheme = currentTheme;
                recreate();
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

        // Only results for the 888 request are handled, and anything other than RESULT_OK leaves
        // the screen and the theme unchanged.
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
                        // The picked content is first copied byte for byte into a private file, so
                        // it can be decoded from a file path twice.
                        inputStream = getContentResolver().openInputStream(data.getData());

                        File file = new File(getFilesDir().getPath() + "/custom_wallpaper_org.png");
                        FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());

                        byte[] buffer = new byte[1024];
                        int read;

                        while ((read = inputStream.read(buffer)) != -1)
                        {
                            fileOutputStream.write(buffer, 0, read);
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        inputStream.close();

                        try
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // This first decode reads only the dimensions and allocates no pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                            int imagewidth = options.outWidth;
                            int imageheight = options.outHeight;
                            int scale = 1;

                            // The scale doubles until both sides fit within 1920. For example,
                            // 4000x3000 halves to 2000x1500 and then to 1000x750, giving
                            // inSampleSize 4.
                            while (imageheight > 1920 || imagewidth > 1920)
                            {
                                imageheight /= 2;
                                imagewidth /= 2;
                                scale *= 2;
                            }

                            options.inJustDecodeBounds = false;
                            options.inSampleSize = scale;

                            // The downsampled image is darkened before it is stored, so the
                            // screens can show the stored file as it is.
                            final Bitmap bmp = darkenBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));

                            // The undarkened copy is removed once the downsampled bitmap has been
                            // decoded from it.
                            file.delete();
                            file = new File(getFilesDir().getPath() + "/custom_wallpaper.png");
                            OutputStream outputStream = new FileOutputStream(file);

                            try
                            {
                                // This is the file that AppUtils.loadCustomWallpaper reads for
                                // theme -1.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                outputStream.flush();
                            }
                            finally
                            {
                                outputStream.close();
                            }

                            // Theme -1 marks the custom wallpaper and is saved only once the
                            // wallpaper is stored, so a cancelled or failed pick keeps the old
                            // theme.
                            currentTheme = -1;
                            prefsEditor.putInt("theme", currentTheme);
                            prefsEditor.commit();
                        }
                        catch (Exception ex)
                        {
                            // A decode or save failure keeps the previous theme, because the
                            // preference is written only after the PNG is stored.
                            msg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_opening_image), Toast.LENGTH_SHORT);
                            msg.show();
                        }
                    }
                    else
                    {
                        msg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_opening_image), Toast.LENGTH_SHORT);
                        msg.show();
                    }

                    // After a RESULT_OK pick the screen closes whether the wallpaper was saved or
                    // an error was shown. Only an exception during the copy leaves it open.
                    finish();
                }
                catch (Exception ex)
                {
                    Toast msg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_opening_image), Toast.LENGTH_SHORT);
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

        try
        {
            // The same "my_settings" file holds the theme for every screen, and the editor is
            // reused by each save.
            themePrefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefsEditor = themePrefs.edit();
            currentTheme = themePrefs.getInt("theme", 0);
            // appliedTheme records the theme the layout was built with, so applyTheme can spot a
            // change.
            appliedTheme = currentTheme;
        }
        catch (Exception ex)
        {

        }

        inflater = LayoutInflater.from(this);
        // The grid is inflated without a parent because the pager adapter attaches it.
        themeGrid = (GridView) inflater.inflate(R.layout.theme_gridview, null);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ThemePagerAdapter();
        pager.setAdapter(pagerAdapter);

        themeItems = new ArrayList<>();

        // Each thumbnail is one of the grid's two columns wide.
        int thumbWidth = getResources().getDisplayMetrics().widthPixels / 2;

        // One ThemeInfo per background index, with each tile sized to the thumbnail width.
        for (int i = 0; i < backgroundIds.length; i++)
        {
            themeItems.add(new ThemeInfo(i, backgroundIds[i], thumbWidth));
        }

        gridAdapter = new ThemeListAdapter(this, themeItems);
        themeGrid.setAdapter(gridAdapter);
        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter gives each theme's own index as the item id.
                themeClicked((int) id);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The listener is removed only while bound. unbindService is still attempted, and any
            // exception it throws when no binding is registered is swallowed.
            if (bound)
            {
                service.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            bound = false;
        }
        catch (Exception ex)
        {

        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Passing 0, 0 turns off the transition animation when the screen is paused.
            overridePendingTransition(0, 0);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onResume()
    {
        try
        {
            // The bound flag stops a second bind while one is active, and onDestroy clears it
            // after unbinding.
            if (!bound)
            {
                // The service is started in the foreground as well as bound, so it is not tied to
                // this binding alone.
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex)
        {

        }

        // The theme is applied before super.onResume on every resume, including the resume after
        // recreate().
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSelectionChanged(boolean b)
    {
        // Any selection callback from the service closes the screen, whatever the value of b.
        finish();
    }

    /**
     * Receives a built-in background index from the grid and saves it as the theme.
     */
    public void themeClicked(int theme)
    {
        try
        {
            currentTheme = theme;

            prefsEditor.putInt("theme", currentTheme);
            // commit writes the value synchronously, so it is stored before the activity finishes
            // and the screen below reads it in its onResume.
            prefsEditor.commit();

            // The screen that was below this one picks up the new theme in its own onResume.
            finish();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Holds a single page, the theme grid, which is added at child index 0 and removed again when
     * the pager destroys it.
     */
    public class ThemePagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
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
            // A page matches only when the view is the same instance returned by instantiateItem.
            return view == (View) object;
        }

        public View getPageView(int position)
        {
            return ActivityThemes.this.getPageView(position);
        }
    }
}
