package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.library.version.LibraryVersion;
import app.library.version.LibraryVersionBase;
import app.live.AppUrls;
import app.live.DeviceInfo;
import app.live.LiveTask;

import backend.Backend;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends AppTest {

    /**
     * The TimerTask of the given activity class that a java.util.Timer holds with the given period,
     * read from the timer thread's queue (Timer has no API for it), so that a test can run it
     * instead of waiting for it. timerThread is then the thread of its Timer.
     */
    static Thread timerThread;

    static TimerTask scheduledTask(Class<?> owner, long period) throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Class<?> threadClass = Class.forName("java.util.TimerThread");
        Class<?> taskQueue = Class.forName("java.util.TaskQueue");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass() != threadClass) continue;
            Object queue = unsafe.getObject(t, unsafe.objectFieldOffset(threadClass.getDeclaredField("queue")));
            Object[] tasks = (Object[]) unsafe.getObject(queue, unsafe.objectFieldOffset(taskQueue.getDeclaredField("queue")));
            for (Object task : tasks) {
                if (task != null && task.getClass().getName().startsWith(owner.getName() + "$")
                        && Math.abs(unsafe.getLong(task, unsafe.objectFieldOffset(TimerTask.class.getDeclaredField("period")))) == period) {
                    timerThread = t;
                    return (TimerTask) task;
                }
            }
        }
        throw new AssertionError("no task of " + owner + " scheduled");
    }

    /** Runs the task once on a thread of its own, as its Timer would. */
    static void runAsTimer(TimerTask task) throws InterruptedException {
        Thread t = new Thread(task);
        t.start();
        t.join();
    }

    static long delayOf(TimerTask task) throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        return unsafe.getLong(task, unsafe.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime")))
                - System.currentTimeMillis();
    }

    static String started(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
    }

    @Test
    public void homeBannerLoadsTheAdPageAndOpensOtherLinksOutside() throws Exception {
        LiveToday.sessionId = "";
        storeUser(user, "secret");
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        WebView banner = home.findViewById(R.id.adView3);
        waitFor(() -> shadowOf(banner).getLastLoadedUrl() != null);
        String ad = shadowOf(banner).getLastLoadedUrl();
        assertEquals("http://203.0.113.10/livesys/oasis_ads/ad?type=banner&sess=" + user.uid + "&opened_sess=&place=top_feed", ad);
        assertTrue(c.c.a.c.a_2.b(ad).e().I().contains("Ad: top_feed"));
        assertEquals(View.GONE, banner.getVisibility());

        WebViewClient client = shadowOf(banner).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://other.example/early"));
        assertNull(started(home));
        client.onPageFinished(banner, ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://other.example/offer"));
        assertEquals("https://other.example/offer", started(home));
        assertTrue(client.shouldOverrideUrlLoading(banner, "http://203.0.113.10/livesys/oasis_ads/ad?next=1"));
        assertEquals("http://203.0.113.10/livesys/oasis_ads/ad?next=1", shadowOf(banner).getLastLoadedUrl());
        assertNull(started(home));
    }

    @Test
    public void theNoAdsPassHidesTheBannerAndGoesLiveWithoutAnAd() {
        backend.grantNoAdsPass(user.uid);
        storeUser(user, "secret");
        LiveStreams home;
        synchronized (backend) { // the usual order: the screen is up before the server answers
            home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        }
        LiveStreams first = home;
        waitFor(() -> LiveStreams.adsDisabled && !first.isLoadingUser);
        WebView banner = home.findViewById(R.id.adView3);
        assertNull(shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(home.bannerAd.visibleOnLoad);
        home.showRewardedAd();
        assertEquals(MainActivity.class.getName(), started(home));

        // the pass known before onResume: no banner is made at all
        ActivityController<LiveStreams> fast = Robolectric.buildActivity(LiveStreams.class).create();
        waitFor(() -> LiveStreams.adsDisabled && !fast.get().isLoadingUser);
        fast.start().resume().visible();
        waitFor(() -> !fast.get().isLoadingUser);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(fast.get().bannerAd);
        assertEquals(View.GONE, fast.get().findViewById(R.id.adView3).getVisibility());
    }

    @Test
    public void theRewardedAdIgnoresBackAndShowsCloseAfter31Seconds() throws Exception {
        LiveStreams.sessionId = user.uid;
        LiveToday.sessionId = "live1";
        OASIS_Ads_REWARDED.placeTag = "rewarded_holiday";
        final int[] closed = {0};
        OASIS_Ads_REWARDED.closeCallback = new LiveTask() {
            @Override
            public void execute() {
                closed[0]++;
            }
        };
        OASIS_Ads_REWARDED ad = Robolectric.buildActivity(OASIS_Ads_REWARDED.class).setup().get();
        assertEquals("http://203.0.113.10/livesys/oasis_ads/ad?type=rewarded&sess=" + user.uid + "&opened_sess=live1&place=rewarded_holiday",
                shadowOf(OASIS_Ads_REWARDED.webView).getLastLoadedUrl());
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        Button close = ad.findViewById(R.id.close_oas_ad);
        assertEquals(View.GONE, close.getVisibility());

        TimerTask showClose = scheduledTask(OASIS_Ads_REWARDED.class, 5000);
        long delay = delayOf(showClose);
        assertTrue("delay " + delay, delay > 25000 && delay <= 31000);
        runAsTimer(showClose);
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        assertEquals(0, closed[0]);
        close.performClick();
        assertTrue(ad.isFinishing());
        assertEquals(1, closed[0]);
    }

    static PackageInfo signWith(String hex) {
        PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        info.signatures = new Signature[]{new Signature(hex)};
        DeviceInfo.signatureHash = null;
        return info;
    }

    @Test
    public void passPaidInLiveCoinSendsTheRequestButBringsNoPass() throws Exception {
        signWith("0a0b0c");
        LiveStreams.sessionId = user.uid;
        LiveStreams.coinToUsdRate = 0.0002f;
        LiveStreams.coinBalance = 5000;
        LiveMoneyPayForPass.days = 1;
        LiveMoneyPayForPass.currency = "LC";
        LiveMoneyPayForPass pay = Robolectric.buildActivity(LiveMoneyPayForPass.class).setup().get();
        SeekBar days = pay.findViewById(R.id.seekBar_days);
        TextView sum = pay.findViewById(R.id.paySum);
        TextView discount = pay.findViewById(R.id.discount_c);
        assertEquals("200.0 LC", sum.getText().toString());

        days.setProgress(16);
        assertEquals("3170.0 LC", sum.getText().toString());
        assertEquals("-30.0 LC", discount.getText().toString());
        days.setProgress(31);
        assertEquals("6130.0 LC", sum.getText().toString());
        assertEquals("-70.0 LC", discount.getText().toString());
        assertFalse(pay.payButton.isEnabled());
        days.setProgress(15);
        assertEquals("3000.0 LC", sum.getText().toString());
        assertEquals(View.INVISIBLE, discount.getVisibility());
        assertTrue(pay.payButton.isEnabled());

        pay.payButton.performClick();
        WebView page = pay.findViewById(R.id.pay_webView);
        waitFor(() -> AppUrls.paySuccessUrl.equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, page.getVisibility());
        Backend.Request paid = backend.payRequests.get(0);
        assertEquals("3000.0", paid.get("amount"));
        assertEquals(user.uid, paid.get("uid"));
        assertEquals("15", paid.get("days"));
        assertEquals("true", paid.get("lc"));
        byte[] sha = MessageDigest.getInstance("SHA").digest(new Signature("0a0b0c").toByteArray());
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT).trim(), paid.get("osk"));
        assertFalse(user.noAdsPass);
    }

    @Test
    public void passPaidInDollarsOpensThePayPage() {
        LiveStreams.sessionId = user.uid;
        LiveStreams.coinToUsdRate = 0.0002f;
        LiveStreams.coinBalance = 0;
        LiveMoneyPayForPass.days = 1;
        LiveMoneyPayForPass pay = Robolectric.buildActivity(LiveMoneyPayForPass.class).setup().get();
        assertFalse(pay.payButton.isEnabled());
        Spinner method = pay.findViewById(R.id.spinner_payMethod);
        method.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView sum = pay.findViewById(R.id.paySum);
        assertEquals("0.04 $", sum.getText().toString());
        assertTrue(pay.payButton.isEnabled());
        ((SeekBar) pay.findViewById(R.id.seekBar_days)).setProgress(16);
        assertEquals("0.62 $", sum.getText().toString());
        assertEquals("-0.024 $", ((TextView) pay.findViewById(R.id.discount_c)).getText().toString());

        pay.payButton.performClick();
        WebView page = pay.findViewById(R.id.pay_webView);
        assertEquals(AppUrls.noAdsPassUrl + "?amount=0.62&uid=" + user.uid + "&days=16", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(backend.payRequests.isEmpty());
        assertFalse(user.noAdsPass);
    }

    @Test
    public void deviceInfoHashesTheLastSignatureAndDescribesTheDevice() throws Exception {
        signWith("01").signatures = new Signature[]{new Signature("01"), new Signature("0102")};
        byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[]{1, 2});
        String hash = DeviceInfo.getSignatureHash(context());
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT).trim(), hash);
        assertFalse(hash.endsWith("\n"));

        String mac = "";
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        if (wlan != null && wlan.getHardwareAddress() != null) {
            for (byte b : wlan.getHardwareAddress()) mac += String.format("%02X:", b);
        }
        String info = DeviceInfo.getDeviceInfo(context());
        assertTrue(info, info.startsWith("MAC: " + mac + "; BSSID: "));
        assertTrue(info, info.contains("; MODEL: " + Build.MODEL + "; HARDWARE: " + Build.HARDWARE));
        assertTrue(info, info.endsWith("; ID: " + Build.ID));
    }

    @Test
    public void libraryVersionsAreEqualWithOneHashWhenNameAndVersionMatch() {
        LibraryVersion a = new LibraryVersion("okio", "1.2");
        LibraryVersionBase other = new LibraryVersionBase() {
            public String getLibraryName() {
                return "okio";
            }

            public String getVersion() {
                return "1.2";
            }
        };
        assertEquals(a, new LibraryVersion("okio", "1.2"));
        assertEquals(a.hashCode(), new LibraryVersion("okio", "1.2").hashCode());
        assertTrue(a.equals(other));
        assertFalse(a.equals(new LibraryVersion("okio", "1.3")));
        assertFalse(a.equals(new LibraryVersion("okhttp", "1.2")));
        assertFalse(a.equals("okio 1.2"));
    }
}
