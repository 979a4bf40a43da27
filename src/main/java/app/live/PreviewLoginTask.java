/*
 * Logs in again for the challenge preview on a background thread. It posts the username and
 * password and expects the body text "ok". It then requests a session id and stores it in
 * LiveStreams. Finally it asks the activity to reload on the UI thread. A refusal or any
 * IOException sends the user to the login screen instead.
 */
package app.live;

import android.content.Intent;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.PreviewLiveChallenge;
import com.syvodor.livemoney.RegistLogin;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class PreviewLoginTask implements Runnable {
    public final PreviewLiveChallenge activity;

    @Override
    public void run() {
        try {
            Connection loginRequest = Jsoup.connect(AppUrls.loginUrl);
            loginRequest.data("username", LiveStreams.username);
            loginRequest.data("password", activity.password);
            // Any body text other than exactly "ok" counts as a failed login, and no session is
            // requested.
            if (!loginRequest.post().text().equals("ok")) {
                Intent intent = new Intent(activity, RegistLogin.class);
                activity.startActivity(intent);
                return;
            }
            Connection sessionRequest = Jsoup.connect(LiveStreams.sessionUrl);
            sessionRequest.data("username", LiveStreams.username);
            sessionRequest.data("password", activity.password);
            // The whole response text becomes the session id, without any check.
            LiveStreams.sessionId = sessionRequest.post().text();
            // reload touches views, so it is posted to the UI thread.
            activity.runOnUiThread(() -> {
                activity.reload();
            });
        } catch (IOException ex) {
            ex.printStackTrace();
            Intent intent = new Intent(activity, RegistLogin.class);
            activity.startActivity(intent);
        }

    }

    public PreviewLoginTask(PreviewLiveChallenge activity) {
        this.activity = activity;
    }
}
