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
        if (type.equals("standart")) {
            target.owner.comments.add(
                    title + ": " + message
            );
            target.owner.commentsAdapter.notifyDataSetChanged();
        } else if (type.equals("sys_lch")) {
            if (message.equals("Enotdone")) {
                target.owner.comments.add(
                        "LiveBot: " + target.owner.getText(R.string.lch_notdone)
                );
                if (target.owner.countdownSeconds > 0 &&
                        target.owner.livechLayout.getVisibility() == View.VISIBLE) {
                    target.owner.runOnUiThread(target.owner.livechShowRunnable);
                }
            } else {
                target.owner.comments.add(
                        "LiveBot: " + target.owner.getText(R.string.lch_done)
                );
                if (!target.owner.stopped || target.owner.livechLayout.getVisibility() == View.VISIBLE) {
                    target.owner.runOnUiThread(target.owner.livechShowRunnable);
                }
            }
            target.owner.commentsAdapter.notifyDataSetChanged();
            target.owner.challengeActive = true;
        } else {
            target.owner.comments.add(title + " (" + type + "): " + message);
            target.owner.commentsAdapter.notifyDataSetChanged();
            if (type.equals("livecard")) {
                LiveToday owner = target.owner;
                // show the live card unless the stream is stopped
                if (!owner.stopped) {
                    owner.cardHidden = false;
                    owner.cardTitleView.setText(title);
                    owner.cardMessageView.setText(message);
                    owner.cardLayout.startAnimation(owner.cardShowAnimation);
                }
            } else if (type.equals("livechallenge")) {
                LiveToday owner = target.owner;
                String challengeTitle = owner.challengeTitle;
                // show the challenge panel with a fresh countdown
                if (!owner.stopped) {
                    owner.challengeActive = false;
                    owner.challengeButton.setEnabled(true);
                    owner.challengeButton.setVisibility(View.VISIBLE);
                    owner.countdownSeconds = 600.0F;
                    owner.challengeTitleView.setText(challengeTitle);
                    owner.challengeMessageView.setText(message);
                    owner.livechLayout.startAnimation(owner.challengeShowAnimation);
                }
                target.owner.challengeActive = false;
            }
        }
    }
}
