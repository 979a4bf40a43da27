package com.syvodor.livemoney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.live.AppUrls;
import backend.Backend;
import app.live.FrameStreamer;
import app.live.StreamCache;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.live.LiveItem;
import app.live.LiveItemAdapter;
import app.live.MomentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.time.Duration;

public class LiveMomentsTest extends AppTest {
    // 3 parts of 2 frames; frame k is 160 + 8k pixels wide
    static final int PARTS = 3, LPF = 2;
    String images, audio;
    List<String> chunks = new ArrayList<>();
    List<byte[]> jpegs = new ArrayList<>();

    @Before
    public void makeMoment() throws Exception {
        FrameStreamer.active = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String video = "";
        Random noise = new Random(7);
        for (int k = 0; k < PARTS * LPF; k++) {
            Bitmap b = Bitmap.createBitmap(width(k), 120, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width(k); x += 4) b.setPixel(x, noise.nextInt(120), Color.rgb(noise.nextInt(256), 90, 0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            jpegs.add(out.toByteArray());
            video += StreamCache.toHex(out.toByteArray()) + "\n";
        }
        images = LPF + "\n" + StreamCache.compressZeros(video);
        String sound = "";
        for (int p = 0; p < PARTS; p++) {
            chunks.add(Base64.encodeToString(new byte[40 + p], Base64.NO_WRAP));
            sound += chunks.get(p) + "\n";
        }
        audio = StreamCache.compressFives(sound);
        assertTrue(images.substring(0, 200) + "\n" + audio, images.contains("~") && audio.contains("~50~"));
    }

    static int shownWidth(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
    }

    static int width(int frame) {
        return 160 + 8 * frame;
    }

    FrameStreamer player(Activity a) {
        FrameStreamer p = new FrameStreamer(a);
        p.primaryView = new ImageView(a);
        p.secondaryView = new ImageView(a);
        return p;
    }

    @Test
    public void playerShowsFramesAndSoundFromFilesAndFromServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Files.createTempDirectory("lm").toFile();
        FrameStreamer p = player(activity);
        p.frameFile = new File(dir, "images0.lmf");
        p.dataFile = new File(dir, "audio0.lmf");
        Files.write(p.frameFile.toPath(), images.getBytes(StandardCharsets.ISO_8859_1));
        Files.write(p.dataFile.toPath(), audio.getBytes(StandardCharsets.ISO_8859_1));
        p.fileFrameReader.run();
        p.fileByteReader.run();
        assertEquals(chunks, p.sounds);
        assertEquals(PARTS, p.rangeEnd);
        for (int k = 0; k < jpegs.size(); k++) assertArrayEquals(jpegs.get(k), p.frames.get(k));
        assertEquals(width(2), p.frameHistory.get(1).getWidth());

        p.start2();
        waitFor(() -> shownWidth(p.primaryView) == width(1) && shownWidth(p.secondaryView) == width(0));
        p.pausePlayback();
        waitFor(() -> true);
        int shown = shownWidth(p.primaryView);
        Thread.sleep(700);
        waitFor(() -> true);
        assertEquals(shown, shownWidth(p.primaryView));
        p.startPlayback();
        waitFor(() -> shownWidth(p.primaryView) == width(5));
        waitFor(() -> shownWidth(p.primaryView) == width(0));

        // the server's media: the same texts, read as text with the line breaks as spaces
        Backend.Moment m = backend.addMoment(user, "hi", images, audio, "");
        FrameStreamer q = player(activity);
        q.previewUrl = AppUrls.audioMediaUrl + m.id;
        new Thread(q.urlByteReader).start();
        q.readVideo2(AppUrls.mediaUrl + m.id);
        waitFor(() -> q.frames.size() == PARTS * LPF && q.sounds.size() == PARTS);
        assertEquals(chunks, q.sounds);
        for (int k = 0; k < jpegs.size(); k++) assertArrayEquals(jpegs.get(k), q.frames.get(k));

        p.release();
        assertTrue(p.stopped);
        p.reset();
        assertFalse(p.stopped);
        assertEquals(0, p.frames.size());
    }

    static MomentAdapter.MomentViewHolder card(ViewPager2 pager, int position) {
        return (MomentAdapter.MomentViewHolder) ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
    }

    // The cards' fire animations never end: frames are drawn only as the clock is moved on
    static void waitDrawn(BooleanSupplier condition) {
        ShadowChoreographer.setPaused(true);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            return condition.getAsBoolean();
        });
    }

    static void touch(View v, long at, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 40, 40, 0));
    }

    @Test
    public void liveMomentsPlayPauseWhileHeldTakeFireAndSendViewsAndFiresOnLeaving() {
        LiveChallenge.challenges.clear();
        LiveChallenge.pagerAdapter = null;
        LiveStreams.adsDisabled = true;
        LiveStreams.sessionId = user.uid;
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        Backend.Moment m = backend.addMoment(bob, "sunset", images, audio, "");
        m.views = 7;
        m.fires = 41;
        ShadowChoreographer.setPaused(true);
        ActivityController<LiveChallenge> controller = Robolectric.buildActivity(LiveChallenge.class).setup();
        LiveChallenge activity = controller.get();
        waitDrawn(() -> LiveChallenge.pager != null && card(LiveChallenge.pager, 0) != null
                && shownWidth(card(LiveChallenge.pager, 0).viewImage) > 0);
        MomentAdapter.MomentViewHolder h = card(LiveChallenge.pager, 0);
        assertEquals("bob", h.username.getText().toString());
        assertEquals("sunset", h.info.getText().toString());
        assertEquals("7", h.viewCount.getText().toString());
        FrameStreamer player = LiveChallenge.pagerAdapter.playerHolder.frontFlip;

        long t = SystemClock.uptimeMillis();
        touch(h.viewImage, t, MotionEvent.ACTION_DOWN);
        assertTrue(player.paused);
        touch(h.viewImage, t + 50, MotionEvent.ACTION_UP);
        assertFalse(player.paused);
        doubleTap(h.viewImage);
        assertEquals("42", h.fireCount.getText().toString());

        h.username.performClick();
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveAccount.class.getName(), account.getComponent().getClassName());
        assertEquals(bob.uid, LiveAccount.profileUid);
        h.shareButton.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppUrls.mediaShareUrl + m.id, share.getStringExtra(Intent.EXTRA_TEXT));

        LiveChallenge.pager.setCurrentItem(1, false);
        waitDrawn(() -> card(LiveChallenge.pager, 1) != null);
        MomentAdapter.MomentViewHolder end = card(LiveChallenge.pager, 1);
        assertEquals(View.VISIBLE, end.endLayout.getVisibility());
        end.endButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop();
        waitFor(() -> backend.last("/lm/SetFireLiveMoment") != null && !LiveChallenge.resultsSending);
        assertEquals(8, m.views);
        assertEquals(42, m.fires);
    }

    static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, MotionEvent.ACTION_DOWN);
        touch(v, t + 50, MotionEvent.ACTION_UP);
        touch(v, t + 150, MotionEvent.ACTION_DOWN);
        touch(v, t + 200, MotionEvent.ACTION_UP);
    }

    @Test
    public void momentOpenedFromTheFeedLogsInFirstPlaysAndSendsItsViewAndFire() {
        storeUser(user, "secret");
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        Backend.Moment other = backend.addMoment(bob, "other", images, audio, "");
        Backend.Moment m = backend.addMoment(bob, "dawn", images, audio, "");
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<LiveItem> items = new ArrayList<>(Arrays.asList(new LiveItem(null, m.id, "0", "bob", "dawn", "lm")));
        new LiveItemAdapter(feed, items).getView(0, null, null).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(PreviewLiveChallenge.class.getName(), open.getComponent().getClassName());

        ShadowChoreographer.setPaused(true);
        ActivityController<PreviewLiveChallenge> controller = Robolectric.buildActivity(PreviewLiveChallenge.class, open).setup();
        PreviewLiveChallenge preview = controller.get();
        ViewPager2 pager = preview.findViewById(R.id.viewPager);
        waitDrawn(() -> preview.adapter != null && card(pager, 0) != null && shownWidth(card(pager, 0).viewImage) > 0);
        assertEquals(user.uid, LiveStreams.sessionId);
        MomentAdapter.MomentViewHolder h = card(pager, 0);
        assertEquals("dawn", h.info.getText().toString());
        doubleTap(h.viewImage);
        assertEquals("1", h.fireCount.getText().toString());

        controller.pause().stop();
        waitFor(() -> backend.last("/lm/SetFireLiveMoment") != null && m.views == 1);
        assertEquals(user.uid, backend.last("/lm/SetFireLiveMoment").get("session"));
        assertEquals(1, m.fires);
        assertEquals(0, other.views);
    }

    @Test
    public void editorTrimsPublishesWithCaptionAndPreviewThenDeletesAfterTheQuestion() throws Exception {
        LiveStreams.appDataDir = Files.createTempDirectory("lm").toFile();
        LiveStreams.sessionId = user.uid;
        LiveStreams.username = "ann";
        LiveStreams.sessionActive = true;
        for (int n = 0; n < 2; n++) {
            Files.write(new File(LiveStreams.appDataDir, "images" + n + ".lmf").toPath(), images.getBytes(StandardCharsets.ISO_8859_1));
            Files.write(new File(LiveStreams.appDataDir, "audio" + n + ".lmf").toPath(), audio.getBytes(StandardCharsets.ISO_8859_1));
        }
        SharedPreferences lms = context().getSharedPreferences("LMS", Context.MODE_PRIVATE);
        lms.edit().putInt("c", 2).commit();
        ShadowChoreographer.setPaused(true);
        EditLiveMomentActivity editor = Robolectric.buildActivity(EditLiveMomentActivity.class).setup().get();
        ImageView shown = editor.findViewById(R.id.preview_editor);
        waitDrawn(() -> shownWidth(shown) == width(1));

        // the range bar on parts 1 to 2 (the second part only)
        RangeSeekBar<Integer> bar = editor.findViewById(R.id.seekBar2);
        bar.setSelectedMinValue(1);
        bar.setSelectedMaxValue(2);
        long t = SystemClock.uptimeMillis();
        touch(bar, t, MotionEvent.ACTION_DOWN);
        touch(bar, t + 50, MotionEvent.ACTION_UP);
        assertEquals(1, editor.player.rangeStart);
        assertEquals(2, editor.player.rangeEnd);
        waitDrawn(() -> shownWidth(shown) == width(3));
        waitDrawn(() -> shownWidth(shown) != width(3));
        assertEquals(width(2), shownWidth(shown));

        ((EditText) editor.findViewById(R.id.LMEditor_txt)).setText("my moment");
        editor.findViewById(R.id.publish).performClick();
        Intent[] reopened = new Intent[1];
        waitFor(() -> (reopened[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(EditLiveMomentActivity.class.getName(), reopened[0].getComponent().getClassName());
        assertEquals(1, lms.getInt("c", 0));
        Backend.Moment m = backend.moments.get(0);
        assertEquals("my moment", m.caption);
        String[] lines = images.split("\n");
        assertEquals(LPF + "\n" + lines[3] + "\n" + lines[4] + "\n", m.images);
        assertEquals(audio.split("\n")[1] + "\n", m.audio);
        assertTrue(m.preview.length() > 0);
        assertFalse(new File(LiveStreams.appDataDir, "images1.lmf").exists());

        // the next one: deleted after the question
        EditLiveMomentActivity next = Robolectric.buildActivity(EditLiveMomentActivity.class).setup().get();
        next.findViewById(R.id.delete_lm).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitDrawn(() -> !question.isShowing());
        assertTrue(new File(LiveStreams.appDataDir, "images0.lmf").exists());
        next.findViewById(R.id.delete_lm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDrawn(() -> !new File(LiveStreams.appDataDir, "images0.lmf").exists());
        assertEquals(0, lms.getInt("c", -1));
        assertFalse(LiveStreams.sessionActive);
        assertEquals(LiveStreams.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void analyticsShowsTheDaysTheWeekChartAndOpensTheEditorWhileMomentsAreSaved() {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        String today = date.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -6);
        context().getSharedPreferences("LiveAnalytics", Context.MODE_PRIVATE).edit()
                .putInt("views_yesterday", 1500).putInt("views_today", 12).putInt("fire_yesterday", 3)
                .putInt("fire_today", 20000).putFloat(today, 4.5f).putFloat(date.format(day.getTime()), 1f).commit();
        LiveStreams.sessionActive = true;
        AnalyticsActivity a = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        assertEquals("1.5k", text(a, R.id.la_yv));
        assertEquals("12", text(a, R.id.la_tv));
        assertEquals("3", text(a, R.id.la_fire));
        assertEquals("20k", text(a, R.id.la_fire_today));
        LineChart chart = a.findViewById(R.id.chart);
        LineDataSet week = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(7, week.getEntryCount());
        assertEquals(1f, week.getEntryForIndex(0).getY(), 0);
        assertEquals(0f, week.getEntryForIndex(3).getY(), 0);
        assertEquals(4.5f, week.getEntryForIndex(6).getY(), 0);
        assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()), chart.getXAxis().getValueFormatter().getFormattedValue(6));
        a.findViewById(R.id.publish_lms).performClick();
        assertEquals(EditLiveMomentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        LiveStreams.sessionActive = false;
        AnalyticsActivity none = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        assertEquals(View.GONE, none.findViewById(R.id.publish_lms).getVisibility());
    }

    @Test
    public void emptyMomentListShowsOnlyTheEndCardAndSendsNothing() {
        LiveChallenge.challenges.clear();
        LiveChallenge.pagerAdapter = null;
        LiveStreams.adsDisabled = true;
        ShadowChoreographer.setPaused(true);
        ActivityController<LiveChallenge> controller = Robolectric.buildActivity(LiveChallenge.class).setup();
        waitDrawn(() -> LiveChallenge.pager != null && card(LiveChallenge.pager, 0) != null);
        assertEquals(1, LiveChallenge.pagerAdapter.getItemCount());
        assertEquals(View.VISIBLE, card(LiveChallenge.pager, 0).endLayout.getVisibility());
        controller.pause().stop();
        assertEquals(null, backend.last("/lm/SetFireLiveMoment"));
    }

    @Test
    public void previewOpensRegistLoginWithoutAStoredUserOrWhenTheLogInIsRefused() throws Exception {
        ShadowChoreographer.setPaused(true);
        PreviewLiveChallenge first = Robolectric.buildActivity(PreviewLiveChallenge.class).setup().get();
        assertEquals(RegistLogin.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        storeUser(user, "wrong");
        PreviewLiveChallenge refused = Robolectric.buildActivity(PreviewLiveChallenge.class).setup().get();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(refused).getNextStartedActivity()) != null);
        assertEquals(RegistLogin.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("", LiveStreams.sessionId);
        Thread.sleep(300);
        assertEquals(null, backend.last("/user/info"));
    }
}
