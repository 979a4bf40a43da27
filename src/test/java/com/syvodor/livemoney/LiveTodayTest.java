/*
 * Robolectric tests cover watching another user's live on LiveToday: joining and leaving as a
 * viewer, showing uploaded frames and playing sound, comments and paid comment types, rating
 * challenges, sharing, following and opening a shared link. In each setup, bob is the streamer and
 * ann the viewer with no coins. watch() starts the screen and cancels its bitmap and view-count
 * timers so the test runs those tasks itself. The @After method cancels all four timers so none
 * keeps working into the next test. Server state is read back through live().
 */
package com.syvodor.livemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class LiveTodayTest extends AppTest {
    /**
     * Endpoints whose last request or canned reply the tests look at.
     */
    static final String COMMENTS = "/livesys/CommentLiveManager";
    static final String VIEWS = "/livesys/ViewLiveManager";
    Backend.User bob;
    LiveToday today;
    ActivityController<LiveToday> controller;

    @Before
    public void streamer() {
        bob = backend.addUser("bob", "bob@example.com", "pw");
        // The live being watched is bob's, and his name is the one the follow prompt shows.
        LiveToday.sessionId = bob.uid;
        LiveToday.wantFollowName = "bob";
        LiveStreams.username = "ann";
        LiveStreams.coinBalance = 0;
    }

    @After
    public void stopTimers() {
        // today is null when a test failed before creating the screen.
        if (today != null) {
            for (java.util.Timer t : Arrays.asList(today.frameTimer, today.bitmapTimer, today.viewCountTimer, today.loaderTimer)) {
                if (t != null) t.cancel();
            }
        }
    }

    /** Ann watches bob's live; the render and view-count timers are left to the test to run. */
    void watch(Intent intent) {
        LiveStreams.sessionId = user.uid;
        controller = Robolectric.buildActivity(LiveToday.class, intent).setup();
        today = controller.get();
        // With these two timers cancelled, frames advance only through render and view counts only
        // through direct calls to the task.
        today.bitmapTimer.cancel();
        today.viewCountTimer.cancel();
    }

    Backend.Live live() {
        return backend.live(bob.uid);
    }

    void render(int ticks) {
        // Each run is one render tick executed synchronously on the test thread.
        for (int i = 0; i < ticks; i++) today.new BitmapRenderTask().run();
    }

    void idle(int ms) {
        // Runs main-thread work that is due within the given time, such as UI updates posted by
        // the tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void joiningCountsTheViewerAndLeavingRemovesHim() {
        watch(null);
        TextView views = today.findViewById(R.id.views);
        // The viewer count shows 1 once ann's join has reached the server.
        waitFor(() -> views.getText().toString().equals("1"));
        assertTrue(live().viewers.contains(user.uid));

        // 1499 more viewers give 1500, shown as "1.5k".
        for (int i = 0; i < 1499; i++) live().viewers.add("v" + i);
        today.viewCountTask.run();
        waitFor(() -> views.getText().toString().equals("1.5k"));

        // An empty viewer list makes the screen show the follow prompt for bob and turn off
        // sharing.
        live().viewers.clear();
        today.new ViewCountTask().run();
        View follow = today.findViewById(R.id.want_follow);
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals("bob", ((TextView) today.findViewById(R.id.username_you_want_follow)).getText().toString());
        assertFalse(today.shareEnabled);

        live().viewers.add(user.uid);
        controller.pause();
        // Pausing the screen sends remove_user, which takes ann off the list again.
        waitFor(() -> live().viewers.isEmpty());
        assertEquals("remove_user", backend.last(VIEWS).get("type"));
    }

    @Test
    public void aStoredUserSignsInOrIsSentToRegister() {
        storeUser(user, "secret");
        today = Robolectric.buildActivity(LiveToday.class).setup().get();
        waitFor(() -> LiveStreams.sessionId.equals(user.uid));
        assertNull(shadowOf(today).getNextStartedActivity());
        // The first screen's timers are cancelled before today is replaced by the second screen.
        stopTimers();

        LiveStreams.sessionId = "";
        storeUser(user, "wrong");
        today = Robolectric.buildActivity(LiveToday.class).setup().get();
        // peek does not consume the intent, so the get below can still read it.
        waitFor(() -> shadowOf(today).peekNextStartedActivity() != null);
        assertEquals(RegistLogin.class.getName(), shadowOf(today).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadedFramesAreShownAtTheirRateAndTheSoundIsPlayed() throws Exception {
        watch(null);
        // The test sets memoryTier to 1 before frames arrive.
        today.memoryTier = 1;
        String frame = jpeg(64, 48);
        byte[] sound = {0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 8, 9};
        // As the broadcaster sends them: runs of "A" written as ~N~
        String audio = Base64.encodeToString(sound, Base64.NO_WRAP).replace("AAAAAAAAAAAA", "~12~");
        assertTrue(audio.contains("~12~"));
        // Three frames, each followed by the ~IMGSUB~ separator, arrive in one upload with the
        // sound.
        backend.upload(bob.uid, (frame + "~IMGSUB~").repeat(3), audio);
        waitFor(() -> today.frameDelay == 100f); // 3 frames a second: one every 100 ticks of 5 ms
        assertEquals(3, today.bitmapQueue.size());
        for (Bitmap b : today.bitmapQueue) assertEquals(64, b.getWidth());

        // Registers a duration for the screen's audio source so its player can be prepared when
        // the chunk arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(today.audioSource), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first tick takes one frame off the queue at once.
        render(1);
        assertEquals(2, today.bitmapQueue.size());
        // After ticks 2 to 100 no further frame has been taken, so the queue holds 2 until the
        // next interval.
        render(99);
        assertEquals(2, today.bitmapQueue.size());
        render(100);
        assertEquals(1, today.bitmapQueue.size());
        // the sound chunk goes to the player every 200 ticks
        assertArrayEquals(sound, today.audioBytes);
        assertTrue(today.audioPlayer.isPlaying());
        byte[] read = new byte[sound.length];
        // Reading the data source back gives the decoded chunk, with the ~12~ run expanded to zero
        // bytes.
        today.audioSource.readAt(0, read, 0, 64);
        assertArrayEquals(sound, read);

        // the queue runs dry: the loader shows until enough frames are in
        render(300);
        assertTrue(today.loaderActive);
        assertEquals(View.VISIBLE, today.progressBar.getVisibility());
        // One upload of 3 frames fills the queue, but the loader hides only after the second
        // upload has arrived.
        backend.upload(bob.uid, (frame + "~IMGSUB~").repeat(3), audio);
        waitFor(() -> today.bitmapQueue.size() == 3);
        backend.upload(bob.uid, (frame + "~IMGSUB~").repeat(3), audio);
        waitFor(() -> today.progressBar.getVisibility() == View.INVISIBLE);
        assertFalse(today.loaderActive);
    }

    @Test
    public void aPausedLiveGoesOnWhenResumed() {
        watch(null);
        waitFor(() -> live().viewers.contains(user.uid));
        today.viewCountTask.run();
        controller.pause();
        waitFor(() -> live().viewers.isEmpty());
        controller.resume();
        waitFor(() -> live().viewers.contains(user.uid));
        backend.upload(bob.uid, jpeg(64, 48) + "~IMGSUB~", "AAAA");
        // The screen takes the sound time of the new upload, showing that the resumed live is
        // polled again.
        waitFor(() -> today.audioTime.equals(live().time));
    }

    @Test
    public void aClosedLiveAsksForNoMoreViewCounts() throws Exception {
        LiveStreams.sessionId = user.uid;
        // The screen goes through its whole lifecycle to destroy before any view count is due.
        today = Robolectric.buildActivity(LiveToday.class).setup().pause().stop().destroy().get();
        Thread.sleep(2000);
        // requests is copied to an array so the loop reads a snapshot while server threads may
        // still add to it.
        for (Backend.Request r : backend.requests.toArray(new Backend.Request[0])) assertNotEquals("get_views", r.get("type"));
    }

    @Test
    public void unreadableViewCountsAndPricesAreSkipped() throws Exception {
        watch(null);
        waitFor(() -> live().viewers.contains(user.uid));
        // A reply with no separators, and one containing a non-number, must both be skipped; the
        // runnable runs on the test thread, so an exception would fail the test here.
        backend.replies.put(COMMENTS, "5");
        today.fetchPricesRunnable.run();
        backend.replies.put(COMMENTS, "1;x;2");
        today.fetchPricesRunnable.run();

        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The view-count reply is handled on another thread, so a crash there is caught through
        // the default handler, which is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        backend.replies.put(VIEWS, "");
        today.viewCountTask.run();
        waitFor(() -> "get_views".equals(backend.last(VIEWS).get("type")));
        // Gives the empty reply time to be handled before checking that nothing crashed.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
    }

    @Test
    public void eachPlayerKeepsTheSoundChunkItWasGiven() throws Exception {
        watch(null);
        today.byteQueue.offer(Base64.encodeToString(new byte[]{1, 1}, 0));
        today.byteQueue.offer(Base64.encodeToString(new byte[]{2, 2}, 0));
        // 400 ticks cover two of the 200-tick sound intervals, one chunk each.
        render(400);
        byte[] read = new byte[2];
        // The first chunk stays in the first player's source and the second goes to the alternate
        // one, so neither overwrites the other.
        today.audioSource.readAt(0, read, 0, 2);
        assertArrayEquals(new byte[]{1, 1}, read);
        today.audioSourceAlt.readAt(0, read, 0, 2);
        assertArrayEquals(new byte[]{2, 2}, read);
    }

    @Test
    public void framesWithoutTheirJpegHeaderGetItBack() throws Exception {
        watch(null);
        // The frame's Base64 is sent with its first HEADER_LENGTH characters removed; a decoded
        // width of 640 shows the screen restores the header.
        String bare = Base64.encodeToString(headedJpeg("LiveToday$FrameTask.class"), Base64.NO_WRAP)
                .substring(HEADER_LENGTH) + "~IMGSUB~";
        backend.upload(bob.uid, bare + bare, "AAAA");
        waitFor(() -> today.bitmapQueue.size() == 2);
        for (Bitmap b : today.bitmapQueue) assertEquals(640, b.getWidth());
        today.bitmapQueue.clear();
        // A complete frame must still decode as it is, at its own height of 48.
        String small = jpeg(64, 48) + "~IMGSUB~";
        backend.upload(bob.uid, small + small, "AAAA");
        waitFor(() -> today.bitmapQueue.size() == 2);
        for (Bitmap b : today.bitmapQueue) assertEquals(48, b.getHeight());
    }

    void fetch() {
        today.new CommentsFetchTask().fetchComments();
    }

    Backend.Comment comment(String type, String name, String text) {
        Backend.Comment c = new Backend.Comment(type, name, text);
        live().comments.add(c);
        return c;
    }

    @Test
    public void commentsCardsAndChallengesAppear() {
        watch(null);
        comment("standart", "carl", "hi; all");
        comment("livecard", "dora", "look");
        fetch();
        // Fetching twice checks that comments already shown are not added a second time.
        fetch();
        // A semicolon inside the text stays intact, and a LiveCard is listed with its type after
        // the name.
        assertEquals(Arrays.asList("carl: hi; all", "dora (livecard): look"), today.commentItems);
        assertEquals("look", today.livecardMsgText.getText().toString());
        // The card text is set at once, and the card becomes visible only after main-thread work
        // runs.
        assertFalse(today.cardShowReady);
        idle(500);
        assertEquals(View.VISIBLE, today.liveCardLayout.getVisibility());
        // the frame timer takes the card away after 3 s
        waitFor(() -> today.cardShowReady);
        idle(500);
        assertEquals(View.GONE, today.liveCardLayout.getVisibility());

        // The challenge's time is set before the fetch, and the countdown text below starts from
        // it.
        comment("livechallenge", "carl", "sing").time = "20:15";
        fetch();
        assertEquals("sing", today.livechMsgText.getText().toString());
        assertFalse(today.livechShowReady);
        idle(500);
        assertEquals(View.VISIBLE, today.livechLayout.getVisibility());
        waitFor(() -> today.livechTimeText.getText().toString().startsWith("09:5"));

        comment("sys_lch", "LiveBot", "Enotdone");
        fetch();
        // The sys_lch comment from LiveBot appears as the not-done message, and the challenge
        // overlay closes.
        assertEquals("LiveBot: the LiveChallenge was not done.", today.commentItems.get(3));
        assertTrue(today.livechShowReady);
        idle(500);
        assertEquals(View.GONE, today.livechLayout.getVisibility());
    }

    @Test
    public void aCommentIsSentAsTheChosenTypeAndPaid() {
        user.balance = 50;
        LiveStreams.coinBalance = 50;
        bob.priceLivecard = 5;
        watch(null);
        TextView text = today.findViewById(R.id.comment);
        // Pressing send opens the price panel instead of sending straight away.
        text.setText("wave");
        today.findViewById(R.id.send).performClick();
        assertEquals(View.VISIBLE, today.howSendLayout.getVisibility());
        // Item 1 of the price list is the LiveCard at bob's price of 5.
        waitFor(() -> today.priceItems.get(1).equals("LiveCard  |  5 LC"));
        ((ListView) today.findViewById(R.id.price_list)).performItemClick(null, 1, 1);
        // Choosing a price sends the comment, clears the text field and hides the panel.
        assertEquals("", text.getText().toString());
        assertEquals(View.INVISIBLE, today.howSendLayout.getVisibility());
        waitFor(() -> live().comments.size() == 1);
        assertEquals("{\"type\":\"livecard\",\"username\":\"ann\",\"comment\":\"wave\"}", live().comments.get(0).json());
        // The price moves from the viewer to the streamer: 50 - 5 = 45 for ann, and bob receives
        // 5.
        assertEquals(45, user.balance, 0);
        assertEquals(5, bob.balance, 0);
    }

    @Test
    public void aCommentIsRefusedWhileTheOverlayShowsOrForTooFewCoins() {
        LiveStreams.coinBalance = 4;
        bob.priceLivecard = 5;
        watch(null);
        ListView prices = today.findViewById(R.id.price_list);
        TextView text = today.findViewById(R.id.comment);
        waitFor(() -> today.priceCardView == 5);
        text.setText("x");
        // 4 coins are fewer than the price of 5, so the comment is refused with a toast.
        prices.performItemClick(null, 1, 1);
        assertEquals("Not enough LiveCoin for this comment", ShadowToast.getTextOfLatestToast());

        LiveStreams.coinBalance = 100;
        comment("livecard", "carl", "mine");
        comment("livechallenge", "dora", "jump");
        fetch();
        // While a card and a challenge are showing, a new comment of the same type is refused, and
        // the typed text stays.
        prices.performItemClick(null, 1, 1);
        assertEquals("Please wait until the current LiveCard is over", ShadowToast.getTextOfLatestToast());
        prices.performItemClick(null, 2, 2);
        assertEquals("Please wait until the current LiveChallenge is over", ShadowToast.getTextOfLatestToast());
        assertEquals("x", text.getText().toString());

        // With comments hidden, send no longer opens the panel and the server still holds only the
        // two comments.
        today.liveImage.performClick(); // comments hidden: no sending
        today.findViewById(R.id.send).performClick();
        assertEquals(View.INVISIBLE, today.howSendLayout.getVisibility());
        assertEquals(2, live().comments.size());
    }

    @Test
    public void aChallengeIsRatedDoneByTheButtonOrNotDoneWhenTimeRunsOut() {
        watch(null);
        comment("livechallenge", "carl", "sing");
        fetch();
        idle(500);
        // A good rating hides the button and sends rate 1, which adds a second comment on the
        // server.
        today.rateGoodButton.performClick();
        assertEquals(View.GONE, today.rateGoodButton.getVisibility());
        waitFor(() -> live().comments.size() == 2);
        assertEquals("1", backend.last(COMMENTS).get("rate"));
        fetch();
        assertEquals("LiveBot: the LiveChallenge was done!", today.commentItems.get(1));
        idle(500);
        assertEquals(View.GONE, today.livechLayout.getVisibility());

        // An accepted challenge counts down; its countdown time is set short so it runs out within
        // the next idle.
        comment("livechallenge", "carl", "dance").accepted = true;
        fetch();
        today.viewCountTask.run();
        today.countdownSeconds = 0.1f;
        idle(500);
        waitFor(() -> live().comments.size() == 4);
        // A challenge that runs out is rated 0.
        assertEquals("0", backend.last(COMMENTS).get("rate"));
        waitFor(() -> today.livechShowReady);
        fetch();
        assertEquals("LiveBot: the LiveChallenge was not done.", today.commentItems.get(3));
    }

    @Test
    public void thePictureTogglesCommentsShareSendsTheLinkAndFollowOpensTheAccount() {
        watch(null);
        today.liveImage.performClick();
        // Each tap on the picture toggles the comment area, and the idle lets its change finish.
        idle(300);
        assertEquals(View.INVISIBLE, today.commentsWatchLayout.getVisibility());
        today.liveImage.performClick();
        idle(300);
        assertEquals(View.VISIBLE, today.commentsWatchLayout.getVisibility());

        today.findViewById(R.id.share_watch).performClick();
        Intent chooser = shadowOf(today).getNextStartedActivity();
        // The chooser wraps the send intent, whose text holds the watch link for bob's session.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch my live stream on LiveMoney!\nhttps://appsite.example/w?s=" + bob.uid, send.getStringExtra(Intent.EXTRA_TEXT));
        // With sharing turned off, the share button starts nothing.
        today.shareEnabled = false;
        today.findViewById(R.id.share_watch).performClick();
        assertNull(shadowOf(today).getNextStartedActivity());

        today.findViewById(R.id.follow2).performClick();
        assertEquals(LiveAccount.class.getName(), shadowOf(today).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bob.uid, LiveAccount.profileUid);
        // Following opens bob's account and closes the live screen.
        assertTrue(today.isFinishing());
    }

    @Test
    public void theSharedLinkOpensTheLive() {
        LiveToday.sessionId = "";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example/w?s=" + bob.uid));
        // The manifest routes the shared link to LiveToday.
        assertEquals(LiveToday.class.getName(), context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        watch(link);
        // The screen takes the live's session from the link's s parameter.
        assertEquals(bob.uid, LiveToday.sessionId);
        waitFor(() -> live().viewers.contains(user.uid));
    }
}
