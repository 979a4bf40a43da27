/*
 * Posts a fixed "livechallenge_rate" request with rate "0" for the current LiveToday session. It
 * is meant to run off the UI thread, and an IOException is only printed.
 */
package app.live;

import com.syvodor.livemoney.LiveToday;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LiveRateTask implements Runnable {
    /**
     * The activity argument is not stored. The session comes from a static field.
     */
    public LiveRateTask(LiveToday liveToday) {}

    @Override
    public void run() {
        try {
            Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.commentPath);
            request.data("session", LiveToday.sessionId);
            request.data("do", "livechallenge_rate");
            request.data("rate", "0");
            request.post();
            } catch (IOException ex) {ex.printStackTrace();}
    }
}
