/*
 * Stand-in for the third-party view com.frolo.waveformseekbar.WaveformSeekBar, which no package
 * registry serves. Written from its one caller, ActivityPlayer: only the members it uses. It draws
 * one bar per waveform value (the played part in the theme's accent colour, the rest paler) and
 * reports touches through its Callback. Progress is a fraction from 0 to 1.
 */
package com.frolo.waveformseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class WaveformSeekBar extends View {

    public interface Callback {
        void onProgressChanged(WaveformSeekBar seekBar, float percent, boolean fromUser);

        void onStartTrackingTouch(WaveformSeekBar seekBar);

        void onStopTrackingTouch(WaveformSeekBar seekBar);
    }

    int[] waveform = new int[0];
    float progress;
    Callback callback;
    Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformSeekBar(Context context) {
        this(context, null);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        int color = Color.DKGRAY;
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        playedPaint.setColor(color);
        restPaint.setColor(color);
        restPaint.setAlpha(90);
    }

    /**
     * The bar heights, relative to the largest value. ActivityPlayer passes true as the second
     * argument; the bars are redrawn either way.
     */
    public void setWaveform(int[] waveform, boolean redraw) {
        this.waveform = waveform == null ? new int[0] : waveform.clone();
        invalidate();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public float getProgressPercent() {
        return progress;
    }

    public void setProgressInPercentage(float percent) {
        setProgress(percent, false);
    }

    void setProgress(float percent, boolean fromUser) {
        percent = Math.max(0f, Math.min(1f, percent));
        if (percent != progress) {
            progress = percent;
            invalidate();
            if (callback != null) {
                callback.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (waveform.length == 0 || width <= 0 || height <= 0) {
            return;
        }
        int max = 1;
        for (int v : waveform) {
            max = Math.max(max, v);
        }
        float step = (float) width / waveform.length;
        float barWidth = Math.max(1f, step * 0.6f);
        float middle = getPaddingTop() + height / 2f;
        float playedEnd = left + width * progress;
        for (int i = 0; i < waveform.length; i++) {
            float x = left + i * step + (step - barWidth) / 2;
            float half = Math.max(1f, height / 2f * Math.max(0, waveform[i]) / max);
            canvas.drawRect(x, middle - half, x + barWidth, middle + half, x + barWidth / 2 <= playedEnd ? playedPaint : restPaint);
        }
    }

    // Down starts tracking, moves report progress from the user, up or cancel stops tracking.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float percent = width > 0 ? (event.getX() - getPaddingLeft()) / width : 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (callback != null) {
                    callback.onStartTrackingTouch(this);
                }
                setProgress(percent, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(percent, true);
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(percent, true);
                if (callback != null) {
                    callback.onStopTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) {
                    callback.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
