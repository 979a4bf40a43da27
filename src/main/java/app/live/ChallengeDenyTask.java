package app.live;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;

import java.io.IOException;

public class ChallengeDenyTask implements Runnable {
    public final MainActivity activity;

    public ChallengeDenyTask(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        try {
            String baseUrl = AppUrls.viewsArticleUrl;
            e.b.f.c_2 post = (e.b.f.c_2) c.c.a.c.a_2.b("https://203.0.113.1/livesys" + AppUrls.commentPath);
            post.a("session", LiveStreams.sessionId);
            post.a("do", "livechallenge_rate_ll");
            post.a("willdo", "deny");
            post.e();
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
