/*
 * Builds the analytics screen from values kept in the private "LiveAnalytics" preferences file:
 * four int totals shown as text, and a seven-point line chart of daily float values keyed by date.
 * onCreateView reads the totals through stored and shortens them through format and formatCount.
 * It then fills the static days list with weekday labels and plots the matching values from oldest
 * to newest. A publish panel opens EditLiveMomentActivity and is hidden while no live session is
 * active. Every read goes through requireContext, so the fragment must be attached.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.syvodor.livemoney.EditLiveMomentActivity;
import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AnalyticsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analytics, container, false);
        // When no session is active the panel is set to GONE, so it takes no space, but the click
        // listener below is still attached in both cases.
        ConstraintLayout LA_Actions_Panel = view.findViewById(R.id.publish_lms);
        if (!LiveStreams.sessionActive) {
            LA_Actions_Panel.setVisibility(View.GONE);
        }
        LA_Actions_Panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EditLiveMomentActivity.class));
            }
        });
        TextView LA_YV = view.findViewById(R.id.la_yv);
        // Each total is an int from the same preferences file, 0 when missing, and shortened by
        // format: 1500 shows as 1.5k and 999 as 999.
        LA_YV.setText(format(stored("views_yesterday")));
        TextView LA_TV = view.findViewById(R.id.la_tv);
        LA_TV.setText(format(stored("views_today")));
        TextView LA_Fire = view.findViewById(R.id.la_fire);
        LA_Fire.setText(format(stored("fire_yesterday")));
        TextView LA_Fire_Today = view.findViewById(R.id.la_fire_today);
        LA_Fire_Today.setText(format(stored("fire_today")));
        int todayDigit = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        LineChart chart = view.findViewById(R.id.chart);
        chart.setTouchEnabled(false);
        chart.setPinchZoom(false);

        days = new ArrayList<>();
        // Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so Sunday
        // takes dayofweek7 and Monday takes dayofweek1; slot 0 is never read.
        String[] dns = new String[8];
        dns[0] = "";
        dns[1] = getText(R.string.dayofweek7).toString();
        dns[2] = getText(R.string.dayofweek1).toString();
        dns[3] = getText(R.string.dayofweek2).toString();
        dns[4] = getText(R.string.dayofweek3).toString();
        dns[5] = getText(R.string.dayofweek4).toString();
        dns[6] = getText(R.string.dayofweek5).toString();
        dns[7] = getText(R.string.dayofweek6).toString();
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<Entry> temp = new ArrayList<>();
        int tt = todayDigit;
        if (tt <= 0) tt = 7;
        // Both lists are pre-filled with seven nulls so the loop below can set indices 6 down to 0
        // by position.
        temp.add(null);
        temp.add(null);
        temp.add(null);
        temp.add(null);
        temp.add(null);
        temp.add(null);
        temp.add(null);
        days.add(null);
        days.add(null);
        days.add(null);
        days.add(null);
        days.add(null);
        days.add(null);
        days.add(null);
        // Index 6 is today and index 0 is six days ago, so the chart runs left to right from
        // oldest to newest; for example, i = 4 gives offset -2, the day before yesterday.
        for (int i = 6; i >= 0; i--) {
            // label and stored value of the day (6 - i) days before today
            int offset = -(6 - i);
            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.add(Calendar.DAY_OF_MONTH, offset);
            days.set(i, dns[dayCalendar.get(Calendar.DAY_OF_WEEK)]);
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.add(Calendar.DAY_OF_MONTH, offset);
            // The yyyy-MM-dd string is the preferences key for that day's value.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(dateCalendar.getTime());
            // Read as a float; a day with no stored entry plots as 0.
            float sDate = requireContext().getSharedPreferences("LiveAnalytics", Context.MODE_PRIVATE).getFloat(date, 0);
            temp.set(i, new Entry(i, sDate));
            tt--;
            if (tt <= 0) tt = 7;
        }
        // Copies each slot into a new Entry whose x equals its index; the loop above filled all
        // seven slots, so getY never meets a null.
        for (int i = 0; i < 7; i++) {
            float val = temp.get(i).getY();
            yVals.add(new Entry(i, val));
        }

        // If the chart already has a dataset, only its values are swapped and both the data and
        // the chart are notified so it redraws; otherwise a new dataset is styled and the axes are
        // set up.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals, "");
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setDrawIcons(false);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(Color.DKGRAY);
            set1.setCircleColor(Color.DKGRAY);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(12f);
            set1.setDrawFilled(true);
            set1.setFormLineWidth(1f);
            set1.setFormSize(15.f);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.getXAxis().setGranularity(1f);
            chart.getXAxis().setGranularityEnabled(true);
            chart.getAxisRight().setEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.setDescription(null);
            chart.getLegend().setEnabled(false);
            chart.getXAxis().setDrawGridLines(false);

            // X labels come from ChartLabelFormatter; a granularity of 1 keeps the label interval
            // at one whole x index or more.
            chart.getXAxis().setValueFormatter(new ChartLabelFormatter());
            set1.setFillColor(Color.DKGRAY);
            set1.setHighlightEnabled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            LineData data = new LineData(dataSets);

            // set data
            int cw = Color.parseColor("#FFFFFF");
            // The value labels drawn at the points are set to white for every dataset in the data.
            for (ILineDataSet lineset : data.getDataSets()) {
                ((LineDataSet) lineset).setValueTextColor(cw);
            }
            chart.setData(data);
            chart.getXAxis().setTextColor(Color.parseColor("#FFFFFF"));
            chart.getLegend().setTextColor(Color.parseColor("#FFFFFF"));
        }
        return view;
    }

    /**
     * Weekday labels in chart order, rebuilt on each onCreateView; the list is static, so all
     * instances share it and it holds the labels of the last view built.
     */
    public static ArrayList<Object> days;

    /**
     * Suffix for each power of 1000, indexed by formatCount's suffix argument: 0 is thousands, up
     * to 3 for trillions.
     */
    public static char[] suffixes = new char[]{'k', 'M', 'B', 'T'};

    // shortens a count to thousands, millions, ... with a k/M/B/T suffix
    public static String formatCount(double count, int suffix) {
        // Cuts to one decimal of the next unit: the long cast and the integer division by 100 drop
        // digits before the division by 10.0, so 1999 gives 19 / 10.0 = 1.9. Whole results and
        // values above 9.99 print as an int (25000 gives 25k, 12500 gives 12k); smaller fractional
        // values keep one decimal (1500 gives 1.5k). At 1000 or more it recurses with the next
        // suffix: 1234567 gives 1234.5, then 1.2M.
        double scaled = (long) count / 100 / 10.0;
        boolean isRound = scaled * 10 % 10 == 0;
        if (scaled < 1000) {
            return (scaled > 99.9 || isRound || (!isRound && scaled > 9.99)
                    ? (Object) ((int) scaled * 10 / 10)
                    : (Object) ("" + scaled)) + "" + suffixes[suffix];
        }
        else
        {
            // recursion
            return formatCount(scaled, suffix + 1);
        }
    }
    /**
     * Below 1000 the count prints unchanged, negative counts included; from 1000 up it is
     * shortened, starting with the k suffix.
     */
    public final String format(int count) {
        if (count >= 1000) {
            return formatCount(count, 0);
        } else {
            return count + "";
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads an int total from the "LiveAnalytics" preferences and returns 0 when the key is
     * absent; requireContext throws if the fragment is not attached.
     */
    public final int stored(String qualifier) {
        return requireContext().getSharedPreferences("LiveAnalytics", Context.MODE_PRIVATE).getInt(qualifier, 0);
    }
}
