// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.HorizontalBarChart: draws each value as a bar in its colour with its label.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class HorizontalBarChart extends Chart<BarData> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Ignores the flag here, whereas the library's setters of this kind change how the bars are
     * drawn, or zoomed for setPinchZoom.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Does nothing in this stub, whereas the library animates the bars growing along the y axis
     * over the given time.
     */
    public void animateY(int durationMillis) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getDataSetByIndex(0).getYVals().isEmpty()) {
            return;
        }
        BarDataSet set = mData.getDataSetByIndex(0);
        float max = 0;
        for (BarEntry e : set.getYVals()) {
            max = Math.max(max, e.getVal());
        }
        float rowHeight = getHeight() / (float) set.getYVals().size();
        mPaint.setTextSize(dp(set.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < set.getYVals().size(); i++) {
            BarEntry e = set.getYVals().get(i);
            float bottom = getHeight() - e.getXIndex() * rowHeight;
            if (max > 0 && e.getVal() > 0) {
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(0, bottom - rowHeight * 0.85f, getWidth() * e.getVal() / max, bottom - rowHeight * 0.15f, mPaint);
            }
            mPaint.setColor(Color.BLACK);
            String label = e.getXIndex() < mData.getXVals().size() ? mData.getXVals().get(e.getXIndex()) + "  " : "";
            canvas.drawText(label + String.format("%.1f %%", e.getVal()), dp(4), bottom - rowHeight / 2, mPaint);
        }
    }
}
