/*
 * Posts one challenge rating of 0 for the current session on the calling thread. A network failure
 * is printed and not retried.
 */
package app.live;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ChallengeRateTask implements Runnable {
    public ChallengeRateTask(MainActivity activity) {
    }
    @Override
    public void run() {
        try {
            // Same endpoint as the deny request; only the do value tells them apart.
            Connection post = Jsoup.connect("https://203.0.113.1/livesys" + AppUrls.commentPath);
            post.data("session", LiveStreams.sessionId);
            post.data("do", "livechallenge_rate");
            post.data("rate", "0");
            post.post();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
