// Stand-in for MPAndroidChart's RadarDataSet: entries plus their line/fill styling.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.List;

public class RadarDataSet implements IRadarDataSet {
    private final List<RadarEntry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private boolean mDrawFilled = false;
    private float mLineWidth = 2.5f;
    private boolean mDrawHighlightCircle = false;
    private boolean mDrawHighlightIndicators = true;

    public RadarDataSet(List<RadarEntry> yVals, String label) {
        mEntries = yVals != null ? yVals : new ArrayList<RadarEntry>();
        mLabel = label;
    }

    public void setColor(int color) { mColor = color; }
    public void setFillColor(int color) { mFillColor = color; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }
    /** Line width in dp, clamped to 0..10. */
    public void setLineWidth(float width) { mLineWidth = Math.max(0f, Math.min(10f, width)); }
    public void setDrawHighlightCircleEnabled(boolean enabled) { mDrawHighlightCircle = enabled; }
    public void setDrawHighlightIndicators(boolean enabled) { mDrawHighlightIndicators = enabled; }

    @Override public String getLabel() { return mLabel; }
    @Override public int getEntryCount() { return mEntries.size(); }
    @Override public RadarEntry getEntryForIndex(int index) { return mEntries.get(index); }
    @Override public int getColor() { return mColor; }
    @Override public int getFillColor() { return mFillColor; }
    @Override public int getFillAlpha() { return mFillAlpha; }
    @Override public boolean isDrawFilledEnabled() { return mDrawFilled; }
    /**
     * Returns the width in dp as stored, while MPAndroidChart stores it converted to pixels and
     * returns that.
     */
    @Override public float getLineWidth() { return mLineWidth; }
    @Override public boolean isDrawHighlightCircleEnabled() { return mDrawHighlightCircle; }
    @Override public boolean isDrawHighlightIndicatorsEnabled() { return mDrawHighlightIndicators; }
}
