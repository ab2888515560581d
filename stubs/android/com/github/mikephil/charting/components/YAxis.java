// Stand-in for MPAndroidChart's YAxis; on the radar chart it gives the radial range and the ring count.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
