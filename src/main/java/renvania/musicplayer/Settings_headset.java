/*
 * Lets the user choose what single, double and triple headset button presses do, and whether
 * headset controls are enabled, storing every choice in MainService. Action codes are 1
 * play/pause, 2 next song and 3 previous song. Any other code leaves the label text unchanged.
 * Binding fills the fields, checkbox and labels from the service. Each press row opens a radio
 * chooser whose selection calls a setter that updates the field, then the label, then the service.
 * A 100 ms timer started in onCreate runs HeadsetSettingsArtUpdater on handler to keep albumArt,
 * songUri and lastSongId in step with the service while bound.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class Settings_headset extends android.support.v7.app.c {

    private ServiceConnection serviceConnection = new ServiceConnection() { // Receives the MainService instance once the service is bound.

        // The service's values are copied into the fields first, then shown in the checkbox and
        // the three value labels.
        public void onServiceConnected(ComponentName className, IBinder binder) {

            try {
                // If the binder is not a LocalBinder, the cast throws and service stays unset. The
                // calls in the next block then throw and are swallowed, leaving the defaults
                // shown.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService(); // Get the MainService instance from the binder.
            }

            catch (Exception e) {}

            try {

                singlePressAction = service.getSinglePressAction();
                doublePressAction = service.getDoublePressAction();
                triplePressAction = service.getTriplePressAction();
                headsetControlsEnabled = service.isHeadsetControlsEnabled();

                headsetControlsCheckBox.setChecked(headsetControlsEnabled);

                if(singlePressAction == 1) { singlePressValueText.setText(getResources().getString(R.string.play_pause)); }

                else if(singlePressAction == 2) { singlePressValueText.setText(getResources().getString(R.string.next_song)); }

                else if(singlePressAction == 3) { singlePressValueText.setText(getResources().getString(R.string.previous_song)); }


                if(doublePressAction == 1) { doublePressValueText.setText(getResources().getString(R.string.play_pause)); }

                else if(doublePressAction == 2) { doublePressValueText.setText(getResources().getString(R.string.next_song)); }

                else if(doublePressAction == 3) { doublePressValueText.setText(getResources().getString(R.string.previous_song)); }


                if(triplePressAction == 1) { triplePressValueText.setText(getResources().getString(R.string.play_pause)); }

                else if(triplePressAction == 2) { triplePressValueText.setText(getResources().getString(R.string.next_song)); }

                else if(triplePressAction == 3) { triplePressValueText.setText(getResources().getString(R.string.previous_song)); }

            }

            catch (Exception e) {}

            // The flag is set whether or not the sync above succeeded; the art updater and onStop
            // test it before using the service.
            serviceBound = true; // We've bound to MainService.
        }


        // Android calls this only when the connection is lost, not after unbindService, which is
        // why onStop clears the flag itself.
        public void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false; // We've unbound from MainService.
        }
    };

    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;

    SharedPreferences themeSettings;
    boolean keepScreenOn = false;

    int theme = 0;
    /**
     * These defaults, 1, 2 and 3, are shown and used until the service reports its own values.
     */
    int singlePressAction = 1;
    int doublePressAction = 2;
    int triplePressAction = 3;
    boolean headsetControlsEnabled = true;

    LinearLayout rootLayout;
    LinearLayout headerLayout;

    ImageView backImage;
    /**
     * These drawables are indexed by the stored theme value; valid indexes are 0 to 2.
     */
    int[] wallpapers = { R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3 };
    TextView headerText;

    ScrollView scrollView;

    TextView headsetControlsText;
    TextView singlePressText, singlePressValueText;
    TextView doublePressText, doublePressValueText;
    TextView triplePressText, triplePressValueText;
    CheckBox headsetControlsCheckBox;

    Timer timer;
    TimerTask timerTask;
    Handler handler;

    Uri songUri;
    SharedPreferences mySettings;
    SharedPreferences.Editor settingsEditor;

    boolean artLoaded = false;
    int pendingState = 0;

    /**
     * Set by HeadsetSettingsArtUpdater; it is null when the lookup fails.
     */
    Bitmap albumArt;
    /**
     * The value -1 makes the first updater tick see a changed song, unless the service also
     * reports -1.
     */
    long lastSongId = -1;


    /**
     * Also used by the single-press chooser. The field and label change first, so if the service
     * is not bound yet, the call to it throws and is swallowed, and the screen shows a choice the
     * service never received.
     */
    public void setSinglePressAction(int action)
    {
        try
        {
            singlePressAction = action;

            if(singlePressAction == 1) { singlePressValueText.setText(getResources().getString(R.string.play_pause)); }

            else if(singlePressAction == 2) { singlePressValueText.setText(getResources().getString(R.string.next_song)); }

            else if(singlePressAction == 3) { singlePressValueText.setText(getResources().getString(R.string.previous_song)); }

            service.setSinglePressAction(singlePressAction);
        }

        catch (Exception e) {}
    }


    /**
     * Follows the same order as setSinglePressAction: field, then label, then service, with the
     * same effect when unbound.
     */
    public void setDoublePressAction(int action)
    {
        try
        {
            doublePressAction = action;

            if(doublePressAction == 1) { doublePressValueText.setText(getResources().getString(R.string.play_pause)); }

            else if(doublePressAction == 2) { doublePressValueText.setText(getResources().getString(R.string.next_song)); }

            else if(doublePressAction == 3) { doublePressValueText.setText(getResources().getString(R.string.previous_song)); }

            service.setDoublePressAction(doublePressAction);
        }

        catch (Exception e) {}
    }


    /**
     * Follows the same order as setSinglePressAction: field, then label, then service, with the
     * same effect when unbound.
     */
    public void setTriplePressAction(int action)
    {
        try
        {
            triplePressAction = action;

            if(triplePressAction == 1) { triplePressValueText.setText(getResources().getString(R.string.play_pause)); }

            else if(triplePressAction == 2) { triplePressValueText.setText(getResources().getString(R.string.next_song)); }

            else if(triplePressAction == 3) { triplePressValueText.setText(getResources().getString(R.string.previous_song)); }

            service.setTriplePressAction(triplePressAction);
        }

        catch (Exception e) {}
    }


    /**
     * Re-reads the theme from themesettings each time it runs, so a change saved elsewhere shows
     * on the next resume.
     */
    public void applyTheme()
    {
        try
        {
            theme = themeSettings.getInt("theme", 0);

            // Themes 0 to 2 pick a bundled wallpaper; for example, theme 2 shows z_bk_3.
            if(theme >= 0 && theme < wallpapers.length)
            {
                backImage.setImageResource(wallpapers[theme]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }

            else if(theme == -1)
            {
                // Theme -1 loads customwall.png from the .poweraudio folder on external storage.
                File wall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");

                // If the file is missing, backImage keeps whatever image it already shows.
                if(wall.exists())
                {
                    Bitmap wallpaper = BitmapFactory.decodeFile(wall.getAbsolutePath());
                    Drawable d = new BitmapDrawable(wallpaper);
                    backImage.setImageDrawable(d);
                }

                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }

            else
            {
                // Any other value, such as 5 or -2, falls back to the first wallpaper rather than
                // indexing out of range.
                backImage.setImageResource(wallpapers[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        }

        catch (Exception e) {}
    }

    public void backClicked(View v) { finish(); }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_headset);

        // songUri is seeded so the updater's first comparison has a non-null URI to call toString
        // on.
        try { songUri = Uri.parse("one://one"); }

        catch (Exception e) {}

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);

        backImage = (ImageView)findViewById(R.id.back_img);
        headerText = (TextView) findViewById(R.id.headertxt);

        scrollView = (ScrollView)findViewById(R.id.scrollview);

        try
        {
            themeSettings = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            mySettings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            // The editor is created once here and kept in a field.
            settingsEditor = mySettings.edit();

            keepScreenOn = mySettings.getBoolean("keepscreenon", false);
        }

        catch (Exception e) {}

        try
        {
            // keepscreenon is read from mysettings just above; if reading it failed, the flag
            // stays false.
            if(keepScreenOn) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        }

        catch (Exception e) {}

        try
        {
            // Every setter and the connection callback write to these views, so they must be found
            // before the service can connect in onStart.
            headsetControlsText = (TextView)findViewById(R.id.headsetcontrolstxt);
            singlePressText = (TextView)findViewById(R.id.singlepresstxt);
            singlePressValueText = (TextView)findViewById(R.id.singlepresstxt2);
            doublePressText = (TextView)findViewById(R.id.doublepresstxt);
            doublePressValueText = (TextView)findViewById(R.id.doublepresstxt2);
            triplePressText = (TextView)findViewById(R.id.triplepresstxt);
            triplePressValueText = (TextView)findViewById(R.id.triplepresstxt2);
            headsetControlsCheckBox = (CheckBox)findViewById(R.id.headsetcontrolscheckbox);
        }

        catch (Exception e) {}


        timer = new Timer();
        // The handler is created on the main thread and assigned before the timer is scheduled,
        // because the task posts to it from its first run at delay 0.
        handler = new Handler();

        timerTask = new HeadsetSettingsArtTask(this);

        // First run immediately, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 100);
    }


    /**
     * The root of the headsetcontrolschooser layout must be a RadioGroup whose children 0, 1 and 2
     * are the play/pause, next and previous buttons. If not, the casts throw and are swallowed.
     */
    public void onSinglePressClicked(View v)
    {
        try
        {
            LayoutInflater factory = LayoutInflater.from(this);
            final View chooser = factory.inflate(R.layout.headsetcontrolschooser, null);

            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
            builder.a(getResources().getString(R.string.single_press));
            builder.b(chooser);
            final android.support.v7.app.b dialog = builder.c();

            // The current choice is checked before the listener is attached; attaching it first
            // would fire the listener, store the same action again and cancel the dialog at once.
            try
            {
                if(singlePressAction == 1)
                {
                    RadioButton playPauseRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(0);
                    playPauseRadioButton.setChecked(true);
                }

                else if(singlePressAction == 2)
                {
                    RadioButton nextSongRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(1);
                    nextSongRadioButton.setChecked(true);
                }

                else if(singlePressAction == 3)
                {
                    RadioButton previousSongRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(2);
                    previousSongRadioButton.setChecked(true);
                }
            }

            catch (Exception e) {}

            ((RadioGroup)chooser).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        // The radio buttons must carry these ids. An unknown id changes nothing,
                        // but the dialog is still cancelled.
                        if(checkedId == R.id.playpause) { setSinglePressAction(1); }

                        else if(checkedId == R.id.nextsong) { setSinglePressAction(2); }

                        else if(checkedId == R.id.previoussong) { setSinglePressAction(3); }

                        dialog.cancel();
                    }

                    catch (Exception e) {}
                }
            });
        }

        catch (Exception e) {}
    }


    /**
     * Works like onSinglePressClicked, but reads and writes doublePressAction.
     */
    public void onDoublePressClicked(View v)
    {
        try
        {
            LayoutInflater factory = LayoutInflater.from(this);
            final View chooser = factory.inflate(R.layout.headsetcontrolschooser, null);

            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
            builder.a(getResources().getString(R.string.double_press));
            builder.b(chooser);
            final android.support.v7.app.b dialog = builder.c();

            try
            {
                if(doublePressAction == 1)
                {
                    RadioButton playPauseRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(0);
                    playPauseRadioButton.setChecked(true);
                }

                else if(doublePressAction == 2)
                {
                    RadioButton nextSongRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(1);
                    nextSongRadioButton.setChecked(true);
                }

                else if(doublePressAction == 3)
                {
                    RadioButton previousSongRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(2);
                    previousSongRadioButton.setChecked(true);
                }
            }

            catch (Exception e) {}

            ((RadioGroup)chooser).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        if(checkedId == R.id.playpause) { setDoublePressAction(1); }

                        else if(checkedId == R.id.nextsong) { setDoublePressAction(2); }

                        else if(checkedId == R.id.previoussong) { setDoublePressAction(3); }

                        dialog.cancel();
                    }

                    catch (Exception e) {}
                }
            });
        }

        catch (Exception e) {}
    }


    /**
     * Works like onSinglePressClicked, but reads and writes triplePressAction.
     */
    public void onTriplePressClicked(View v)
    {
        try
        {
            LayoutInflater factory = LayoutInflater.from(this);
            final View chooser = factory.inflate(R.layout.headsetcontrolschooser, null);

            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
            builder.a(getResources().getString(R.string.triple_press));
            builder.b(chooser);
            final android.support.v7.app.b dialog = builder.c();

            try
            {
                if(triplePressAction == 1)
                {
                    RadioButton playPauseRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(0);
                    playPauseRadioButton.setChecked(true);
                }

                else if(triplePressAction == 2)
                {
                    RadioButton nextSongRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(1);
                    nextSongRadioButton.setChecked(true);
                }

                else if(triplePressAction == 3)
                {
                    RadioButton previousSongRadioButton = (RadioButton)((RadioGroup)chooser).getChildAt(2);
                    previousSongRadioButton.setChecked(true);
                }
            }

            catch (Exception e) {}

            ((RadioGroup)chooser).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        if(checkedId == R.id.playpause) { setTriplePressAction(1); }

                        else if(checkedId == R.id.nextsong) { setTriplePressAction(2); }

                        else if(checkedId == R.id.previoussong) { setTriplePressAction(3); }

                        dialog.cancel();
                    }

                    catch (Exception e) {}
                }
            });
        }

        catch (Exception e) {}
    }


    public void onHeadsetControlsClicked(View v)
    {
        try
        {
            // The field is flipped and the checkbox set from it, so the checkbox always matches
            // the field, even when the click came from the checkbox itself. The service update
            // comes last, and it fails quietly if the service is not bound.
            headsetControlsEnabled = !headsetControlsEnabled;

            headsetControlsCheckBox.setChecked(headsetControlsEnabled);

            service.setHeadsetControlsEnabled(headsetControlsEnabled);
        }

        catch (Exception e) {}
    }


    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // The zero resources turn off the transition animation as this screen is left.
            overridePendingTransition(0, 0);
        }

        catch (Exception e) {}
    }


    @Override
    public void onResume()
    {
        // The theme is applied before super.onResume, so the wallpaper is set before the screen is
        // resumed.
        applyTheme();
        super.onResume();
    }


    @Override
    public void onStart() {

        super.onStart();

        try
        {
            serviceIntent = new Intent(this, MainService.class);

            // From API 26, startForegroundService is used to start the service. Starting the
            // service, not only binding it, means the unbind in onStop does not by itself destroy
            // it.
            if (Build.VERSION.SDK_INT >= 26) { startForegroundService(serviceIntent); }

            else { startService(serviceIntent); }

            // The check avoids a second binding if onStart runs while the flag is still set.
            if(!serviceBound) { bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); }
        }

        catch (Exception e) {}
    }


    @Override
    public void onStop() {

        try {

            if (serviceBound) {
                unbindService(serviceConnection);
                // The flag is cleared here because onServiceDisconnected is not called after a
                // normal unbind.
                serviceBound = false;
            }
        }

        catch (Exception e) {}

        super.onStop();
    }


    @Override
    public void onDestroy() {

        // Cancelling the timer stops further ticks from posting updaters that touch this finished
        // activity.
        try { if (timer != null) { timer.cancel(); } }

        catch (Exception e) {}

        super.onDestroy();
    }

}
