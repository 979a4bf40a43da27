/*
 * Runnable that updates a LiveToday screen from one count. Zero shows wantFollowLayout and turns
 * sharing off. Any other value writes a short form of the count into viewsText, hides that layout
 * and turns sharing on.
 */
package app.live;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvodor.livemoney.LiveToday;

import java.util.Locale;

public class CountUpdater implements Runnable{

    public final LiveToday today;
    public final Integer count;

    public CountUpdater(LiveToday today, Integer count) {
        this.today = today;
        this.count = count;
    }

    @Override
    public void run() {
        if (count == 0) {
            today.wantFollowLayout.setVisibility(LinearLayout.VISIBLE);
            today.shareEnabled = false;
        } else {
            TextView view = today.viewsText;
            if (count < 1000) {
                view.setText(count + "");
            } else {
                // Locale.ROOT keeps the dot as the decimal sign, so 1234 becomes 1.234f and prints
                // as "1.2k".
                view.setText(String
                        .format(Locale.ROOT, "%.1f", count / 1000f) + "k");
            }
            today.wantFollowLayout.setVisibility(LinearLayout.GONE);
            today.shareEnabled = true;
        }
    }
}
