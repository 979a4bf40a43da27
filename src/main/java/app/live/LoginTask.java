package app.live;

import android.content.Intent;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.LiveToday;
import com.syvodor.livemoney.RegistLogin;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Runs both requests in sequence on whatever thread executes it and reports problems by opening
 * RegistLogin.
 */
public class LoginTask implements Runnable {
    public final LiveToday today;

    public LoginTask(LiveToday today) {
        this.today = today;
    }

    @Override
    public void run() {
        try {
            Connection loginForm = Jsoup.connect(AppUrls.loginUrl);
            loginForm.data("username", LiveStreams.username);
            loginForm.data("password", today.password);
            // Success needs the result to equal "ok" exactly; any other value opens RegistLogin.
            boolean loginSuccess = loginForm
                    .post()
                    .text()
                    .equals("ok");
            if (!loginSuccess) {
                today.startActivity(new Intent(today, RegistLogin.class));
                return;
            }

            // The session request runs only after a successful login; its result goes into the
            // static LiveStreams.sessionId.
            Connection sessionForm = Jsoup.connect(LiveStreams.sessionUrl);
            sessionForm.data("username", LiveStreams.username);
            sessionForm.data("password", today.password);
            LiveStreams.sessionId = sessionForm
                    .post()
                    .text();
        } catch (IOException err) {
            // An IOException from either request lands here, so sessionId keeps its previous
            // value when the second one fails.
            err.printStackTrace();
            today.startActivity(new Intent(today, RegistLogin.class));
        }
    }
}
