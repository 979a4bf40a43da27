/*
 * Shows a vertically paged list of challenges and reports finished ones to the server. The
 * challenge list, adapter and pending results are static, so they outlive a single screen. The
 * list is downloaded only once and reused when the screen is opened again. onStop turns
 * completedChallenges into one payload string and posts it on a background thread. resultsSending
 * keeps a second send from starting while one is running.
 */
package com.syvodor.livemoney;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import androidx.appcompat.app.AppCompatActivity;

import app.live.WebAdLauncher;
import app.live.ChallengeItem;
import app.live.AppUrls;
import app.live.MomentAdapter;
import app.live.FrameStreamer;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LiveChallenge extends AppCompatActivity {

    public static MomentAdapter pagerAdapter;
    public static ViewPager2 pager;
    public static ArrayList<ChallengeItem> challenges = new ArrayList<>();
    public static ArrayList<ChallengeItem> completedChallenges = new ArrayList<>();
    /**
     * Records are appended as thumbnail~;fireCount~;type;~. After a failed send this text is kept
     * and reset only in onCreate.
     */
    public static String resultPayload = "";
    public static boolean resultsSending = false;

    public static Runnable sendResultsTask = new Runnable() {
        public void run() {
            try {
                Connection request = Jsoup.connect(AppUrls.setFireUrl);
                request.data("session", LiveStreams.sessionId);
                request.data("ar", resultPayload);
                request.post();

                resultPayload = "";
                resultsSending = false;
            } catch (IOException e) {
                e.printStackTrace();
                resultsSending = false;
            }
        }
    };

    public Runnable loadChallengesTask = new Runnable() {
        public void run() {
            try {

                Connection request = Jsoup.connect(AppUrls.momentsUrl);
                request.data("session", LiveStreams.sessionId);
                String response = request.post().text();

                // An empty reply gives no rows instead of one blank row. Rows are "~~"-separated,
                // with "~;"-separated fields whose indexes 4 and 5 must be integers.
                final String[] rows = response.isEmpty() ? new String[0] : response.split("~~");
                for (String row : rows) {
                    String[] fields = row.split("~;");
                    // fields[0] serves as the key for both the video and audio URLs.
                    challenges.add(new ChallengeItem(AppUrls.mediaUrl + fields[0], fields[1], fields[2], fields[3], Integer.valueOf(fields[4]), Integer.valueOf(fields[5]), AppUrls.audioMediaUrl + fields[0]));
                }
                // An empty item is always appended after the real rows, so the pager ends with one
                // blank page.
                challenges.add(new ChallengeItem("", "", "", "", 0, 0, ""));

                runOnUiThread(showChallengesTask);

            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LiveChallenge.this, getText(R.string.try_later).toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    public Runnable showChallengesTask = new Runnable() {
        public void run() {

            pagerAdapter = new MomentAdapter(LiveChallenge.this, challenges, false);
            pager = findViewById(R.id.viewPager);
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            pager.setAdapter(pagerAdapter);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_challenge);

        getWindow().setStatusBarColor(Color.BLACK);    // set status bar color to black
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameStreamer.active = false;
        // A player from a previous instance is reset before anything new plays.
        if (pagerAdapter != null)
            pagerAdapter.playerHolder.reset();

        // Results still pending from an earlier visit are dropped here.
        completedChallenges.clear();
        resultPayload = "";
        resultsSending = false;

        if (!LiveStreams.adsDisabled) {
            WebAdLauncher adL = new WebAdLauncher((WebView) findViewById(R.id.adView5), "banner", "livemoments_top", this);
            adL.launch();
        }

        // The static list is downloaded only when empty; otherwise it is shown straight away
        // without a request.
        if (challenges.size() <= 0)
            new Thread(loadChallengesTask).start();
        else {
            pagerAdapter = new MomentAdapter(this, challenges, false);
            pager = findViewById(R.id.viewPager);
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            pager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pagerAdapter != null)
            pagerAdapter.playerHolder.pause();

        // Results are sent only when some exist and no send is running. completedChallenges is
        // emptied so that items are not sent twice.
        if (completedChallenges.size() > 0 && !resultsSending) {
            resultsSending = true;

            for (ChallengeItem m : completedChallenges) {
                resultPayload += m.thumbnail + "~;" + m.fireCount + "~;" + m.type + ";~";
            }
            completedChallenges.clear();
            new Thread(sendResultsTask).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pagerAdapter != null)
            pagerAdapter.playerHolder.resume();
    }
}
