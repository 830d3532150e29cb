// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.AxisBase: axis settings, not drawn.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridLineWidth(float width) {
    }
}
