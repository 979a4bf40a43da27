/*
 * Flips the activity's comment-overlay flag and fades the comments layout in or out over 100 ms,
 * using the activity's listeners.
 */
package app.live;

import android.view.View;

import com.syvodor.livemoney.LiveToday;

public class ToggleOverlayClickListener implements View.OnClickListener {
    public final LiveToday activity;

    @Override
    public void onClick(View v) {
        // The assignment flips animEnabled and then tests the new value. True makes the layout
        // visible before fading it to opaque. False only fades it, and hiding is left to
        // commentHideListener.
        if (activity.animEnabled = !activity.animEnabled) {
            activity.commentsWatchLayout.setVisibility(View.VISIBLE);
            activity.commentsWatchLayout.animate().setDuration(100).alpha(1).setListener(activity.commentAnimListener);
        }
        else {
            activity.commentsWatchLayout.animate().setDuration(100).alpha(0).setListener(activity.commentHideListener);
        }
    }

    public ToggleOverlayClickListener(LiveToday activity) {
        this.activity = activity;
    }
}
