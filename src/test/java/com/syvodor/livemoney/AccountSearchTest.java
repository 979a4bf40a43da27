package com.syvodor.livemoney;

import static com.syvodor.livemoney.WatchFeedTest.layout;
import static com.syvodor.livemoney.WatchFeedTest.next;
import static com.syvodor.livemoney.WatchFeedTest.opened;
import static com.syvodor.livemoney.WatchFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import app.live.AppUrls;
import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountSearchTest extends AppTest {
    public Backend.User bob;

    @Before
    public void addBob() {
        bob = backend.addUser("bob", "bob@example.com", "pw");
        LiveStreams.pendingList.clear();
        while (next() != null) ;
    }

    public SearchActivity search(SearchActivity s, String txt) {
        s.searchText.setText(txt);
        s.results.clear();
        s.findViewById(R.id.search_button).performClick();
        waitFor(() -> !s.results.isEmpty());
        layout();
        return s;
    }

    @Test
    public void searchListsUsersWithFiresAndOpensTheirAccount() {
        backend.addMoment(bob, "hi", "", "", "").fires = 12;
        backend.addUser("bobby", "bobby@example.com", "pw");
        SearchActivity s = search(Robolectric.buildActivity(SearchActivity.class).setup().get(), "bob");
        assertEquals("bob", backend.last("/user/search").get("txt"));
        ListView list = s.findViewById(R.id.search_list);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("bob", text(row, R.id.search_username));
        assertEquals("12", text(row, R.id.search_fire));
        row.performClick();
        assertEquals(".LiveAccount", opened());
        assertEquals(bob.uid, LiveAccount.profileUid);
    }

    @Test
    public void nothingFoundIsOneRowThatOpensNothing() {
        SearchActivity s = search(Robolectric.buildActivity(SearchActivity.class).setup().get(), "zed");
        View row = ((ListView) s.findViewById(R.id.search_list)).getChildAt(0);
        assertEquals(s.getString(R.string.nothing_found), text(row, R.id.search_username));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView19).getVisibility());
        row.performClick();
        assertNull(next());
    }

    public LiveAccount open(Intent intent) {
        LiveAccount a = Robolectric.buildActivity(LiveAccount.class, intent).setup().get();
        waitFor(() -> a.followersView != null);
        return a;
    }

    /** A small JPEG in base64, as a moment's preview. */
    public static String jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "jpg", out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void linkToAnotherUserLogsInShowsTheProfileAndFollows() {
        storeUser(user, "secret");
        bob.hashtag = "#music";
        bob.emotion = "😎 Cool";
        for (int i = 0; i < 999; i++) bob.followers.add("f" + i);
        Backend.Moment m = backend.addMoment(bob, "hello", "", "", jpeg());
        m.fires = 2500000;
        m.views = 1500;
        LiveAccount a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.userUrl + bob.uid)));
        assertEquals(user.uid, LiveStreams.sessionId);
        assertEquals("bob", text(a.getWindow().getDecorView(), R.id.lac_username));
        assertEquals("999", a.followersView.getText().toString());
        assertEquals("2.5M", ((android.widget.TextView) a.findViewById(R.id.lac_fire)).getText().toString());
        assertEquals("#music", ((android.widget.TextView) a.findViewById(R.id.lp_lac_hashtag)).getText().toString());
        assertEquals("😎 Cool", ((android.widget.TextView) a.findViewById(R.id.lp_lac_emotion)).getText().toString());
        assertEquals("1", ((android.widget.TextView) a.findViewById(R.id.lac_lms)).getText().toString());
        layout();
        View moment = ((ListView) a.findViewById(R.id.ac_feed)).getChildAt(0);
        assertEquals("hello", text(moment, R.id.livetitle));
        assertEquals("LiveMoment | 1.5k", text(moment, R.id.textView10));
        waitFor(() -> backend.last("/livesys/LiveAccountSettings") != null && a.canFollow);

        a.followButton.performClick();
        assertEquals("Unfollow", a.followButton.getText().toString());
        assertEquals("1k", a.followersView.getText().toString());
        waitFor(() -> bob.followers.contains(user.uid) && !a.requestInProgress);
        a.followButton.performClick();
        assertEquals("Follow", a.followButton.getText().toString());
        assertEquals("999", a.followersView.getText().toString());
        waitFor(() -> !bob.followers.contains(user.uid) && !a.requestInProgress);
        assertEquals("unfollow", backend.last("/user/follow").get("type"));

        a.findViewById(R.id.share_profile).performClick();
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob " + a.getString(R.string.share_text4) + "\n" + AppUrls.userUrl + bob.uid,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void followListSetsTheButtonARefusedFollowIsUndoneAndTheSeventhTapRefused() {
        user.follows.add(bob.uid);
        LiveStreams.sessionId = user.uid;
        LiveAccount.profileUid = bob.uid;
        LiveAccount a = open(new Intent());
        waitFor(() -> a.followButton.getText().toString().equals("Unfollow"));
        backend.users.remove(bob.uid);
        a.followButton.performClick();
        waitFor(() -> a.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("unfollow", backend.last("/user/follow").get("type"));
        assertTrue(!a.canFollow && !a.requestInProgress);
        backend.users.put(bob.uid, bob);
        for (int tap = 2; tap <= 6; tap++) {
            a.followButton.performClick();
            waitFor(() -> !a.requestInProgress);
        }
        ShadowToast.reset();
        a.followButton.performClick();
        assertEquals(a.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
        layout();
        assertEquals(6, backend.requests.stream().filter(r -> r.path.equals("/user/follow")).count());
    }

    @Test
    public void wrongStoredPasswordOpensTheLogIn() {
        storeUser(user, "wrong");
        LiveAccount.profileUid = bob.uid;
        Robolectric.buildActivity(LiveAccount.class).setup();
        waitFor(() -> backend.last("/user/login") != null);
        layout();
        waitFor(() -> {
            Intent i = next();
            return i != null && i.getComponent().getShortClassName().equals(".RegistLogin");
        });
    }

    @Test
    public void ownProfileOpensTransferAndTheFollowersArticle() {
        LiveStreams.sessionId = user.uid;
        LiveAccount.profileUid = user.uid;
        LiveAccount a = open(new Intent());
        assertEquals(View.GONE, a.followButton.getVisibility());
        a.findViewById(R.id.lp_lac_get_money).performClick();
        assertEquals(".TransferMain", opened());
        a.findViewById(R.id.lp_lac_more_followers).performClick();
        assertEquals(AppUrls.viewsArticleUrl + user.uid, opened());
    }
}
