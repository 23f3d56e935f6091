/*
 * Settings screen for the music player: onCreate loads the stored start screen, language and theme
 * from the "my_settings" preferences, and onResume starts and binds MainService and then applies
 * the theme. Click handlers open dialogs. Start screen and language choices are written straight
 * to preferences, while seek duration and the short-clip threshold are pushed to the bound
 * service. A language change relaunches the app after the service saves its data, and a theme
 * change recreates the activity. The activity also registers as a playback listener on the service
 * and closes itself when that listener fires.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.pro.R;

public class ActivitySettings extends LocaleActivity implements SelectionListener
{
    /**
     * Set true by the bindService result in onResume and by onServiceConnected; checked in
     * onResume to avoid binding twice and in onDestroy to decide whether to unbind.
     */
    boolean serviceBound=false;
    /**
     * Only assigned in onServiceConnected, so every method that calls into the service needs the
     * connection to have completed first.
     */
    MainService service;
    SharedPreferences preferences8;
    SharedPreferences.Editor preferencesEditor;

    Intent serviceIntent;

    /**
     * Current theme index from preferences; an index into backgrounds, or -1 for a custom
     * wallpaper.
     */
    int theme25 = 0;
    /**
     * Theme seen when the activity was created, compared in applyTheme to detect a change made
     * elsewhere.
     */
    int initialTheme = 0;

    /**
     * Language code at creation time; the language dialog restarts the app only if language2 ends
     * up different from this.
     */
    String initialLanguage;
    String language2;

    /**
     * Index of the start screen, 0 to 5 as mapped in onStartScreenClicked; 1 matches the default
     * used when reading preferences.
     */
    int startScreen = 1;

    /**
     * Pending value shown in the short-clip dialog, in seconds; it only reaches the service when
     * OK is pressed.
     */
    int hideShortClipsSeconds = 0;
    int hideShortClips = 0;

    /**
     * Sets system bar colours and picks the window background from theme25. Example: theme 1 gives
     * backgrounds[1], theme -1 loads a wallpaper for the current orientation, and theme 5 falls
     * back to backgrounds[0].
     */
    public void applyWindowStyle(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int c = 0;
            if( theme25 >= 0 && theme25 < backgrounds.length )
            {
                c = backgrounds[theme25];
            }
            else if( theme25 == -1 )
            {
                // theme -1 uses a custom wallpaper instead of a bundled background
                Drawable wallpaper = new BitmapDrawable( getResources(), AppUtils.loadCustomWallpaper( getApplicationContext(), getResources().getConfiguration().orientation ) );
                window.setBackgroundDrawable( wallpaper );
                // Returns early so the bundled background below does not replace the wallpaper.
                return;
            }
            else
            {
                c = backgrounds[0];
            }
            window.setBackgroundDrawableResource(c);

        }
        catch(Exception e)
        {
        }
    }

    /**
     * Stores the chosen language code under "language"; commit writes synchronously, so the value
     * is on disk before restartApp relaunches the app.
     */
    public void setLanguage(String lang)
    {
        try
        {
            language2 = lang;
            preferencesEditor.putString("language",language2);
            preferencesEditor.commit();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Called through the playback listener registered in onServiceConnected; any such notification
     * closes the settings screen.
     */
    @Override
    public void onSelectionChanged(boolean isServicePlaying)
    {
        finish();
    }

    /**
     * Opens ActivityAbout; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward
     * instead of stacking a new one.
     */
    public void aboutClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityAbout.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e)
            {
            }

            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Applies the short-clip threshold to the service; it is not written to this activity's
     * preferences.
     */
    public void setHideShortClips(int sec)
    {
        try
        {
            hideShortClips = sec;
            service.setHideShortClipsSeconds(sec);
        }
        catch (Exception e)
        {
        }
    }

    public void backButtonClicked(View view)
    {
        finish();
    }

    /**
     * Persists the start screen under "start_screen", the key onCreate reads back with default 1.
     */
    public void setStartScreen(int screen)
    {
        try
        {
            startScreen = screen;
            preferencesEditor.putInt("start_screen",startScreen);
            preferencesEditor.commit();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Shows a seek bar for the fast-forward step, mapped as seconds = 10 + 10 * progress. Changes
     * go to the service on every move, so the OK button only dismisses.
     */
    public void fastForwardDurationClicked(View view)
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout myFastForwardDurationDialog = (LinearLayout)inflater.inflate(R.layout.layout_fast_forward_duration_dialog, null);

            final TextView text = (TextView)myFastForwardDurationDialog.findViewById(R.id.fast_forward_duration_txt);
            SeekBar fastForwardDurationSeekbar = (SeekBar)myFastForwardDurationDialog.findViewById(R.id.fast_forward_duration_seekbar);
            int seekSeconds = service.getSeekSeconds();
            // Inverse of the mapping below, e.g. 30 seconds gives progress (30 - 10) / 10 = 2.
            fastForwardDurationSeekbar.setProgress((seekSeconds-10)/10);
            text.setText(String.format(Locale.getDefault(),getString(R.string.this_many_seconds),seekSeconds));

            fastForwardDurationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Example: progress 4 gives 10 + 40 = 50 seconds, which the service receives
                    // immediately.
                    int seekSeconds = 10+(seekBar.getProgress()*10);
                    service.setSeekSeconds(seekSeconds);
                    text.setText(String.format(Locale.getDefault(),getString(R.string.this_many_seconds),seekSeconds));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(myFastForwardDurationDialog);
            // Not cancelable, so OK is the only way out of the dialog.
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertDialogBuilder.show();

        } catch (Exception e)
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Opens ActivityChooseFolders, reusing an existing instance through the reorder flag.
     */
    public void onChooseFoldersClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityChooseFolders.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e)
            {
            }

            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Loads the stored settings and snapshots the language and theme so later changes can be
     * detected. Any failure leaves the field defaults in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        LinearLayout root = (LinearLayout)findViewById(R.id.root);
        LinearLayout header = (LinearLayout)findViewById(R.id.header);

        try {
            // The same preference file name is used for every read and write in this class.
            preferences8 = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            preferencesEditor = preferences8.edit();
            startScreen = preferences8.getInt("start_screen",1);

            language2 = preferences8.getString("language", "system");
            initialLanguage = language2;

            theme25 = preferences8.getInt("theme",0);
            initialTheme = theme25;
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters the listener before unbinding, so the service no longer holds this activity as a
     * listener after it is gone.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if( serviceBound )
            {
                // The null check covers a bind that was registered but whose connection never
                // arrived.
                if (service != null) service.removePlaybackListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception e)
        {}
        super.onDestroy();
    }

    /**
     * Builds a subject from the app name and installed version, sets it both in the mailto query
     * and as EXTRA_SUBJECT, then opens a mail composer. If lookup or launch fails, for example
     * when no app handles ACTION_SENDTO, an error toast is shown instead.
     */
    public void onFeedbackClicked(View view)
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            String subject = "Feedback " + getString(R.string.app_name) + " " + versionName;
            Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "contact@app.example" + "?subject=" + subject));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(intent);
        }
        catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a seek bar in 15-second steps for the minimum clip length. The chosen value only
     * applies on OK, while Cancel leaves the service unchanged.
     */
    public void onHideShortClipsClicked(View view)
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout hideShortClipsLayout = (LinearLayout)inflater.inflate(R.layout.layout_hide_short_clips_dialog, null);
            final TextView text = (TextView)hideShortClipsLayout.findViewById(R.id.hide_short_clips_txt);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
            builder.setView(hideShortClipsLayout);

            final SeekBar seekBar = (SeekBar)hideShortClipsLayout.findViewById(R.id.hide_short_clips_seekbar);
            // Needs the bound service; the read value also seeds hideShortClipsSeconds, so
            // pressing OK without moving the bar reapplies the current value.
            hideShortClipsSeconds = service.getHideShortClipsSeconds();
            // Only values up to 90 are reflected on the bar; above that, the bar and label are
            // left as inflated.
            if( hideShortClipsSeconds <= 90 )
            {
                // Example: 45 seconds gives progress 3, and 0 gives progress 0 shown as "off".
                seekBar.setProgress(hideShortClipsSeconds / 15);
                if( hideShortClipsSeconds == 0 )
                    text.setText(getString(R.string.off));
                else
                {
                    text.setText(String.format(Locale.getDefault(), "%d", hideShortClipsSeconds) + " " + getString(R.string.seconds));
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 2 gives 30 seconds; only the local field and label change here.
                    hideShortClipsSeconds = seekBar.getProgress()*15;
                    if( hideShortClipsSeconds == 0 )
                        text.setText(getString(R.string.off));
                    else
                        text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_seconds), hideShortClipsSeconds));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Repeats the same calculation as onProgressChanged so the final position is
                    // captured when the touch ends.
                    hideShortClipsSeconds = seekBar.getProgress()*15;
                    if( hideShortClipsSeconds == 0 )
                        text.setText(getString(R.string.off));
                    else
                        text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_seconds), hideShortClipsSeconds));
                }
            });

            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Sends the pending value to the service through setHideShortClips.
                    setHideShortClips(hideShortClipsSeconds);
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Shows the language choices with the current one preselected. Each selection is saved to
     * preferences at once, and OK relaunches the app if the code differs from initialLanguage.
     */
    public void onLanguageClicked(View view)
    {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout languageChooserLayout = (LinearLayout) inflater.inflate(R.layout.chooser_language, null);

            RadioGroup group = (RadioGroup)languageChooserLayout.findViewById(R.id.language_chooser);

            // Each language sits at an even child index, e.g. "fr" at 8. A code not listed leaves
            // btn null, the setChecked call throws into the catch, and nothing is preselected.
            try {
                RadioButton btn = null;
                if( language2.equals("system") ){
                    btn = (RadioButton)group.getChildAt(0);
                }
                else if( language2.equals("en") ){
                    btn = (RadioButton)group.getChildAt(2);
                }
                else if( language2.equals("es") ){
                    btn = (RadioButton)group.getChildAt(4);
                }
                else if( language2.equals("pt") ){
                    btn = (RadioButton)group.getChildAt(6);
                }
                else if( language2.equals("fr") ){
                    btn = (RadioButton)group.getChildAt(8);
                }
                else if( language2.equals("de") ){
                    btn = (RadioButton)group.getChildAt(10);
                }
                else if( language2.equals("it") ){
                    btn = (RadioButton)group.getChildAt(12);
                }
                else if( language2.equals("ru") ){
                    btn = (RadioButton)group.getChildAt(14);
                }
                else if( language2.equals("cs") ){
                    btn = (RadioButton)group.getChildAt(16);
                }
                else if( language2.equals("tr") ){
                    btn = (RadioButton)group.getChildAt(18);
                }
                else if( language2.equals("in") ){
                    btn = (RadioButton)group.getChildAt(20);
                }
                else if( language2.equals("ko") ){
                    btn = (RadioButton)group.getChildAt(22);
                }
                else if( language2.equals("uk") ){
                    btn = (RadioButton)group.getChildAt(24);
                }
                else if( language2.equals("ar") ){
                    btn = (RadioButton)group.getChildAt(26);
                }
                btn.setChecked(true);
            } catch (Exception e) {
            }

            // Maps radio button ids to codes and saves each tap through setLanguage, so the latest
            // tap is what OK compares.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        if( checkedId == R.id.system)                   setLanguage("system");
                        else if( checkedId == R.id.english)             setLanguage("en");
                        else if( checkedId == R.id.spanish)             setLanguage("es");
                        else if( checkedId == R.id.portuguese)          setLanguage("pt");
                        else if( checkedId == R.id.french)              setLanguage("fr");
                        else if( checkedId == R.id.german)              setLanguage("de");
                        else if( checkedId == R.id.italian)             setLanguage("it");
                        else if( checkedId == R.id.russian)             setLanguage("ru");
                        else if( checkedId == R.id.czech)               setLanguage("cs");
                        else if( checkedId == R.id.turkish)             setLanguage("tr");
                        else if( checkedId == R.id.indonesian)          setLanguage("in");
                        else if( checkedId == R.id.korean)              setLanguage("ko");
                        else if( checkedId == R.id.ukrainian)           setLanguage("uk");
                        else if( checkedId == R.id.arabic)              setLanguage("ar");
                    }
                    catch(Exception e)
                    {
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
            builder.setView(languageChooserLayout);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    // Compares against the language at creation, so picking another language and
                    // then returning to the original one does not restart.
                    if( ! language2.equals(initialLanguage))
                        restartApp();
                }
            });

            builder.show();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Stores the new intent so getIntent returns it when an existing instance is reused, e.g. when
     * launched with the reorder flag.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        }
        catch (Exception e)
        {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try
        {
            // The service is started before binding so it keeps running after this activity
            // unbinds. serviceBound becomes true as soon as the bind is registered.
            if( ! serviceBound )
            {
                serviceIntent = new Intent(ActivitySettings.this, MainService.class);
                startForegroundService(serviceIntent);
                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e)
        {}

        // Runs on every resume, so a theme chosen in ActivityThemes takes effect on return here.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Shows the start screen choices with the stored one preselected; each tap is persisted
     * immediately and OK only dismisses.
     */
    public void onStartScreenClicked(View view)
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout startScreenChooserLayout = (LinearLayout)inflater.inflate(R.layout.chooser_start_screen, null);

            RadioGroup group = (RadioGroup)startScreenChooserLayout.findViewById(R.id.start_screen_chooser);

            try
            {
                // Buttons sit at even child indices, so start screen 3 selects child 6.
                RadioButton btn = (RadioButton)group.getChildAt(startScreen*2);
                btn.setChecked(true);
            }
            catch(Exception e)
            {
            }

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try
                    {
                        // Ids map to 0 through 5; these are the values written under
                        // "start_screen".
                        if( checkedId == R.id.playlists)    setStartScreen(0);
                        else if( checkedId == R.id.songs)   setStartScreen(1);
                        else if( checkedId == R.id.artists) setStartScreen(2);
                        else if( checkedId == R.id.folders) setStartScreen(3);
                        else if( checkedId == R.id.albums)  setStartScreen(4);
                        else if( checkedId == R.id.genres)  setStartScreen(5);
                    }
                    catch(Exception e)
                    {
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
            builder.setView(startScreenChooserLayout);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                }
            });

            builder.show();
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Opens ActivityThemes, reusing an existing instance through the reorder flag; the choice made
     * there is read back by applyTheme in onResume.
     */
    public void onThemesClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e)
            {
            }

            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Same flow as onFeedbackClicked but with a "Translate" subject.
     */
    public void onTranslateClicked(View view)
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            String subject = "Translate " + getString(R.string.app_name) + " " + versionName;
            Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "contact@app.example" + "?subject=" + subject));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(intent);
        }
        catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rereads the theme, restyles the window and sets night mode: MODE_NIGHT_NO (1) for theme 1,
     * MODE_NIGHT_YES (2) otherwise. If the theme differs from initialTheme, the activity is
     * recreated.
     */
    public void applyTheme()
    {
        try
        {
            theme25 = preferences8.getInt("theme", 0);

            applyWindowStyle(this);

            if( theme25 == 1 )
                AppCompatDelegate.setDefaultNightMode(1);
            else
                AppCompatDelegate.setDefaultNightMode(2);

            if( initialTheme != theme25 )
            {
                // Updated before recreate so this instance does not trigger a second recreate on
                // the same change.
                initialTheme = theme25;
                recreate();
            }

        }
        catch (Exception e)
        {
        }
    }


    /**
     * Has the service save settings, queues, playlists and favorites, then relaunches the launcher
     * activity in a fresh task so the new language loads. Needs the bound service; if it is null,
     * the first save throws and no relaunch happens.
     */
    public void restartApp()
    {
        try
        {
            service.saveSettings();
            service.saveQueues();
            service.savePlaylists();
            service.saveFavorites();

            // makeRestartActivityTask clears the existing task and starts the launch component as
            // its root.
            startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Background drawables indexed by theme25 in applyWindowStyle; any index outside this array
     * other than -1 falls back to the first entry.
     */
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    /**
     * Receives the bound service, keeps a reference to it, and registers this activity as a
     * playback listener.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast only succeeds for the in-process LocalBinder; on failure the service
                // stays unset and the listener is not added.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivitySettings.this.service = binder.getService();
                serviceBound = true;
                ActivitySettings.this.service.addPlaybackListener(ActivitySettings.this);
            }
            catch(Exception e)
            {
            }

            // Kept in its own try so a failure while registering the listener does not skip
            // reading the threshold.
            try
            {
                hideShortClips = ActivitySettings.this.service.getHideShortClipsSeconds();
            }
            catch(Exception e)
            {
            }
        }

        // Called when the service's process is lost; only the flag is cleared, so the service
        // reference remains set.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
}
