// Stand-in for MPAndroidChart's RadarEntry: one value on one spoke.
package com.github.mikephil.charting.data;

public class RadarEntry {
    private float mValue;

    public RadarEntry(float value) { mValue = value; }

    public float getValue() { return mValue; }
}
