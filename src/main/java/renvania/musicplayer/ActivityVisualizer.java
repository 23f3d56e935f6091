/*
 * Draws a live waveform of MainService's audio. Binding in onResume leads to onServiceConnected,
 * which attaches a Visualizer to the service's audio session and passes every captured waveform to
 * WaveformView for redrawing. Without RECORD_AUDIO the start first asks for it and continues from
 * onRequestPermissionsResult. Capturing is switched off in onPause and back on in onResume, and
 * the Visualizer is released in onDestroy before the service is unbound.
 */
package renvania.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.pro.R;

/**
 * Shows the waveform of what MainService's player is playing, captured with
 * android.media.audiofx.Visualizer on the player's audio session. Capturing needs RECORD_AUDIO,
 * which is asked for the first time the screen opens.
 */
public class ActivityVisualizer extends LocaleActivity implements SelectionListener {
    MainService service;
    Intent serviceIntent;
    /**
     * Set only when the connection arrives, since bindService's return value is not stored here.
     */
    boolean serviceBound = false;
    SharedPreferences prefs;
    int themeIndex = 0, appliedTheme = 0;
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    /**
     * Null until capturing has started. onPause, onResume and onDestroy act on it only when it is
     * set.
     */
    Visualizer visualizer;
    /**
     * Built in onCreate, so it exists before any capture callback can reach it.
     */
    WaveformView waveformView;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityVisualizer.this);
            } catch (Exception ignored) {
            }
            // The session id comes from the service, so capturing starts only once it is bound.
            startVisualizer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Attaches a Visualizer to the player's audio session and hands every captured waveform to
     * the view. Without the RECORD_AUDIO grant it asks for it first; the answer comes back in
     * onRequestPermissionsResult under request code 1250.
     */
    public void startVisualizer() {
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1250);
                return;
            }
            // Prevents a second Visualizer on the same session if the service connects again.
            if (visualizer != null) {
                return;
            }
            // Ties the capture to the player's session, so only that player's output is shown.
            Visualizer newVisualizer = new Visualizer(service.getAudioSessionId());
            // The largest capture size gives the most points to draw. Where the range cannot be
            // read, the default size stays.
            try {
                // getCaptureSizeRange returns the minimum and the maximum, and index 1 is the
                // maximum.
                newVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (Exception ignored) {
            }
            // Capture runs at half the maximum rate, with waveform data only; the FFT callback
            // stays empty because FFT capture is off.
            newVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    waveformView.updateWaveform(waveform);
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            newVisualizer.setEnabled(true);
            // Kept only once it is capturing, so a failed start can be tried again.
            visualizer = newVisualizer;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only a grant for code 1250 retries the start; a refusal leaves the screen without a
            // waveform.
            if (requestCode == 1250 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVisualizer();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same mapping as the other screens: theme 0 or 1 uses its drawable, -1 uses the custom
     * wallpaper, and any other value falls back to the first drawable.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                window.setBackgroundDrawable(new BitmapDrawable(getResources(), AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation)));
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ignored) {
        }
    }

    public void applyTheme() {
        try {
            // Read again on every resume, so a theme changed elsewhere takes effect when the
            // screen returns.
            themeIndex = prefs.getInt("theme", 0);
            applyWindowStyle(this);
            if (themeIndex == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                // Rebuilds the screen with the new theme. appliedTheme is updated first, so the
                // next pass does not rebuild it again.
                recreate();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSelectionChanged(boolean isMainScreen) {
        // Any selection change reported by the service closes the visualizer.
        finish();
    }

    public void backButtonClicked(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizer);
        FrameLayout visualizerFrame = findViewById(R.id.visualizer_frame);
        waveformView = new WaveformView(this);
        // The view is created in code and fills the frame from the layout.
        visualizerFrame.addView(waveformView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The Visualizer is released before unbinding, so the audio session is no longer held.
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
                visualizer = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (serviceBound) {
                service.removePlaybackListener(this);
            }
            // Unbinding depends on whether onResume issued a bind, not on whether the connection
            // arrived.
            if (serviceIntent != null) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Capturing stops while the screen is hidden.
        try {
            if (visualizer != null) {
                visualizer.setEnabled(false);
            }
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                // Capturing starts later, from onServiceConnected, once the service is bound.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        try {
            if (visualizer != null) {
                // Capturing that was paused in onPause starts again.
                visualizer.setEnabled(true);
            }
        } catch (Exception ignored) {
        }
        applyTheme();
        super.onResume();
    }

    /**
     * Draws the last captured waveform as a line across the view. The samples are unsigned 8-bit
     * values with 128 as silence, so silence is a straight line through the middle.
     */
    static class WaveformView extends View {
        /**
         * The latest waveform copy, or null before the first capture.
         */
        byte[] bytes;
        /**
         * Line coordinates, four floats per segment. The array is reused and grows only when a
         * larger capture arrives.
         */
        float[] points;
        Paint paint = new Paint();

        WaveformView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            // 2 dp, converted to pixels with the screen density.
            paint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
            paint.setColor(context.getResources().getColor(R.color.colorAccent));
        }

        void updateWaveform(byte[] waveform) {
            // The copy keeps the drawn samples separate from the capture buffer. postInvalidate
            // can be called off the main thread and schedules onDraw.
            bytes = waveform.clone();
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A segment needs at least two samples.
            if (bytes == null || bytes.length < 2) {
                return;
            }
            // n samples give n - 1 segments. For example, 1024 samples give 1023 segments, or 4092
            // floats.
            if (points == null || points.length < (bytes.length - 1) * 4) {
                points = new float[(bytes.length - 1) * 4];
            }
            float width = getWidth();
            float half = getHeight() / 2f;
            // Adding 128 in a byte turns the unsigned sample into a signed one around 0, e.g. 200
            // becomes 72 and 50 becomes -78.
            for (int i = 0; i < bytes.length - 1; i++) {
                // x runs from 0 to the full width. With 1024 samples on a 1080-pixel width, sample
                // i sits at 1080 * i / 1023.
                points[i * 4] = width * i / (bytes.length - 1);
                // With a height of 1000, half is 500 and a sample of 200 maps to 500 + 72 * 500 /
                // 128 = 781.25, below the middle line. A sample of 128 stays at 500.
                points[i * 4 + 1] = half + ((byte) (bytes[i] + 128)) * half / 128;
                points[i * 4 + 2] = width * (i + 1) / (bytes.length - 1);
                points[i * 4 + 3] = half + ((byte) (bytes[i + 1] + 128)) * half / 128;
            }
            canvas.drawLines(points, paint);
        }
    }
}
