package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistLoginTest extends AppTest {

    static SharedPreferences userPrefs() {
        return context().getSharedPreferences("USER", Context.MODE_PRIVATE);
    }

    static RegistLogin open() {
        return Robolectric.buildActivity(RegistLogin.class).setup().get();
    }

    static void fill(RegistLogin rl, String email, String name, String password, String key) {
        ((EditText) rl.findViewById(R.id.rl_email)).setText(email);
        ((EditText) rl.findViewById(R.id.rl_username)).setText(name);
        ((EditText) rl.findViewById(R.id.rl_password)).setText(password);
        ((EditText) rl.findViewById(R.id.rl_key)).setText(key);
    }

    /** Clicks the button and waits for the text that the result view shows. */
    static void clickAndExpect(RegistLogin rl, int button, int text) {
        TextView result = rl.findViewById(R.id.rl_result);
        result.setText("");
        rl.findViewById(button).performClick();
        String expected = rl.getString(text);
        waitFor(() -> result.getText().toString().equals(expected));
    }

    static void assertBackHome(RegistLogin rl) {
        Intent next = shadowOf(rl).getNextStartedActivity();
        assertEquals(LiveStreams.class.getName(), next.getComponent().getClassName());
        assertTrue(rl.isFinishing());
    }

    @Test
    public void registeringStoresTheAccountAndTheHomeLogsInWithIt() {
        RegistLogin rl = open();
        fill(rl, "bob@example.com", "bob", "pw1", "");
        rl.findViewById(R.id.rl_register).performClick();
        waitFor(rl::isFinishing);
        Backend.User bob = backend.userByName("bob");
        assertEquals("bob@example.com", bob.email);
        assertEquals("pw1", bob.password);
        assertEquals(bob.uid, LiveStreams.sessionId);
        assertEquals("bob", userPrefs().getString("username", ""));
        assertEquals("OASpw1", userPrefs().getString("password", ""));
        assertBackHome(rl);

        // the next start logs in on its own with what was stored
        LiveStreams.sessionId = "";
        Robolectric.buildActivity(LiveStreams.class).setup();
        waitFor(() -> LiveStreams.sessionId.equals(bob.uid));
        assertEquals("pw1", backend.last("/user/login").get("password"));
    }

    @Test
    public void emptyFieldsWrongPasswordsAndTakenNamesAreToldToTheUser() {
        RegistLogin rl = open();
        fill(rl, "", "ann", "secret", "");
        clickAndExpect(rl, R.id.rl_register, R.string.rl_empty);
        fill(rl, "x@example.com", "ann", "", "");
        clickAndExpect(rl, R.id.rl_login, R.string.rl_empty);
        assertNull(backend.last("/user/registbyemail"));
        assertNull(backend.last("/user/login"));

        fill(rl, "x@example.com", "ann", "other", "");
        clickAndExpect(rl, R.id.rl_register, R.string.rl_exists);
        clickAndExpect(rl, R.id.rl_login, R.string.rl_wrong);
        assertNull(backend.last("/user/info"));
        assertFalse(userPrefs().contains("username"));
        assertNull(shadowOf(rl).getNextStartedActivity());
        assertFalse(rl.isFinishing());

        fill(rl, "", "ann", "secret", "");
        rl.findViewById(R.id.rl_login).performClick();
        waitFor(rl::isFinishing);
        assertEquals(user.uid, LiveStreams.sessionId);
        assertEquals("ann", userPrefs().getString("username", ""));
        assertBackHome(rl);
    }

    @Test
    public void aKeySentByMailLogsInWithANewPassword() {
        RegistLogin rl = open();
        fill(rl, "nobody@example.com", "", "", "");
        clickAndExpect(rl, R.id.rl_sendkey, R.string.rl_unknown_email);
        fill(rl, "ann@example.com", "", "", "");
        clickAndExpect(rl, R.id.rl_sendkey, R.string.rl_key_sent);
        String key = backend.keyFor("ann@example.com");

        fill(rl, "ann@example.com", "", "new", "");
        clickAndExpect(rl, R.id.rl_keylogin, R.string.rl_empty);
        fill(rl, "ann@example.com", "", "new", key.equals("000000") ? "111111" : "000000");
        clickAndExpect(rl, R.id.rl_keylogin, R.string.rl_key_wrong);
        assertEquals("secret", user.password);

        fill(rl, "ann@example.com", "", "new", key);
        rl.findViewById(R.id.rl_keylogin).performClick();
        waitFor(rl::isFinishing);
        assertEquals("new", user.password);
        assertEquals(user.uid, LiveStreams.sessionId);
        assertEquals("ann", userPrefs().getString("username", ""));
        assertEquals("OASnew", userPrefs().getString("password", ""));
        assertBackHome(rl);
    }
}
