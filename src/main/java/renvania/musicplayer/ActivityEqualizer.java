/*
 * Shows and edits the player's audio effect settings held by MainService: equalizer band levels,
 * presets, bass boost, virtualizer and volume. onResume starts and binds the service. Once it
 * connects, the band sliders are built from the service's band count and level range, and the
 * preset spinner is filled with the service's presets plus a trailing custom entry. User slider
 * moves are written straight to the service. A timer posts a main-thread pass every 200 ms that
 * reads the service back and updates any control whose cached value differs. The saved "theme"
 * preference picks the window background and night mode, and changing it recreates the activity.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.slider.Slider;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.pro.R;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the band sliders' change listener, the preset spinner's selection listener and a
 * listener registered with the service. The service field stays null until the binding connects,
 * so most service calls sit inside try blocks that swallow the resulting exceptions.
 */
public class ActivityEqualizer extends LocaleActivity implements Slider.OnChangeListener, AdapterView.OnItemSelectedListener, SelectionListener {
    Intent serviceIntent;
    MainService service;
    /**
     * Set true only in onServiceConnected; it keeps onResume from binding again and gates listener
     * removal in onDestroy.
     */
    boolean serviceBound = false;
    // app settings
    SharedPreferences prefs = null;

    // visual elements
    Spinner presetSpinner;
    LinearLayout eqFrame;

    ArrayAdapter<String> presetAdapter;

    HorizontalSeekBar bassSeekBar;
    TextView bassValue;
    HorizontalSeekBar virtualizerSeekBar;
    TextView virtualizerValue;
    HorizontalSeekBar loudnessSeekBar;
    TextView loudnessValue;

    // current values
    String[] presetNames;
    /**
     * Spinner entries 0 to presetCount-1 are the service's presets, and index presetCount is the
     * custom entry.
     */
    int presetCount = 0;
    int currentPreset = 0;

    int[] bandFrequencies;
    short[] bandLevels;
    /**
     * Two-element range read from the service, lowest level at index 0 and highest at 1, in units
     * where 100 equals one displayed dB.
     */
    short[] bandLevelRange;
    int bandCount = 0;
    /**
     * The three cached effect levels start at -1, so the first timer pass that reads a different
     * value from the service moves the slider and label to it.
     */
    short bassLevel = -1;
    short virtualizerLevel = -1;
    int loudnessLevel = -1;

    // equalizer visual elements
    LinearLayout[] bandLayouts;
    LayoutInflater inflater;
    VerticalSeekBar[] bandSeekBars;
    TextView[] bandFreqLabels;
    TextView[] bandValueLabels;

    /**
     * Set while the bass, virtualizer or loudness slider is being dragged; the timer pass skips
     * all of its updates meanwhile, so it does not pull a slider away from the finger.
     */
    boolean userSeeking = false;

    // handler for UI
    Handler handler;

    // periodic UI refresh
    Timer timer;
    TimerTask timerTask;

    // main window layout theme
    int theme6 = 0;
    /**
     * Theme in effect when the activity was created; applyTheme compares against it to decide
     * whether to recreate.
     */
    int appliedTheme = 0;

    /**
     * bandStep is the band sliders' maximum, one slider unit per displayed dB across the whole
     * level range; bandOffset is the slider value that maps to level 0.
     */
    int bandStep;
    int bandOffset;
    long lastTrackId = -1;

    //******************************************
    // Activity "events"
    //******************************************

