/*
 * Send button handler. If the comment field has text, it starts the activity's price fetch on a
 * new thread and shows the comment-type panel, where CommentTypeClickListener does the actual
 * sending.
 */
package app.live;

import android.view.View;
import android.widget.TextView;

import com.syvodor.livemoney.LiveToday;

public class SendCommentClickListener implements View.OnClickListener {
    public final LiveToday activity;
    public final TextView commentField;

    @Override
    public void onClick(View view) {
        // Taps are ignored while the panel is already open, to avoid a second fetch, or while the
        // overlay is switched off.
        if (activity.howSendLayout.getVisibility() == View.VISIBLE || !activity.animEnabled) return;
        if(commentField.getText().length()>0)
        {
            new Thread(activity.fetchPricesRunnable).start();
            activity.howSendLayout.setVisibility(View.VISIBLE);
        }
    }

    public SendCommentClickListener(LiveToday activity, TextView commentField) {
        this.activity = activity;
        this.commentField = commentField;
    }
}
