// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.components;

/**
 * Settings of the legend, one coloured entry per data set.
 */
public class Legend {
    public enum LegendPosition { ABOVE_CHART_RIGHT }

    private boolean mEnabled = true;
    // The legend is always drawn above the chart at the right, the only position here.
    private LegendPosition mPosition = LegendPosition.ABOVE_CHART_RIGHT;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }
}
