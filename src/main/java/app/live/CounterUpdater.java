/*
 * Refreshes the viewer count and money display from a new count. Counts under 1000 show as they
 * are; larger ones show in thousands with one decimal and a "k", formatted with Locale.ROOT so the
 * separator is a dot. It then credits money from the previous viewer count and the pending
 * totalMoney into shared MainActivity statics and plays the earn animation. When screencastMode is
 * false, it mirrors both texts into the ScreencastHelpService views.
 */
package app.live;

import android.widget.TextView;

import com.syvodor.livemoney.MainActivity;
import com.syvodor.livemoney.ScreencastHelpService;

import java.util.Locale;

public class CounterUpdater implements Runnable {
    public final MainActivity activity;
    public final Integer count;

    public CounterUpdater(MainActivity activity2, Integer count2) {
        this.activity = activity2;
        this.count = count2;
    }

    @Override
    public void run() {
        if (this.count.intValue() < 1000) {
            this.activity.viewsText.setText(this.count + "");
        } else {
            // For example 1530 becomes 1.53, printed as "1.5k".
            this.activity.viewsText.setText(String.format(Locale.ROOT, "%.1f", new Object[]{Float.valueOf(((float) this.count.intValue()) / 1000.0f)}) + "k");
        }
        // Uses the viewer count stored by the previous run. With viewers at 50 the credit is 2.00,
        // so with chatMoney 3 and viewsMoney 5 it is applied, since 3 + 2 <= 5.
        if (MainActivity.chatMoney + ((float) MainActivity.viewers) / 25.0f <= MainActivity.viewsMoney) {
            MainActivity.chatMoney += ((float) MainActivity.viewers) / 25.0f;
            MainActivity.chatMoney += MainActivity.totalMoney;
            MainActivity.viewsMoney += MainActivity.totalMoney;
            this.activity.moneyText.setText(String.format("%.2f", new Object[]{Float.valueOf(MainActivity.chatMoney)}));
            this.activity.earnMoneyText.setText(new StringBuilder("+").append(String.format("%.2f", new Object[]{Float.valueOf(((float) MainActivity.viewers) / 25.0f + MainActivity.totalMoney)})).toString());
            this.activity.earnMoneyText.startAnimation(this.activity.earnAnim);
            // Clears pending money so it is credited only once.
            MainActivity.totalMoney = 0.0f;
        }
        // Stored after the credit step, so this count earns on the next run.
        MainActivity.viewers = this.count.intValue();
        if (!MainActivity.screencastMode) {
            if (this.count.intValue() < 1000) {
                ScreencastHelpService.viewsView.setText(this.count + "");
            } else {
                ScreencastHelpService.viewsView.setText(String.format(Locale.ROOT, "%.1f", new Object[]{Float.valueOf(((float) this.count.intValue()) / 1000.0f)}) + "k");
            }
            ScreencastHelpService.moneyView.setText(String.format("%.2f", new Object[]{Float.valueOf(MainActivity.chatMoney)}));
        }
    }
}
