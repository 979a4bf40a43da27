package com.syvodor.livemoney;

import static com.syvodor.livemoney.WatchFeedTest.click;
import static com.syvodor.livemoney.WatchFeedTest.layout;
import static com.syvodor.livemoney.WatchFeedTest.next;
import static com.syvodor.livemoney.WatchFeedTest.opened;
import static com.syvodor.livemoney.WatchFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class AccountSearchTest extends AppTest {
    public Backend.User bob;

    @Before
    public void addBob() {
        bob = backend.addUser("bob", "bob@example.com", "pw");
        LiveStreams.pendingList.clear();
        while (next() != null) ;
    }

    public View search(SearchActivity s, String txt) {
        s.searchText.setText(txt);
        s.results.clear();
        s.findViewById(R.id.search_button).performClick();
        waitFor(() -> !s.results.isEmpty());
        layout();
        return ((ListView) s.findViewById(R.id.search_list)).getChildAt(0);
    }

    @Test
    public void searchListsUsersWithFiresAndOpensTheirAccountNotTheNothingFoundRow() {
        backend.addMoment(bob, "hi", "", "", "").fires = 12;
        backend.addUser("bobby", "bobby@example.com", "pw");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View row = search(s, "bob");
        assertEquals(2, s.results.size());
        assertEquals("bob 12", text(row, R.id.search_username) + " " + text(row, R.id.search_fire));
        row.performClick();
        assertEquals(".LiveAccount", opened());
        assertEquals(bob.uid, LiveAccount.profileUid);

        row = search(s, "zed");
        assertEquals(s.getString(R.string.nothing_found), text(row, R.id.search_username));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView19).getVisibility());
        row.performClick();
        assertNull(next());
    }

    public LiveAccount open(Intent intent) {
        LiveAccount a = Robolectric.buildActivity(LiveAccount.class, intent).setup().get();
        waitFor(() -> a.followersView != null);
        layout();
        return a;
    }

    public static String jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void linkToAnotherUserLogsInShowsTheProfileFollowsAndShares() throws Exception {
        storeUser(user, "secret");
        bob.hashtag = "#music";
        bob.emotion = "Cool";
        for (int i = 0; i < 999; i++) bob.followers.add("f" + i);
        Backend.Moment m = backend.addMoment(bob, "hello", "", "", jpeg());
        m.fires = 2500000;
        m.views = 1500;
        LiveAccount a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.userUrl + bob.uid)));
        assertEquals(user.uid, LiveStreams.sessionId);
        View v = a.getWindow().getDecorView();
        assertEquals("bob 999 2.5M #music Cool 1", text(v, R.id.lac_username) + " " + text(v, R.id.lac_follows) + " "
                + text(v, R.id.lac_fire) + " " + text(v, R.id.lp_lac_hashtag) + " " + text(v, R.id.lp_lac_emotion) + " " + text(v, R.id.lac_lms));
        View moment = ((ListView) a.findViewById(R.id.ac_feed)).getChildAt(0);
        assertEquals("hello LiveMoment | 1.5k", text(moment, R.id.livetitle) + " " + text(moment, R.id.textView10));
        waitFor(() -> backend.last("/livesys/LiveAccountSettings") != null && a.canFollow);

        a.followButton.performClick();
        assertEquals("Unfollow 1k", a.followButton.getText() + " " + a.followersView.getText());
        waitFor(() -> bob.followers.contains(user.uid) && !a.requestInProgress);
        a.followButton.performClick();
        assertEquals("Follow 999", a.followButton.getText() + " " + a.followersView.getText());
        waitFor(() -> !bob.followers.contains(user.uid) && !a.requestInProgress);

        v.findViewById(R.id.share_profile).performClick();
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob " + a.getString(R.string.share_text4) + "\n" + AppUrls.userUrl + bob.uid, share.getStringExtra(Intent.EXTRA_TEXT));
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
        assertFalse(a.canFollow || a.requestInProgress);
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
        Robolectric.buildActivity(LiveAccount.class).setup();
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
        View v = a.getWindow().getDecorView();
        assertEquals(View.GONE, a.followButton.getVisibility());
        assertEquals(".TransferMain", click(v, R.id.lp_lac_get_money));
        assertEquals(AppUrls.viewsArticleUrl + user.uid, click(v, R.id.lp_lac_more_followers));
    }
}
