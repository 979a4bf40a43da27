package com.syvodor.livemoney;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the stub backend for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public Backend backend;
    public Backend.User user;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        System.setProperty("livemoney.server", backend.url());
        user = backend.addUser("ann", "ann@example.com", "secret");
        LiveStreams.sessionId = "";
        LiveStreams.adsDisabled = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the account as a user who signed in before. */
    public void storeUser(Backend.User u, String password) {
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit()
                .putString("username", u.username)
                .putString("password", RegistLogin.PASSWORD_PREFIX + password)
                .putBoolean("FirstStart", false)
                .putBoolean("rateIsNotSet", false)
                .commit();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the backend. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
