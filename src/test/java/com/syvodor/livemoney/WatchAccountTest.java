/*
 * Robolectric tests that drive the Watch feed in LiveStreams, the search screen and the
 * LiveAccount profile against the in-memory Backend, checking shown texts, what each tap starts
 * and the backend's request log and accounts. The helpers chain: home starts LiveStreams after
 * storing the test user, watch waits for the feed's first load, and click and opened read
 * Robolectric's queue of started intents. Much app state sits in static fields, so tests set them
 * directly and addBob clears the follow set and drains leftover intents.
 */
package com.syvodor.livemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import app.live.*;
import backend.Backend;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class WatchAccountTest extends AppTest {
    /**
     * A second account, made anew before each test, whose live, moments and profile the tests open
     * and follow.
     */
    public Backend.User bob;

    @Before
    public void addBob() {
        bob = backend.addUser("bob", "bob@example.com", "pw");
        // followedUids is a static set that would carry follows over from an earlier test; the
        // loop after it drains intents already started, so next() sees only this test's own.
        LiveStreams.followedUids.clear();
        while (next() != null) ;
    }

    /**
     * Pops the oldest started activity intent not yet read, or null when there is none.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * An explicit intent gives its short class name, such as .LiveToday; a link opened by URL
     * gives that URL. It throws when nothing was started.
     */
    static String opened() {
        Intent i = next();
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
    }

    static String click(View root, int id) {
        root.findViewById(id).performClick();
        return opened();
    }

    /**
     * Joins the texts of the given TextViews with single spaces, e.g. "bob Cooking Live | 1" from
     * three views.
     */
    static String texts(View v, int... ids) {
        String s = "";
        for (int id : ids) s += (s.isEmpty() ? "" : " ") + ((TextView) v.findViewById(id)).getText();
        return s;
    }

    /**
     * Runs the main looper's work due within 600 ms of fake time, so posted layout passes and
     * delayed callbacks happen before asserting.
     */
    static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Clears LiveDoFragment.sharedFlag before the activity is built and returns only once
     * LiveStreams has finished loading the user.
     */
    static LiveStreams home(AppTest t) {
        LiveDoFragment.sharedFlag = false;
        t.storeUser(t.user, "secret");
        var home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        waitFor(() -> !home.isLoadingUser);
        return home;
    }

    /**
     * Expects the Watch fragment in fragment_container, waits for its adapter and the end of the
     * first load, lays out again so list rows exist, and drains intents started while loading.
     */
    static WatchFragment watch(LiveStreams home) {
        layout();
        var w = (WatchFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> w.feedAdapter != null && !w.firstLoad);
        layout();
        while (next() != null) ;
        return w;
    }

    /**
     * A missing parameter reads as "" through Request.get, so it never matches a non-empty value;
     * the looper is idled first so posted work runs.
     */
    static long count(Backend b, String key, String value) {
        layout();
        return b.requests.stream().filter(r -> r.get(key).equals(value)).count();
    }

    @Test
    public void feedPagesOpenLivesAndMoments() throws Exception {
        bob.liveTitle = "Cooking";
        backend.upload(bob.uid, jpeg(64, 48) + "~IMGSUB~", "");
        backend.live(bob.uid).viewers.add("x");
        String preview = editorPreview();
        for (int i = 1; i <= 5; i++) backend.addMoment(bob, "moment " + i, "", "", preview);
        var w = watch(home(this));
        // the editor's cut preview gets its header back; a live's whole frame stays as it is
        assertEquals("64 640x360", w.items.get(0).preview.getWidth() + " " + w.items.get(1).preview.getWidth() + "x" + w.items.get(1).preview.getHeight());
        View live = w.listView.getChildAt(0);
        // The live row shows the name, the live title and the viewer count, 1 for viewer x.
        assertEquals("bob Cooking Live | 1", texts(live, R.id.title, R.id.livetitle, R.id.textView10));
        live.performClick();
        assertEquals(".LiveToday", opened());
        // Lives are keyed by the streamer's uid, so LiveToday gets bob's uid.
        assertEquals(bob.uid, LiveToday.sessionId);
        w.listView.getChildAt(1).performClick();
        assertEquals(".PreviewLiveChallenge", opened());
        // The row after the live is moment 5, the last one added.
        assertEquals("5", PreviewLiveChallenge.liveId);

        // Reaching the bottom asks for the next page exactly once; the page from index 4 holds the
        // one moment left, six items with the live.
        w.scrollView.scrollTo(0, 5000);
        waitFor(() -> w.items.size() == 6 && !w.firstLoad);
        assertEquals(1, count(backend, "from", "4"));
        w.scrollView.scrollTo(0, 0);
        w.scrollView.scrollTo(0, 9000); // the short page was the last
        assertEquals(0, count(backend, "from", "8"));
    }

    @Test
    public void buttonsAndPicks() {
        var home = home(this);
        var w = watch(home);
        View root = w.getView();
        // A link has no component, so click returns its URL.
        assertEquals(AppUrls.liveCoinPostUrl, click(root, R.id.lp_livecoininfo));
        assertEquals(".LiveMoneyPayForPass", click(root, R.id.lp_noadspass));
        assertEquals(".SearchActivity", click(root, R.id.lp_search));
        assertEquals(".AnalyticsActivity", click(root, R.id.lp_analytics));
        assertEquals(".MainActivity", click(root, R.id.lp_golive));
        // Without adsDisabled the holiday button first shows a rewarded ad and MainActivity opens
        // only when its close callback runs; with adsDisabled it opens MainActivity at once.
        assertEquals(".OASIS_Ads_REWARDED", click(root, R.id.lp_holiday));
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", opened());
        LiveStreams.adsDisabled = true;
        assertEquals(".MainActivity", click(root, R.id.lp_holiday));

        // The hashtag and emotion pickers share one ListView; the waits are needed because the
        // picks reach the backend account asynchronously.
        ListView sheet = w.hashtagsList;
        root.findViewById(R.id.lp_hashtag).performClick();
        sheet.performItemClick(sheet.getAdapter().getView(2, null, sheet), 2, 2);
        waitFor(() -> user.hashtag.equals("#travel"));
        root.findViewById(R.id.lp_emotions).performClick();
        sheet.performItemClick(sheet.getAdapter().getView(1, null, sheet), 1, 1);
        waitFor(() -> user.emotion.equals("😢 Sad"));

        // Switching to LiveDo and back rebuilds the Watch screen, which must still show both
        // picks.
        home.bottomNav.setSelectedItemId(R.id.nav_livedo);
        home.bottomNav.setSelectedItemId(R.id.nav_watch);
        assertEquals("#travel 😢 Sad", texts(watch(home).getView(), R.id.lp_hashtag, R.id.lp_emotions));
    }

    View search(SearchActivity s, String txt) {
        s.searchText.setText(txt);
        s.results.clear();
        s.findViewById(R.id.search_button).performClick();
        waitFor(() -> !s.results.isEmpty());
        layout();
        return ((ListView) s.findViewById(R.id.search_list)).getChildAt(0);
    }

    @Test
    public void searchOpensAccountsNotNothingFound() {
        // Bob's fire count is the sum over his moments, here 12 from this one moment.
        backend.addMoment(bob, "hi", "", "", "").fires = 12;
        var s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View row = search(s, "bob");
        assertEquals("bob 12", texts(row, R.id.search_username, R.id.search_fire));
        row.performClick();
        assertEquals(".LiveAccount", opened());
        assertEquals(bob.uid, LiveAccount.profileUid);

        // An unknown name still yields one row, with the nothing_found text and the icon hidden,
        // and tapping it starts nothing.
        row = search(s, "zed");
        assertEquals(s.getString(R.string.nothing_found), texts(row, R.id.search_username));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView19).getVisibility());
        row.performClick();
        assertNull(next());
    }

    LiveAccount open(Intent intent) {
        var a = Robolectric.buildActivity(LiveAccount.class, intent).setup().get();
        waitFor(() -> a.followersView != null);
        layout();
        return a;
    }

    @Test
    public void linkLogsInShowsProfileFollowsShares() throws Exception {
        storeUser(user, "secret");
        bob.hashtag = "#music";
        bob.emotion = "Cool";
        // 999 followers and a moment with 2,500,000 fires and 1,500 views show as 999, 2.5M and
        // 1.5k; one more follower shows as 1k.
        for (int i = 0; i < 999; i++) bob.followers.add("f" + i);
        var m = backend.addMoment(bob, "hello", "", "", editorPreview());
        m.fires = 2500000;
        m.views = 1500;
        // Opening bob's profile link signs in the stored user, so the session becomes the test
        // user's uid.
        var a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.userUrl + bob.uid)));
        assertEquals(user.uid, LiveStreams.sessionId);
        View v = a.getWindow().getDecorView();
        assertEquals("bob 999 2.5M #music Cool 1", texts(v, R.id.lac_username, R.id.lac_follows, R.id.lac_fire,
                R.id.lp_lac_hashtag, R.id.lp_lac_emotion, R.id.lac_lms));
        View moment = ((ListView) a.findViewById(R.id.ac_feed)).getChildAt(0);
        assertEquals("hello LiveMoment | 1.5k", texts(moment, R.id.livetitle, R.id.textView10));
        assertEquals(360, a.feedItems.get(0).preview.getHeight());
        waitFor(() -> backend.last("/livesys/LiveAccountSettings") != null && a.canFollow);

        // Following shows at once, before the backend has it; the waits then see bob's followers
        // change and the request end.
        a.followButton.performClick();
        assertEquals("1k Unfollow", texts(v, R.id.lac_follows, R.id.follow));
        waitFor(() -> bob.followers.contains(user.uid) && !a.requestInProgress);
        a.followButton.performClick();
        assertEquals("999 Follow", texts(v, R.id.lac_follows, R.id.follow));
        waitFor(() -> !bob.followers.contains(user.uid) && !a.requestInProgress);

        v.findViewById(R.id.share_profile).performClick();
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob " + a.getString(R.string.share_text4) + "\n" + AppUrls.userUrl + bob.uid, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void followListRefusedFollowSeventhTap() {
        // The test user already follows bob, so the profile opens with Unfollow.
        user.follows.add(bob.uid);
        LiveStreams.sessionId = user.uid;
        LiveAccount.profileUid = bob.uid;
        LiveAccount a = open(new Intent());
        waitFor(() -> a.followButton.getText().toString().equals("Unfollow"));
        // With bob gone from the backend the first tap fails: a try_later toast, and following is
        // blocked.
        backend.users.remove(bob.uid);
        a.followButton.performClick();
        waitFor(() -> a.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.canFollow || a.requestInProgress);
        backend.users.put(bob.uid, bob);
        for (int tap = 2; tap <= 6; tap++) {
            a.followButton.performClick();
            waitFor(() -> !a.requestInProgress);
        }
        // Reset so the toast checked next can only come from the seventh tap, which is refused.
        ShadowToast.reset();
        a.followButton.performClick();
        assertEquals(a.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
        layout();
        // Six requests carry bob's uid in all, so the refused tap sent none.
        assertEquals(6, count(backend, "uid", bob.uid));
    }

    @Test
    public void followLostOnTheWayIsUndone() {
        LiveStreams.sessionId = user.uid;
        LiveAccount.profileUid = bob.uid;
        LiveAccount a = open(new Intent());
        View v = a.getWindow().getDecorView();
        waitFor(() -> a.canFollow);
        // Points the app's calls at port 1 on this host, so the follow request cannot reach the
        // backend.
        System.setProperty("livemoney.server", "http://127.0.0.1:1");
        a.followButton.performClick();
        // The count and button change at once and go back to 0 and Follow when the request fails.
        assertEquals("1 Unfollow", texts(v, R.id.lac_follows, R.id.follow));
        waitFor(() -> !a.requestInProgress);
        assertEquals("0 Follow", texts(v, R.id.lac_follows, R.id.follow));
        assertTrue(a.canFollow && !LiveStreams.followedUids.contains(bob.uid));
        assertEquals(a.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownProfileTransferAndArticle() {
        // Your own profile offers TransferMain and the more-followers article for your uid.
        LiveStreams.sessionId = user.uid;
        LiveAccount.profileUid = user.uid;
        View v = open(new Intent()).getWindow().getDecorView();
        assertEquals(".TransferMain", click(v, R.id.lp_lac_get_money));
        assertEquals(AppUrls.viewsArticleUrl + user.uid, click(v, R.id.lp_lac_more_followers));
    }
}
