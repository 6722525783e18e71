/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
 * members this app calls, with the real names and signatures, doing their work plainly.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    protected float mSpacePercentBottom = 10f;

    /** Space below the lowest value, in percent of the range; none when an axis minimum is set. */
    public void setSpaceBottom(float percent) {
        mSpacePercentBottom = percent;
    }

    public float getSpaceBottom() {
        return mSpacePercentBottom;
    }
}
