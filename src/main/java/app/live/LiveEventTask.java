/*
 * Applies one received live event to the LiveToday screen that owns the fetch task. It appends a
 * line to the comment list, refreshes the adapter, and for challenge and live-card events drives
 * the matching panel and its ready flags. It edits views and the adapter directly, so it must run
 * on the UI thread. type and message must be non-null.
 */
package app.live;

import android.view.View;

import com.syvodor.livemoney.LiveToday;
import com.syvodor.livemoney.R;

/**
 * Task to process live event/chat messages.
 */
public class LiveEventTask implements Runnable {

    public final LiveToday.CommentsFetchTask target;
    public final String type;
    public final String title;
    public final String message;

    public LiveEventTask(LiveToday.CommentsFetchTask target,
                         String type,
                         String title,
                         String message) {
        this.target = target;
        this.type = type;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Plain chat is appended as "title: message" and changes no panel.
        if (type.equals("standart")) {
            target.owner.commentItems.add(
                    title + ": " + message
            );
            target.owner.commentsAdapter.notifyDataSetChanged();
        } else if (type.equals("sys_lch")) {
            // Only the exact message Enotdone counts as not done; any other message is treated as
            // done.
            if (message.equals("Enotdone")) {
                target.owner.commentItems.add(
                        "LiveBot: " + target.owner.getText(R.string.lch_notdone)
                );
                // On not done, the challenge panel is shown again only while countdown time
                // remains and the panel is still visible.
                if (target.owner.countdownSeconds > 0 &&
                        target.owner.livechLayout.getVisibility() == View.VISIBLE) {
                    target.owner.runOnUiThread(target.owner.livechShowRunnable);
                }
            } else {
                target.owner.commentItems.add(
                        "LiveBot: " + target.owner.getText(R.string.lch_done)
                );
                // On done, the panel is shown again when the stream is not paused or the panel is
                // visible.
                if (!target.owner.paused || target.owner.livechLayout.getVisibility() == View.VISIBLE) {
                    target.owner.runOnUiThread(target.owner.livechShowRunnable);
                }
            }
            target.owner.commentsAdapter.notifyDataSetChanged();
            // Either result marks the challenge panel ready again.
            target.owner.livechShowReady = true;
        } else {
            // Any other type is logged with its type in parentheses, for example "user (livecard):
            // hi".
            target.owner.commentItems.add(title + " (" + type + "): " + message);
            target.owner.commentsAdapter.notifyDataSetChanged();
            if (type.equals("livecard")) {
                LiveToday owner = target.owner;
                // show the live card unless the stream is stopped
                if (!owner.paused) {
                    // Clears cardShowReady, fills the card with the sender title and the message,
                    // then starts its animation.
                    owner.cardShowReady = false;
                    owner.livecardUsernameText.setText(title);
                    owner.livecardMsgText.setText(message);
                    owner.liveCardLayout.startAnimation(owner.liveCardAnim);
                }
            } else if (type.equals("livechallenge")) {
                LiveToday owner = target.owner;
                // The panel's time text comes from owner.lastCommentTime, not from this event.
                String challengeTitle = owner.lastCommentTime;
                // show the challenge panel with a fresh countdown
                if (!owner.paused) {
                    owner.livechShowReady = false;
                    owner.rateGoodButton.setEnabled(true);
                    owner.rateGoodButton.setVisibility(View.VISIBLE);
                    // The countdown restarts at 600 and the rate button is enabled and shown again
                    // for the new challenge.
                    owner.countdownSeconds = 600.0F;
                    owner.livechTimeText.setText(challengeTitle);
                    owner.livechMsgText.setText(message);
                    owner.livechLayout.startAnimation(owner.liveOpenAnim);
                }
                // Cleared even when paused, so a challenge that arrives during a pause still
                // leaves the panel not ready.
                target.owner.livechShowReady = false;
            }
        }
    }
}
