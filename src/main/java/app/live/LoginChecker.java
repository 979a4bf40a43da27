package app.live;

import android.content.Intent;

import com.syvodor.livemoney.LiveAccount;
import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.RegistLogin;

import java.io.IOException;

/**
 * Logs in with the stored account, keeps the session in LiveStreams.sessionId and then shows the
 * profile; a refused log-in or a failed request opens RegistLogin.
 */
public class LoginChecker implements Runnable {
    public final LiveAccount account;

    public LoginChecker(LiveAccount account) {
        this.account = account;
    }

    @Override
    public void run() {
        try {
            e.b.f.c_2 loginForm = (e.b.f.c_2) c.c.a.c.a_2.b(AppUrls.loginUrl);
            loginForm.a("username", LiveStreams.username);
            loginForm.a("password", account.password);
            if (!loginForm.e().I().equals("ok")) {
                account.startActivity(new Intent(account, RegistLogin.class));
                return;
            }
            e.b.f.c_2 sessionForm = (e.b.f.c_2) c.c.a.c.a_2.b(LiveStreams.sessionUrl);
            sessionForm.a("username", LiveStreams.username);
            sessionForm.a("password", account.password);
            LiveStreams.sessionId = sessionForm.e().I();
            account.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    account.setupContent();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            account.startActivity(new Intent(account, RegistLogin.class));
        }
    }
}
