package app.live;

import android.content.Intent;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.PreviewLiveChallenge;
import com.syvodor.livemoney.RegistLogin;

import java.io.IOException;

public class PreviewLoginTask implements Runnable {
    public final PreviewLiveChallenge activity;

    @Override
    public void run() {
        try {
            e.b.f.c_2 loginRequest = (e.b.f.c_2) c.c.a.c.a_2.b(AppUrls.loginUrl);
            loginRequest.a("username", LiveStreams.username);
            loginRequest.a("password", activity.password);
            if (!loginRequest.e().I().equals("ok")) {
                Intent intentt = new Intent(activity, RegistLogin.class);
                activity.startActivity(intentt);
                return;
            }
            e.b.f.c_2 sessionRequest = (e.b.f.c_2) c.c.a.c.a_2.b(LiveStreams.sessionUrl);
            sessionRequest.a("username", LiveStreams.username);
            sessionRequest.a("password", activity.password);
            LiveStreams.sessionId = sessionRequest.e().I();
            activity.runOnUiThread(() -> {
                activity.reload();
            });
        } catch (IOException ex) {
            ex.printStackTrace();
            Intent intentt = new Intent(activity, RegistLogin.class);
            activity.startActivity(intentt);
        }

    }

    public PreviewLoginTask(PreviewLiveChallenge activity) {
        this.activity = activity;
    }
}
