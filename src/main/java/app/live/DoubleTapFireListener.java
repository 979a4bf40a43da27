/*
 * Touch listener for a moment thumbnail. It pauses the shared player while a finger is down and
 * resumes it on release or cancel. It also passes every event to a GestureDetector whose
 * double-tap handler adds a fire to the item. It queues a one-fire record for the server, moves
 * the fire icon under the finger, plays the adapter's animation and refreshes the count.
 */
package app.live;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvodor.livemoney.LiveChallenge;
import com.syvodor.livemoney.PreviewLiveChallenge;

public class DoubleTapFireListener implements View.OnTouchListener {
    public final int position;
    public final MomentAdapter holder;
    public final ChallengeItem item;
    public final ImageView fireIcon;
    public final MomentAdapter.MomentViewHolder viewHolder;
    public GestureDetector gestureDetector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pausing on ACTION_DOWN and resuming on ACTION_UP or ACTION_CANCEL keeps playback stopped
        // only while the finger is on the view.
        if(event.getAction() == MotionEvent.ACTION_DOWN){     
            holder.playerHolder.pause();

        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            holder.playerHolder.resume();
        }
        // Returning true consumes every event, so the view gets the whole gesture and the detector
        // can see both taps of a double tap.
        gestureDetector.onTouchEvent(event);
        return true;
    }
    
    public DoubleTapFireListener(MomentAdapter holder, int position, ChallengeItem item, ImageView fireIcon, MomentAdapter.MomentViewHolder viewHolder) {
        this.holder = holder;
        this.position = position;
        this.item = item;
        this.fireIcon = fireIcon;
        this.viewHolder = viewHolder;
        gestureDetector = new GestureDetector(holder.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onDoubleTap(final MotionEvent e) {
                // This records which row was last double-tapped in the shared adapter.
                holder.pos = position;
                // The count is changed on the shared item, so the adapter shows the new value when
                // the row is bound again.
                item.fireCount++;
                // The fire is sent with the views when the screen is left (the server adds them up)
                if (!holder.previewMode)
                    LiveChallenge.completedChallenges.add(new ChallengeItem(item.thumbnail.substring(AppUrls.mediaPrefixLength), "", "", "", 0, 1, ""));
                else
                    PreviewLiveChallenge.pendingItems.add(new ChallengeItem(item.thumbnail.substring(AppUrls.mediaPrefixLength), "", "", "", 0, 1, ""));
                // Show the fire icon where the screen was tapped
                float rawX = e.getRawX();
                // Raw coordinates are screen-based, so the thumbnail size is subtracted to place
                // the icon. For example, rawX 500 with thumbWidth 60 gives leftMargin 440.
                float rawY = e.getRawY();
                // The cast assumes the icon sits in a ConstraintLayout. Any other parent throws
                // ClassCastException here.
                ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) fireIcon.getLayoutParams();
                layoutParams.leftMargin = (int) (rawX - holder.thumbWidth);
                layoutParams.topMargin = (int) (rawY - holder.thumbHeight);
                fireIcon.setLayoutParams(layoutParams);
                fireIcon.setVisibility(View.VISIBLE);
                fireIcon.startAnimation(holder.fireAnim);
                // The label shows the incremented count formatted by the adapter.
                viewHolder.fireCount.setText(holder.formatCount(item.fireCount));
                return super.onDoubleTap(e);
            }
        });
    }
}
