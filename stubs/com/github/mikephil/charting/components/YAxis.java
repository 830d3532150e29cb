// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.YAxis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public void setAxisMinValue(float min) {
    }
}
