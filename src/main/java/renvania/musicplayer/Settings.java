/*
 * Runs the player's settings screen: it shows saved choices and lets the user change them.
 * onCreate reads the start screen, quit-button and keep-screen-on choices from the "mysettings"
 * preferences into fields and views. onStart starts and binds MainService, and the connection
 * callback then copies the equalizer, clip-length, ignored-folder and headphone/audio-focus values
 * from the service into the views. Choices kept in preferences are written back with commit, while
 * the others go through service setters, so those handlers rely on the service already being
 * connected. A 100 ms timer reloads album art on the UI thread whenever the service's current song
 * or URI changes, and onDestroy stops it.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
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
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

/**
 * Most handlers wrap their work in try blocks with empty catches, so a failing step leaves the
 * screen open and keeps the field and view values from before that step.
 */
public class Settings extends android.support.v7.app.c {
    LinearLayout rootLayout, headerLayout;
    ImageView backImage;
    TextView headerText, startupScreenLabel, startupScreenValue, headsetControlsLabel, themesLabel, aboutLabel, keepScreenOnLabel;
    TextView equalizerLabel, equalizerValue, hideClipsLabel, hideClipsValue, pauseOnHeadphonesLabel, ignoreFoldersLabel, ignoreFoldersValue;
    TextView resumeOnHeadphonesLabel, pauseOnAudioFocusLabel, resumeOnAudioFocusLabel;
    CheckBox quitButtonCheckBox, keepScreenOnCheckBox, pauseOnHeadphonesCheckBox, resumeOnHeadphonesCheckBox, pauseOnAudioFocusCheckBox, resumeOnAudioFocusCheckBox;
    /**
     * settingsPrefs is the "mysettings" file with keys startupscreen, quitenabled and
     * keepscreenon, and themePrefs is "themesettings", read here only for the key "theme".
     */
    SharedPreferences settingsPrefs, themePrefs;
    /**
     * Created once in onCreate and reused by every preference write in this class.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * The Timer fires on its own thread, so each tick posts to handler. handler is created in
     * onCreate on the main thread, so the posted work can touch views and the service there.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    ScrollView scrollView;
    /**
     * Expected to be one of songs, albums, artists, genres, playlists or folders. Any other value
     * leaves the label text unchanged.
     */
    String startupScreen;
    boolean quitEnabled, keepScreenOn;
    /**
     * sleepTimerSeconds holds the clip-length threshold sent to setHideClipsDuration; the dialog
     * offers 0, 30, 60, 120 and 180. equalizerMode uses 1 and 2, and ignoredFolderCount only feeds
     * the label.
     */
    int equalizerMode, sleepTimerSeconds, ignoredFolderCount;
    boolean pauseOnHeadphones, resumeOnHeadphones, pauseOnAudioFocus, resumeOnAudioFocus;
    /**
     * service is set in onServiceConnected. bound gates the timer work and the refresh in
     * onResume, and it is cleared on unbind or disconnect.
     */
    MainService service;
    boolean bound;
    Intent serviceIntent, activityIntent;
    int theme;
    /**
     * albumArt is filled by the timer. artLoaded is reset to false each time the art is reloaded.
     */
    Bitmap albumArt;
    boolean artLoaded;
    int lastSelection;
    /**
     * lastSongId and currentUri remember what the timer last loaded art for. Starting lastSongId
     * at -1 makes the first tick after binding reload for any other song id.
     */
    long lastSongId;
    Uri currentUri;
    /**
     * The saved theme 0, 1 or 2 is used directly as the index into this array in loadTheme.
     */
    int[] wallpapers = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};

    /**
     * These defaults hold until onCreate overwrites startupScreen, quitEnabled and keepScreenOn
     * from preferences, and until the connection callback overwrites the service-backed values.
     */
    public Settings() {
        bound = false;
        theme = 0;
        startupScreen = "songs";
        quitEnabled = false;
        exitRequested = false;
        equalizerMode = 0;
        // 2 matches no dialog choice. If the service never supplies a value, the hide-clips dialog
        // therefore opens with nothing preselected.
        sleepTimerSeconds = 2;
        keepScreenOn = false;
        ignoredFolderCount = 0;
        pauseOnHeadphones = true;
        resumeOnHeadphones = false;
        pauseOnAudioFocus = false;
        resumeOnAudioFocus = true;
        artLoaded = false;
        lastSelection = 0;
        lastSongId = -1;
    }

    boolean exitRequested;

    @Override
    public void onBackPressed() {
        try {
            if (exitRequested) {
            }
        } catch (Exception e) {
        }
        // Back always goes through the default handling, which finishes this activity.
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int Request, int Result, Intent data) {
        super.onActivityResult(Request, Result, data);
    }

    /**
     * Called from the start-screen dialog listener. It updates the field, shows the localized
     * label and saves the key.
     */
    public void setStartupScreen(String _startupScreen) {
        try {
            startupScreen = _startupScreen;
            if (startupScreen.equals("songs"))
                startupScreenValue.setText(getResources().getString(R.string.songs));
            else if (startupScreen.equals("albums"))
                startupScreenValue.setText(getResources().getString(R.string.albums));
            else if (startupScreen.equals("artists"))
                startupScreenValue.setText(getResources().getString(R.string.artists));
            else if (startupScreen.equals("genres"))
                startupScreenValue.setText(getResources().getString(R.string.genres));
            else if (startupScreen.equals("playlists"))
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            else if (startupScreen.equals("folders"))
                startupScreenValue.setText(getResources().getString(R.string.folders));
            // commit writes synchronously. An unrecognised key is still saved even though no label
            // was set for it.
            prefsEditor.putString("startupscreen", startupScreen);
            prefsEditor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * The service is told first. If that call throws, the label keeps its old text, although the
     * field has already changed.
     */
    public void setEqualizer(int _equalizerMode) {
        try {
            equalizerMode = _equalizerMode;
            service.setEqualizerToUse(equalizerMode);
            if (equalizerMode == 1)
                equalizerValue.setText(getResources().getString(R.string.poweraudio_equalizer));
            else if (equalizerMode == 2)
                equalizerValue.setText(getResources().getString(R.string.system_equalizer));
        } catch (Exception e) {
        }
    }

    /**
     * Stores the clip-length threshold in seconds and passes it to the service's hide-clips
     * duration. Only 0, 30, 60, 120 and 180 get a label.
     */
    public void setSleepTimer(int _sleepTimerSeconds) {
        try {
            sleepTimerSeconds = _sleepTimerSeconds;
            service.setHideClipsDuration(sleepTimerSeconds);
            if (sleepTimerSeconds == 0)
                hideClipsValue.setText(getResources().getString(R.string.off));
            else if (sleepTimerSeconds == 30)
                hideClipsValue.setText(getResources().getString(R.string.seconds_30));
            else if (sleepTimerSeconds == 60)
                hideClipsValue.setText(getResources().getString(R.string.seconds_60));
            else if (sleepTimerSeconds == 120)
                hideClipsValue.setText(getResources().getString(R.string.seconds_120));
            else if (sleepTimerSeconds == 180)
                hideClipsValue.setText(getResources().getString(R.string.seconds_180));
        } catch (Exception e) {
        }
    }

    /**
     * The flag goes in its own try, so a failure there still lets About start.
     */
    public void aboutClicked(View v) {
        try {
            activityIntent = new Intent(getApplicationContext(), About.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    /**
     * The binder is cast to MainService.LocalBinder, which hands back the service object directly,
     * so the service must run in this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) ibinder;
                service = binder.getService();
            } catch (Exception e) {
            }
            // Each group of reads has its own try, so one failing getter does not stop the later
            // views from being filled.
            try {
                equalizerMode = service.getEqualizerToUse();
                if (equalizerMode == 1)
                    equalizerValue.setText(getResources().getString(R.string.poweraudio_equalizer));
                else if (equalizerMode == 2)
                    equalizerValue.setText(getResources().getString(R.string.system_equalizer));
            } catch (Exception e) {
            }
            try {
                sleepTimerSeconds = service.getHideClipsDuration();
                if (sleepTimerSeconds == 0)
                    hideClipsValue.setText(getResources().getString(R.string.off));
                else if (sleepTimerSeconds == 30)
                    hideClipsValue.setText(getResources().getString(R.string.seconds_30));
                else if (sleepTimerSeconds == 60)
                    hideClipsValue.setText(getResources().getString(R.string.seconds_60));
                else if (sleepTimerSeconds == 120)
                    hideClipsValue.setText(getResources().getString(R.string.seconds_120));
                else if (sleepTimerSeconds == 180)
                    hideClipsValue.setText(getResources().getString(R.string.seconds_180));
            } catch (Exception e) {
            }
            try {
                ignoredFolderCount = service.getIgnoredFolderCount();
                // For example, a count of 3 shows "3 " followed by the localized
                // folders_to_be_ignored text.
                ignoreFoldersValue.setText(Integer.toString(ignoredFolderCount) + " " + getResources().getString(R.string.folders_to_be_ignored));
            } catch (Exception e) {
            }
            try {
                pauseOnHeadphones = service.getPauseOnHeadphones();
                resumeOnHeadphones = service.getResumeOnHeadphones();
                pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
                resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
                pauseOnAudioFocus = service.getPauseOnAudioFocus();
                resumeOnAudioFocus = service.getResumeOnAudioFocus();
                pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
                resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
            } catch (Exception e) {
            }
            // bound is set only after all values are copied in, so the timer and onResume start
            // using the service once the views reflect it.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, which is why onStop clears bound itself.
            bound = false;
        }
    };

    public void openWallpaperPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 999);
    }

    /**
     * Called from onResume, so a theme picked in the Themes screen shows on return. Index 0–2
     * picks a bundled wallpaper, -1 uses the custom PNG on external storage, and any other value
     * falls back to the first wallpaper. For example, theme 5 shows wallpapers[0].
     */
    public void loadTheme() {
        try {
            theme = themePrefs.getInt("theme", 0);
            if (theme >= 0 && theme < wallpapers.length) {
                backImage.setImageResource(wallpapers[theme]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if (theme == -1) {
                File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // If the custom file is missing, the image view keeps whatever it showed before,
                // but the header color is still set.
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(myBitmap);
                    backImage.setImageDrawable(drawable);
                }
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {
                backImage.setImageResource(wallpapers[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finishes directly without going through onBackPressed.
     */
    public void backClicked(View v) {
        finish();
    }

    public void onBackgroundWallpaperClicked(View v) {
        try {
            openWallpaperPicker();
        } catch (Exception e) {
        }
    }

    /**
     * Flips the flag, mirrors it in the check box and persists it. onCreate reads this key with a
     * default of true, unlike the constructor's false.
     */
    public void onQuitButtonClicked(View v) {
        try {
            quitEnabled = !quitEnabled;
            quitButtonCheckBox.setChecked(quitEnabled);
            prefsEditor.putBoolean("quitenabled", quitEnabled);
            prefsEditor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Only the preference changes here. The window flag is applied in onCreate, so the new value
     * takes effect the next time this screen is created.
     */
    public void onKeepScreenOnClicked(View v) {
        try {
            keepScreenOn = !keepScreenOn;
            keepScreenOnCheckBox.setChecked(keepScreenOn);
            prefsEditor.putBoolean("keepscreenon", keepScreenOn);
            prefsEditor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a chooser from the eqtousechooser layout. The current mode is preselected, and
     * picking an option applies it and closes the dialog.
     */
    public void onEqualizerToUseClicked(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            final RadioGroup eqtouse_rbg = (RadioGroup) inflater.inflate(R.layout.eqtousechooser, null);
            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(Settings.this);
            builder.a(getResources().getString(R.string.equalizer_to_use));
            builder.b(eqtouse_rbg);
            final android.support.v7.app.b dialog = builder.c();
            try {
                // Child 0 stands for mode 1 and child 1 for mode 2. Any other mode leaves x null,
                // setChecked throws into the empty catch, and nothing is preselected.
                RadioButton x = null;
                if (equalizerMode == 1)
                    x = (RadioButton) eqtouse_rbg.getChildAt(0);
                else if (equalizerMode == 2)
                    x = (RadioButton) eqtouse_rbg.getChildAt(1);
                x.setChecked(true);
            } catch (Exception e) {
            }
            // The listener is attached after preselection, so checking the current button does not
            // call setEqualizer.
            eqtouse_rbg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.poweraudioeq)
                            setEqualizer(1);
                        else if (checkedId == R.id.systemeq)
                            setEqualizer(2);
                        // Cancelling right after applying means one tap both saves the choice and
                        // closes the dialog.
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as the equalizer chooser: radio children 0 to 5 match songs, albums, artists,
     * genres, playlists and folders in that order.
     */
    public void onStartupScreenClicked(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            final RadioGroup startupscreen_rbg = (RadioGroup) inflater.inflate(R.layout.startupscreenchooser, null);
            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(Settings.this);
            builder.a(getResources().getString(R.string.start_screen));
            builder.b(startupscreen_rbg);
            final android.support.v7.app.b dialog = builder.c();
            try {
                RadioButton x = null;
                if (startupScreen.equals("songs"))
                    x = (RadioButton) startupscreen_rbg.getChildAt(0);
                else if (startupScreen.equals("albums"))
                    x = (RadioButton) startupscreen_rbg.getChildAt(1);
                else if (startupScreen.equals("artists"))
                    x = (RadioButton) startupscreen_rbg.getChildAt(2);
                else if (startupScreen.equals("genres"))
                    x = (RadioButton) startupscreen_rbg.getChildAt(3);
                else if (startupScreen.equals("playlists"))
                    x = (RadioButton) startupscreen_rbg.getChildAt(4);
                else if (startupScreen.equals("folders"))
                    x = (RadioButton) startupscreen_rbg.getChildAt(5);
                // An unknown startupScreen leaves x null, so this throws into the catch and no
                // button is preselected.
                x.setChecked(true);
            } catch (Exception e) {
            }
            // Attached after preselection so the initial check does not resave the current value.
            startupscreen_rbg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.songs)
                            setStartupScreen("songs");
                        else if (checkedId == R.id.albums)
                            setStartupScreen("albums");
                        else if (checkedId == R.id.artists)
                            setStartupScreen("artists");
                        else if (checkedId == R.id.genres)
                            setStartupScreen("genres");
                        else if (checkedId == R.id.playlists)
                            setStartupScreen("playlists");
                        else if (checkedId == R.id.folders)
                            setStartupScreen("folders");
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Opens the separate headset-control settings screen with no transition animation.
     */
    public void onHeadsetControlsClicked(View v) {
        try {
            activityIntent = new Intent(getApplicationContext(), Settings_headset.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    /**
     * The service holds this setting, and the check box is updated only after the service call
     * returns. The next three handlers follow the same order.
     */
    public void onPauseOnHeadphonesClicked(View v) {
        try {
            pauseOnHeadphones = !pauseOnHeadphones;
            service.setPauseOnHeadphones(pauseOnHeadphones);
            pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
        } catch (Exception e) {
        }
    }

    public void onResumeOnHeadphonesClicked(View v) {
        try {
            resumeOnHeadphones = !resumeOnHeadphones;
            service.setResumeOnHeadphones(resumeOnHeadphones);
            resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
        } catch (Exception e) {
        }
    }

    public void onPauseOnAudioFocusClicked(View v) {
        try {
            pauseOnAudioFocus = !pauseOnAudioFocus;
            service.setPauseOnAudioFocus(pauseOnAudioFocus);
            pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
        } catch (Exception e) {
        }
    }

    public void onResumeOnAudioFocusClicked(View v) {
        try {
            resumeOnAudioFocus = !resumeOnAudioFocus;
            service.setResumeOnAudioFocus(resumeOnAudioFocus);
            resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
        } catch (Exception e) {
        }
    }

    /**
     * The ignored-folder count shown here is refreshed in onResume when the user comes back from
     * this screen.
     */
    public void onIgnoreFoldersClicked(View v) {
        try {
            activityIntent = new Intent(getApplicationContext(), ChooseIgnoreFolders.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Radio children 0 to 4 match 0, 30, 60, 120 and 180 seconds, and the selection is applied
     * through setSleepTimer.
     */
    public void onHideClipsClicked(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            final RadioGroup hideclips_rbg = (RadioGroup) inflater.inflate(R.layout.hideclipschooser, null);
            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(Settings.this);
            builder.a(getResources().getString(R.string.hide_clips_shorter_than));
            builder.b(hideclips_rbg);
            final android.support.v7.app.b dialog = builder.c();
            try {
                RadioButton x = null;
                if (sleepTimerSeconds == 0)
                    x = (RadioButton) hideclips_rbg.getChildAt(0);
                else if (sleepTimerSeconds == 30)
                    x = (RadioButton) hideclips_rbg.getChildAt(1);
                else if (sleepTimerSeconds == 60)
                    x = (RadioButton) hideclips_rbg.getChildAt(2);
                else if (sleepTimerSeconds == 120)
                    x = (RadioButton) hideclips_rbg.getChildAt(3);
                else if (sleepTimerSeconds == 180)
                    x = (RadioButton) hideclips_rbg.getChildAt(4);
                // A value outside those five leaves x null; the throw is swallowed and nothing is
                // preselected.
                x.setChecked(true);
            } catch (Exception e) {
            }
            // Registered after preselection so opening the dialog does not resend the current
            // duration to the service.
            hideclips_rbg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.off)
                            setSleepTimer(0);
                        else if (checkedId == R.id.seconds_30)
                            setSleepTimer(30);
                        else if (checkedId == R.id.seconds_60)
                            setSleepTimer(60);
                        else if (checkedId == R.id.seconds_120)
                            setSleepTimer(120);
                        else if (checkedId == R.id.seconds_180)
                            setSleepTimer(180);
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Any theme change made in Themes is picked up by loadTheme in onResume after returning.
     */
    public void onThemesClicked(View v) {
        try {
            activityIntent = new Intent(getApplicationContext(), Themes.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try {
            // Set to the same string the timer checks for. When the service reports that URI, art
            // is looked up by the song's album id instead.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerText = (TextView) findViewById(R.id.headertxt);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        try {
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            startupScreen = settingsPrefs.getString("startupscreen", "songs");
            // A missing key reads as true here.
            quitEnabled = settingsPrefs.getBoolean("quitenabled", true);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
        } catch (Exception e) {
        }
        // The keep-screen-on flag is applied only at creation; toggling the check box later does
        // not change it.
        try {
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
        try {
            startupScreenLabel = (TextView) findViewById(R.id.startupscreentxt);
            startupScreenValue = (TextView) findViewById(R.id.startupscreentxt2);
            headsetControlsLabel = (TextView) findViewById(R.id.headsetcontrolstxt);
            quitButtonCheckBox = (CheckBox) findViewById(R.id.quitbuttoncheckbox);
            equalizerLabel = (TextView) findViewById(R.id.equalizertousetxt);
            equalizerValue = (TextView) findViewById(R.id.equalizertousetxt2);
            hideClipsLabel = (TextView) findViewById(R.id.hideclipstxt);
            hideClipsValue = (TextView) findViewById(R.id.hideclipstxt2);
            keepScreenOnLabel = (TextView) findViewById(R.id.keepscreenontxt);
            keepScreenOnCheckBox = (CheckBox) findViewById(R.id.keepscreenoncheckbox);
            ignoreFoldersLabel = (TextView) findViewById(R.id.ignorefolderstxt);
            ignoreFoldersValue = (TextView) findViewById(R.id.ignorefolderstxt2);
            pauseOnHeadphonesLabel = (TextView) findViewById(R.id.pauseonheadphonestxt);
            resumeOnHeadphonesLabel = (TextView) findViewById(R.id.resumeonheadphonestxt);
            pauseOnHeadphonesCheckBox = (CheckBox) findViewById(R.id.pauseonheadphonescheckbox);
            resumeOnHeadphonesCheckBox = (CheckBox) findViewById(R.id.resumeonheadphonescheckbox);
            pauseOnAudioFocusLabel = (TextView) findViewById(R.id.pauseonaudiofocustxt);
            resumeOnAudioFocusLabel = (TextView) findViewById(R.id.resumeonaudiofocustxt);
            pauseOnAudioFocusCheckBox = (CheckBox) findViewById(R.id.pauseonaudiofocuscheckbox);
            resumeOnAudioFocusCheckBox = (CheckBox) findViewById(R.id.resumeonaudiofocuscheckbox);
            themesLabel = (TextView) findViewById(R.id.themestxt);
            aboutLabel = (TextView) findViewById(R.id.abouttxt);
        } catch (Exception e) {
        }
        // Fills the views from the values just read. The labels come from the same mapping as
        // setStartupScreen, without saving.
        try {
            if (startupScreen.equals("songs"))
                startupScreenValue.setText(getResources().getString(R.string.songs));
            else if (startupScreen.equals("albums"))
                startupScreenValue.setText(getResources().getString(R.string.albums));
            else if (startupScreen.equals("artists"))
                startupScreenValue.setText(getResources().getString(R.string.artists));
            else if (startupScreen.equals("genres"))
                startupScreenValue.setText(getResources().getString(R.string.genres));
            else if (startupScreen.equals("playlists"))
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            else if (startupScreen.equals("folders"))
                startupScreenValue.setText(getResources().getString(R.string.folders));
            quitButtonCheckBox.setChecked(quitEnabled);
            keepScreenOnCheckBox.setChecked(keepScreenOn);
        } catch (Exception e) {
        }
        // handler must be created on the main thread so the Runnables it runs can update views and
        // call into the service there.
        timer = new Timer();
        handler = new Handler();
        // Every 100 ms, reload the album art on the UI thread when the current song or its URI has changed
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (bound) {
                            try {
                                // Reloads when the song id or the URI string differs from the last
                                // one seen. For example, a first tick with lastSongId -1 and a
                                // service id of 42 triggers a reload.
                                if ((lastSongId!=service.getCurrentSongId())||(!currentUri.toString().equals(service.getCurrentUri().toString()))) {
                                    artLoaded = false;
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    if (!(currentUri.toString().equals("one://one"))) {
                                        // Content URIs get art through the media store by album
                                        // id. File URIs read the picture embedded in the file.
                                        // Other schemes leave albumArt unchanged.
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            // inSampleSize 1 decodes the image at full resolution.
                                            opts.inSampleSize = 1;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, opts);
                                                in.close();
                                            } catch (Exception ex) {
                                                // A missing art entry or a decoding failure clears
                                                // albumArt, so a picture from the previous song is
                                                // not kept.
                                                albumArt = null;
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 1;
                                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                            try {
                                                // A failure to set the source is swallowed.
                                                // getEmbeddedPicture then runs anyway, and if it
                                                // yields no bytes, decoding below fails.
                                                mediaMetadataRetriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            byte[] artBytes = mediaMetadataRetriever.getEmbeddedPicture();
                                            try {
                                                mediaMetadataRetriever.release();
                                            } catch (Exception e) {
                                            }
                                            try {
                                                // A null artBytes throws here, and the catch turns
                                                // that into albumArt = null.
                                                albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, opts);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 1;
                                        // Here the album id comes from getSongAlbumId rather than
                                        // getUriAlbumId.
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getSongAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, opts);
                                            in.close();
                                        } catch (Exception ex) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // Starts at once and repeats every 100 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0, 0 turns off the exit transition animation when this screen is left.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a wallpaper changed in another screen appears when returning
        // here.
        loadTheme();
        super.onResume();
        try {
            // On the first resume the service is usually not connected yet. In that case
            // onServiceConnected fills the ignored-folder count instead.
            if (bound) {
                ignoredFolderCount = service.getIgnoredFolderCount();
                ignoreFoldersValue.setText(Integer.toString(ignoredFolderCount) + " " + getResources().getString(R.string.folders_to_be_ignored));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 a started service must be started with startForegroundService, which
            // obliges the service to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else
                startService(serviceIntent);
            // Binding is skipped if a connection already exists, which avoids a second bind of the
            // same ServiceConnection.
            if (!bound)
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // After unbinding, bound is cleared, so the still-running timer ticks do nothing until
            // onStart binds again.
            if (bound) {
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Cancels future ticks and drops any Runnables already posted, so none runs against a
            // destroyed activity.
            timer.cancel();
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