    public void applyWindowStyle(Activity activity) {
        // Any exception while styling the window is swallowed, leaving whatever was already set.
        try {
            Window w = activity.getWindow();

            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // The theme value indexes this array, so themes 0 and 1 each get their own background
            // resource.
            int[] backgroundResIds = {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2
            };

            if (theme6 >= 0 && theme6 < backgroundResIds.length) {
                w.setBackgroundDrawableResource(backgroundResIds[theme6]);
            } else if (theme6 == -1) {
                Bitmap customBitmap = AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation);
                w.setBackgroundDrawable(new BitmapDrawable(getResources(), customBitmap));
            } else {
                // Default fallback
                w.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onValueChange(Slider seekBar, float newValue, boolean isFromUser) {
        if (isFromUser) {
            // The tag holds the band index set when the slider was built, so this one listener
            // serves every band.
            int id = Integer.parseInt(seekBar.getTag().toString());
            // Converts the slider value back to a band level: with bandOffset 15, value 9 gives
            // 100 * (9 - 15) = -600, and value 15 gives 0.
            short level = (short) (100 * (newValue - bandOffset));
            // Only user drags reach here; setValue calls from setup or the timer pass isFromUser
            // false and never write back to the service.
            service.setBandLevel((short) id, level);
            // Caching the new level keeps the next timer pass from seeing a difference and moving
            // the slider, and keeps the value for the custom preset.
            bandLevels[id] = level;
            DecimalFormat f = new DecimalFormat("0.0");
            // Truncated to whole dB, so the "0.0" format always ends in .0, e.g. -6.0.
            int dB = (int) (newValue - bandOffset);
            bandValueLabels[id].setText(f.format(dB));
        }
    }

    @Override
    public void onSelectionChanged(boolean displayLibrary) {
        finish();
    }

    public void backButtonClicked(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        LinearLayout root = findViewById(R.id.root);

        LinearLayout header = findViewById(R.id.header);

        // app settings
        try {
            // If this fails, prefs stays null; the read in applyTheme then throws inside its own
            // try and the theme is not applied.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefs.edit();
            // theme
            theme6 = prefs.getInt("theme", 0);
            // Recorded so applyTheme in onResume can detect a theme saved elsewhere since
            // creation.
            appliedTheme = theme6;
        } catch (Exception ignored) {
        }

        eqFrame = findViewById(R.id.eq_frame);

        inflater = LayoutInflater.from(this);
        presetSpinner = findViewById(R.id.eq_preset_spinner);

        bassSeekBar = findViewById(R.id.bb_seek_bar);
        bassValue = findViewById(R.id.bb_value);
        bassSeekBar.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider seekBar, float newValue, boolean isFromUser) {
                if (isFromUser) {
                    // The slider value is scaled by 10 for the service, e.g. 50 becomes strength
                    // 500; the timer divides by 10 to go back.
                    service.setBassBoostStrength((short) (10 * newValue));
                    DecimalFormat f = new DecimalFormat("0");
                    bassValue.setText(f.format(newValue));
                }
            }
        });
        bassSeekBar.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider seekBar) {
                // Dragging any of the three effect sliders pauses the whole timer refresh until
                // release.
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(Slider seekBar) {
                userSeeking = false;
            }
        });

        virtualizerSeekBar = findViewById(R.id.vr_seek_bar);
        virtualizerValue = findViewById(R.id.vr_value);
        virtualizerSeekBar.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider seekBar, float newValue, boolean isFromUser) {
                if (isFromUser) {
                    // Same scale of 10 as bass boost.
                    service.setVirtualizerStrength((short) (10 * newValue));
                    DecimalFormat f = new DecimalFormat("0");
                    virtualizerValue.setText(f.format(newValue));
                }
            }
        });
        virtualizerSeekBar.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(Slider seekBar) {
                userSeeking = false;
            }
        });

        loudnessSeekBar = findViewById(R.id.vl_seek_bar);
        loudnessValue = findViewById(R.id.vl_value);
        loudnessSeekBar.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider seekBar, float newValue, boolean isFromUser) {
                if (isFromUser) {
                    // Volume uses the slider value directly, truncated to a short.
                    service.setVolume((short) newValue);
                    DecimalFormat f = new DecimalFormat("0");
                    loudnessValue.setText(f.format(newValue));
                }
            }
        });
        loudnessSeekBar.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(Slider seekBar) {
                userSeeking = false;
            }
        });

        // initialize timers
        timer = new Timer();
        // Created on the UI thread in onCreate, so work posted to it runs on the main thread,
        // where the views may be touched.
        handler = new Handler();
        // Timer runs this task on its own background thread; the task only forwards the work to
        // handler.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each update below has its own try, so a failure in one, such as service
                        // still being null before binding, skips only that part.
                        if (!userSeeking) {
                            try {
                                if (lastTrackId != service.getCurrentSongId()) {
                                    lastTrackId = service.getCurrentSongId();
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                if (currentPreset != service.getCurrentPreset()) {
                                    // update preset
                                    currentPreset = service.getCurrentPreset();
                                    // A service preset outside the known range shows as the custom
                                    // entry at index presetCount.
                                    if (currentPreset >= 0 && currentPreset < presetCount) {
                                        presetSpinner.setSelection(currentPreset);
                                    } else {
                                        presetSpinner.setSelection(presetCount);
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            try {
                                // update bands
                                for (int i = 0; i < bandCount; i++) {
                                    // Only bands whose service level differs from the cache are
                                    // redrawn: level -600 gives dB -6 and slider value bandOffset
                                    // - 6; integer division truncates toward zero, so -650 also
                                    // shows -6.
                                    if (bandLevels[i] != service.getBandLevel((short) i)) {
                                        bandLevels[i] = service.getBandLevel((short) i);
                                        int dB = bandLevels[i] / 100;
                                        bandSeekBars[i].setValue(bandOffset + dB);
                                        DecimalFormat f = new DecimalFormat("0.0");
                                        bandValueLabels[i].setText(f.format(dB));
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                // update bass boost level
                                if (bassLevel != service.getBassBoostStrength()) {
                                    bassLevel = service.getBassBoostStrength();
                                    // Strength 500 shows as slider value 50.
                                    bassSeekBar.setValue((float) bassLevel / 10);
                                    DecimalFormat f = new DecimalFormat("0");
                                    bassValue.setText(f.format((float) bassLevel / 10));
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                // update virtualizer level
                                if (virtualizerLevel != service.getVirtualizerStrength()) {
                                    virtualizerLevel = service.getVirtualizerStrength();
                                    virtualizerSeekBar.setValue((float) virtualizerLevel / 10);
                                    DecimalFormat f = new DecimalFormat("0");
                                    virtualizerValue.setText(f.format((float) virtualizerLevel / 10));
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                // update loudness level
                                if (loudnessLevel != service.getVolume()) {
                                    loudnessLevel = service.getVolume();
                                    loudnessSeekBar.setValue((float) loudnessLevel);
                                    DecimalFormat f = new DecimalFormat("0");
                                    loudnessValue.setText(f.format(loudnessLevel));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        };
        // The first pass runs after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200); //specify the update rate of UI here
    }

    //This is ran when the Activity is destroyed
    @Override
    public void onDestroy() {
        try {

            // The listener was added only after a successful connection, so removal is gated on
            // serviceBound.
            if (serviceBound) {
                // stop listening to the service
                service.removePlaybackListener(this);
            }
            serviceBound = false;
            // Runs even when serviceBound is false, since bindService may have been called before
            // any connection arrived; an exception here is swallowed.
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }

        // stop timer
        try {
            // Stops the periodic refresh so no more passes are posted after destruction.
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The last spinner entry is the custom setting, which re-sends every cached band level
            // to the service.
            if (position == presetCount) {
                // custom "preset"
                currentPreset = 10;
                // set custom EQ bands
                for (int i = 0; i < bandCount; i++) {
                    service.setBandLevel((short) i, bandLevels[i]);
                }
            } else {
                // Other positions are preset indices passed straight to the service.
                currentPreset = position;
                service.setPresetCurrent((short) currentPreset);
            }
            presetSpinner.setSelection(position);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Keeps getIntent returning the latest intent when this instance is reused.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Binds only until the first connection. The service is started before binding, so it
            // runs on its own as a started service, not just while bound.
            if (!serviceBound) {
                // start service
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        // The theme is checked on every resume, so a change made on another screen takes effect on
        // return.
        applyTheme();
        super.onResume();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // get service
                MainService.LocalBinder m_binder = (MainService.LocalBinder) binder;
                service = m_binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityEqualizer.this);
            } catch (Exception ignored) {
            }

            try {
                // EQ fields
                bandCount = service.getBandCount();
                bandLevelRange = service
                        .getBandLevelRange();
                bandFrequencies = new int[bandCount];
                bandLevels = new short[bandCount];

                bandLayouts = new LinearLayout[bandCount];
                bandSeekBars = new VerticalSeekBar[bandCount];
                bandFreqLabels = new TextView[bandCount];
                bandValueLabels = new TextView[bandCount];

                // setup the EQ frame
                eqFrame.removeAllViews();

                // Example: range -1500..1500 gives bandStep 3000 / 100 = 30 and bandOffset 15, so
                // the sliders run 0 to 30 with level 0 at 15.
                bandStep = (bandLevelRange[1] - bandLevelRange[0]) / 100;
                bandOffset = bandStep / 2;

                // setup all bands
                for (int ii = 0; ii < bandCount; ii++) {
                    // Divided by 1000 before labeling. Values of 1000 or more are shown in
                    // thousands with K and rounded by %.0f, so 3600 gives "4K", while 60 stays
                    // "60".
                    bandFrequencies[ii] = (service
                            .getBandCenterFreq(ii) / 1000);
                    bandLevels[ii] = service
                            .getBandLevel((short) ii);
                    // create layout
                    bandLayouts[ii] = (LinearLayout) inflater.inflate(
                            R.layout.layout_eq_seekbar, null);
                    // always reset width
                    bandLayouts[ii].setLayoutParams(new LinearLayout.LayoutParams(
                            bandLayouts[ii].getWidth(), LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    // set up component

                    // seekBar
                    bandSeekBars[ii] = (VerticalSeekBar) bandLayouts[ii].getChildAt(1);
                    // frequency
                    bandFreqLabels[ii] = (TextView) bandLayouts[ii].getChildAt(2);
                    // level value
                    bandValueLabels[ii] = (TextView) bandLayouts[ii].getChildAt(0);

                    bandSeekBars[ii].setTag(ii);
                    // The listener is attached before the setValue below, but that call is not
                    // from the user, so onValueChange ignores it.
                    bandSeekBars[ii].addOnChangeListener(ActivityEqualizer.this);
                    bandSeekBars[ii].setValueFrom(0f);
                    bandSeekBars[ii].setValueTo(bandStep);
                    String s = "";
                    if (bandFrequencies[ii] >= 1000) {
                        s = String.format(Locale.getDefault(), "%.0f", bandFrequencies[ii] / 1000f) + "K";
                    } else {
                        s = String.format(Locale.getDefault(), "%d", bandFrequencies[ii]);
                    }
                    bandFreqLabels[ii]
                            .setText(s);
                    int dB = (int) (bandLevels[ii] / 100f);
                    bandValueLabels[ii]
                            .setText((new DecimalFormat("0.0"))
                                    .format(dB));

                    // Level -600 with bandOffset 15 places the thumb at 9.
                    bandSeekBars[ii].setValue(dB + bandOffset);
                    // add EQ elements
                    eqFrame.addView(bandLayouts[ii]);

                }
            } catch (Exception ignored) {
            }
            try {
                // preset spinner
                presetCount = service.getPresetCount();
                // One extra slot holds the custom entry at index presetCount.
                presetNames = new String[presetCount + 1];// plus one custom entry
                for (short i = 0; i < presetCount; i++) {
                    presetNames[i] = service.getPresetName(i);
                }
                presetNames[presetCount] = getString(R.string.custom);
                // set current preset
                currentPreset = service.getCurrentPreset();
                presetAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.layout_spinner_item,
                        presetNames);
                // styling adapter
                presetAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // attaching adapter to spinner
                presetSpinner.setAdapter(presetAdapter);

                // Same mapping as the timer: a service preset out of range selects the custom
                // entry.
                if (currentPreset >= 0 && currentPreset < presetCount) {
                    // update preset
                    presetSpinner.setSelection(currentPreset);
                } else {
                    presetSpinner.setSelection(presetCount);
                }

                // set on spinner change listener
                presetSpinner.setOnItemSelectedListener(ActivityEqualizer.this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            // Only the flag is cleared; service keeps its last reference, and the next onResume
            // binds again.
            serviceBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void applyTheme() {
        try {
            // Re-read on each call, so values saved elsewhere are picked up.
            theme6 = prefs.getInt("theme", 0);

            applyWindowStyle(this);
            // night mode
            if (theme6 == 1) {
                // AppCompatDelegate mode 1 is MODE_NIGHT_NO and 2 is MODE_NIGHT_YES, so theme 1 is
                // light and every other theme, including -1, is dark.
                AppCompatDelegate.setDefaultNightMode(1);
            } else {
                AppCompatDelegate.setDefaultNightMode(2);
            }
            // if theme changed
            if (appliedTheme != theme6) {
                appliedTheme = theme6;
                // Rebuilds the activity so its views pick up the new theme.
                recreate();
            }
        } catch (Exception ignored) {
        }
    }


}
