/*
 * Robolectric tests cover the account flows and the home screen: registration, login, key login
 * and their error texts, a stored login at start, the rate and first-start dialogs, bottom
 * navigation, notification extras, the daily analytics rollover, and the offline and ads-block
 * pages. Every test talks to the in-process backend from AppTest. The helpers fill forms and read
 * which screen each activity opened next: started consumes one recorded intent per call, and click
 * waits for either a result text or the form closing.
 */
package com.syvodor.livemoney;

import static com.syvodor.livemoney.AdsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.live.LiveDoFragment;

import backend.Backend;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LiveStreamsTest extends AppTest {

    static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Consumes the next recorded intent and returns its short class name, e.g. ".RegistLogin";
        // intents with no component, such as store or web links, give their data string instead.
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getShortClassName();
    }

    static LiveStreams home() {
        return Robolectric.buildActivity(LiveStreams.class).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posts to the main thread before the caller checks what
        // was opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("USER", 0);
    }

    /** text 0: waits until RegistLogin closes. */
    static void click(RegistLogin rl, int button, String email, String name, String password, String key, int text) {
        rl.emailText.setText(email);
        rl.usernameText.setText(name);
        rl.passwordText.setText(password);
        rl.keyText.setText(key);
        // Clearing the result text first stops the wait from matching a message left by an earlier
        // click.
        rl.resultText.setText("");
        rl.findViewById(button).performClick();
        waitFor(() -> text == 0 ? rl.isFinishing() : rl.resultText.getText().toString().equals(rl.getString(text)));
        // A successful register or login both closes the form and opens LiveStreams.
        if (text == 0) assertEquals(".LiveStreams", started(rl));
    }

    static RegistLogin registLogin() {
        return Robolectric.buildActivity(RegistLogin.class).setup().get();
    }

    @Test
    public void registerStoresTheAccountForTheHome() {
        click(registLogin(), R.id.rl_register, "bob@example.com", "bob", "pw1", "", 0);
        Backend.User bob = backend.userByName("bob");
        assertEquals("bob@example.com " + bob.uid, bob.email + " " + LiveStreams.sessionId);
        // Register stores the name and the entered password, which the saved value ends with.
        assertEquals("bob OASpw1", prefs().getString("username", "") + " " + prefs().getString("password", ""));
        // With the session cleared, the home screen has to sign in again from the stored account.
        LiveStreams.sessionId = "";
        home();
        waitFor(() -> LiveStreams.sessionId.equals(bob.uid));
    }

    @Test
    public void registLoginTellsErrors() {
        RegistLogin rl = registLogin();
        click(rl, R.id.rl_register, "", "ann", "secret", "", R.string.rl_empty);
        click(rl, R.id.rl_login, "", "ann", "", "", R.string.rl_empty);
        // Empty fields are refused locally, before any request is sent.
        assertTrue(backend.requests.isEmpty());
        // "ann" already exists as the AppTest user, so registering the name again fails.
        click(rl, R.id.rl_register, "x@example.com", "ann", "other", "", R.string.rl_exists);
        click(rl, R.id.rl_login, "", "ann", "other", "", R.string.rl_wrong);
        // A refused login neither fetches user info nor stores the account.
        assertNull(backend.last("/user/info"));
        assertFalse(prefs().contains("username"));
        click(rl, R.id.rl_login, "", "ann", "secret", "", 0);
        assertEquals(user.uid, LiveStreams.sessionId);
    }

    @Test
    public void keyLogsInWithANewPassword() {
        RegistLogin rl = registLogin();
        click(rl, R.id.rl_sendkey, "nobody@example.com", "", "", "", R.string.rl_unknown_email);
        click(rl, R.id.rl_sendkey, "ann@example.com", "", "", "", R.string.rl_key_sent);
        String key = backend.keyFor("ann@example.com");
        click(rl, R.id.rl_keylogin, "ann@example.com", "", "new", "", R.string.rl_empty);
        // Picks a key that differs from the real one in every case, so this attempt is sure to be
        // wrong.
        click(rl, R.id.rl_keylogin, "ann@example.com", "", "new", key.equals("000000") ? "1" : "000000", R.string.rl_key_wrong);
        // A wrong key leaves the old password unchanged.
        assertEquals("secret", user.password);
        click(rl, R.id.rl_keylogin, "ann@example.com", "", "new", key, 0);
        assertEquals("new " + user.uid + " OASnew", user.password + " " + LiveStreams.sessionId + " " + prefs().getString("password", ""));
    }

    @Test
    public void storedUserLogsInWithPushTokenAndBalanceOpensTransferMain() {
        // The push token is received before the home starts, and the login then sends it to the
        // server.
        Robolectric.buildService(FirebaseTokenGetter.class).create().get().onNewToken("tok-1");
        user.balance = 12345;
        backend.lcToUsd = "0.0004";
        storeUser(user, "secret");
        LiveStreams home = home();
        // 12345 coins show shortened as "12.3k".
        waitFor(() -> text(home, R.id.livecoin).equals("12.3k"));
        assertEquals(user.uid, LiveStreams.sessionId);
        assertEquals("tok-1", user.fcmToken);
        home.findViewById(R.id.constraintLayout).performClick();
        // TransferMain is started with the very intent the home screen sent.
        TransferMain tm = Robolectric.buildActivity(TransferMain.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // At 0.0004 $ per coin, 12345 LC is 4.938 $, shown as 4.94, and 10 $ buys 10 / 0.0004 =
        // 25000 LC.
        assertEquals("12345 LC = 4.94 $ 10 $ = 25000 LC", text(tm, R.id.tm_balance) + " " + text(tm, R.id.tm_usd) + " " + text(tm, R.id.tm_rate));
        LiveAccount.profileUid = user.uid;
        LiveAccount own = Robolectric.buildActivity(LiveAccount.class).setup().get();
        own.findViewById(R.id.lp_lac_get_money).performClick();
        assertEquals(".TransferMain", started(own));
    }

    @Test
    public void noValidAccountOpensRegistLoginAndRateDialog() {
        // With viewsMoney set to 6, the test expects the home screen to show a dialog whose OK
        // opens the store page.
        MainActivity.viewsMoney = 6;
        LiveStreams home = home();
        assertEquals(".RegistLogin", started(home));
        clickOk();
        assertEquals("market://details?id=com.syvodor.livemoney", started(home));
        assertFalse(prefs().getBoolean("rateIsNotSet", true));
        // A password changed on the server makes the stored login fail, which leads back to
        // RegistLogin with no session.
        storeUser(user, "changed elsewhere");
        LiveStreams again = home();
        waitFor(() -> !again.isLoadingUser);
        assertEquals(".RegistLogin", started(again));
        assertEquals("", LiveStreams.sessionId);
    }

    @Test
    public void anUnreadableCoinRateEndsTheLoading() {
        // An empty rate cannot be read as a number; the test passes only if loading still ends.
        backend.lcToUsd = "";
        storeUser(user, "secret");
        LiveStreams home = home();
        waitFor(() -> !home.isLoadingUser);
    }

    @Test
    public void firstStartDialogAndBottomNavigation() {
        storeUser(user, "secret");
        prefs().edit().putBoolean("FirstStart", true).commit();
        LiveStreams home = home();
        // The OK of the first-start dialog clears the flag and opens a rewarded ad with the livego
        // tag.
        clickOk();
        assertFalse(prefs().getBoolean("FirstStart", true));
        assertEquals(".OASIS_Ads_REWARDED", started(home));
        assertEquals("rewarded_livego", OASIS_Ads_REWARDED.placeTag);
        // Closing the ad through its callback continues to MainActivity.
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", started(home));

        waitFor(() -> LiveStreams.sessionId.equals(user.uid));
        BottomNavigationView nav = home.findViewById(R.id.bottomNavigationView);
        // The LiveDo tab swaps a fragment in place, while the other tabs start activities.
        nav.setSelectedItemId(R.id.nav_livedo);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveDoFragment);
        nav.setSelectedItemId(R.id.nav_moments);
        assertEquals(".LiveChallenge", started(home));
        nav.setSelectedItemId(R.id.nav_account);
        // The account tab opens the signed-in user's own profile.
        assertEquals(".LiveAccount " + user.uid, started(home) + " " + LiveAccount.profileUid);
        nav.setSelectedItemId(R.id.nav_golive);
        assertEquals(".OASIS_Ads_REWARDED", started(home));
    }

    @Test
    public void notificationExtras() {
        storeUser(user, "secret");
        Intent live = new Intent().putExtra("type", "LiveDoOpen").putExtra("opened_session", "s42");
        // A LiveDoOpen notification opens LiveToday on the session named in the extras.
        assertEquals(".LiveToday", started(Robolectric.buildActivity(LiveStreams.class, live).setup().get()));
        assertEquals("s42", LiveToday.sessionId);
        Intent link = new Intent().putExtra("type", "openURL").putExtra("link", "https://appsite.example/x");
        // An openURL notification opens its link, which started returns as the data string.
        assertEquals("https://appsite.example/x", started(Robolectric.buildActivity(LiveStreams.class, link).setup().get()));
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void dailyStatsWhenTheDayChanges() {
        LiveStreams.analyticsClearPending = false;
        MainActivity.viewsMoney = 0;
        // The user's only moment has 12 fires, which becomes the new all-time fire total.
        backend.addMoment(user, "m", "", "", "").fires = 12;
        SharedPreferences stats = context().getSharedPreferences("LiveAnalytics", 0);
        // The stored date is yesterday, so starting the home rolls the counters over.
        stats.edit().putString("date", day(-1)).putInt("views_today", 40).putInt("fire_today", 3).putInt("fire_all", 10).commit();
        storeUser(user, "secret");
        LiveStreams home = home();
        waitFor(() -> stats.getString("date", "").equals(day(0)));
        String values = "";
        for (String key : new String[]{"views_yesterday", "views_today", "fire_yesterday", "fire_today", "fire_all"}) values += stats.getInt(key, -1) + " ";
        // Today's values move to yesterday (40 views, 3 fires), today starts again at 0, and
        // fire_all is replaced by 12 from the server.
        assertEquals("40 0 3 0 12 ", values);
        // After a gap of three days, yesterday had no activity, so both yesterday values become 0.
        stats.edit().putString("date", day(-3)).commit();
        LiveStreams.updateDailyStats(home);
        assertEquals(0, stats.getInt("views_yesterday", -1) + stats.getInt("fire_yesterday", -1));
    }

    @Test
    public void offlineOpensNoInternetInfo() {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        storeUser(user, "secret");
        assertEquals(".NoInternetInfo", started(home()));
        NoInternetInfo info = Robolectric.buildActivity(NoInternetInfo.class).setup().get();
        info.findViewById(R.id.button4).performClick();
        // While offline, the retry button opens nothing.
        assertNull(started(info));
        shadowOf(cm).setActiveNetworkInfo(online);
        info.findViewById(R.id.button4).performClick();
        // Both presses are counted, including the one made while offline.
        assertEquals("Taps: 2", text(info, R.id.textView18));
        assertEquals(".LiveStreams", started(info));
    }

    @Test
    public void vpnPageReportsAdsBlockAndCountsDown() throws Exception {
        LiveStreams.sessionId = user.uid;
        PleaseTurnOnAds ads = Robolectric.buildActivity(PleaseTurnOnAds.class).setup().get();
        // Opening the page reports the blocked ads to the server once.
        waitFor(() -> user.adsBlockReports == 1);
        PleaseTurnOnAds.CountdownTask task = (PleaseTurnOnAds.CountdownTask) scheduledTask(ads);
        // The real timer is cancelled so that the test drives the countdown on its own.
        ads.countdownTimer.cancel();
        timerThread.join(); // its own runs are over; the first was at once
        while (task.secondsLeft > 0) runAsTimer(task);
        waitFor(() -> text(ads, R.id.textView20).equals("Please wait 1"));
        assertFalse(ads.continueButton.isEnabled());
        runAsTimer(task);
        waitFor(ads.continueButton::isEnabled);
        ads.continueButton.performClick();
        assertEquals(".LiveStreams", started(ads));
    }
}
