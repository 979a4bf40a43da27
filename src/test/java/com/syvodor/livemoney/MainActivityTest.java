/*
 * Robolectric tests for the streamer's live screen, MainActivity, and the screens and services it
 * works with: settings, a viewer's LiveToday, the screencast services and LiveStreams. All run
 * against the fake backend and user that AppTest provides. reset clears the static counters and
 * flags that these classes keep between tests, and endLive stops every timer and projection a test
 * started, so no background work reaches the next test. Helpers fake the microphone and the
 * system's screen-capture grant. Tests then wait on background polls with waitFor and check views,
 * static fields and the backend's records.
 */
package com.syvodor.livemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.live.CounterUpdater;
import app.live.FrameStreamer;
import app.live.StreamCache;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivityTest extends AppTest {
    MainActivity main;
    ActivityController<MainActivity> controller;
    LiveToday viewer;
    ScreencastService service;
    /**
     * Set by the fake projection's stop, so endLive does not stop it a second time and tests can
     * see that stopping reached the projection.
     */
    boolean stopped;
    /**
     * A small ARGB frame that tests hand to service.onFrame in place of a captured screen.
     */
    Bitmap frame = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);

    @Before
    public void reset() {
        // These statics outlive an activity and persist across tests in the JVM, so money and
        // viewer counts must start at zero in each test.
        MainActivity.viewsMoney = MainActivity.chatMoney = MainActivity.totalMoney = 0;
        MainActivity.viewers = 0;
        MainActivity.chatVisible = false;
        // The baseline mode; the screencast test checks that the floating helper turns it off and
        // back on.
        MainActivity.screencastMode = true;
        // With no timer left from an earlier test, endLive cancels only a timer that this test's
        // launch created.
        MainActivity.lcSyncTimer = null;
        StreamCache.active = false;
        // Frame and sound data left buffered by an earlier service would otherwise show up in this
        // test's uploads.
        ScreencastService.frames.setLength(0);
        ScreencastService.sound.reset();
        // The logged-in user; the challenge test swaps it for a while to act as a viewer.
        LiveStreams.sessionId = user.uid;
        storeUser(user, "secret");
        // as on a device, where LiveStreams makes its folder in there
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
    }

    @After
    public void endLive() {
        // Stops the polling so its tasks no longer hit the backend or touch statics once the test
        // is over.
        if (MainActivity.lcSyncTimer != null) MainActivity.lcSyncTimer.cancel();
        // The fake projection's stop also calls the service's onStop callback, which ends the
        // capture.
        if (service != null && !stopped) service.mediaProjection.stop();
        if (viewer != null) {
            // A viewer runs four timers of its own, and each one must be cancelled.
            for (java.util.Timer t : Arrays.asList(viewer.frameTimer, viewer.bitmapTimer, viewer.viewCountTimer, viewer.loaderTimer)) {
                if (t != null) t.cancel();
            }
        }
        // Runs whatever the stopped work already posted to the main looper, so those tasks do not
        // linger.
        idle(0);
    }

    /**
     * Robolectric's main looper is paused; moving its clock ahead runs every task due by then,
     * such as a 300 ms fade.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Comments are sent as "bob". The list is locked while in use because app threads read it. The
     * comment is returned so tests can alter it or poll its accepted and settled flags.
     */
    Backend.Comment comment(String type, String text) {
        Backend.Comment c = new Backend.Comment(type, "bob", text);
        synchronized (backend) {
            backend.live(user.uid).comments.add(c);
        }
        return c;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Throws a NullPointerException if main started no activity, which fails the test.
     */
    String next() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    void click(int id) {
        main.findViewById(id).performClick();
    }

    /** The microphone: reads take as long as the sound they give, every byte the value. */
    static void microphone(byte value) {
        // A read of n bytes sleeps n*500/RATE ms, so RATE bytes take half a second. That is the
        // pace of two bytes per sample at RATE samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int length, boolean blocking) {
                try { Thread.sleep(length * 500L / ScreencastService.RATE); } catch (InterruptedException e) { }
                Arrays.fill(b, offset, offset + length, value);
                return length;
            }
        });
    }

    /** Goes live; the system grants the screen capture and starts the service asked for. */
    void goLive(boolean overlay) {
        // The overlay flag decides whether MainActivity first sends the user to the overlay
        // settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(overlay);
        launch();
        // On launch MainActivity asks for screen capture; the test answers that same request.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // Keeps the callback given on start so that stop can report the end to the capture's
        // owner, as the system would.
        IMediaProjection projection = new IMediaProjection.Default() {
            IMediaProjectionCallback callback;

            @Override
            public void start(IMediaProjectionCallback c) {
                callback = c;
            }

            @Override
            public void stop() throws android.os.RemoteException {
                stopped = true;
                callback.onStop();
            }
        };
        Binder binder = new Binder();
        // With the interface attached, the binder hands back the local fake directly instead of
        // calling another process.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder));
        // MainActivity started the service after the grant, so the service is built from that
        // intent and started with id 1.
        service = Robolectric.buildService(ScreencastService.class, nextService()).create().startCommand(0, 1).get();
    }

    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Standard 44-byte PCM WAV header: "RIFF" at 0, the sample rate at 24 and the data size at 40.
     * For example, 1000 data bytes give a 1044-byte file, and each data byte must equal value.
     */
    static void checkWav(String chunk, byte value) {
        byte[] wav = Base64.decode(chunk, 0);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(ScreencastService.RATE, b.getInt(24));
        assertEquals(wav.length - 44, b.getInt(40));
        for (int i = 44; i < wav.length; i++) assertEquals(value, wav[i]);
    }

    @Test
    public void goingLivePollsViewersSharesAndEnds() {
        // Prices saved in the "USER" preferences are read into MainActivity's statics on launch.
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit()
                .putFloat("price_standart", 3).putFloat("price_livecard", 6).putFloat("price_challenge", 50).commit();
        backend.live(user.uid).viewers.add("v1");
        backend.live(user.uid).viewers.add("v2");
        // Only the first ViewLiveManager poll gets an empty reply; once cleared, later polls get
        // the backend's normal answer.
        backend.replies.put("/livesys/ViewLiveManager", "");
        launch();
        assertEquals("3 6 50", MainActivity.standardPrice + " " + MainActivity.cardPrice + " " + MainActivity.challengeMoney);
        waitFor(() -> backend.last("/livesys/ViewLiveManager") != null);
        backend.replies.clear();
        waitFor(() -> text(R.id.views).equals("2"));
        // the second poll shows what the first one's viewers earned
        waitFor(() -> text(R.id.money).equals("0.08"));
        assertEquals("+0.08", text(R.id.earn_money));

        click(R.id.share);
        // Share starts a chooser; the send intent lies inside it, and its text ends with a
        // newline, shareText and the uid.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + MainActivity.shareText + user.uid));

        click(R.id.end_live);
        assertTrue(main.isFinishing());
        assertEquals(LiveStreams.class.getName(), next());
        // a cancelled Timer takes no task
        assertThrows(IllegalStateException.class, () -> MainActivity.lcSyncTimer.schedule(new TimerTask() { public void run() { } }, 0));
    }

    @Test
    public void chatShowsCommentsAndItsCardRisesAndFalls() {
        launch();
        comment("standart", "hi");
        comment("livecard", "wow");
        waitFor(() -> main.chatItems.size() == 2);
        assertEquals("bob: wow", main.chatItems.get(1));
        // The sum is checked, so the test holds whichever of the two fields books the chat's
        // money.
        assertEquals(2, MainActivity.chatMoney + MainActivity.totalMoney, 0);

        View card = main.findViewById(R.id.chat_card);
        // The card's starting height; an item click makes it five times that, and chat_lower
        // returns it.
        int low = card.getLayoutParams().height;
        ((ListView) main.findViewById(R.id.chat_list)).performItemClick(null, 0, 0);
        assertEquals(low * 5, card.getLayoutParams().height);
        click(R.id.chat_lower);
        assertEquals(low, card.getLayoutParams().height);
    }

    @Test
    public void streamerAcceptsAChallengeAViewerRatesDoneAndDeniesTheNext() {
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        launch();
        View challenge = main.findViewById(R.id.livech);
        Backend.Comment first = comment("livechallenge", "sing");
        waitFor(() -> challenge.getVisibility() == View.VISIBLE);
        assertEquals("bob: sing", text(R.id.livech_msg));
        click(R.id.livech_accept);
        // Accepting books 35 at once; 35 is the default challenge price, as the settings test
        // shows.
        assertEquals(35, MainActivity.totalMoney, 0);
        // accepted, not yet rated: it stays open, with no line in the chat
        waitFor(() -> first.accepted);
        assertFalse(first.settled);
        assertTrue(MainActivity.chatVisible);

        // bob watches; his LiveToday ends his own live on opening, not ann's
        LiveStreams.sessionId = bob.uid;
        LiveToday.sessionId = user.uid;
        // A viewer screen opened in the same process; the LiveAppVersion request shows that it has
        // finished starting up.
        viewer = Robolectric.buildActivity(LiveToday.class).setup().get();
        waitFor(() -> backend.last("/livesys/LiveAppVersion") != null);
        // The streamer is the logged-in user again before the viewer fetches and rates.
        LiveStreams.sessionId = user.uid;
        viewer.new CommentsFetchTask().fetchComments();
        // Lets the fetched comments reach the viewer's UI before the rate button is pressed.
        idle(500);
        viewer.rateGoodButton.performClick();
        String done = "LiveBot: the LiveChallenge was done!";
        // A good rating settles the challenge, hides it and adds the bot's line to both chats.
        waitFor(() -> first.settled && !MainActivity.chatVisible);
        assertEquals(Arrays.asList("bob: sing", done), main.chatItems);
        viewer.new CommentsFetchTask().fetchComments();
        assertEquals(done, viewer.commentItems.get(1));

        Backend.Comment second = comment("livechallenge", "dance");
        // Sender and price are set so that denying refunds bob the 35 he paid.
        second.senderUid = bob.uid;
        second.price = 35;
        waitFor(() -> challenge.getVisibility() == View.VISIBLE);
        click(R.id.livech_deny);
        // Four lines: sing, the bot's line, dance, and one added by the deny.
        waitFor(() -> !MainActivity.chatVisible && main.chatItems.size() == 4);
        assertTrue(second.settled);
        assertEquals(35, bob.balance, 0);
    }

    @Test
    public void failedDenyIsRetriedWhileRetriesLast() {
        AtomicInteger denies = new AtomicInteger();
        // Every CommentLiveManager request fails; the deny requests are counted as they arrive.
        backend.route("/livesys/CommentLiveManager", req -> {
            if (req.get("do").equals("livechallenge_rate_ll")) denies.incrementAndGet();
            throw new IllegalStateException("down");
        });
        launch();
        // Acts as if a challenge were open, so deny has something to answer.
        MainActivity.chatVisible = true;
        click(R.id.livech_deny);
        // Four deny attempts are made before the retry counter runs down to zero.
        waitFor(() -> denies.get() == 4 && main.retries == 0);
        // the challenge shows again, to be answered anew
        waitFor(() -> main.findViewById(R.id.livech).getVisibility() == View.VISIBLE);
    }

    @Test
    public void counterShowsOnlyMoneyThePollsCover() {
        launch();
        // "+0.00" shows that the first poll has run; the timer is then cancelled so that no poll
        // changes the statics set below.
        waitFor(() -> text(R.id.earn_money).equals("+0.00"));
        MainActivity.lcSyncTimer.cancel();
        // polls of 50 viewers booked 4, the chat brought 5
        MainActivity.viewers = 50;
        MainActivity.viewsMoney = 4;
        MainActivity.totalMoney = 5;
        // viewsMoney becomes 9, yet the screen shows 7.00, because money for the 60 viewers is not
        // yet counted.
        new CounterUpdater(main, 60).run();
        assertEquals(9, MainActivity.viewsMoney, 1e-6);
        assertEquals("7.00", text(R.id.money));
        assertEquals("+7.00", text(R.id.earn_money));
        // no poll booked the 60 viewers yet
        new CounterUpdater(main, 1500).run();
        assertEquals(7, MainActivity.chatMoney, 1e-6);
        // Counts from a thousand up show one decimal and a "k": 1500 shows as "1.5k".
        assertEquals("1.5k", text(R.id.views));
    }

    @Test
    public void menuFadesInAndOutAndOpensTheSettings() {
        launch();
        View menu = main.findViewById(R.id.menu);
        click(R.id.menu_button);
        // 300 ms lets the fade finish, so alpha has reached its end value.
        idle(300);
        assertEquals(1f, menu.getAlpha(), 0);
        click(R.id.settings);
        assertEquals(LiveSettings.class.getName(), next());
        click(R.id.menu_button);
        idle(300);
        assertEquals(0f, menu.getAlpha(), 0);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void settingsRefuseCheapChallengeAndSaveDefaults() {
        user.liveTitle = "Cooking";
        user.priceLivecard = 4;
        // The first screen is built while CommentLiveManager answers "5", and its title field
        // shows that reply.
        backend.replies.put("/livesys/CommentLiveManager", "5");
        TextView unread = Robolectric.buildActivity(LiveSettings.class).setup().get().findViewById(R.id.livetitle_edit);
        waitFor(() -> unread.getText().toString().equals("5"));
        backend.replies.clear();
        // A second screen, built with normal replies, loads the user's saved title and card price.
        LiveSettings settings = Robolectric.buildActivity(LiveSettings.class).setup().get();
        TextView title = settings.findViewById(R.id.livetitle_edit);
        TextView card = settings.findViewById(R.id.price_livecard);
        TextView challenge = settings.findViewById(R.id.price_challenge);
        waitFor(() -> title.getText().toString().equals("Cooking"));
        assertEquals("4", card.getText().toString());

        challenge.setText("3");
        settings.findViewById(R.id.saveliveparams).performClick();
        // A challenge price of 3 is refused with the rule_price0 message.
        assertEquals(settings.getString(R.string.rule_price0), ShadowToast.getTextOfLatestToast());
        challenge.setText("99999999999");
        settings.findViewById(R.id.saveliveparams).performClick();
        assertEquals(settings.getString(R.string.rule_price1), ShadowToast.getTextOfLatestToast());

        // Cleared prices save the defaults 2 and 35, and the new challenge price also reaches
        // MainActivity.
        card.setText("");
        challenge.setText("");
        title.setText("Singing");
        settings.findViewById(R.id.saveliveparams).performClick();
        waitFor(settings::isFinishing);
        assertEquals("Singing", user.liveTitle);
        assertEquals(2, user.priceLivecard);
        assertEquals(35, user.priceChallenge);
        assertEquals(35, MainActivity.challengeMoney);
    }

    @Test
    public void screenIsCastWithFloatingCountersUntilStopped() {
        microphone((byte) 0);
        backend.live(user.uid).viewers.add("v1");
        goLive(false);
        assertTrue(service.recording);
        // the overlay permission is granted on the settings screen
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // On resume, with the permission granted, MainActivity starts the floating helper service.
        controller.pause().resume();
        Intent help = nextService();
        ScreencastHelpService helper = Robolectric.buildService(ScreencastHelpService.class, help).create().get();
        assertFalse(MainActivity.screencastMode);
        waitFor(() -> ScreencastHelpService.viewsView.getText().toString().equals("1"));

        click(R.id.end_live);
        // The home screen built after end_live is what sends the STOP command to the service.
        Robolectric.buildActivity(LiveStreams.class, shadowOf(main).getNextStartedActivity()).setup();
        Intent stop = nextService();
        assertEquals("STOP", stop.getStringExtra("ACTION"));
        service.onStartCommand(stop, 0, 2);
        assertTrue(stopped);
        // Runs the main-looper work that the projection's stop posted; after that the service has
        // stopped recording and stopped itself.
        idle(0);
        assertFalse(service.recording);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(help.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        // Destroying the helper puts MainActivity back in screencast mode.
        helper.onDestroy();
        assertTrue(MainActivity.screencastMode);
    }

    @Test
    public void framesAndSoundAreUploadedEachSecond() {
        microphone((byte) 7);
        goLive(true);
        Backend.Live live = backend.live(user.uid);
        service.onFrame(frame);
        // An upload sets the live's time, which shows that a frame and its sound reached the
        // backend.
        waitFor(() -> !live.time.isEmpty());
        assertEquals(user.uid, backend.last("/livesys/UploadLiveVideo").get("session"));
        synchronized (backend) {
            // as LiveToday reads them: the last 8 characters cut, then split
            String[] frames = live.frames.substring(0, live.frames.length() - 8).split("~IMGSUB~");
            assertEquals(1, frames.length);
            byte[] jpeg = Base64.decode(frames[0], 0);
            // JPEG starts with bytes FF D8; read as a little-endian pair they make 0xD8FF.
            assertEquals(0xD8FF, (jpeg[0] & 0xFF) | (jpeg[1] & 0xFF) << 8);
            checkWav(live.audio, (byte) 7);
        }
        String time = live.time;
        service.onFrame(frame);
        waitFor(() -> !live.time.equals(time));
        // The next upload replaces the frames, so the live holds one frame, not two.
        assertEquals(1, live.frames.split("~IMGSUB~").length);
    }

    @Test
    public void recordedMomentIsOpenedInTheEditor() throws Exception {
        // Opening LiveStreams first creates its data folder, where the recorded files go.
        Robolectric.buildActivity(LiveStreams.class).setup();
        microphone((byte) 0);
        goLive(true);
        Button record = main.findViewById(R.id.record);
        record.performClick();
        // Frames are fed every 200 ms until the recording stops; the second click at i=10 ends it,
        // and 100 rounds is the limit.
        for (int i = 0; StreamCache.active; i++) {
            service.onFrame(frame);
            if (i == 10) record.performClick();
            Thread.sleep(200);
            assertTrue(i < 100);
        }
        SharedPreferences lms = context().getSharedPreferences("LMS", Context.MODE_PRIVATE);
        // Preferences count one saved moment and store its text.
        waitFor(() -> lms.getInt("c", 0) == 1);
        assertFalse(lms.getString("txt1", "").isEmpty());
        List<String> images = Files.readAllLines(new File(LiveStreams.appDataDir, "images0.lmf").toPath());
        List<String> audio = Files.readAllLines(new File(LiveStreams.appDataDir, "audio0.lmf").toPath());
        // The images file starts with the frame rate; later lines hold one frame each.
        assertEquals(ScreencastService.FPS + "", images.get(0));
        assertTrue(audio.size() >= 3 && images.size() > audio.size());
        // hex JPEGs and base64 WAVs, runs of "0" and of "A" shortened
        assertTrue(images.get(1).matches("FFD8.*~\\d+~.*FFD9"));
        // The marker runs must be expanded back before the WAV header can be read.
        checkWav(FrameStreamer.decodeMarkers(audio.get(1)), (byte) 0);

        click(R.id.end_live);
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // After the live ends, the home screen opens the editor for the recorded moment.
        assertEquals(EditLiveMomentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
