/*
 * Robolectric tests against the stub backend for ads and the no-ads pass: the banner's URL and
 * link handling, the pass hiding banner and rewarded ad, the rewarded ad's delayed close button,
 * and paying for the pass in LiveCoin or dollars, plus the device description and library version
 * equality. To avoid waiting out a real delay, scheduledTask finds the TimerTask an activity
 * handed to a java.util.Timer by reading JDK internals through Unsafe, and runAsTimer runs it at
 * once off the main thread.
 */
package com.syvodor.livemoney;

import static com.syvodor.livemoney.LiveStreamsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.library.version.LibraryVersion;
import app.live.AppUrls;
import app.live.DeviceInfo;

import backend.Backend;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sun.misc.Unsafe;

public class AdsTest extends AppTest {
    /**
     * Set by scheduledTask to the TimerThread that held the found task.
     */
    static Thread timerThread;

    /**
     * Reads a field by its offset through Unsafe, which needs no setAccessible on JDK internals.
     * For a TimerTask, names not starting with "this" are looked up on TimerTask itself, since its
     * anonymous subclass does not declare nextExecutionTime. Only long and reference fields are
     * handled; a long comes back boxed.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        f = (o instanceof TimerTask && !name.startsWith("this") ? TimerTask.class : o.getClass()).getDeclaredField(name);
        long at = u.objectFieldOffset(f);
        return f.getType() == long.class ? (Object) u.getLong(o, at) : u.getObject(o, at);
    }

    /** The task the activity gave a Timer (read by Unsafe: Timer has no API for it), to run rather than wait for. */
    static TimerTask scheduledTask(Object activity) throws Exception {
        // Walks every live thread, takes each TimerThread's TaskQueue and its task array, skips
        // empty slots, and keeps the first anonymous task whose outer class and outer instance are
        // the given activity.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().equals("java.util.TimerThread"))
                for (Object task : (Object[]) get(get(t, "queue"), "queue"))
                    if (task != null && task.getClass().getEnclosingClass() == activity.getClass() && get(task, "this$0") == activity) {
                        timerThread = t;
                        return (TimerTask) task;
                    }
        throw new AssertionError("not scheduled");
    }

    /**
     * Runs the task on its own thread and waits, so its code runs off the main thread as a Timer
     * would run it.
     */
    static void runAsTimer(TimerTask task) throws InterruptedException {
        Thread t = new Thread(task);
        t.start();
        t.join();
    }

    @Test
    public void bannerAdAndTheNoAdsPass() throws Exception {
        // An empty live session leaves opened_sess empty in the expected ad URL.
        LiveToday.sessionId = "";
        storeUser(user, "secret");
        LiveStreams home = home();
        WebView banner = home.findViewById(R.id.adView3);
        waitFor(() -> shadowOf(banner).getLastLoadedUrl() != null);
        String ad = shadowOf(banner).getLastLoadedUrl();
        assertEquals("https://203.0.113.10/livesys/oasis_ads/ad?type=banner&sess=" + user.uid + "&opened_sess=&place=top_feed", ad);
        assertTrue(Jsoup.connect(ad).post().text().contains("Ad: top_feed"));
        WebViewClient client = shadowOf(banner).getWebViewClient();
        // Before the page has finished loading, a link elsewhere is swallowed.
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://other.example/early"));
        client.onPageFinished(banner, ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // After loading, a link on the ad server loads inside the banner and starts nothing; a
        // link elsewhere starts an activity for that URL.
        client.shouldOverrideUrlLoading(banner, ad + "&next=1");
        assertEquals(ad + "&next=1", shadowOf(banner).getLastLoadedUrl());
        assertNull(started(home));
        client.shouldOverrideUrlLoading(banner, "https://other.example/offer");
        assertEquals("https://other.example/offer", started(home));

        backend.grantNoAdsPass(user.uid);
        synchronized (backend) { // the usual order: the server answers once the screen is up
            home = home();
        }
        LiveStreams usual = home;
        // With the pass granted, once the user has loaded, the banner never loads a URL and is
        // hidden, and showRewardedAd goes straight to MainActivity.
        waitFor(() -> !usual.isLoadingUser);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(usual.bannerAd.webView).getLastLoadedUrl());
        assertEquals(View.GONE, usual.bannerAd.webView.getVisibility());
        usual.showRewardedAd();
        assertEquals(".MainActivity", started(usual));
        // Created only, and the user loaded before start and resume, so the pass is known early
        // and no banner is made at all.
        ActivityController<LiveStreams> early = Robolectric.buildActivity(LiveStreams.class).create();
        waitFor(() -> !early.get().isLoadingUser); // the pass known before onResume: no banner
        shadowOf(android.os.Looper.getMainLooper()).idle();
        early.start().resume();
        assertNull(early.get().bannerAd);
    }

