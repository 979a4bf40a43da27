/*
 * Finishes the first half of a card flip. When the shrinking animation ends, the card's views are
 * swapped between front and back according to the item's expanded flag. It then starts the second
 * animator, which grows the card back.
 */
package app.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class FlipAnimatorListener extends AnimatorListenerAdapter {
    public final FlipLongClickListener listener;
    public final ObjectAnimator animator;

    public FlipAnimatorListener(FlipLongClickListener listener2, ObjectAnimator animator2) {
        this.listener = listener2;
        this.animator = animator2;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Runs while the card is scaled to zero width, so the swap is not seen. The long press
        // already toggled expanded, so true means show the back.
        if (this.listener.item.expanded) {
            this.listener.backCardLayout.setVisibility(View.VISIBLE);
            this.listener.wantWatchBtn2.setVisibility(View.VISIBLE);
            this.listener.wantWatchBtn.setVisibility(View.GONE);
            this.listener.wantWatchView.setVisibility(View.GONE);
            this.listener.titleView.setVisibility(View.GONE);
            this.listener.imageView.setVisibility(View.GONE);
        } else {
            this.listener.backCardLayout.setVisibility(View.GONE);
            this.listener.wantWatchBtn2.setVisibility(View.GONE);
            this.listener.wantWatchBtn.setVisibility(View.VISIBLE);
            this.listener.wantWatchView.setVisibility(View.VISIBLE);
            this.listener.titleView.setVisibility(View.VISIBLE);
            this.listener.imageView.setVisibility(View.VISIBLE);
        }
        // Started here, not alongside the first animator, so the growth follows the swap.
        this.animator.start();
    }
}
