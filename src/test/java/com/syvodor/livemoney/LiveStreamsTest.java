package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.live.LiveDoFragment;
import app.live.WatchFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LiveStreamsTest extends AppTest {

    static String started(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
    }

    static LiveStreams home() {
        return Robolectric.buildActivity(LiveStreams.class).setup().get();
    }

    @Test
    public void storedUserLogsInAndSeesTheBalanceOfTheServer() {
        user.balance = 12345;
        storeUser(user, "secret");
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        TextView coins = home.findViewById(R.id.livecoin);
        waitFor(() -> coins.getText().toString().equals("12.3k"));
        assertEquals(user.uid, LiveStreams.sessionId);
        assertEquals(12345, LiveStreams.coinBalance);
    }

    @Test
    public void withoutAValidAccountTheHomeOpensRegistLoginAndAsksForARating() {
        MainActivity.viewsMoney = 6;
        LiveStreams home = home();
        assertEquals(RegistLogin.class.getName(), started(home));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.syvodor.livemoney", started(home));
        assertFalse(context().getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("rateIsNotSet", true));

        storeUser(user, "changed elsewhere");
        LiveStreams again = home();
        waitFor(() -> backend.last("/user/info") != null && !again.isLoadingUser);
        assertEquals(RegistLogin.class.getName(), started(again));
        assertEquals("", LiveStreams.sessionId);
    }

    @Test
    public void firstStartDialogGoesLiveThroughTheRewardedAd() {
        storeUser(user, "secret");
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("FirstStart", true).commit();
        LiveStreams home = home();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LiveStreams.isFirstStart);
        assertFalse(context().getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("FirstStart", true));
        assertEquals(OASIS_Ads_REWARDED.class.getName(), started(home));
        assertEquals("rewarded_livego", OASIS_Ads_REWARDED.placeTag);
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(MainActivity.class.getName(), started(home));
    }

    @Test
    public void bottomNavigationShowsTheFeedsAndOpensTheOtherScreens() {
        storeUser(user, "secret");
        LiveStreams home = home();
        waitFor(() -> LiveStreams.sessionId.equals(user.uid));
        BottomNavigationView nav = home.findViewById(R.id.bottomNavigationView);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WatchFragment);
        nav.setSelectedItemId(R.id.nav_livedo);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveDoFragment);
        nav.setSelectedItemId(R.id.nav_moments);
        assertEquals(LiveChallenge.class.getName(), started(home));
        nav.setSelectedItemId(R.id.nav_account);
        assertEquals(LiveAccount.class.getName(), started(home));
        assertEquals(user.uid, LiveAccount.profileUid);
        nav.setSelectedItemId(R.id.nav_golive);
        assertEquals(OASIS_Ads_REWARDED.class.getName(), started(home));
        assertEquals(R.id.nav_livedo, nav.getSelectedItemId());
    }

    @Test
    public void notificationExtrasOpenTheLiveOrTheLink() {
        storeUser(user, "secret");
        Intent live = new Intent(context(), LiveStreams.class).putExtra("type", "LiveDoOpen").putExtra("opened_session", "s42");
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class, live).setup().get();
        assertEquals(LiveToday.class.getName(), started(home));
        assertEquals("s42", LiveToday.sessionId);
        Intent link = new Intent(context(), LiveStreams.class).putExtra("type", "openURL").putExtra("link", "https://appsite.example/post/x");
        home = Robolectric.buildActivity(LiveStreams.class, link).setup().get();
        assertEquals("https://appsite.example/post/x", started(home));
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void dailyStatsMoveToYesterdayWhenTheDayChanges() {
        LiveStreams.analyticsClearPending = false;
        MainActivity.viewsMoney = 0;
        backend.addMoment(user, "m", "", "", "").fires = 12;
        SharedPreferences stats = context().getSharedPreferences("LiveAnalytics", Context.MODE_PRIVATE);
        stats.edit().putString("date", day(-1)).putInt("views_today", 40).putInt("fire_today", 3)
                .putInt("fire_all", 10).commit();
        storeUser(user, "secret");
        LiveStreams home = home();
        waitFor(() -> stats.getString("date", "").equals(day(0)));
        assertEquals(40, stats.getInt("views_yesterday", -1));
        assertEquals(0, stats.getInt("views_today", -1));
        assertEquals(3, stats.getInt("fire_yesterday", -1));
        assertEquals(0, stats.getInt("fire_today", -1));
        assertEquals(12, stats.getInt("fire_all", -1));

        // same day: the views money of the day adds up, new fires count once
        MainActivity.viewsMoney = 4;
        LiveStreams.fireCount = 15;
        LiveStreams.firesResetPending = true;
        LiveStreams.updateDailyStats(home);
        assertEquals(4f, stats.getFloat(day(0), 0), 0);
        assertEquals(20, stats.getInt("views_today", -1));
        assertEquals(3, stats.getInt("fire_today", -1));
        assertEquals(15, stats.getInt("fire_all", -1));
        assertEquals(0f, MainActivity.viewsMoney, 0);

        // a day without the app in between: yesterday had nothing
        stats.edit().putString("date", day(-3)).commit();
        LiveStreams.fireCount = 15;
        LiveStreams.updateDailyStats(home);
        assertEquals(0, stats.getInt("views_yesterday", -1));
        assertEquals(0, stats.getInt("fire_yesterday", -1));
        assertEquals(day(0), stats.getString("date", ""));
    }

    @Test
    public void offlineHomeOpensNoInternetInfoUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        storeUser(user, "secret");
        LiveStreams home = home();
        assertEquals(NoInternetInfo.class.getName(), started(home));
        assertNull(backend.last("/user/login"));

        NoInternetInfo info = Robolectric.buildActivity(NoInternetInfo.class).setup().get();
        Button retry = info.findViewById(R.id.button4);
        TextView taps = info.findViewById(R.id.textView18);
        retry.performClick();
        assertEquals("Taps: 1", taps.getText().toString());
        assertNull(started(info));
        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        assertEquals("Taps: 2", taps.getText().toString());
        assertEquals(LiveStreams.class.getName(), started(info));
    }

    @Test
    public void pleaseTurnOnAdsReportsTheBlockAndEnablesContinueAfterTheCountdown() throws Exception {
        LiveStreams.sessionId = user.uid;
        PleaseTurnOnAds ads = Robolectric.buildActivity(PleaseTurnOnAds.class).setup().get();
        waitFor(() -> user.adsBlockReports == 1);
        assertEquals("ads_block", backend.last("/livesys/LiveAccountSettings").get("type"));

        PleaseTurnOnAds.CountdownTask task = (PleaseTurnOnAds.CountdownTask) AdsTest.scheduledTask(PleaseTurnOnAds.class, 1000);
        ads.countdownTimer.cancel();
        AdsTest.timerThread.join(); // its own runs are over
        assertTrue(task.secondsLeft < 20); // the first run is at once
        while (task.secondsLeft > 1) AdsTest.runAsTimer(task);
        waitFor(() -> ((TextView) ads.findViewById(R.id.textView20)).getText().toString().equals("Please wait 1"));
        assertFalse(ads.continueButton.isEnabled());
        AdsTest.runAsTimer(task);
        waitFor(ads.continueButton::isEnabled);
        assertEquals("Please wait 0", ((TextView) ads.findViewById(R.id.textView20)).getText().toString());
        ads.continueButton.performClick();
        assertEquals(LiveStreams.class.getName(), started(ads));
    }

    @Test
    public void theFirebaseTokenGoesWithTheNextLogIn() {
        Robolectric.buildService(FirebaseTokenGetter.class).create().get().onNewToken("tok-1");
        storeUser(user, "secret");
        home();
        waitFor(() -> user.fcmToken.equals("tok-1"));
        assertEquals("tok-1", backend.last("/user/login").get("FCM_token"));
    }

    @Test
    public void theBalanceOpensTransferMainWithItsDollarWorth() {
        user.balance = 12345;
        backend.lcToUsd = "0.0004";
        storeUser(user, "secret");
        LiveStreams home = home();
        waitFor(() -> ((TextView) home.findViewById(R.id.livecoin)).getText().toString().equals("12.3k"));
        home.findViewById(R.id.constraintLayout).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(TransferMain.class.getName(), open.getComponent().getClassName());
        TransferMain tm = Robolectric.buildActivity(TransferMain.class, open).setup().get();
        assertEquals("12345 LC", ((TextView) tm.findViewById(R.id.tm_balance)).getText().toString());
        assertEquals("= 4.94 $", ((TextView) tm.findViewById(R.id.tm_usd)).getText().toString());
        assertEquals("10 $ = 25000 LC", ((TextView) tm.findViewById(R.id.tm_rate)).getText().toString());

        LiveAccount.profileUid = user.uid;
        LiveAccount own = Robolectric.buildActivity(LiveAccount.class).setup().get();
        own.findViewById(R.id.lp_lac_get_money).performClick();
        assertEquals(TransferMain.class.getName(), started(own));
    }
}
