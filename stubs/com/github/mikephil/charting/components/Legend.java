/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
 * members this app calls, with the real names and signatures, doing their work plainly.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
