package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.live.AppUrls;
import app.live.LiveDoFragment;
import app.live.WatchFragment;
import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class WatchFeedTest extends AppTest {

    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen (short class name) or page the app opened last. */
    public static String opened() {
        Intent i = next();
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
    }

    public static String click(View root, int id) {
        root.findViewById(id).performClick();
        return opened();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Runs the layout passes and animations. */
    public static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public static LiveStreams home(AppTest t) {
        LiveDoFragment.sharedFlag = false;
        t.storeUser(t.user, "secret");
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        waitFor(() -> !home.isLoadingUser);
        return home;
    }

    public static WatchFragment watch(LiveStreams home) {
        layout();
        WatchFragment w = (WatchFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> w.pagerHolder != null && !w.firstLoad);
        layout();
        while (next() != null) ;
        return w;
    }

    public long count(String key, String value) {
        layout();
        return backend.requests.stream().filter(r -> r.get(key).equals(value)).count();
    }

    @Test
    public void feedLoadsPagesAndOpensLivesAndMoments() {
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        bob.liveTitle = "Cooking";
        backend.upload(bob.uid, "", "");
        backend.live(bob.uid).viewers.add("x");
        for (int i = 1; i <= 5; i++) backend.addMoment(bob, "moment " + i, "", "", "");
        WatchFragment w = watch(home(this));
        assertEquals(4, w.items.size());
        View live = w.listView.getChildAt(0);
        assertEquals("bob Cooking Live | 1", text(live, R.id.title) + " " + text(live, R.id.livetitle) + " " + text(live, R.id.textView10));
        live.performClick();
        assertEquals(".LiveToday", opened());
        assertEquals(bob.uid, LiveToday.sessionId);
        w.listView.getChildAt(1).performClick();
        assertEquals(".PreviewLiveChallenge", opened());
        assertEquals("5", PreviewLiveChallenge.liveId);

        w.scrollView.scrollTo(0, 5000);
        waitFor(() -> w.items.size() == 6 && !w.firstLoad);
        assertEquals(1, count("from", "4"));
        // the short page was the last: scrolling on asks for no more
        layout();
        w.scrollView.scrollTo(0, 0);
        w.scrollView.scrollTo(0, 9000);
        assertEquals(0, count("from", "8"));
    }

    @Test
    public void buttonsOpenTheirScreensAndPicksAreSavedSentAndShown() {
        LiveStreams home = home(this);
        WatchFragment w = watch(home);
        View root = w.getView();
        assertEquals(AppUrls.liveCoinPostUrl, click(root, R.id.lp_livecoininfo));
        assertEquals(".LiveMoneyPayForPass", click(root, R.id.lp_noadspass));
        assertEquals(".SearchActivity", click(root, R.id.lp_search));
        assertEquals(".AnalyticsActivity", click(root, R.id.lp_analytics));
        assertEquals(".MainActivity", click(root, R.id.lp_golive));
        assertEquals(".OASIS_Ads_REWARDED", click(root, R.id.lp_holiday));
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", opened());
        LiveStreams.adsDisabled = true;
        assertEquals(".MainActivity", click(root, R.id.lp_holiday));

        root.findViewById(R.id.lp_hashtag).performClick();
        ListView sheet = w.hashtagsList;
        sheet.performItemClick(sheet.getAdapter().getView(2, null, sheet), 2, 2);
        waitFor(() -> user.hashtag.equals("#travel"));
        root.findViewById(R.id.lp_emotions).performClick();
        sheet.performItemClick(sheet.getAdapter().getView(1, null, sheet), 1, 1);
        waitFor(() -> user.emotion.equals("😢 Sad"));
        assertEquals("save_emotion", backend.last("/user/ac_settings").get("type"));

        home.bottomNav.setSelectedItemId(R.id.nav_livedo);
        home.bottomNav.setSelectedItemId(R.id.nav_watch);
        View again = watch(home).getView();
        assertEquals("#travel 😢 Sad", text(again, R.id.lp_hashtag) + " " + text(again, R.id.lp_emotions));
    }
}
