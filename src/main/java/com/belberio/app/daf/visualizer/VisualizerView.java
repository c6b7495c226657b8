/*
 * Draws a volume history as a row of vertical bars centred on a horizontal line. onVolumeChanged
 * stores the meter and invalidates, and onDraw reads the meter's history array and count. onDraw
 * groups samples six to a bar and scales bar heights to half the drawable height. Until a meter
 * arrives, a thin flat line is drawn instead.
 */
package com.belberio.app.daf.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.audio.level.VolumeMeter;

import com.belberio.app.daf.R;

public class VisualizerView extends View implements VolumeMeter.VolumeListener {
    public float density;
    public float lineHalfHeight;
    public float padding;

    public VisualizerView(Context context) {
        super(context);

        setup(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public Paint bluePaint = new Paint();
    public Paint redPaint = new Paint();

    public VolumeMeter waveData;

    public final void setup(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        // Converts dp to pixels: 1 dp line half-height and 2 dp padding.
        lineHalfHeight = 1.0f * density;
        padding = 2.0f * density;

        bluePaint.setColor(ContextCompat.getColor(context, R.color.daf_dark_blue));
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setAntiAlias(false);

        redPaint.setColor(ContextCompat.getColor(context, R.color.daf_dark_red));
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setAntiAlias(false);

    }

    @Override
    public void onDraw(Canvas canvas) {
        VolumeMeter waveData = this.waveData;
        float width = getWidth() - padding * 2.0f;
        float height = getHeight() - padding * 2.0f;

        // Any view under 50 dp in either direction, after padding, draws nothing, not even the
        // flat line.
        if (height < 50.0f * density) return;
        if (width < 50f * density) return;

        float h = height / 2.0f;
        float cy = padding + h;
        float cx = padding;

        final int wavSpace = 6; // samples per bar

        if (waveData != null) {
            float[] buf = waveData.history;
            // Shifts the bar grid by count mod 6 so each bar stays on the same samples as new ones
            // arrive; count 14 gives ix 2, so the first bar covers only pixels 0 to 3.
            int ix = waveData.count % wavSpace;

            Paint p = null;
            // A value of 10000 fills the half height; with h at 200 px the scale is 0.02.
            float scale = h / 10000.0f;
            float scaleX = width / buf.length;

            boolean isScaled = false;
            // A history longer than the width is cut to its last width samples at one pixel each;
            // a shorter one starts at 0 and its x positions are stretched by scaleX.
            int start = buf.length - (int) width;
            if (start < 0) {
                isScaled = true;
                start = 0;
            }
            float min = Math.max(1.0f, lineHalfHeight / 2.0f); // minimum bar half-height
            for (int i = -ix; i < buf.length - start; i += wavSpace) {
                // Each bar takes the value of its first sample, clamped to the start of the drawn
                // range.
                float v = buf[start + Math.max(i, 0)];
                float left = cx + Math.max(i, 0);
                float right = cx + Math.min(i + wavSpace, buf.length - start) - 1.0f;

                if (isScaled) {
                    // Only the offset from the padding is stretched.
                    left = cx + (left - cx) * scaleX;
                    right = cx + (right - cx) * scaleX;
                }

                float bottom, top;

                v *= scale;
                // Quiet bars are raised to the minimum half-height so they remain visible.
                if ((v < min)) {
                    v = min;
                    bottom = v;
                    top = -v;
                } else {
                    bottom = v;
                    top = -v;
                }

                bottom = bottom + 1.0f;
                top = top - 1.0f;
                // bottom is an offset from the centre, so exceeding cy means the bar would reach
                // past the top edge of the view; such bars turn red.
                p = (bottom <= cy) ? bluePaint : redPaint;

                float a = bottom + cy;
                float b = top + cy;
                canvas.drawRect(left, a, right, b, p);

                // Stops after the bar whose right edge reaches the end of the drawn range.
                if (i + wavSpace >= buf.length - start) break;
            }
        } else {
            // Spans the full width minus padding on both sides, two line half-heights tall.
            canvas.drawRect(padding, cy - lineHalfHeight, getWidth() - padding, cy + lineHalfHeight, bluePaint);
        }

    }

    @Override
    public void onVolumeChanged(VolumeMeter meter) {
        waveData = meter;
        invalidate();
    }
}
