// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.data.DataSet: entries with their colours and value text style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> mYVals;
    private int[] mColors = {Color.rgb(140, 234, 255)};
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 17f;

    /**
     * The label is dropped in this stub, unlike MPAndroidChart, which keeps it for the legend.
     */
    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    public void setValueTextSize(float sizeDp) {
        mValueTextSize = sizeDp;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }
}
