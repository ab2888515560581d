// Stand-in for MPAndroidChart's RadarData: the data sets plus value-text settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.List;

public class RadarData {
    private final List<IRadarDataSet> mDataSets;
    private float mValueTextSize = 10f;
    private int mValueTextColor = Color.BLACK;
    private boolean mDrawValues = true;

    public RadarData(List<IRadarDataSet> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<IRadarDataSet>();
    }

    public List<IRadarDataSet> getDataSets() { return mDataSets; }

    /** Value text size in dp. */
    public void setValueTextSize(float size) { mValueTextSize = size; }
    public float getValueTextSize() { return mValueTextSize; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setValueTextColor(int color) { mValueTextColor = color; }
    public int getValueTextColor() { return mValueTextColor; }

    /** Entries in the largest data set, i.e. the number of spokes. */
    public int getMaxEntryCount() {
        int max = 0;
        for (IRadarDataSet set : mDataSets) {
            max = Math.max(max, set.getEntryCount());
        }
        return max;
    }
}
