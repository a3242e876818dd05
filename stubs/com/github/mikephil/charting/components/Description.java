// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (library not served here): the chart's caption.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
