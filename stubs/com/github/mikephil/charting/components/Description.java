// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), written from
// this project's caller HeaderPhysicalTest, which only switches it off. The stand-in chart draws no
// description text.
package com.github.mikephil.charting.components;

/**
 * There are no text or position setters, unlike in MPAndroidChart's Description.
 */
public class Description extends ComponentBase {
}
