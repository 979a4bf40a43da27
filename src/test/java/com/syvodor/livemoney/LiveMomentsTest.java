/*
 * Robolectric tests cover live moments: file and server playback, the swipe feed, the trimming
 * editor, the analytics screen, and how view and fire results reach the in-process backend from
 * AppTest. makeMoment builds six JPEG frames, three parts of two, each with its own width, so the
 * width of the bitmap on screen tells which frame is showing. It packs them with the StreamCache
 * helpers into the images and audio texts, which tests write to files or upload. Static fields of
 * FrameStreamer, LiveChallenge and LiveStreams are reset first because every screen reads them.
 * waitDrawn steps the main looper so animations move on.
 */
package com.syvodor.livemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.live.*;
import app.live.MomentAdapter.MomentViewHolder;
import backend.Backend;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

public class LiveMomentsTest extends AppTest {
    // 3 parts of 2 frames; frame k is 160 + 8k pixels wide
    static final int PARTS = 3, LPF = 2;
    /**
     * images is the LPF header line followed by the zero-compressed hex of each frame, one per
     * line; audio holds one Base64 sound chunk per part, compressed the same way the app expects
     * to read it.
     */
    String images, audio;
    /**
     * Expected values that the decoded sounds and frames are compared against, in order.
     */
    List<String> chunks = new ArrayList<>();
    List<byte[]> jpegs = new ArrayList<>();

