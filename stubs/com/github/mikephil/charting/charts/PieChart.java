// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.PieChart: draws each value as a slice in its colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {
    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private float mHoleRadius = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public void setCenterTextSize(float sizeDp) {
        mCenterTextSize = sizeDp;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    /**
     * Does nothing in this stub, so no translucent ring is drawn; MPAndroidChart draws one around
     * the hole at this percent of the pie radius.
     */
    public void setTransparentCircleRadius(float percent) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        PieDataSet set = mData.getDataSetByIndex(0);
        float total = 0;
        for (Entry e : set.getYVals()) {
            total += e.getVal() > 0 ? e.getVal() : 0;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = 270f;
        mPaint.setTextSize(dp(set.getValueTextSize()));
        for (int i = 0; total > 0 && i < set.getYVals().size(); i++) {
            float value = set.getYVals().get(i).getVal();
            if (!(value > 0)) {
                continue;
            }
            float sweep = 360f * value / total;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, Math.max(sweep - set.getSliceSpace(), 0.5f), true, mPaint);
            double mid = Math.toRadians(angle + sweep / 2);
            float tr = r * (1 + mHoleRadius / 100f) / 2;
            mPaint.setColor(set.getValueTextColor());
            canvas.drawText(String.format("%.1f %%", value), cx + tr * (float) Math.cos(mid), cy + tr * (float) Math.sin(mid), mPaint);
            angle += sweep;
        }
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * mHoleRadius / 100f, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(dp(mCenterTextSize));
        canvas.drawText(mCenterText.toString(), cx, cy, mPaint);
    }
}
