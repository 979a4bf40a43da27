/*
 * Runs the app's main screen: a bottom navigation bar that swaps fragments or opens other
 * activities, a banner ad, and a coin balance label. On create and on each resume it reads the
 * stored login from the "USER" preferences and, on a background thread, posts in order a stream
 * clear, a login, a rate lookup, a session lookup, an ad-pass check and a balance and fire-count
 * request; every request after the session lookup sends the session id it returned. The fetched
 * fire count goes to updateDailyStats, which folds it and MainActivity's earnings into per-day
 * totals in the "LiveAnalytics" preferences. Most state lives in static fields that other
 * activities read and write, so values outlive any one instance.
 */
package com.syvodor.livemoney;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;
import app.live.FirstStartDialogListener;
import app.live.LiveDoFragment;
import app.live.LiveTask;
import app.live.WatchFragment;
import app.live.WebAdLauncher;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

public class LiveStreams extends AppCompatActivity {
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public static ArrayList<String> followedUids = new ArrayList<>();
    /**
     * True until updateDailyStats has run its first-of-month check once in this process.
     */
    public static boolean analyticsClearPending = true;
    /**
     * Set true after each fetched fire count; while it is true and the stored date is today,
     * updateDailyStats adds the new fires to today's total.
     */
    public static boolean firesResetPending = true;
    /**
     * Set when the stored date is neither today nor yesterday, so the yesterday counters get
     * zeroed.
     */
    public static boolean yesterdayMissed = false;
    /**
     * Becomes true when the server reports the no-ads pass; reset to false on each online
     * onCreate.
     */
    public static boolean adsDisabled = false;

    public static boolean sessionActive;
    /**
     * Cleared when the balance response has more than two "~" fields.
     */
    public static boolean hasExtraStatus = true;
    public static String username = "";
    public String password = "";

    /**
     * Replaced by the server rate on each load; coinsPerUnit is then recomputed from it.
     */
    public static float coinToUsdRate = 0.0002f;
    public static int coinsPerUnit = 12500; //10$
    /**
     * Whole-coin part of the last fetched balance.
     */
    public static int coinBalance;
    public static int fireCount = 0;
    public static File appDataDir;
    /**
     * Text returned by the session lookup; sent as "session" on later requests here and read by
     * the rewarded ad screen.
     */
    public static String sessionId = "";
    public static String sessionUrl = AppUrls.userInfoUrl;
    public static String rateUrl = AppUrls.liveCoinInfoUrl;

    /**
     * Read from "USER" preferences in loadUserData; gates the first-start dialog in onCreate.
     */
    public static boolean isFirstStart = true;
    public static boolean isFirstLiveDo = true;
    /**
     * Mirrors the "rateIsNotSet" preference; cleared once the rating dialog has been shown.
     */
    public static boolean shouldAskRate = false;
    public BottomNavigationView bottomNav;

    /**
     * Watch and LiveDo return true so the bar highlights them; the other items open an activity or
     * an ad and return false, so the highlighted tab stays where it was.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_watch:
                    showFragment(new WatchFragment());
                    return true;
                case R.id.nav_livedo:
                    showFragment(new LiveDoFragment());
                    return true;
                case R.id.nav_moments:
                    startActivity(new Intent(LiveStreams.this, LiveChallenge.class));
                    return false;
                case R.id.nav_account:
                    // The account screen is given this session's id before it starts.
                    LiveAccount.profileUid = sessionId;
                    startActivity(new Intent(LiveStreams.this, LiveAccount.class));
                    return false;
                case R.id.nav_golive:
                    showRewardedAd();
                    return false;
            }
            return false;
        }
    };

    /**
     * replace leaves a single fragment in the container, and nothing is added to the back stack.
     */
    public final void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // A window feature has to be requested before setContentView, so this call must stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_live_streams);
        getWindow().setStatusBarColor(Color.parseColor("#FF292929"));
        Bundle extras = getIntent().getExtras();
        // Launch extras may redirect at once, either to LiveToday with a given session or to a
        // link; extras without a "type" throw a NullPointerException that is caught and only
        // printed.
        if (extras != null) {
            try {
                String type = extras.getString("type");
                if (type.equals("LiveDoOpen")) {
                    String open_session = extras.getString("opened_session");
                    LiveToday.sessionId = open_session;
                    startActivity(new Intent(this, LiveToday.class));
                } else if (type.equals("openURL")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(extras.getString("link"))));
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }
        // If MainActivity's sync timer exists, it is cancelled and ScreencastService gets two stop
        // requests, one built by createStopIntent and one carrying ACTION=STOP.
        if (MainActivity.lcSyncTimer != null) {
            MainActivity.lcSyncTimer.cancel();
            startService(ScreencastService.createStopIntent(this));
            Intent stopIntent = new Intent(this, ScreencastService.class);
            stopIntent.putExtra("ACTION", "STOP");
            startService(stopIntent);
        }

