package app.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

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
        if (this.listener.item.expanded) {
            this.listener.backCardLayout.setVisibility(0);
            this.listener.wantWatchBtn2.setVisibility(0);
            this.listener.wantWatchBtn.setVisibility(8);
            this.listener.wantWatchView.setVisibility(8);
            this.listener.titleView.setVisibility(8);
            this.listener.imageView.setVisibility(8);
        } else {
            this.listener.backCardLayout.setVisibility(8);
            this.listener.wantWatchBtn2.setVisibility(8);
            this.listener.wantWatchBtn.setVisibility(0);
            this.listener.wantWatchView.setVisibility(0);
            this.listener.titleView.setVisibility(0);
            this.listener.imageView.setVisibility(0);
        }
        this.animator.start();
    }
}
