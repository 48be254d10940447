// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), written from this
// project's caller HeaderPhysicalTest, which only switches it off. The stand-in chart draws no
// legend.
package com.github.mikephil.charting.components;

/**
 * There are no form or layout options, unlike in MPAndroidChart's Legend.
 */
public class Legend extends ComponentBase {
}
