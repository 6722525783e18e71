/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
 * members this app calls, with the real names and signatures, doing their work plainly.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The axis starts at its minimum set, with no space below, so this changes nothing. */
    public void setSpaceBottom(float percent) {
    }
}
