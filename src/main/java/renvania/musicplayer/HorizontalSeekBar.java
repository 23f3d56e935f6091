package renvania.musicplayer;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.slider.Slider;

/**
 * The bass boost, virtualizer and loudness bars of the equalizer screen. It is a plain Slider:
 * activity_equalizer gives each one its range (0 to 100), and ActivityEqualizer adds the change
 * and touch listeners and sets the value it polls from the service.
 */
public class HorizontalSeekBar extends Slider {

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
