/*
 * Toggles the activity's menu with a 100 ms fade: showing makes menuView visible and fades alpha
 * to 1, hiding fades alpha to 0.
 */
package app.live;

import android.view.View;

import com.syvodor.livemoney.MainActivity;

public class ToggleFadeClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ToggleFadeClickListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.menuShown = !activity.menuShown;
        if (activity.menuShown) {
            activity.menuView.setVisibility(View.VISIBLE);
            activity.menuView.animate()
                    .setDuration(100)
                    .alpha(1.0f)
                    .setListener(activity.menuShowListener);
            return;
        }
        // The hide path does not change visibility itself; it only runs the fade to 0 with
        // menuHideListener attached.
        activity.menuView.animate()
                .setDuration(100)
                .alpha(0.0f)
                .setListener(activity.menuHideListener);
    }
}
