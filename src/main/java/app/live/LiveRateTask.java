package app.live;

import com.syvodor.livemoney.LiveToday;

import java.io.IOException;

public class LiveRateTask implements Runnable {
    public LiveRateTask(LiveToday liveToday) {}

    @Override
    public void run() {
        try {
            e.b.f.c_2 request = (e.b.f.c_2) c.c.a.c.a_2.b("https://203.0.113.10/livesys" + AppUrls.commentPath);
            request.a("session", LiveToday.sessionId);
            request.a("do", "livechallenge_rate");
            request.a("rate", "0");
            request.e();
            } catch (IOException ex) {ex.printStackTrace();}
    }
}
