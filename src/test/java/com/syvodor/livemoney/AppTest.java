package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Starts the stub backend for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The Base64 characters of the JPEG header that LiveToday and LiveAccount put in front of bare frames. */
    static final int HEADER_LENGTH = 979;
    public Backend backend;
    public Backend.User user;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        Backend.routeCalls();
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

    static String jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 55, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** A 640x360 JPEG made to begin with the JPEG header as the app's class file holds it. */
    static byte[] headedJpeg(String classFile) throws IOException {
        byte[] cls = LiveToday.class.getResourceAsStream(classFile).readAllBytes();
        int at = new String(cls, "ISO-8859-1").indexOf("/9j/4");
        String header = new String(cls, at, (cls[at - 2] & 255) << 8 | cls[at - 1] & 255, "ISO-8859-1").replaceAll("[^A-Za-z0-9+/]", "");
        assertEquals(HEADER_LENGTH, header.length());
        byte[] own = Base64.decode(jpeg(640, 360), 0);
        ByteArrayOutputStream spliced = new ByteArrayOutputStream();
        spliced.write(Base64.decode(header + "A", 0), 0, 731); // to the end of its SOF segment
        int dht = 0;
        while (own[dht] != (byte) 0xFF || own[dht + 1] != (byte) 0xC4) dht++;
        spliced.write(own, dht, own.length - dht);
        return spliced.toByteArray();
    }

    /** A moment's preview as the editor sends it: a 640x360 JPEG cut before LiveAccount's header ends. */
    static String editorPreview() throws IOException {
        return Base64.encodeToString(headedJpeg("LiveAccount.class"), Base64.DEFAULT).substring(991);
    }
}
