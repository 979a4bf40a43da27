/*
 * Click handler that hides and disables the rate button, then starts the activity's rate task on a
 * new thread.
 */
package app.live;

import android.view.View;

import com.syvodor.livemoney.LiveToday;

public class LiveTodayStartListener implements View.OnClickListener {
    public final LiveToday activity;

    @Override
    public void onClick(View v) {
        // Disabling and hiding the button first stops a second tap from starting another request.
        activity.rateGoodButton.setEnabled(false);
        activity.rateGoodButton.setVisibility(View.GONE);
        new Thread(activity.rateRunnable).start();
    }

    public LiveTodayStartListener(LiveToday activity) {
        this.activity = activity;
    }
}
