/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
 * members this app calls, with the real names and signatures, doing their work plainly.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

/**
 * Draws its one data set as a line from the left axis' minimum, filled below when asked, with the
 * left axis' labels and the legend's label, each only when enabled.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** This chart draws no borders. */
    public void setDrawBorders(boolean enabled) {
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, where MPAndroidChart shows its no-data text.
        if (data == null || data.getDataSetByIndex(0).getValues().isEmpty()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        LineDataSet set = data.getDataSetByIndex(0);
        List<Entry> entries = set.getValues();
        // The y range always starts at the left axis' minimum (0 unless set), unlike
        // MPAndroidChart, which without a set minimum derives it from the data less the bottom
        // space.
        float minY = axisLeft.getAxisMinimumSet(), maxY = minY;
        for (Entry e : entries) {
            maxY = Math.max(maxY, e.getY());
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
        float minX = entries.get(0).getX(), maxX = entries.get(entries.size() - 1).getX();
        if (maxX <= minX) {
            maxX = minX + 1;
        }

        float left = getPaddingLeft() + 4 * density, top = getPaddingTop() + 4 * density;
        float right = getWidth() - getPaddingRight() - 4 * density;
        float bottom = getHeight() - getPaddingBottom() - 4 * density;
        // The description, x axis and right axis are kept but never drawn here, whereas
        // MPAndroidChart draws each of them that is enabled.
        paint.setStyle(Paint.Style.FILL);
        if (legend.isEnabled()) {
            paint.setTextSize(legend.getTextSize() * density);
            float box = paint.getTextSize();
            paint.setColor(set.getColor());
            canvas.drawRect(left, bottom - box, left + box, bottom, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), left + box * 1.5f, bottom - paint.descent(), paint);
            bottom -= box * 1.5f;
        }
        if (axisLeft.isEnabled()) {
            paint.setTextSize(axisLeft.getTextSize() * density);
            String minLabel = String.format(Locale.getDefault(), "%.0f", minY);
            String maxLabel = String.format(Locale.getDefault(), "%.0f", maxY);
            float labelWidth = Math.max(paint.measureText(minLabel), paint.measureText(maxLabel)) + 4 * density;
            paint.setColor(axisLeft.getTextColor());
            canvas.drawText(maxLabel, left, top - paint.ascent(), paint);
            canvas.drawText(minLabel, left, bottom, paint);
            left += labelWidth;
        }

        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = left + (entries.get(i).getX() - minX) / (maxX - minX) * (right - left);
            float y = bottom - (entries.get(i).getY() - minY) / (maxY - minY) * (bottom - top);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(right, bottom);
            fill.lineTo(left, bottom);
            fill.close();
            paint.setColor(set.getFillColor());
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
    }
}
