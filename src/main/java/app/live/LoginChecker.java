/*
 * Makes two blocking posts, so run belongs on a worker thread; only setupContent is moved to the
 * UI thread, while RegistLogin is started straight from this thread.
 */
package app.live;

import android.content.Intent;

import com.syvodor.livemoney.LiveAccount;
import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.RegistLogin;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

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
            Connection loginForm = Jsoup.connect(AppUrls.loginUrl);
            loginForm.data("username", LiveStreams.username);
            loginForm.data("password", account.password);
            // The answer's text must equal "ok" exactly; anything else, an empty body included,
            // counts as refused.
            if (!loginForm.post().text().equals("ok")) {
                account.startActivity(new Intent(account, RegistLogin.class));
                return;
            }
            Connection sessionForm = Jsoup.connect(LiveStreams.sessionUrl);
            sessionForm.data("username", LiveStreams.username);
            sessionForm.data("password", account.password);
            // The session answer is kept as it comes, with no check of its content.
            LiveStreams.sessionId = sessionForm.post().text();
            account.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    account.setupContent();
                }
            });
        } catch (IOException e) {
            // Only IOException is caught: a network failure also opens RegistLogin.
            e.printStackTrace();
            account.startActivity(new Intent(account, RegistLogin.class));
        }
    }
}
