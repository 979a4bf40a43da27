/*
 * Turns a chart axis value into a label by truncating it to an int and reading that index from
 * AnalyticsFragment.days, so 2.7 shows the entry at index 2.
 */
package app.live;

public class ChartLabelFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        return String.valueOf(AnalyticsFragment.days.get((int) value));
    }
}
