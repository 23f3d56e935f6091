package renvania.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

/**
 * One equalizer band bar: a Slider turned a quarter left, so its track runs from valueFrom at the
 * bottom to valueTo at the top. It sits in layout_eq_seekbar between the band's level label and
 * its frequency label. The Slider itself keeps working along its own track: its width is this
 * view's height, and touches are turned the same way before it reads them.
 */
public class VerticalSeekBar extends Slider {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The column shows the level in its own label, and the Slider's floating label would be
        // placed for an upright bar, beside the column.
        setLabelBehavior(LabelFormatter.LABEL_GONE);
    }

    @Override
    public void setValueTo(float valueTo) {
        // The Slider will not draw an empty range, which the service reports when its equalizer
        // has no level range. Such a bar keeps a range of one and takes no touches.
        setEnabled(valueTo > getValueFrom());
        super.setValueTo(Math.max(valueTo, getValueFrom() + 1));
    }

    @Override
    public void setValue(float value) {
        // The Slider will not draw a value outside its range (a saved level beyond the range, or a
        // range not centred on 0 dB), so the bar stops at the nearer end. The range is set first.
        super.setValue(Math.max(getValueFrom(), Math.min(value, getValueTo())));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The Slider measures its length from the first spec and its own thickness, so it is
        // given the height spec first and its answer is turned back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The Slider's left end goes to the bottom and its top edge to the left.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A point y from the top is getHeight() - y along the Slider's track, and x across it.
        MotionEvent turned = MotionEvent.obtain(event);
        turned.setLocation(getHeight() - event.getY(), event.getX());
        boolean handled = super.onTouchEvent(turned);
        turned.recycle();
        return handled;
    }
}
