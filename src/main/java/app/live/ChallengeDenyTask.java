/*
 * Posts a deny vote on the current live challenge, tied to LiveStreams.sessionId. On a network
 * failure it retries through the activity's shared retry counter.
 */
package app.live;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ChallengeDenyTask implements Runnable {
    public final MainActivity activity;

    public ChallengeDenyTask(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        try {
            Connection post = Jsoup.connect("https://203.0.113.1/livesys" + AppUrls.commentPath);
            post.data("session", LiveStreams.sessionId);
            post.data("do", "livechallenge_rate_ll");
            post.data("willdo", "deny");
            post.post();
        } catch (IOException e) {
            e.printStackTrace();
            // retry in a new thread while retries are left
            if (activity.retries > 0) {
                Thread factory_thread = new Thread(new ChallengeDenyTask(activity));
                activity.retries--;
                factory_thread.start();
                activity.runOnUiThread(activity.showChatTask);
            }
        }
    }
}
