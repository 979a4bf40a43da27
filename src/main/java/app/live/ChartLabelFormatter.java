package app.live;

public class ChartLabelFormatter extends c.b.a.a.e.d_2 {
    @Override
    public String a(float value) {
        return String.valueOf(AnalyticsFragment.dayLabels.get((int) value));
    }
}
