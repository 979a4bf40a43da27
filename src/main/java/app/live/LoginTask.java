package app.live;

import android.content.Intent;

import c.c.a.c.a_2;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.LiveToday;
import com.syvodor.livemoney.RegistLogin;

import e.b.f.c_2;

import java.io.IOException;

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
            c_2 loginForm = (c_2) a_2.b(AppUrls.loginUrl);
            loginForm.a("username", LiveStreams.username);
            loginForm.a("password", today.password);
            // Success needs the result to equal "ok" exactly; any other value opens RegistLogin.
            boolean loginSuccess = loginForm
                    .e()
                    .I()
                    .equals("ok");
            if (!loginSuccess) {
                today.startActivity(new Intent(today, RegistLogin.class));
                return;
            }

            // The session request runs only after a successful login; its result goes into the
            // static LiveStreams.sessionId.
            c_2 sessionForm = (c_2) a_2.b(LiveStreams.sessionUrl);
            sessionForm.a("username", LiveStreams.username);
            sessionForm.a("password", today.password);
            LiveStreams.sessionId = sessionForm
                    .e()
                    .I();
        } catch (IOException err) {
            // An IOException from either request lands here, so sessionId keeps its previous
            // value when the second one fails.
            err.printStackTrace();
            today.startActivity(new Intent(today, RegistLogin.class));
        }
    }
}
