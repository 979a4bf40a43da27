/*
 * Builds rows of the live list from LiveItem data. Each row shows the preview, titles, a "Live" or
 * "LiveMoment" label with the view count, and a badge chosen by count. A tap stores the stream id
 * in a static field of the target screen and then starts it. formatCount shortens large counts
 * with a k, M, B or T suffix.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvodor.livemoney.LiveToday;
import com.syvodor.livemoney.PreviewLiveChallenge;
import com.syvodor.livemoney.R;

import java.util.ArrayList;

public class LiveItemAdapter extends ArrayAdapter<LiveItem> {
    public ArrayList<LiveItem> items;
    public Context context;
    /**
     * There are four suffixes, one per step of a thousand. A count of a thousand trillion or more
     * indexes past the end and throws ArrayIndexOutOfBoundsException.
     */
    public static char[] suffixes = new char[]{'k', 'M', 'B', 'T'};
    /**
     * The label is shared across rows but set in getView before each use.
     */
    public String label = "Live";

    public LiveItemAdapter(Context context, ArrayList<LiveItem> items) {
        super(context, R.layout.activity_live_streams, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    /**
     * The iteration argument picks the suffix and starts at 0. If the reduced value is still 1000
     * or more, the method recurses with the next suffix.
     */
    public static String formatCount(double count, int iteration) {
        // Dividing the long by 100 and then by 10.0 gives thousands with one truncated decimal.
        // For example, 1234 gives 1.2 and then "1.2k", 15000 gives 15.0 and then "15k", and
        // 2500000 gives 2500.0, which recurses to "2.5M".
        double d = (((long) count) / 100) / 10.0;
        boolean isRound = (d * 10) % 10 == 0;//true if the decimal part is equal to 0 (then it's trimmed anyway)
        return (d < 1000? //this determines the class, i.e. 'k', 'M' etc
                ((d > 99.9 || isRound || (!isRound && d > 9.99)? //this decides whether to trim the decimals
                        (int) d * 10 / 10 : d + "") // (int) d * 10 / 10 drops the decimal
                        + "" + suffixes[iteration]) 
                : formatCount(d, iteration+1));

    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        int reviewsCount;
        View result;
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call, and convertView is not used.
        result = inflater.inflate(R.layout.live_item, null, false);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // The type "live" opens LiveToday with the stream id and title. Any other type
                // opens the challenge preview with the id.
                if (items.get(position).type.equals("live")) {
                    intent = new Intent(context, LiveToday.class);
                    LiveToday.sessionId = items.get(position).streamId;
                    LiveToday.wantFollowName = items.get(position).title;
                } else {
                    intent = new Intent(context, PreviewLiveChallenge.class);
                    PreviewLiveChallenge.liveId = items.get(position).streamId;
                }

                context.startActivity(intent);
            }
        });
        ImageView preview = result.findViewById(R.id.preview);
        preview.setImageBitmap(items.get(position).preview);
        // viewCount must be empty or a decimal integer. Empty counts as zero, and any other text
        // throws NumberFormatException.
        if (!items.get(position).viewCount.equals(""))
            reviewsCount = Integer.valueOf(items.get(position).viewCount);
        else
            reviewsCount = 0;

        TextView textView3 = result.findViewById(R.id.title);
        textView3.setText(items.get(position).title);

        TextView textView9 = result.findViewById(R.id.livetitle);
        textView9.setText(items.get(position).liveTitle);

        // Type "lm" makes the row a LiveMoment with its own icon. The "new" and "star" badges
        // below apply only to Live rows.
        if (items.get(position).type.equals("lm")) {
            this.label = "LiveMoment";
            textView3.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_livemoment, 0);
        } else {
            this.label = "Live";
        }

        // A count from 1 to 999 is shown as-is with the "new" badge. Zero shows the label alone,
        // and larger counts are shortened and get the star badge.
        if (reviewsCount < 1000 && reviewsCount != 0)
        {
            TextView ratecount = result.findViewById(R.id.textView10);
            ratecount.setText(label + " | " + reviewsCount);
            if (label.equals("Live")) 
                textView3.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_mark_new, 0);
        }
        else if (reviewsCount == 0) {
            TextView ratecount = result.findViewById(R.id.textView10);
            ratecount.setText(label);
        }
        else
        {
            TextView ratecount = result.findViewById(R.id.textView10);
            ratecount.setText(label + " | " + (reviewsCount < 1000? reviewsCount : formatCount(reviewsCount, 0)));
            if (label.equals("Live")) 
                textView3.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_mark_star, 0);
        }

        return result;
    }
}
