package app.live;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;

import java.io.IOException;

public class ChallengeRateTask implements Runnable {
    public ChallengeRateTask(MainActivity activity) {
    }
    @Override
    public void run() {
        try {
            String baseUrl = AppUrls.viewsArticleUrl;
            e.b.f.c_2 post = (e.b.f.c_2) c.c.a.c.a_2.b("https://203.0.113.1/livesys" + AppUrls.commentPath);
            post.a("session", LiveStreams.sessionId);
            post.a("do", "livechallenge_rate");
            post.a("rate", "0");
            post.e();
        } catch (IOException e) {
            e.printStackTrace();
            String baseUrl = AppUrls.viewsArticleUrl;
        }
    }
}
