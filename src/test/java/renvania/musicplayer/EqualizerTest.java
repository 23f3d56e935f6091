package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /**
     * Robolectric's equalizer has five bands but no level range, centre frequencies or presets;
     * this one answers as a device's would: -15..15 dB, 60 Hz to 14 kHz, presets Normal and Rock.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        static final String[] PRESETS = {"Normal", "Rock"};
        static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    value.putShort((short) -1500).putShort((short) 1500);
                    break;
                case Equalizer.PARAM_CENTER_FREQ:
                    value.putInt(FREQUENCIES[key.getInt(4)]);
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    value.putShort((short) PRESETS.length);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    value.put(PRESETS[key.getInt(4)].getBytes()).put((byte) 0);
                    break;
                default:
                    return super.getDefaultParameter(parameter);
            }
            value.flip();
            return Optional.of(value);
        }
    }

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    // Robolectric's spinner tells its listener of every setSelection, even of the item already
    // selected, where a device's tells it once the selection changes; the screen's listener sets
    // the selection again, so the spinner is made to behave as a device's.
    @Before
    public void deviceSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void robolectricSpinner() {
        if (screen != null) {
            closeEqualizer();
        }
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    ActivityController<ActivityEqualizer> screen;

    /**
     * Opens the equalizer from the main screen's menu. The screen is built here rather than with
     * App.open so that it can be closed again: its poll timer runs until the screen is destroyed.
     */
    ActivityEqualizer openEqualizer(ActivityMain main) {
        EditTagsTest.handlerView(main, "menuButtonClicked").performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.equalizer, 0);
        screen = Robolectric.buildActivity(ActivityEqualizer.class, shadowOf(main).getNextStartedActivity()).setup();
        ActivityEqualizer eq = screen.get();
        // The bass boost, virtualizer and loudness bars follow the service from the screen's poll.
        MainService service = App.service;
        LyricsTest.waitFor(() -> eq.bassLevel == service.getBassBoostStrength() && eq.virtualizerLevel == service.getVirtualizerStrength()
                && eq.loudnessLevel == service.getVolume());
        return eq;
    }

    void closeEqualizer() {
        screen.pause().stop().destroy();
        screen = null;
    }

    /** A tap on a slider at a fraction of its track: left to right, or bottom to top for a band. */
    static void tap(Slider slider, float fraction) {
        float x = slider instanceof VerticalSeekBar ? slider.getWidth() / 2f : slider.getWidth() * fraction;
        float y = slider instanceof VerticalSeekBar ? slider.getHeight() * (1 - fraction) : slider.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Slider band(ActivityEqualizer eq, int band) {
        return (Slider) ((LinearLayout) ((LinearLayout) eq.findViewById(R.id.eq_frame)).getChildAt(band)).getChildAt(1);
    }

    @Test
    public void theControlsReachTheServicesEffectsAndStayOnReopeningTheScreen() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        MainService service = App.service;
        assertTrue(service.equalizer.getEnabled());
        assertTrue(service.bassBoost.getEnabled());
        assertTrue(service.virtualizer.getEnabled());
        ActivityEqualizer eq = openEqualizer(main);
        assertEquals(5, ((LinearLayout) eq.findViewById(R.id.eq_frame)).getChildCount());
        Spinner presets = eq.findViewById(R.id.eq_preset_spinner);
        assertEquals("Normal", presets.getSelectedItem());
        presets.setSelection(1);
        App.idle(0);
        assertEquals(1, service.equalizer.getCurrentPreset());

        Slider bassBar = eq.findViewById(R.id.bb_seek_bar);
        Slider virtualizerBar = eq.findViewById(R.id.vr_seek_bar);
        tap(band(eq, 1), 1);
        tap(bassBar, 0.75f);
        tap(virtualizerBar, 0.25f);
        tap(eq.findViewById(R.id.vl_seek_bar), 0.5f);
        // The band's top is +15 dB; the other bars run from 0 to 100, the effects' strengths
        // from 0 to 1000.
        assertEquals(1500, service.equalizer.getBandLevel((short) 1));
        short bass = service.bassBoost.getRoundedStrength();
        short virtualizer = service.virtualizer.getRoundedStrength();
        assertEquals((short) (10 * bassBar.getValue()), bass);
        assertEquals((short) (10 * virtualizerBar.getValue()), virtualizer);
        assertTrue(bass > virtualizer && virtualizer > 0);
        assertEquals(50, service.getVolume());

        EditTagsTest.handlerView(eq, "backButtonClicked").performClick();
        assertTrue(eq.isFinishing());
        closeEqualizer();
        eq = openEqualizer(main);
        assertEquals("Rock", ((Spinner) eq.findViewById(R.id.eq_preset_spinner)).getSelectedItem());
        assertEquals(30, band(eq, 1).getValue(), 0);
        assertEquals(15, band(eq, 0).getValue(), 0);
        assertEquals(bass / 10f, ((Slider) eq.findViewById(R.id.bb_seek_bar)).getValue(), 0.01);
        assertEquals(virtualizer / 10f, ((Slider) eq.findViewById(R.id.vr_seek_bar)).getValue(), 0.01);
        assertEquals(50, ((Slider) eq.findViewById(R.id.vl_seek_bar)).getValue(), 0);
        assertEquals(1, service.equalizer.getCurrentPreset());
        assertEquals(1500, service.equalizer.getBandLevel((short) 1));
    }

    @Test
    public void aBandLeftBetweenWholeDecibelsStaysThere() throws Exception {
        ActivityEqualizer eq = openEqualizer(App.launch(App.writeSamples(music.getRoot())));
        tap(band(eq, 1), 0.63f);
        float level = band(eq, 1).getValue();
        assertTrue(level != Math.round(level));
        App.idle(500);
        assertEquals(level, band(eq, 1).getValue(), 0);
    }
}
