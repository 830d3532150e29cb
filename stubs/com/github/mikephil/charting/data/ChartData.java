// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.data.ChartData: x labels and data sets, read again at each draw.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> mXVals;
    private final List<T> mDataSets;

    public ChartData(List<String> xVals, T dataSet) {
        mXVals = xVals;
        mDataSets = Collections.singletonList(dataSet);
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /**
     * Empty in this stub; MPAndroidChart recomputes the data's minimum, maximum and value counts
     * here.
     */
    public void notifyDataChanged() {
    }

    public void setValueTextSize(float sizeDp) {
        for (T set : mDataSets) {
            set.setValueTextSize(sizeDp);
        }
    }
}
