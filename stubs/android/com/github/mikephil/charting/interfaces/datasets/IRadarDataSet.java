// Stand-in for MPAndroidChart's IRadarDataSet: what the radar chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.RadarEntry;

public interface IRadarDataSet {
    String getLabel();
    int getEntryCount();
    RadarEntry getEntryForIndex(int index);
    int getColor();
    int getFillColor();
    int getFillAlpha();
    boolean isDrawFilledEnabled();
    float getLineWidth();
    boolean isDrawHighlightCircleEnabled();
    boolean isDrawHighlightIndicatorsEnabled();
}
