/*
 * Shows an about screen whose version line is built from the installed package's version name,
 * falling back to "1" if it can't be read. On each resume it starts and binds MainService and
 * registers itself as a playback listener once connected; onDestroy undoes both. The theme index
 * stored in the "my_settings" preferences chooses the window background and the app-wide night
 * mode. The screen recreates itself when that index changes and closes when the service reports a
 * selection change.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.pro.R;

public class ActivityAbout extends LocaleActivity implements SelectionListener {
    MainService service;
    Intent serviceIntent;
    /**
     * Set from bindService's return value and again on connection, so it stops onResume from
     * binding twice and tells onDestroy whether an unbind is owed.
     */
    boolean serviceBound = false;

    TextView versionText;
    String versionName = "";

    SharedPreferences prefs;
    int themeIndex = 0;
    /**
     * Remembers the theme this instance was built with, so applyTheme can tell when the preference
     * has changed since then.
     */
    int lastTheme = 0;
    /**
     * Indexed by themeIndex: 0 and 1 pick a bundled drawable, -1 means a custom wallpaper, and any
     * other value falls back to entry 0.
     */
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    public void applyWindowStyle(Activity activity){
        try{
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // For example, themeIndex 1 gives z_bk_2, -1 loads a bitmap for the current
            // orientation, and 7 gives z_bk_1; any exception leaves the window's existing styling
            // in place.
            if (themeIndex >= 0 && themeIndex < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                // Custom background image
                window.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            } else {
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Views
        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);

        TextView appNameTxt = findViewById(R.id.app_name_txt);
        versionText = findViewById(R.id.app_ver_txt);
        TextView headerText = findViewById(R.id.header_txt);

        // Shared prefs
        try { prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE); }
        catch (Exception e) { }

        // Theme
        try {
            // If prefs stayed null because the lookup failed, the exception is swallowed and both
            // indexes keep their default of 0.
            themeIndex = prefs.getInt("theme", 0);
            lastTheme = themeIndex;
        } catch (Exception e){}

        // Get version
        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e){
            versionName = "1";
        }

        // The localized label is prefixed, so a version name of "2.3" becomes the version string,
        // a space, then "2.3".
        versionName = getResources().getString(R.string.version) + " " + versionName;

        versionText.setText(versionName);
    }

    @Override
    public void onDestroy(){
        // unbind service
        try{
            if (serviceBound){
                // The listener is removed before unbinding, while the service reference can still
                // be reached.
                if (service != null) service.removePlaybackListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception e){}

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the newest launch intent.
        try{ setIntent(intent); } catch (Exception e){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        try {
            // bind service
            if (!serviceBound){
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as well as bound, so it is not tied only to this binding;
                // a false result from bindService leaves serviceBound false and the next resume
                // retries.
                startForegroundService(serviceIntent);
                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e){}

        // Runs on every resume so a theme chosen on another screen takes effect when the user
        // returns here.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    public void backButtonClicked(View v){
        finish();
    }

    public void applyTheme(){
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowStyle(this);
            // night mode follows the theme
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // refresh layout if changed
            if (lastTheme != themeIndex) {
                // lastTheme is updated before recreate, and the new instance reads the same
                // preference in onCreate, so the recreate does not repeat on its next resume.
                lastTheme = themeIndex;
                recreate();
            }
        } catch (Exception e){}
    }

    @Override
    public void onSelectionChanged(boolean b) {
        finish();
    }

    // Service connection
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                // The cast succeeds only with the binder that MainService hands back; any other
                // binder throws, the exception is swallowed, and no listener is registered.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                ActivityAbout.this.service = binder.getService();
                // serviceBound is also set when bindService succeeds, so onDestroy unbinds even if
                // no connection has arrived yet.
                serviceBound = true;
                service.addPlaybackListener(ActivityAbout.this); // register for callbacks
            } catch (Exception e){}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onResume bind again.
            serviceBound = false;
        }
    };
}
