package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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

    /** The next screen the app opened. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String opened() {
        Intent intent = next();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    public static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        WatchFragment watch = (WatchFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> watch.pagerHolder != null && !watch.firstLoad);
        layout();
        while (next() != null) ;
        return watch;
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void feedLoadsPagesAndOpensLivesAndMoments() {
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        bob.liveTitle = "Cooking";
        backend.upload(bob.uid, "", "");
        backend.live(bob.uid).viewers.add("x");
        for (int i = 1; i <= 5; i++) backend.addMoment(bob, "moment " + i, "", "", "");
        WatchFragment watch = watch(home(this));
        assertEquals(4, watch.items.size());
        assertEquals("0", backend.last("/livesys/GetAllLiveStreams").get("from"));

        View live = watch.listView.getChildAt(0);
        assertEquals("bob", text(live, R.id.title));
        assertEquals("Cooking", text(live, R.id.livetitle));
        assertEquals("Live | 1", text(live, R.id.textView10));
        live.performClick();
        assertEquals(".LiveToday", opened());
        assertEquals(bob.uid, LiveToday.sessionId);
        View moment = watch.listView.getChildAt(1);
        assertEquals("moment 5", text(moment, R.id.livetitle));
        moment.performClick();
        assertEquals(".PreviewLiveChallenge", opened());
        assertEquals("5", PreviewLiveChallenge.liveId);

        watch.scrollView.scrollTo(0, 5000);
        waitFor(() -> watch.items.size() == 6 && !watch.firstLoad);
        assertEquals("4", backend.last("/livesys/GetAllLiveStreams").get("from"));
        // a short page was the last: scrolling further asks for nothing
        assertFalse(watch.canRefresh);
        layout();
        watch.scrollView.scrollTo(0, 0);
        watch.scrollView.scrollTo(0, 9000);
        layout();
        assertEquals(1, backend.requests.stream().filter(r -> r.get("from").equals("4")).count());
        assertEquals(0, backend.requests.stream().filter(r -> r.get("from").equals("8")).count());
    }

    @Test
    public void buttonsOpenTheirScreensAndPicksAreSavedSentAndShown() {
        LiveStreams home = home(this);
        WatchFragment watch = watch(home);
        View root = watch.getView();
        root.findViewById(R.id.lp_livecoininfo).performClick();
        assertEquals(AppUrls.liveCoinPostUrl, opened());
        root.findViewById(R.id.lp_noadspass).performClick();
        assertEquals(".LiveMoneyPayForPass", opened());
        root.findViewById(R.id.lp_search).performClick();
        assertEquals(".SearchActivity", opened());
        root.findViewById(R.id.lp_analytics).performClick();
        assertEquals(".AnalyticsActivity", opened());
        root.findViewById(R.id.lp_golive).performClick();
        assertEquals(".MainActivity", opened());
        root.findViewById(R.id.lp_holiday).performClick();
        assertEquals(".OASIS_Ads_REWARDED", opened());
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", opened());
        LiveStreams.adsDisabled = true;
        root.findViewById(R.id.lp_holiday).performClick();
        assertEquals(".MainActivity", opened());

        root.findViewById(R.id.lp_hashtag).performClick();
        ListView sheet = watch.hashtagsList;
        sheet.performItemClick(sheet.getAdapter().getView(2, null, sheet), 2, 2);
        waitFor(() -> user.hashtag.equals("#travel"));
        assertEquals("save_hashtag", backend.last("/user/ac_settings").get("type"));
        root.findViewById(R.id.lp_emotions).performClick();
        sheet.performItemClick(sheet.getAdapter().getView(1, null, sheet), 1, 1);
        waitFor(() -> user.emotion.equals("😢 Sad"));
        assertEquals("#travel", context().getSharedPreferences("LP", Context.MODE_PRIVATE).getString("lp_hashtag", ""));

        home.bottomNav.setSelectedItemId(R.id.nav_livedo);
        home.bottomNav.setSelectedItemId(R.id.nav_watch);
        View again = watch(home).getView();
        assertEquals("#travel", ((Button) again.findViewById(R.id.lp_hashtag)).getText().toString());
        assertEquals("😢 Sad", ((Button) again.findViewById(R.id.lp_emotions)).getText().toString());
    }
}
