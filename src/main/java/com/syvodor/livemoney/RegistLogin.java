/*
 * Shows one form whose four buttons share a listener: register, log in, ask for a key by e-mail,
 * and log in with that key and a new password. The listener checks on the UI thread the fields
 * each action needs, then makes its posts on a new thread through post. Paths that succeed end in
 * logIn, which checks the credentials, takes a session id, stores the account in the "USER"
 * preferences and opens LiveStreams; messages reach the screen through showResult, which moves to
 * the UI thread.
 */
package com.syvodor.livemoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class RegistLogin extends AppCompatActivity {
    public static String PASSWORD_PREFIX = "OAS";
    public EditText emailText;
    public EditText usernameText;
    public EditText passwordText;
    public EditText keyText;
    public TextView resultText;

    // The "USER" preferences keep the password behind the OAS prefix
    public static String decodePassword(String stored) {
        // Only a leading prefix is removed and any other value returns unchanged: the prefix
        // followed by "abc" gives "abc", and an empty value stays empty.
        return stored.startsWith(PASSWORD_PREFIX) ? stored.substring(PASSWORD_PREFIX.length()) : stored;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_login);
        emailText = findViewById(R.id.rl_email);
        usernameText = findViewById(R.id.rl_username);
        passwordText = findViewById(R.id.rl_password);
        keyText = findViewById(R.id.rl_key);
        resultText = findViewById(R.id.rl_result);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String email = emailText.getText().toString().trim();
                final String username = usernameText.getText().toString().trim();
                // The password is not trimmed, so its spaces count.
                final String password = passwordText.getText().toString();
                final String key = keyText.getText().toString().trim();
                int id = v.getId();
                // register: e-mail, name, password; log in: name, password; send key: e-mail;
                // log in with key: e-mail, key, new password
                boolean needName = id == R.id.rl_register || id == R.id.rl_login;
                // && binds tighter than ||, so each pair reads "field empty and this action needs
                // it": send key with an empty password passes, log in with an empty e-mail passes.
                if (email.isEmpty() && id != R.id.rl_login || username.isEmpty() && needName
                        || password.isEmpty() && id != R.id.rl_sendkey || key.isEmpty() && id == R.id.rl_keylogin) {
                    resultText.setText(R.string.rl_empty);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (v.getId() == R.id.rl_register) {
                                String answer = post(AppUrls.registerUrl, "email", email, "username", username, "password", password);
                                // On "ok" the new account logs in at once; "exists" shows
                                // rl_exists, any other answer rl_empty.
                                if (answer.equals("ok")) logIn(username, password);
                                else showResult(answer.equals("exists") ? R.string.rl_exists : R.string.rl_empty);
                            } else if (v.getId() == R.id.rl_login) {
                                logIn(username, password);
                            } else if (v.getId() == R.id.rl_sendkey) {
                                showResult(post(AppUrls.sendKeyUrl, "email", email).equals("ok") ? R.string.rl_key_sent : R.string.rl_unknown_email);
                            } else {
                                // The key log-in answers with the username or "wrong"; an empty or
                                // "wrong" answer shows rl_key_wrong, otherwise logIn uses the
                                // returned name with the new password.
                                String answer = post(AppUrls.loginPinUrl, "email", email, "pincode", key, "password", password);
                                if (answer.equals("wrong") || answer.isEmpty()) showResult(R.string.rl_key_wrong);
                                else logIn(answer, password);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Any network failure in any of the four actions shows try_later.
                            showResult(R.string.try_later);
                        }
                    }
                }).start();
            }
        };
        findViewById(R.id.rl_register).setOnClickListener(listener);
        findViewById(R.id.rl_login).setOnClickListener(listener);
        findViewById(R.id.rl_sendkey).setOnClickListener(listener);
        findViewById(R.id.rl_keylogin).setOnClickListener(listener);
    }

    public static String post(String url, String... params) throws IOException {
        Connection r = Jsoup.connect(url);
        // params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < params.length; i += 2) r.data(params[i], params[i + 1]);
        return r.post().text();
    }

    // Logs in, takes the session and stores the account for the next starts
    public final void logIn(final String username, final String password) throws IOException {
        // The FCM_token value comes from key "fb" in the "_" preferences, or "empty" when absent.
        String fcmToken = getSharedPreferences("_", MODE_PRIVATE).getString("fb", "empty");
        // Runs on the worker thread; a refusal shows rl_wrong and stops before the session
        // request.
        if (!post(AppUrls.loginUrl, "username", username, "password", password, "FCM_token", fcmToken).equals("ok")) {
            showResult(R.string.rl_wrong);
            return;
        }
        // The same name and password are posted again to get the session id.
        LiveStreams.sessionId = post(LiveStreams.sessionUrl, "username", username, "password", password);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor ed = getSharedPreferences("USER", MODE_PRIVATE).edit();
                ed.putString("username", username);
                ed.putString("password", PASSWORD_PREFIX + password);
                ed.commit();
                LiveStreams.username = username;
                // CLEAR_TOP with finish leaves LiveStreams on top and removes this screen.
                startActivity(new Intent(RegistLogin.this, LiveStreams.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }

    /**
     * Callable from the worker thread: the text is set on the UI thread.
     */
    public final void showResult(final int text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultText.setText(text);
            }
        });
    }
}
