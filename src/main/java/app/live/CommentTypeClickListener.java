/*
 * Handles a pick from the comment-type list. It maps the picked row to a type name. It shows a
 * toast and stops when that type's data is not ready or the coin balance is below its price.
 * Otherwise it posts the typed comment from a background thread. Readiness flags, prices and the
 * panel to hide come from the activity, and the balance and username come from static fields of
 * LiveStreams.
 */
package app.live;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.LiveToday;
import com.syvodor.livemoney.R;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CommentTypeClickListener implements AdapterView.OnItemClickListener {
    public String commentType;
    public final LiveToday activity;
    public final TextView commentField;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows 0, 1 and 2 map to the three type names. Any other position keeps the previous
        // commentType, which starts as the empty string.
        switch(position){
            case 0:
                commentType="standart";
                break;
            case 1:
                commentType="livecard";
                break;
            case 2:
                commentType="livechallenge";
                break;
        }

        // Readiness is checked before price, so a card pick while card data is still loading shows
        // the wait message even when coins are also short. Price checks are strict, so a price
        // equal to the balance passes.
        if (!activity.cardShowReady && position==1) {
            Toast.makeText(activity, activity.getText(R.string.wait_cmnt), Toast.LENGTH_SHORT).show();
        }
        else if (!activity.livechShowReady && position==2) {
            Toast.makeText(activity, activity.getText(R.string.wait_cmnt2), Toast.LENGTH_SHORT).show();
        }
        else if (position == 0 && activity.priceStandard > LiveStreams.coinBalance) {
            Toast.makeText(activity, activity.getText(R.string.need_livecoin), Toast.LENGTH_SHORT).show();
        }
        else if (position == 1 && activity.priceCardView > LiveStreams.coinBalance) {
            Toast.makeText(activity, activity.getText(R.string.need_livecoin), Toast.LENGTH_SHORT).show();
        }
        else if (position == 2 && activity.priceLiveChallenge > LiveStreams.coinBalance) {
            Toast.makeText(activity, activity.getText(R.string.need_livecoin), Toast.LENGTH_SHORT).show();
        } 
        else {
            // The text is read here on the UI thread because the field is cleared below, before
            // the worker thread has run.
            final String comment = commentField.getText().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.commentPath);
                        request.userAgent("Mozilla");
                        request.data("do", "send");
                        request.data("session", LiveToday.sessionId);
                        request.data("type", commentType);
                        request.data("comment", comment);
                        request.data("username", LiveStreams.username);
                        request.post();
                        } catch (IOException ex) {ex.printStackTrace();}
                }
            }).start();
            // The field is cleared and the panel hidden right away, without waiting for the post.
            // An IOException in the thread is only printed, so the user never sees a failed send.
            commentField.setText("");
            activity.howSendLayout.setVisibility(View.INVISIBLE);
        }
    }

    public CommentTypeClickListener(LiveToday activity, TextView commentField) {
        this.activity = activity;
        this.commentField = commentField;
        this.commentType = "";
    }
}
