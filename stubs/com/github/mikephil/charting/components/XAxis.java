// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.XAxis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    /**
     * Ignored in this stub; MPAndroidChart draws the x-axis labels on the chosen side.
     */
    public void setPosition(XAxisPosition position) {
    }
}
