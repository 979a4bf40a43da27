/*
 * Loads the moment matching liveId on a worker thread, builds a MomentAdapter over it plus an
 * empty end item and shows it in a vertical ViewPager2. Without a session yet, it reads the stored
 * account and either opens RegistLogin or logs in through PreviewLoginTask; with one, it loads at
 * once. onResume and onStop resume and pause the adapter's player, and onStop also posts the
 * collected pendingItems in one request.
 */
package com.syvodor.livemoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.live.AppUrls;
import app.live.ChallengeItem;
import app.live.MomentAdapter;
import app.live.PreviewLoginTask;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * One LiveMoment (liveId) opened from the feed or a profile, played as in LiveChallenge; its view
 * and fires are sent when the screen is left.
 */
public class PreviewLiveChallenge extends AppCompatActivity {
    public static String liveId = "";
    public static ArrayList<ChallengeItem> challengeItems = new ArrayList<>();
    /**
     * Static, so entries outlive the activity; onCreate clears them and onStop sends and clears
     * them.
     */
    public static ArrayList<ChallengeItem> pendingItems = new ArrayList<>();
    public MomentAdapter adapter;
    public String password;

    // The moment of liveId out of W/lm/GetLiveMoments, then the end card
    public Runnable loadTask = new Runnable() {
        public void run() {
            try {
                Connection request = Jsoup.connect(AppUrls.momentsUrl);
                request.data("session", LiveStreams.sessionId);
                final ArrayList<ChallengeItem> items = new ArrayList<>();
                // Rows are split on "~~" and fields on "~;"; only rows with at least six fields
                // whose first field equals liveId are kept.
                for (String row : request.post().text().split("~~")) {
                    String[] fields = row.split("~;");
                    if (fields.length > 5 && fields[0].equals(liveId))
                        items.add(new ChallengeItem(AppUrls.mediaUrl + fields[0], fields[1], fields[2], fields[3], Integer.valueOf(fields[4]), Integer.valueOf(fields[5]), AppUrls.audioMediaUrl + fields[0]));
                }
                // An empty item always goes last, for the end card, so the pager has it even when
                // no row matched.
                items.add(new ChallengeItem("", "", "", "", 0, 0, ""));
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The static list is swapped on the UI thread, where the adapter and pager
                        // are set up.
                        challengeItems = items;
                        adapter = new MomentAdapter(PreviewLiveChallenge.this, challengeItems, true);
                        ViewPager2 pager = findViewById(R.id.viewPager);
                        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
                        pager.setAdapter(adapter);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_preview_live_challenge);
        getWindow().setStatusBarColor(Color.BLACK);
        // Entries left from an earlier screen are dropped unsent.
        pendingItems.clear();

        // An empty session id means no log-in yet in this process.
        if (LiveStreams.sessionId.equals("")) {
            SharedPreferences preferences = getSharedPreferences("USER", MODE_PRIVATE);
            LiveStreams.username = preferences.getString("username", "");
            // decodePassword strips the stored prefix; an empty name or password sends the user to
            // log in.
            password = RegistLogin.decodePassword(preferences.getString("password", ""));
            if (LiveStreams.username.equals("") || password.equals(""))
                startActivity(new Intent(this, RegistLogin.class));
            else
                new Thread(new PreviewLoginTask(this)).start();
        } else {
            reload();
        }
    }

    public void reload() {
        new Thread(loadTask).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null until loading finishes, so resume and pause are skipped before that.
        if (adapter != null)
            adapter.playerHolder.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.playerHolder.pause();

        // "id~;fires~;views;~" for each entry, as LiveChallenge sends them
        String ar = "";
        for (ChallengeItem m : pendingItems)
            ar += m.thumbnail + "~;" + m.fireCount + "~;" + m.type + ";~";
        // Cleared before the post, so entries are sent at most once, even if the post fails.
        pendingItems.clear();
        final String payload = ar;
        // Nothing is posted when nothing was collected.
        if (!payload.isEmpty())
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Connection request = Jsoup.connect(AppUrls.setFireUrl);
                        request.data("session", LiveStreams.sessionId);
                        request.data("ar", payload);
                        request.post();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
    }
}
