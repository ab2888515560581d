// Stand-in for MPAndroidChart's RadarChart (the subset CreditLevelActivity uses): a View that draws the
// web, the data polygons, the x labels, optional values/y labels/legend, a tap highlight and the
// animateXY growth animation. Sizes given to the chart and its components are in dp.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws with a fixed starting angle of 270 degrees and never rotates; MPAndroidChart's RadarChart
 * lets a drag rotate the web by default, while here a touch only toggles a highlight.
 */
public class RadarChart extends View {

    private RadarData mData;
    private String mNoDataText = "No chart data available.";
    private float mWebLineWidth = 1.5f;
    private float mInnerWebLineWidth = 0.75f;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    /**
     * The description is kept for its settings but never drawn, whereas MPAndroidChart draws an
     * enabled description in a corner of the chart.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mYAxis = new YAxis();

    private float mPhaseX = 1f;
    private float mPhaseY = 1f;
    private ValueAnimator mAnimX;
    private ValueAnimator mAnimY;
    private int mHighlight = -1;
    private float mDownX, mDownY;
    private float mCenterX, mCenterY;

    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(RadarData data) {
        mData = data;
        mHighlight = -1;
        invalidate();
    }

    public RadarData getData() { return mData; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getYAxis() { return mYAxis; }
    public void setWebLineWidth(float width) { mWebLineWidth = width; }
    public void setWebLineWidthInner(float width) { mInnerWebLineWidth = width; }
    public void setWebAlpha(int alpha) { mWebAlpha = alpha; }
    public void setWebColor(int color) { mWebColor = color; }
    public void setWebColorInner(int color) { mWebColorInner = color; }

    /** Grows the polygon: the angular sweep follows easingX over durationX, the radius easingY over durationY. */
    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX, Easing.EasingOption easingY) {
        if (mAnimX != null) mAnimX.cancel();
        if (mAnimY != null) mAnimY.cancel();
        mAnimX = phaseAnimator(durationMillisX, easingX, true);
        mAnimY = phaseAnimator(durationMillisY, easingY, false);
        mAnimX.start();
        mAnimY.start();
    }

    private ValueAnimator phaseAnimator(int duration, Easing.EasingOption easing, final boolean isX) {
        if (isX) mPhaseX = 0f; else mPhaseY = 0f;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(Math.max(0, duration));
        a.setInterpolator(easing != null ? easing : Easing.EasingOption.Linear);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                if (isX) mPhaseX = v; else mPhaseY = v;
                invalidate();
            }
        });
        return a;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int want = Math.max(getSuggestedMinimumHeight(), (int) dp(50));
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int h = mode == MeasureSpec.EXACTLY ? size : mode == MeasureSpec.AT_MOST ? Math.min(want, size) : want;
        setMeasuredDimension(w, h);
    }

    private boolean hasData() {
        return mData != null && mData.getMaxEntryCount() > 0;
    }

    private float[] yRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (IRadarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = set.getEntryForIndex(i).getValue();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (mYAxis.isAxisMinCustom()) min = mYAxis.getAxisMinimum(); else min = Math.min(0f, min);
        if (mYAxis.isAxisMaxCustom()) max = mYAxis.getAxisMaximum();
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    /** Y label values from min upwards: evenly split when forced, else a rounded 1/2/5 step. */
    private List<Float> yLevels(float min, float max) {
        float range = max - min;
        int count = mYAxis.getLabelCount();
        float step;
        if (mYAxis.isForceLabelsEnabled()) {
            step = range / (count - 1);
        } else {
            float raw = range / count;
            float mag = (float) Math.pow(10, Math.floor(Math.log10(raw)));
            float f = raw / mag;
            step = (f <= 1f ? 1f : f <= 2f ? 2f : f <= 5f ? 5f : 10f) * mag;
        }
        List<Float> levels = new ArrayList<Float>();
        for (int k = 0; min + k * step <= max + step * 1e-3f && k < 100; k++) {
            levels.add(min + k * step);
        }
        return levels;
    }

    private float angle(int index, float slice, float phase) {
        return (float) Math.toRadians(270f + index * slice * phase);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft(), top = getPaddingTop();
        float cw = getWidth() - left - getPaddingRight();
        float ch = getHeight() - top - getPaddingBottom();
        if (!hasData()) {
            if (mNoDataText != null && mNoDataText.length() > 0) {
                mTextPaint.setColor(Color.rgb(247, 189, 51));
                mTextPaint.setTextSize(dp(12));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, left + cw / 2f, top + ch / 2f, mTextPaint);
            }
            return;
        }
        int count = mData.getMaxEntryCount();
        float slice = 360f / count;
        float[] range = yRange();
        float min = range[0], span = range[1] - range[0];

        // Room for the legend at the bottom and the x labels around the web.
        float legendH = 0f;
        if (mLegend.isEnabled()) {
            legendH = dp(mLegend.getTextSize()) + dp(mLegend.getYOffset()) * 2;
            ch -= legendH;
        }
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        float labelW = 0f, labelH = 0f, gap = dp(5);
        if (xLabels) {
            for (int i = 0; i < count; i++) {
                labelW = Math.max(labelW, mTextPaint.measureText(mXAxis.getFormattedLabel(i)));
            }
            labelH = mTextPaint.getFontSpacing();
        }
        float cx = left + cw / 2f, cy = top + ch / 2f;
        mCenterX = cx;
        mCenterY = cy;
        float radius = Math.max(0f, Math.min(cw / 2f - labelW - gap, ch / 2f - labelH - gap));

        // Web: spokes, then one inner polygon per y level above the minimum.
        mWebPaint.setStyle(Paint.Style.STROKE);
        mWebPaint.setStrokeWidth(dp(mWebLineWidth));
        mWebPaint.setColor(mWebColor);
        mWebPaint.setAlpha(mWebAlpha);
        for (int i = 0; i < count; i++) {
            double a = angle(i, slice, 1f);
            canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(a), cy + radius * (float) Math.sin(a), mWebPaint);
        }
        List<Float> levels = yLevels(min, range[1]);
        mWebPaint.setStrokeWidth(dp(mInnerWebLineWidth));
        mWebPaint.setColor(mWebColorInner);
        mWebPaint.setAlpha(mWebAlpha);
        for (float level : levels) {
            float r = (level - min) / span * radius;
            if (r <= 0f) continue;
            mPath.reset();
            for (int i = 0; i < count; i++) {
                double a = angle(i, slice, 1f);
                float x = cx + r * (float) Math.cos(a), y = cy + r * (float) Math.sin(a);
                if (i == 0) mPath.moveTo(x, y); else mPath.lineTo(x, y);
            }
            mPath.close();
            canvas.drawPath(mPath, mWebPaint);
        }

        // Data polygons, values and the tap highlight.
        for (IRadarDataSet set : mData.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0) continue;
            mPath.reset();
            float[] pts = new float[n * 2];
            for (int i = 0; i < n; i++) {
                float frac = Math.max(0f, (set.getEntryForIndex(i).getValue() - min) / span);
                double a = angle(i, slice, mPhaseX);
                pts[i * 2] = cx + frac * radius * mPhaseY * (float) Math.cos(a);
                pts[i * 2 + 1] = cy + frac * radius * mPhaseY * (float) Math.sin(a);
                if (i == 0) mPath.moveTo(pts[0], pts[1]); else mPath.lineTo(pts[i * 2], pts[i * 2 + 1]);
            }
            mPath.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                mDataPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(mPath, mDataPaint);
            }
            if (set.getLineWidth() > 0f) {
                mDataPaint.setStyle(Paint.Style.STROKE);
                mDataPaint.setStrokeWidth(dp(set.getLineWidth()));
                mDataPaint.setColor(set.getColor());
                canvas.drawPath(mPath, mDataPaint);
            }
            if (mData.isDrawValuesEnabled()) {
                mTextPaint.setTextSize(dp(mData.getValueTextSize()));
                mTextPaint.setColor(mData.getValueTextColor());
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < n; i++) {
                    canvas.drawText(mYAxis.getFormattedLabel(set.getEntryForIndex(i).getValue()),
                            pts[i * 2], pts[i * 2 + 1] - dp(5), mTextPaint);
                }
            }
            if (mHighlight >= 0 && mHighlight < n) {
                float hx = pts[mHighlight * 2], hy = pts[mHighlight * 2 + 1];
                mDataPaint.setColor(set.getColor());
                // A single line from the centre to the point stands in for the highlight
                // indicator, where MPAndroidChart's radar renderer draws horizontal and vertical
                // highlight lines through the point.
                if (set.isDrawHighlightIndicatorsEnabled()) {
                    mDataPaint.setStyle(Paint.Style.STROKE);
                    mDataPaint.setStrokeWidth(dp(1));
                    canvas.drawLine(cx, cy, hx, hy, mDataPaint);
                }
                // The circle sizes (4 and 2 dp) and colours (set colour with a white centre) are
                // fixed here, where MPAndroidChart takes them from the data set's highlight-circle
                // settings.
                if (set.isDrawHighlightCircleEnabled()) {
                    mDataPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(hx, hy, dp(4), mDataPaint);
                    mDataPaint.setColor(Color.WHITE);
                    canvas.drawCircle(hx, hy, dp(2), mDataPaint);
                }
            }
        }

        // X labels just outside the web, anchored away from the centre, shifted by the axis offsets.
        if (xLabels) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            mTextPaint.setColor(mXAxis.getTextColor());
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            for (int i = 0; i < count; i++) {
                double a = angle(i, slice, 1f);
                float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
                float x = cx + (radius + gap) * cos + dp(mXAxis.getXOffset());
                float y = cy + (radius + gap) * sin + dp(mXAxis.getYOffset());
                mTextPaint.setTextAlign(cos > 0.1f ? Paint.Align.LEFT : cos < -0.1f ? Paint.Align.RIGHT : Paint.Align.CENTER);
                float baseline = sin > 0.3f ? y - fm.ascent : sin < -0.3f ? y - fm.descent : y - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(mXAxis.getFormattedLabel(i), x, baseline, mTextPaint);
            }
        }

        // Y labels along the first spoke.
        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(dp(mYAxis.getTextSize()));
            mTextPaint.setColor(mYAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (float level : levels) {
                float r = (level - min) / span * radius;
                canvas.drawText(mYAxis.getFormattedLabel(level), cx + dp(mYAxis.getXOffset()), cy - r, mTextPaint);
            }
        }

        // Legend: colour box and label per data set along the bottom left.
        if (mLegend.isEnabled()) {
            mTextPaint.setTextSize(dp(mLegend.getTextSize()));
            mTextPaint.setColor(mLegend.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            float x = left + dp(mLegend.getXOffset());
            float y = top + ch + legendH - dp(mLegend.getYOffset());
            float box = dp(8);
            for (IRadarDataSet set : mData.getDataSets()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getColor());
                canvas.drawRect(x, y - box, x + box, y, mDataPaint);
                x += box + dp(4);
                String label = set.getLabel() != null ? set.getLabel() : "";
                canvas.drawText(label, x, y, mTextPaint);
                x += mTextPaint.measureText(label) + dp(12);
            }
        }
    }

    /** A tap highlights the entry on the nearest spoke; tapping it again clears the highlight. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasData()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < dp(8)) {
            int count = mData.getMaxEntryCount();
            double deg = Math.toDegrees(Math.atan2(event.getY() - mCenterY, event.getX() - mCenterX));
            double rel = ((deg - 270) % 360 + 360) % 360;
            int index = (int) Math.round(rel / (360f / count)) % count;
            mHighlight = index == mHighlight ? -1 : index;
            invalidate();
            performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
