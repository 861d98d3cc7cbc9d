/*
 * Stand-in for warkiz's IndicatorSeekBar (com.warkiz.widget), which no registry serves: a SeekBar
 * whose progress is a float between 0 and 1 (the range the app's volume rows use), reporting
 * changes to an OnSeekChangeListener.
 */
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private static final int STEPS = 1000;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(STEPS);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    SeekParams params = new SeekParams(IndicatorSeekBar.this);
                    params.progress = progress;
                    params.progressFloat = getProgressFloat();
                    params.fromUser = fromUser;
                    listener.onSeeking(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public void setProgress(float progress) {
        // Progress is clamped to 0..1 and stored in thousandths, so 0.2504 becomes 250 and reads
        // back as 0.25. The library's float progress runs from its own min to max instead, 0 to
        // 100 by default.
        super.setProgress(Math.round(Math.max(0f, Math.min(1f, progress)) * STEPS));
    }

    public float getProgressFloat() {
        return getProgress() / (float) STEPS;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }
}
