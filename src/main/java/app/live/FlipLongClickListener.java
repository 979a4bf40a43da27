/*
 * Flips a list card on long press. The item's expanded flag is toggled first. One animator then
 * shrinks the card horizontally and hands off to FlipAnimatorListener, which swaps front and back
 * views and starts a second animator that grows the card back.
 */
package app.live;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class FlipLongClickListener implements View.OnLongClickListener {
    public final LiveDoItem item;
    public final ConstraintLayout cardLayout;
    public final ConstraintLayout backCardLayout;
    public final Button wantWatchBtn2;
    public final Button wantWatchBtn;
    public final TextView wantWatchView;
    public final TextView titleView;
    public final ImageView imageView;

    /**
     * The first button is the one shown on the back face and the second the one on the front; the
     * adapter parameter is not stored.
     */
    public FlipLongClickListener(LiveDoAdapter liveDoAdapter, LiveDoItem item2, ConstraintLayout cardLayout2, ConstraintLayout backCardLayout2, Button button, Button button2, TextView watchCountView, TextView titleView2, ImageView imageView2) {
        this.item = item2;
        this.cardLayout = cardLayout2;
        this.backCardLayout = backCardLayout2;
        this.wantWatchBtn2 = button;
        this.wantWatchBtn = button2;
        this.wantWatchView = watchCountView;
        this.titleView = titleView2;
        this.imageView = imageView2;
    }

    @Override
    public boolean onLongClick(View v) {
        LiveDoItem liveDoItem = this.item;
        // Toggled before animating so the end listener already sees the new face to show.
        boolean z = !liveDoItem.expanded;
        liveDoItem.expanded = z;
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(this.cardLayout, "scaleX", new float[]{1.0f, 0.0f});
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(this.cardLayout, "scaleX", new float[]{0.0f, 1.0f});
        // Each half lasts 200 ms, so a full flip takes 400 ms.
        oa1.setDuration(200);
        oa2.setDuration(200);
        // Decelerates into zero width, then eases in and out back to full width.
        oa1.setInterpolator(new DecelerateInterpolator());
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());
        oa1.addListener(new FlipAnimatorListener(this, oa2));
        oa1.start();
        // Consumes the long press so no regular click follows.
        return true;
    }
}
