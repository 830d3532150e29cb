// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.Legend (not drawn).
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