        // Offline, only NoInternetInfo opens and navigation, user loading and both dialogs are
        // skipped; the data directory and "LMS" checks below still run.
        if (!isOnline(this)) {
            Intent intent = new Intent(this, NoInternetInfo.class);
            startActivity(intent);
        } else {
            adsDisabled = false;
            // isLoadingUser is an instance field that starts false, so in onCreate the load always
            // starts; it reads username and isFirstStart synchronously before its thread starts.
            if (!isLoadingUser) loadUserData();
            bottomNav = findViewById(R.id.bottomNavigationView);
            bottomNav.setOnNavigationItemSelectedListener(navListener);
            // Selecting the item fires navListener, which shows the Watch fragment right away.
            bottomNav.setSelectedItemId(R.id.nav_watch);
            // username was just read by loadUserData, so this dialog appears only when a login is
            // stored and its FirstStart flag is still true.
            if (isFirstStart && !username.equals("")) {
                AlertDialog.Builder firstStart = new AlertDialog.Builder(this);
                firstStart.setTitle(R.string.first_start_title);
                firstStart.setMessage(R.string.first_start_text);
                firstStart.setPositiveButton(R.string.go_live, new FirstStartDialogListener(this));
                firstStart.setNegativeButton(R.string.not_now, null);
                firstStart.show();
            }

            ConstraintLayout cl = findViewById(R.id.constraintLayout);
            cl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(LiveStreams.this, TransferMain.class));
                }
            });
        }
        // mkdir creates only the last directory level.
        appDataDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
        if (!appDataDir.exists()) appDataDir.mkdir();

        // A nonzero "c" in "LMS" marks an active session; the one-shot "edit" flag is committed
        // back to false before EditLiveMomentActivity opens so it fires only once.
        SharedPreferences p = getSharedPreferences("LMS", MODE_PRIVATE);
        if (p.getInt("c", 0) != 0) {
            sessionActive = true;
            if (p.getBoolean("edit", false)) {
                SharedPreferences.Editor e = p.edit();
                e.putBoolean("edit", false);
                e.commit();
                startActivity(new Intent(this, EditLiveMomentActivity.class));
            }
        }

        // The flag is written false before the dialog shows, so choosing "not now" also ends
        // further prompts; it needs viewsMoney above 5 as well.
        if (shouldAskRate) {
            if (MainActivity.viewsMoney > 5) {
                shouldAskRate = false;
                SharedPreferences sp = getSharedPreferences("USER", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean("rateIsNotSet", false);
                ed.commit();

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_title_rate);
                builder.setMessage(R.string.alert_description_rate);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Opens the store page for this package; if no app handles the market
                        // link, a toast is shown instead.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(LiveStreams.this, "Unable to find market app \u2639", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                builder.setNegativeButton(builder.getContext().getText(R.string.not_now), dialogListener);
                builder.show();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // User data is reloaded on each resume while online, unless a load on this instance is
        // still running.
        if (isOnline(this) && !isLoadingUser) loadUserData();
        // LiveDoFragment.sharedFlag keeps the current tab for one resume and is consumed;
        // otherwise the bar goes back to Watch.
        if (bottomNav != null)
            if (!LiveDoFragment.sharedFlag) {
                bottomNav.setSelectedItemId(R.id.nav_watch);
            } else {
                LiveDoFragment.sharedFlag = false;
            }

        // A new banner is built on each resume while ads are on; the loader thread launches it
        // only after login succeeds.
        if (!adsDisabled) {
            bannerAd = new WebAdLauncher((WebView) findViewById(R.id.adView3), "banner", "top_feed", LiveStreams.this);
        }

        // Any up interface named tun0 or ppp0 counts as a VPN; if listing interfaces throws, the
        // list stays partial or empty and nothing is detected.
        boolean vpnEnabled = false;
        List<String> activeNetworks = new ArrayList<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp()) {
                    activeNetworks.add(intf.getName());
                }
            }
        } catch (Exception ignored ) {}

        if (activeNetworks.contains("tun0") || activeNetworks.contains("ppp0")) {
            vpnEnabled = true;
        }
        if (vpnEnabled) {
            // finishAffinity closes this task's activities before the ads notice opens.
            finishAffinity();
            startActivity(new Intent(LiveStreams.this, PleaseTurnOnAds.class));
        }
    }

    public boolean isLoadingUser = false;

    /**
     * With ads on, the rewarded ad launches and its close button later runs the callback that
     * opens MainActivity; setting the static callback after launch works because the close button
     * shows only after 31 seconds. With ads off, MainActivity opens directly.
     */
    public final void showRewardedAd() {
        if (!adsDisabled) {
            WebAdLauncher launcher = new WebAdLauncher("rewarded", "rewarded_livego", this);
            launcher.launch();

            OASIS_Ads_REWARDED.closeCallback = new LiveTask() {
                @Override
                public void execute() {
                    startActivity(new Intent(LiveStreams.this, MainActivity.class));
                }
            };
        } else {
            startActivity(new Intent(LiveStreams.this, MainActivity.class));
        }
    }

    /**
     * A missing active network returns false; a connection still being set up counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public WebAdLauncher bannerAd;

    /**
     * Called from the loader thread after each fire-count fetch; it reads only committed
     * preference values, so puts made earlier in this call are invisible to its later reads.
     */
    public static void updateDailyStats(LiveStreams instance) {
        //LiveAnalytics
        instance.prefs = instance.getSharedPreferences("LiveAnalytics", MODE_PRIVATE);
        SharedPreferences.Editor ed;

        // On day 1 with "clearAnalyticsNeed" still true (its default), every LiveAnalytics entry
        // is wiped and the flag stored false, so a second run that day skips it; any other day
        // rearms the flag.
        if (analyticsClearPending) {
            if (Calendar.getInstance().getTime().getDate() == 1 &&
                    instance.prefs.getBoolean("clearAnalyticsNeed", true)) {
                ed = instance.prefs.edit();
                instance.clearAnalytics(ed); //FIRST DAY - CLEAR MONTHLY STAT
                System.out.println("firescount clear");
            } else if (Calendar.getInstance().getTime().getDate() != 1) {
                ed = instance.prefs.edit();
                ed.putBoolean("clearAnalyticsNeed", true);
                ed.commit();
            }
            analyticsClearPending = false;
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        instance.prefsEditor = instance.prefs.edit();

        // Adds the session earnings to the float kept under today's date key, for example 1.5
        // stored plus 0.5 earned gives 2.0.
        if (MainActivity.viewsMoney > 0)
            instance.prefsEditor.putFloat(formattedDate, instance.prefs.getFloat(formattedDate, 0)
                    + MainActivity.viewsMoney);

        // On the same day views_today only rises, to viewsMoney times 5: viewsMoney 3 gives 15,
        // which replaces 10 but not 20. On a new day, today's count moves to views_yesterday; a
        // stored date other than yesterday, including none at all, marks the day as missed.
        if (instance.prefs.getString("date", "").equals(formattedDate)) {
            if (instance.prefs.getInt("views_today", 0) < (MainActivity.viewsMoney * 5)) {
                instance.prefsEditor.putInt("views_today", (int) (MainActivity.viewsMoney * 5));
            }
        } else { //day changed
            instance.prefsEditor.putInt("views_yesterday", instance.prefs.getInt
                    ("views_today", 0));
            instance.prefsEditor.putInt("views_today", 0);
            String date = instance.prefs.getString("date", "");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            if (!date.equals(yesterday)) {
                yesterdayMissed = true;
            }
        }

        int fireAll = instance.prefs.getInt("fire_all", 0);

        // The server sends a running total and fire_all holds the last recorded total, so this
        // leaves the increase: server 40 and fire_all 35 give 5, which on the same day adds 5 to
        // fire_today and makes fire_all 40.
        fireCount -= fireAll;

        if (instance.prefs.getString("date", "").equals(formattedDate)) {
            if (firesResetPending) {
                if (fireCount > 0) {
                    instance.prefsEditor.putInt("fire_today", instance.prefs.getInt("fire_today", 0)
                            + fireCount);
                    instance.prefsEditor.putInt("fire_all", fireCount + fireAll);
                }
            }
        } else {
            if (fireCount > 0) {
                instance.prefsEditor.putInt("fire_today", instance.prefs.getInt("fire_today", 0)
                        + fireCount);
                instance.prefsEditor.putInt("fire_all", instance.prefs.getInt("fire_all", 0) +
                        fireCount);
            }
            instance.prefsEditor.putInt("fire_yesterday", instance.prefs.getInt("fire_today", 0));
            instance.prefsEditor.putInt("fire_today", 0);
        }

        firesResetPending = false;

        // Stamping today's date makes the next call on the same day take the same-day branches.
        instance.prefsEditor.putString("date", formattedDate);

        // A missed day overrides the values moved above and zeroes both yesterday counters.
        if (yesterdayMissed) {
            instance.prefsEditor.putInt("fire_yesterday", 0);
            instance.prefsEditor.putInt("views_yesterday", 0);
            yesterdayMissed = false;
        }

        instance.prefsEditor.commit();

        // The earnings counters are zeroed only after the commit, so the next call adds only what
        // was earned since.
        MainActivity.viewsMoney = 0;
        MainActivity.chatMoney = 0;
        MainActivity.totalMoney = 0;
    }

    /**
     * clear also drops any puts still pending on this editor; the commit writes synchronously.
     */
    public final void clearAnalytics(SharedPreferences.Editor prefsEditor) {
        prefsEditor.clear();
        prefsEditor.putBoolean("clearAnalyticsNeed", false);
        prefsEditor.commit();
        analyticsClearPending = false;
    }

    /**
     * Without both a stored username and password it opens RegistLogin; otherwise the network
     * steps run on a new thread and isLoadingUser stays true until they finish.
     */
    public final void loadUserData() {
        isLoadingUser = true;
        final SharedPreferences sp = getSharedPreferences("USER", Context.MODE_PRIVATE);

        username = sp.getString("username", "");
        password = RegistLogin.decodePassword(sp.getString("password", ""));
        isFirstStart = sp.getBoolean("FirstStart", true);
        isFirstLiveDo = sp.getBoolean("firstLiveDoStart", true);
        shouldAskRate = sp.getBoolean("rateIsNotSet", true);

        if (!username.equals("") && !password.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the session id from the previous load; an HTTP error status is
                        // retried once, and a second failure throws an IOException that skips all
                        // the steps below.
                        try { //clear stream
                            Connection clearRequest = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.doPath);
                            clearRequest.data("session", sessionId);
                            clearRequest.data("type", "clear_stream");
                            clearRequest.post();
                        } catch (HttpStatusException ignored) {
                            Connection clearRequest = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.doPath);
                            clearRequest.data("session", sessionId);
                            clearRequest.data("type", "clear_stream");
                            clearRequest.post();
                        }
                        // The FCM token comes from the "_" preferences key "fb", or the literal
                        // "empty" when it is absent; any reply other than "ok" sends the user to
                        // RegistLogin.
                        Connection r = Jsoup.connect(AppUrls.loginUrl);
                        r.data("username", username);
                        r.data("password", password);
                        r.data("FCM_token", LiveStreams.this.getSharedPreferences("_", MODE_PRIVATE).getString("fb", "empty"));
                        if (!r.post().text().equals("ok")) {
                            startActivity(new Intent(LiveStreams.this, RegistLogin.class));
                            isLoadingUser = false;
                            return;
                        }
                        Connection rate = Jsoup.connect(rateUrl);
                        rate.data("type", "LCtoUSD");
                        String rateString = rate.post().text();
                        // Float.valueOf accepts a trailing "f", so "0.0008" becomes "0.0008f" and
                        // parses as 0.0008; coinsPerUnit then becomes the integer part of 10
                        // divided by it, about 12500.
                        coinToUsdRate = Float.valueOf(rateString + "f");
                        coinsPerUnit = (int) (10 / coinToUsdRate);
                        Connection r3 = Jsoup.connect(sessionUrl);
                        r3.data("username", username);
                        r3.data("password", password);
                        sessionId = r3.post().text();
                        Connection r5 = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.appVersionPath);
                        r5.data("session", sessionId);
                        // The reply must contain "~"; one without it throws
                        // ArrayIndexOutOfBoundsException, which is caught below and ends the load.
                        if (r5.post().text().split("~")[1].equals("noads_pass_on")) {
                            adsDisabled = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bannerAd == null) return; // the pass was known before onResume: no banner
                                    bannerAd.visibleOnLoad = false;
                                    bannerAd.webView.setVisibility(View.GONE);
                                }
                            });
                        }
                        // The reply reads "balance~fires" with an optional third field, for
                        // example "15300.5~42" gives balance "15300.5" and fireCount 42.
                        Connection r2 = Jsoup.connect("https://203.0.113.10/livesys" + "/LiveAccountSettings");
                        r2.data("session", sessionId);
                        r2.data("type", "lc_get");
                        r2.data("type2", "get_firescount");
                        r2.data("type3", "isRequest");
                        String response = r2.post().text();
                        final String[] result = response.split("~");
                        final String balance = result[0];
                        fireCount = Integer.valueOf(result[1]);
                        firesResetPending = true;
                        if (result.length > 2) //has extra status
                            hasExtraStatus = false;
                        // Runs on this worker thread, so its blocking commit stays off the UI
                        // thread.
                        updateDailyStats(LiveStreams.this);
                        LiveStreams.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This is the only place the banner is launched.
                                if (!adsDisabled) bannerAd.launch();
                                coinBalance = (int) Float.parseFloat(balance);
                                // Balances of 10000 or more show in thousands with one decimal:
                                // 15300 becomes "15.3k"; smaller ones show the raw text, fractions
                                // included.
                                if (coinBalance < 10000)
                                    ((TextView) findViewById(R.id.livecoin)).setText(balance);
                                else {
                                    ((TextView) findViewById(R.id.livecoin)).setText(String
                                            .format(Locale.ROOT, "%.1f", coinBalance / 1000f) + "k");
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Network errors, short replies and unparseable numbers are only printed;
                        // each of them still reaches the reset of isLoadingUser below.
                        e.printStackTrace();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    isLoadingUser = false;
                }
            }).start();
        } else {
            startActivity(new Intent(this, RegistLogin.class));
        }
    }
}
