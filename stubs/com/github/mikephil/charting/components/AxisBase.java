/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
 * members this app calls, with the real names and signatures, doing their work plainly.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    protected float mAxisMinimum;

    /** This chart draws no grid lines, so setDrawGridLines and setGridColor change nothing. */
    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridColor(int color) {
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    /** Stand-in only: the minimum set, where the chart's axis starts. */
    public float getAxisMinimumSet() {
        return mAxisMinimum;
    }
}