    @Test
    public void rewardedAdClosesAfter31Seconds() throws Exception {
        // These two sessions become sess and opened_sess in the expected URL.
        LiveStreams.sessionId = user.uid;
        LiveToday.sessionId = "live1";
        OASIS_Ads_REWARDED.placeTag = "rewarded_holiday";
        int[] closed = {0};
        OASIS_Ads_REWARDED.closeCallback = () -> closed[0]++;
        OASIS_Ads_REWARDED ad = Robolectric.buildActivity(OASIS_Ads_REWARDED.class).setup().get();
        assertEquals("https://203.0.113.10/livesys/oasis_ads/ad?type=rewarded&sess=" + user.uid + "&opened_sess=live1&place=rewarded_holiday",
                shadowOf(ad.webView).getLastLoadedUrl());
        // Back is ignored while the close button is hidden.
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        assertEquals(View.GONE, ad.closeButton.getVisibility());
        TimerTask showClose = scheduledTask(ad);
        // nextExecutionTime is the task's due time in ms; the 25 to 31 s window allows for time
        // spent since it was scheduled.
        long delay = (long) get(showClose, "nextExecutionTime") - System.currentTimeMillis();
        assertTrue("delay " + delay, delay > 25000 && delay <= 31000);
        runAsTimer(showClose);
        waitFor(() -> ad.closeButton.getVisibility() == View.VISIBLE);
        ad.closeButton.performClick();
        assertTrue(ad.isFinishing());
        assertEquals(1, closed[0]);
    }

    @Test
    public void passInLiveCoinBringsNoPassAndInDollarsOpensThePayPage() throws Exception {
        // Two signatures; the expected hash is of the last one, bytes {10, 11}.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures =
                new Signature[]{new Signature("01"), new Signature("0a0b")};
        // Clears the cached hash so it is computed from these signatures.
        DeviceInfo.signatureHash = null;
        LiveStreams.sessionId = user.uid;
        LiveStreams.coinToUsdRate = 0.0002f;
        LiveStreams.coinBalance = 5000;
        LiveMoneyPayForPass.days = 1;
        LiveMoneyPayForPass pay = Robolectric.buildActivity(LiveMoneyPayForPass.class).setup().get();
        SeekBar days = pay.findViewById(R.id.seekBar_days);
        WebView page = pay.findViewById(R.id.pay_webView);
        assertEquals("200.0 LC", text(pay, R.id.paySum));
        days.setProgress(31);
        // 31 days at 200 LC a day is 6200 LC less a 70 LC discount, 6130 LC, above the 5000 LC
        // balance, and the button is expected disabled.
        assertEquals("6130.0 LC -70.0 LC", text(pay, R.id.paySum) + " " + text(pay, R.id.discount_c));
        assertFalse(pay.payButton.isEnabled());
        // 15 days is 15 * 200 = 3000 LC, with no discount shown.
        days.setProgress(15);
        assertEquals("3000.0 LC", text(pay, R.id.paySum));
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.discount_c).getVisibility());
        pay.payButton.performClick();
        waitFor(() -> pay.payButton.isEnabled()); // the server answers unpaid: no success page
        assertNull(shadowOf(page).getLastLoadedUrl());
        Backend.Request paid = backend.payRequests.get(0);
        assertEquals("3000.0 " + user.uid + " 15 true", paid.get("amount") + " " + paid.get("uid") + " " + paid.get("days") + " " + paid.get("lc"));
        byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[]{10, 11}); // of the last signature
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT).trim(), paid.get("osk"));
        assertFalse(user.noAdsPass);

        ((Spinner) pay.findViewById(R.id.spinner_payMethod)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        days.setProgress(16);
        // 16 days is 3200 LC, times 0.0002 = 0.64 $, less 0.024 $ gives 0.616, shown as 0.62.
        assertEquals("0.62 $ -0.024 $", text(pay, R.id.paySum) + " " + text(pay, R.id.discount_c));
        pay.payButton.performClick();
        // Dollars open the pay page in the WebView and send no extra pay request to the backend.
        assertEquals(AppUrls.noAdsPassUrl + "?amount=0.62&uid=" + user.uid + "&days=16", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, backend.payRequests.size());
    }

    @Test
    public void deviceDescription() throws Exception {
        // Expected MAC as uppercase hex bytes each followed by a colon, or empty when wlan0 or its
        // address is missing.
        String mac = "";
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        for (byte b : wlan == null || wlan.getHardwareAddress() == null ? new byte[0] : wlan.getHardwareAddress()) {
            mac += String.format("%02X:", b);
        }
        String info = DeviceInfo.getDeviceInfo(context());
        // Only the MAC prefix, the model and the build id are checked; the BSSID and other parts
        // are left free.
        assertTrue(info, info.startsWith("MAC: " + mac + "; BSSID: ") && info.contains("; MODEL: " + Build.MODEL + "; ")
                && info.endsWith("; ID: " + Build.ID));
    }

    @Test
    public void libraryVersionEquality() {
        // Equal only when both name and version match, with matching hash codes.
        LibraryVersion a = new LibraryVersion("okio", "1.2");
        assertEquals(a, new LibraryVersion("okio", "1.2"));
        assertEquals(a.hashCode(), new LibraryVersion("okio", "1.2").hashCode());
        assertNotEquals(a, new LibraryVersion("okio", "1.3"));
        assertNotEquals(a, new LibraryVersion("okhttp", "1.2"));
    }
}
