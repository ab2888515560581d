// Stand-in for MPAndroidChart's XAxis; on the radar chart it supplies the labels around the web.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
