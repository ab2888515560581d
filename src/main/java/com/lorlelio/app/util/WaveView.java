/*
 * Draws expanding, fading rings from the view's centre, driven by a self-reposting Runnable and a
 * redraw loop in onDraw. After start(), createCircle adds the current time to circles every speed
 * ms, and onDraw turns each timestamp's age into a radius and an alpha, dropping rings older than
 * duration. Redraws repeat every 10 ms while any ring is alive. Detaching from the window stops
 * the chain and clears the rings, so start() must be called again after a re-attach.
 */
package com.lorlelio.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Circles that grow from the view's centre up to maxRadius and fade out. After start(), a new
 * circle begins every speed ms and each one lives for duration ms.
 */
public class WaveView extends View {

    private long duration = 2000; // 每个波纹从出现到消失的时间
    private int speed = 500; // 两个波纹之间的间隔
    private float maxRadius;
    private boolean maxRadiusSet;
    private Interpolator interpolator = new LinearInterpolator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private final List<Long> circles = new ArrayList<>(); // 每个波纹的创建时间
    private boolean isRunning;

    /**
     * Reposts itself only while isRunning is set, so clearing the flag ends the chain at its next
     * run even if removeCallbacks missed it.
     */
    private final Runnable createCircle = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                circles.add(System.currentTimeMillis());
                invalidate();
                postDelayed(this, speed);
            }
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(color);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
        maxRadiusSet = true;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator == null ? new LinearInterpolator() : interpolator;
    }

    public void start() {
        // Without this guard a second start() would launch a second chain and double the ring
        // rate.
        if (!isRunning) {
            isRunning = true;
            createCircle.run();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The default radius follows the view size, e.g. 300x200 px gives 100; an explicit
        // setMaxRadius is never overwritten.
        if (!maxRadiusSet) {
            maxRadius = Math.min(w, h) / 2f;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        isRunning = false;
        removeCallbacks(createCircle);
        circles.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        int baseAlpha = Color.alpha(color);
        Iterator<Long> it = circles.iterator();
        while (it.hasNext()) {
            long age = now - it.next();
            // Expired rings are removed through the iterator, which avoids a
            // ConcurrentModificationException on the list being walked.
            if (age >= duration) {
                it.remove();
                continue;
            }
            // With a linear interpolator and duration 2000, a ring aged 500 ms gets fraction 0.25:
            // a quarter of maxRadius, and white's alpha 255 becomes 191.
            float fraction = interpolator.getInterpolation((float) age / duration);
            // The clamp covers interpolators that leave the 0..1 range, which would otherwise give
            // alpha below 0 or above 255.
            paint.setAlpha(Math.max(0, Math.min(255, (int) (baseAlpha * (1 - fraction)))));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
        // The loop stops once no rings remain; the next createCircle run restarts it through
        // invalidate.
        if (!circles.isEmpty()) {
            postInvalidateDelayed(10);
        }
    }
}
