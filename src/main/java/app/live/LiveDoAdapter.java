/*
 * Builds the list rows for scheduled live items. Each row gets a title, a count of users who want
 * to watch, a want-to-watch toggle, a start button, a popup menu with a claim entry, and a
 * long-press flip between front and back faces. The start button either runs the item directly or
 * opens a rewarded ad first and leaves an ItemLauncher as the close callback. formatNumber and
 * formatCount shorten counts with unit suffixes.
 */
package app.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.OASIS_Ads_REWARDED;
import com.syvodor.livemoney.R;

import java.util.ArrayList;

public class LiveDoAdapter extends ArrayAdapter<LiveDoItem> {
    /**
     * One suffix per power of a thousand; formatCount moves one entry along for each further
     * division.
     */
    public static char[] UNIT_SUFFIXES = {'k', 'M', 'B', 'T'};
    public Context context;
    public ArrayList<LiveDoItem> items;
    public Animation clickAnimation;

    public LiveDoAdapter(Context context2, ArrayList<LiveDoItem> items2) {
        super(context2, R.layout.activity_live_streams, items2);
        this.context = context2;
        this.items = items2;
        this.clickAnimation = AnimationUtils.loadAnimation(context2, R.anim.btn_click);
    }

    /**
     * Divides by 1000 and keeps one decimal by truncation: floor(count / 100) / 10. A result of
     * 1000 or more recurses with the next suffix, so 1500000 gives 1500.0, then 1.5 with "M".
     * Below 1000, a fraction is kept only up to 9.99, so 1234 gives "1.2k" while 15000 gives "15k"
     * and 12345 gives "12k".
     */
    public static String formatCount(double count, int unitsIndex) {
        double count2 = ((double) (((long) count) / 100)) / 10.0d;
        // True when the single decimal is zero, as with 15.0.
        boolean wholeNumber = count2 * 10.0d % 10.0d == 0.0d;
        if (count2 < 1000.0d) {
            StringBuilder sb = new StringBuilder();
            // One decimal place only for small fractional values, otherwise the integer part
            sb.append(!(count2 > 99.9d) && !wholeNumber && (wholeNumber || !(count2 > 9.99d)) ? (Object) (count2 + "") : (Object) Integer.valueOf(((int) count2) * 10 / 10));
            sb.append(UNIT_SUFFIXES[unitsIndex]);
            return sb.toString();
        }
        // Each recursion advances the suffix, and unitsIndex has to stay below four for the lookup
        // to succeed.
        return formatCount(count2, unitsIndex + 1);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and the recycled view passed in is not used, so each
        // row's listeners capture fresh views.
        View v = LayoutInflater.from(this.context).inflate(R.layout.live_do_item, null, false);
        ConstraintLayout cardLayout = (ConstraintLayout) v.findViewById(R.id.cardLiveDo);
        ConstraintLayout backCardLayout = (ConstraintLayout) v.findViewById(R.id.backCardLiveDo);
        final LiveDoItem item = this.items.get(position);
        // The row is built unflipped, so the flag is reset to match before the flip listener reads
        // it.
        item.expanded = false;
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView32);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(LiveDoAdapter.this.context, v);
                popupMenu.inflate(R.menu.popupmenu_livedo);
                // The claim listener gets the item itself, so its claimed flag persists when rows
                // are rebuilt.
                popupMenu.setOnMenuItemClickListener(new ClaimMenuListener(LiveDoAdapter.this, item, item.doid));
                popupMenu.show();
            }
        });
        TextView titleView = (TextView) v.findViewById(R.id.livedo_title);
        titleView.setText(item.title);
        final TextView watchCountView = (TextView) v.findViewById(R.id.livedo_want_watch);
        TextView textView = watchCountView;
        textView.setText(formatNumber(item.cuwCount) + " " + this.context.getText(R.string.cuw_text).toString());
        final Button button = (Button) v.findViewById(R.id.wantwatch_btn2);
        final Button wantWatchBtn = (Button) v.findViewById(R.id.wantwatch_btn);
        // The label follows the current wanted state: an item already wanted offers to undo it.
        wantWatchBtn.setText(item.wanted ? R.string.not_want_to_watch : R.string.want_to_watch);
        wantWatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wantWatchBtn.startAnimation(LiveDoAdapter.this.clickAnimation);
                LiveDoItem liveDoItem = item;
                // WantWatchTask sends the toggled state on a new thread, while the local count
                // moves by one right away without waiting for the server.
                boolean z = !item.wanted;
                liveDoItem.wanted = z;
                new Thread(new WantWatchTask(liveDoItem)).start();
                if (item.wanted) {
                    wantWatchBtn.setText(R.string.not_want_to_watch);
                    item.cuwCount++;
                    watchCountView.setText(LiveDoAdapter.this.formatNumber(item.cuwCount) + " " + LiveDoAdapter.this.context.getText(R.string.cuw_text).toString());
                    return;
                }
                wantWatchBtn.setText(R.string.want_to_watch);
                item.cuwCount--;
                watchCountView.setText(LiveDoAdapter.this.formatNumber(item.cuwCount) + " " + LiveDoAdapter.this.context.getText(R.string.cuw_text).toString());
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.startAnimation(LiveDoAdapter.this.clickAnimation);
                // With ads on, the item waits for the ad activity to close; the callback is set
                // right after launching that activity.
                if (!LiveStreams.adsDisabled) {
                    // Show a rewarded ad first; the item starts once the ad is closed
                    new WebAdLauncher("rewarded", "rewarded_livedo_start", item.context).launch();
                    OASIS_Ads_REWARDED.closeCallback = new ItemLauncher(item);
                } else {
                    item.watchNow();
                }
            }
        });
        v.setOnLongClickListener(new FlipLongClickListener(this, item, cardLayout, backCardLayout, button, wantWatchBtn, watchCountView, titleView, imageView));
        return v;
    }

    /**
     * Counts under 1000, including zero and negatives, are shown as plain integers.
     */
    public final String formatNumber(int count) {
        if (count < 1000) {
            return count + "";
        }
        return formatCount((double) count, 0);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when items move.
        return (long) position;
    }
}