    @Before
    public void makeMoment() throws Exception {
        // Static state survives between tests in the same JVM, so players, pages and the ad switch
        // are reset before every moment is built.
        FrameStreamer.active = false;
        LiveChallenge.challenges.clear();
        LiveChallenge.pagerAdapter = null;
        LiveStreams.adsDisabled = true;
        // the cards' fire animations never end: frames are drawn only as the clock is moved on
        ShadowChoreographer.setPaused(true);
        // Gives every media source a 1000 ms duration with no preparation delay, so any sound
        // chunk a player is handed can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String video = "";
        // A fixed seed makes the pixels, and so the JPEG bytes compared later, identical on every
        // run.
        Random noise = new Random(7);
        for (int k = 0; k < PARTS * LPF; k++) {
            Bitmap b = Bitmap.createBitmap(width(k), 120, Bitmap.Config.ARGB_8888);
            // One coloured pixel every fourth column at a random row, so the frames differ in
            // content as well as in width.
            for (int x = 0; x < width(k); x += 4) b.setPixel(x, noise.nextInt(120), Color.rgb(noise.nextInt(256), 90, 0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            jpegs.add(out.toByteArray());
            video += StreamCache.toHex(out.toByteArray()) + "\n";
        }
        // For example, with LPF = 2 the text starts "2\n" and then holds six hex lines, frames 0
        // to 5.
        images = LPF + "\n" + StreamCache.compressZeros(video);
        String sound = "";
        for (int p = 0; p < PARTS; p++) {
            // Chunk p is 40 + p zero bytes, so the three chunks differ in length and their Base64
            // text consists mostly of long runs the compression shortens.
            chunks.add(Base64.encodeToString(new byte[40 + p], Base64.NO_WRAP));
            sound += chunks.get(p) + "\n";
        }
        audio = StreamCache.compressFives(sound);
        // Checks that both texts really contain compressed runs, so the readers under test must
        // expand them rather than pass plain text through.
        assertTrue(images.contains("~") && audio.contains("~50~"));
    }

    /**
     * Returns -1 when nothing is shown; otherwise the width identifies the frame, e.g. 176 is
     * frame 2.
     */
    static int shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
    }

    static int width(int frame) {
        return 160 + 8 * frame;
    }

    static void write(File file, String text) throws IOException {
        // ISO-8859-1 writes each character of the hex and Base64 text as a single byte.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    // The next screen the activity opens, waited for
    static void opens(Activity a, Class<?> screen) {
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local, so the intent is kept in a one-slot array;
        // getNextStartedActivity consumes the intent it returns.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void playerShowsFramesAndSoundOfFilesAndServer() throws Exception {
        // Unpaused here so the player's frame callbacks run without the test stepping the clock.
        ShadowChoreographer.setPaused(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Files.createTempDirectory("lm").toFile();
        FrameStreamer p = new FrameStreamer(activity);
        p.primaryView = new ImageView(activity);
        p.secondaryView = new ImageView(activity);
        p.frameFile = new File(dir, "images0.lmf");
        p.soundFile = new File(dir, "audio0.lmf");
        write(p.frameFile, images);
        write(p.soundFile, audio);
        // Both file readers run on the test thread, so the lists are complete when the asserts
        // below read them.
        p.fileFrameReader.run();
        p.fileSoundReader.run();
        assertEquals(chunks, p.sounds);
        // rangeEnd starts at the number of parts read, so the whole moment plays.
        assertEquals(PARTS, p.rangeEnd);
        assertArrayEquals(jpegs.toArray(), p.frames.toArray());
        assertEquals(width(2), p.frameHistory.get(1).getWidth());

        p.start();
        // Frame 1 in the primary view with frame 0 still in the secondary view is the state two
        // frames into playback.
        waitFor(() -> shown(p.primaryView) == width(1) && shown(p.secondaryView) == width(0));
        p.pausePlayback();
        waitFor(() -> true);
        int now = shown(p.primaryView);
        // Waiting well past the frame interval checks that a paused player keeps the same frame.
        Thread.sleep(700);
        waitFor(() -> now == shown(p.primaryView));
        p.startPlayback();
        // After resuming, playback reaches the last frame (5) and then wraps back to frame 0.
        waitFor(() -> shown(p.primaryView) == width(5));
        waitFor(() -> shown(p.primaryView) == width(0));

        // served: line breaks come as spaces
        Backend.Moment m = backend.addMoment(user, "hi", images, audio, "");
        FrameStreamer q = new FrameStreamer(activity);
        q.soundUrl = AppUrls.audioMediaUrl + m.id;
        // Sound is read on its own thread while readVideo loads frames, and the wait ends only
        // when both counts are complete.
        new Thread(q.urlSoundReader).start();
        q.readVideo(AppUrls.mediaUrl + m.id);
        waitFor(() -> q.frames.size() == PARTS * LPF && q.sounds.size() == PARTS);
        assertEquals(chunks, q.sounds);
        assertArrayEquals(jpegs.toArray(), q.frames.toArray());

        // release marks the player stopped; reset then clears that flag and empties the frame list
        // for reuse.
        p.release();
        assertTrue(p.stopped);
        p.reset();
        assertFalse(p.stopped || p.frames.size() > 0);
    }

    static MomentViewHolder card(ViewPager2 pager, int position) {
        // ViewPager2 keeps its pages in an internal RecyclerView as child 0; the holder is null
        // until that page is laid out.
        return (MomentViewHolder) ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
    }

    static void waitDrawn(BooleanSupplier condition) {
        waitFor(() -> {
            // Each check first advances the paused main looper by 17 ms, about one 60 Hz frame, so
            // animations and posted work progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            return condition.getAsBoolean();
        });
    }

    static void touch(View v, long at, int action) {
        // Down time and event time are the same, and the touch lands at (40, 40) inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 40, 40, 0));
    }

    @Test
    public void liveMomentsPauseWhileHeldTakeFireAndSendViewsAndFires() {
        LiveStreams.sessionId = user.uid;
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        Backend.Moment m = backend.addMoment(bob, "sunset", images, audio, "");
        // Starting counts of 7 views and 41 fires make the increments checked at the end visible.
        m.views = 7;
        m.fires = 41;
        ActivityController<LiveChallenge> controller = Robolectric.buildActivity(LiveChallenge.class).setup();
        // Waits until the pager exists, its first page is bound and a frame bitmap is on the card.
        waitDrawn(() -> LiveChallenge.pager != null && card(LiveChallenge.pager, 0) != null
                && shown(card(LiveChallenge.pager, 0).viewImage) > 0);
        MomentViewHolder h = card(LiveChallenge.pager, 0);
        assertEquals("bob sunset 7", h.username.getText() + " " + h.info.getText() + " " + h.viewCount.getText());
        FrameStreamer player = LiveChallenge.pagerAdapter.playerHolder.frontFlip;

        long t = SystemClock.uptimeMillis();
        // Holding a finger on the picture pauses the front player, and lifting it 50 ms later
        // resumes it.
        touch(h.viewImage, t, MotionEvent.ACTION_DOWN);
        assertTrue(player.paused);
        touch(h.viewImage, t + 50, MotionEvent.ACTION_UP);
        assertFalse(player.paused);
        // A double tap adds one fire: 41 becomes 42.
        doubleTap(h.viewImage);
        assertEquals("42", h.fireCount.getText().toString());

        h.username.performClick();
        opens(controller.get(), LiveAccount.class);
        assertEquals(bob.uid, LiveAccount.profileUid);
        h.shareButton.performClick();
        // Sharing goes through a chooser, so the real send intent is the one nested in
        // EXTRA_INTENT.
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppUrls.mediaShareUrl + m.id, share.getStringExtra(Intent.EXTRA_TEXT));

        // With a single moment, page 1 is the end card, whose button leads back to MainActivity.
        LiveChallenge.pager.setCurrentItem(1, false);
        waitDrawn(() -> card(LiveChallenge.pager, 1) != null);
        assertEquals(View.VISIBLE, card(LiveChallenge.pager, 1).endLayout.getVisibility());
        card(LiveChallenge.pager, 1).endButton.performClick();
        opens(controller.get(), MainActivity.class);

        // Stopping the screen sends the results; the wait ends when the fire request has arrived
        // and the sending flag has dropped.
        controller.pause().stop();
        waitFor(() -> backend.last("/lm/SetFireLiveMoment") != null && !LiveChallenge.resultsSending);
        // Views rise from 7 to 8 for the one watched moment, and fires keep the 42 from the double
        // tap.
        assertEquals("8 42", m.views + " " + m.fires);
    }

    static void tap(View v, long at) {
        touch(v, at, MotionEvent.ACTION_DOWN);
        // Down and up 50 ms apart make one short tap.
        touch(v, at + 50, MotionEvent.ACTION_UP);
    }

    static void doubleTap(View v) {
        tap(v, SystemClock.uptimeMillis());
        // The second tap starts 150 ms after the first, close enough for the two to count as a
        // double tap.
        tap(v, SystemClock.uptimeMillis() + 150);
    }

    @Test
    public void feedMomentLogsInFirstPlaysAndSendsViewAndFire() {
        storeUser(user, "secret");
        // A second moment by the same user lets the test check that only the one opened from the
        // feed is counted.
        backend.addMoment(user, "other", images, audio, "");
        Backend.Moment m = backend.addMoment(user, "dawn", images, audio, "");
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // The feed item refers to m, the later of the two moments.
        ArrayList<LiveItem> items = new ArrayList<>(Arrays.asList(new LiveItem(null, m.id, "0", "ann", "dawn", "lm")));
        new LiveItemAdapter(feed, items).getView(0, null, null).performClick();
        opens(feed, PreviewLiveChallenge.class);

        ActivityController<PreviewLiveChallenge> controller = Robolectric.buildActivity(PreviewLiveChallenge.class).setup();
        PreviewLiveChallenge preview = controller.get();
        ViewPager2 pager = preview.findViewById(R.id.viewPager);
        // The preview screen signs in the stored user before it shows the moment, which the
        // session id check below confirms.
        waitDrawn(() -> preview.adapter != null && card(pager, 0) != null && shown(card(pager, 0).viewImage) > 0);
        assertEquals(user.uid, LiveStreams.sessionId);
        MomentViewHolder h = card(pager, 0);
        assertEquals("dawn", h.info.getText().toString());
        doubleTap(h.viewImage);
        assertEquals("1", h.fireCount.getText().toString());

        controller.pause().stop();
        waitFor(() -> backend.last("/lm/SetFireLiveMoment") != null && m.views == 1);
        assertEquals(user.uid, backend.last("/lm/SetFireLiveMoment").get("session"));
        assertEquals(1, m.fires);
        // The first moment was not opened and keeps 0 views.
        assertEquals(0, backend.moments.get(0).views);
    }

    @Test
    public void editorTrimsPublishesThenDeletesAfterTheQuestion() throws Exception {
        // Every file the editor reads or deletes lives in a fresh temp directory.
        LiveStreams.appDataDir = Files.createTempDirectory("lm").toFile();
        LiveStreams.sessionId = user.uid;
        LiveStreams.username = "ann";
        LiveStreams.sessionActive = true;
        // Two recorded moments, numbered 0 and 1, share the same content; the count of 2 under "c"
        // matches them.
        for (int n = 0; n < 2; n++) {
            write(new File(LiveStreams.appDataDir, "images" + n + ".lmf"), images);
            write(new File(LiveStreams.appDataDir, "audio" + n + ".lmf"), audio);
        }
        SharedPreferences lms = context().getSharedPreferences("LMS", 0);
        lms.edit().putInt("c", 2).commit();
        EditLiveMomentActivity editor = Robolectric.buildActivity(EditLiveMomentActivity.class).setup().get();
        ImageView view = editor.findViewById(R.id.preview_editor);
        // The editor first plays the whole moment; frame 1 showing means playback has started.
        waitDrawn(() -> shown(view) == width(1));

        // parts 1 to 2: the second part only
        RangeSeekBar<Integer> bar = editor.findViewById(R.id.seekBar2);
        bar.setSelectedMinValue(1);
        bar.setSelectedMaxValue(2);
        // The tap on the bar applies the selected range to the player.
        tap(bar, SystemClock.uptimeMillis());
        assertEquals("1 2", editor.player.rangeStart + " " + editor.player.rangeEnd);
        // Part 1 is frames 2 and 3: after frame 3, playback wraps to frame 2 instead of moving on
        // to frame 4.
        waitDrawn(() -> shown(view) == width(3));
        waitDrawn(() -> shown(view) != width(3));
        assertEquals(width(2), shown(view));

        ((EditText) editor.findViewById(R.id.LMEditor_txt)).setText("my moment");
        // the first upload does not reach the server; the second press publishes the same range
        System.setProperty("livemoney.server", "http://127.0.0.1:1");
        editor.findViewById(R.id.publish).performClick();
        waitFor(() -> editor.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("livemoney.server", backend.url());
        editor.findViewById(R.id.publish).performClick();
        // After publishing, the editor reopens itself for the next recorded moment.
        opens(editor, EditLiveMomentActivity.class);
        // Publishing lowers the stored count from 2 to 1.
        assertEquals(1, lms.getInt("c", 0));
        Backend.Moment m = backend.moments.get(0);
        assertEquals("my moment", m.caption);
        String[] lines = images.split("\n");
        assertEquals(LPF + "\n" + lines[3] + "\n" + lines[4] + "\n", m.images);
        assertEquals(audio.split("\n")[1] + "\n", m.audio);
        // The published moment is the last recorded one, number 1, whose image file is removed
        // afterwards.
        assertTrue(m.preview.length() > 0 && !new File(LiveStreams.appDataDir, "images1.lmf").exists());

        // the next one: deleted after the question
        EditLiveMomentActivity next = Robolectric.buildActivity(EditLiveMomentActivity.class).setup().get();
        next.findViewById(R.id.delete_lm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDrawn(() -> !new File(LiveStreams.appDataDir, "images0.lmf").exists());
        // Deleting the last recorded moment sets the count to 0, ends the session flag and returns
        // to LiveStreams.
        assertEquals(0, lms.getInt("c", -1));
        assertFalse(LiveStreams.sessionActive);
        opens(next, LiveStreams.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void analyticsShowsDaysWeekChartAndOpensTheEditor() {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        String today = date.format(day.getTime());
        // Six days back is the first of the seven chart days, with today the last.
        day.add(Calendar.DAY_OF_MONTH, -6);
        context().getSharedPreferences("LiveAnalytics", Context.MODE_PRIVATE).edit()
                .putInt("views_yesterday", 1500).putInt("views_today", 12).putInt("fire_yesterday", 3)
                .putInt("fire_today", 20000).putFloat(today, 4.5f).putFloat(date.format(day.getTime()), 1f).commit();
        LiveStreams.sessionActive = true;
        AnalyticsActivity a = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        // Counts of 1000 or more are shortened: 1500 shows as "1.5k" and 20000 as "20k", while 12
        // and 3 stay as they are.
        assertEquals("1.5k 12 3 20k", text(a, R.id.la_yv) + " " + text(a, R.id.la_tv) + " " + text(a, R.id.la_fire) + " " + text(a, R.id.la_fire_today));
        LineChart chart = a.findViewById(R.id.chart);
        LineDataSet week = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(7, week.getEntryCount());
        // Entry 0 is the day six days ago (1) and entry 6 is today (4.5).
        assertEquals(1f, week.getEntryForIndex(0).getY(), 0);
        assertEquals(4.5f, week.getEntryForIndex(6).getY(), 0);
        // The x-axis label at index 6 is today's weekday abbreviation in English.
        assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()), chart.getXAxis().getValueFormatter().getFormattedValue(6));
        a.findViewById(R.id.publish_lms).performClick();
        opens(a, EditLiveMomentActivity.class);
    }

    @Test
    public void emptyMomentListShowsOnlyTheEndCardAndSendsNothing() {
        ActivityController<LiveChallenge> controller = Robolectric.buildActivity(LiveChallenge.class).setup();
        waitDrawn(() -> LiveChallenge.pager != null && card(LiveChallenge.pager, 0) != null);
        // With no moments the adapter holds only the end card.
        assertEquals(1, LiveChallenge.pagerAdapter.getItemCount());
        assertEquals(View.VISIBLE, card(LiveChallenge.pager, 0).endLayout.getVisibility());
        controller.pause().stop();
        // Nothing was watched, so no fire request reaches the server.
        assertEquals(null, backend.last("/lm/SetFireLiveMoment"));
    }

    @Test
    public void afterANetworkErrorTheScreenStopsAndTheResultsGoWithTheNext() {
        LiveStreams.sessionId = user.uid;
        Backend.Moment m = backend.addMoment(user, "a", images, audio, "");
        // The unreachable server makes the first send fail while the screen stops.
        System.setProperty("livemoney.server", "http://127.0.0.1:1");
        ActivityController<LiveChallenge> controller = Robolectric.buildActivity(LiveChallenge.class).setup();
        LiveChallenge.completedChallenges.add(new ChallengeItem(m.id, "", "", "", 1, 0, ""));
        controller.pause().stop();
        waitFor(() -> !LiveChallenge.resultsSending);
        System.setProperty("livemoney.server", backend.url());
        // Results kept after the failed send go out together with this second item, so both items'
        // counts reach the moment.
        LiveChallenge.completedChallenges.add(new ChallengeItem(m.id, "", "", "", 0, 1, ""));
        // restart and resume bring the stopped screen back so that the next pause and stop send
        // again.
        controller.restart().resume().pause().stop();
        waitFor(() -> m.fires == 1);
        assertEquals(1, m.views);
    }

    @Test
    public void previewOpensRegistLoginWithoutUserOrWhenRefused() throws Exception {
        // Without a stored user the preview goes straight to RegistLogin.
        opens(Robolectric.buildActivity(PreviewLiveChallenge.class).setup().get(), RegistLogin.class);
        storeUser(user, "wrong");
        opens(Robolectric.buildActivity(PreviewLiveChallenge.class).setup().get(), RegistLogin.class);
        assertEquals("", LiveStreams.sessionId);
        // The pause gives a background request time to arrive; no /user/info request shows that
        // user data is not fetched after a refused login.
        Thread.sleep(300);
        assertEquals(null, backend.last("/user/info"));
    }
}
