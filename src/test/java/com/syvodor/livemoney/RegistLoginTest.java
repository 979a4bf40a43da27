package com.syvodor.livemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistLoginTest extends AppTest {
    RegistLogin rl;

    @Before
    public void open() {
        rl = Robolectric.buildActivity(RegistLogin.class).setup().get();
    }

    SharedPreferences prefs() {
        return context().getSharedPreferences("USER", 0);
    }

    /** Fills the fields, clicks and waits for the result text (text 0: until the screen closes). */
    void click(int button, String email, String name, String password, String key, int text) {
        rl.emailText.setText(email);
        rl.usernameText.setText(name);
        rl.passwordText.setText(password);
        rl.keyText.setText(key);
        rl.resultText.setText("");
        rl.findViewById(button).performClick();
        waitFor(() -> text == 0 ? rl.isFinishing() : rl.resultText.getText().toString().equals(rl.getString(text)));
    }

    void assertBackHome(Backend.User u, String name, String password) {
        assertEquals(LiveStreams.class.getName(), shadowOf(rl).getNextStartedActivity().getComponent().getClassName());
        assertEquals(u.uid, LiveStreams.sessionId);
        assertEquals(name, prefs().getString("username", ""));
        assertEquals("OAS" + password, prefs().getString("password", ""));
    }

    @Test
    public void registerStoresTheAccountForTheHome() {
        click(R.id.rl_register, "bob@example.com", "bob", "pw1", "", 0);
        Backend.User bob = backend.userByName("bob");
        assertEquals("bob@example.com", bob.email);
        assertBackHome(bob, "bob", "pw1");
        LiveStreams.sessionId = "";
        Robolectric.buildActivity(LiveStreams.class).setup();
        waitFor(() -> LiveStreams.sessionId.equals(bob.uid));
    }

    @Test
    public void errorsAreToldToTheUser() {
        click(R.id.rl_register, "", "ann", "secret", "", R.string.rl_empty);
        click(R.id.rl_login, "", "ann", "", "", R.string.rl_empty);
        assertTrue(backend.requests.isEmpty());
        click(R.id.rl_register, "x@example.com", "ann", "other", "", R.string.rl_exists);
        click(R.id.rl_login, "", "ann", "other", "", R.string.rl_wrong);
        assertNull(backend.last("/user/info"));
        assertFalse(prefs().contains("username"));
        click(R.id.rl_login, "", "ann", "secret", "", 0);
        assertBackHome(user, "ann", "secret");
    }

    @Test
    public void keyLogsInWithANewPassword() {
        click(R.id.rl_sendkey, "nobody@example.com", "", "", "", R.string.rl_unknown_email);
        click(R.id.rl_sendkey, "ann@example.com", "", "", "", R.string.rl_key_sent);
        String key = backend.keyFor("ann@example.com");
        click(R.id.rl_keylogin, "ann@example.com", "", "new", "", R.string.rl_empty);
        click(R.id.rl_keylogin, "ann@example.com", "", "new", key.equals("000000") ? "1" : "000000", R.string.rl_key_wrong);
        assertEquals("secret", user.password);
        click(R.id.rl_keylogin, "ann@example.com", "", "new", key, 0);
        assertEquals("new", user.password);
        assertBackHome(user, "ann", "new");
    }
}
