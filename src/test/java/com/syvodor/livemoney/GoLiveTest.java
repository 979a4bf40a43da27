package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.live.CounterUpdater;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class GoLiveTest extends AppTest {

    @Before
    public void resetLive() {
        MainActivity.viewsMoney = MainActivity.chatMoney = MainActivity.totalMoney = 0;
        MainActivity.viewers = 0;
        MainActivity.chatVisible = false;
        LiveStreams.sessionId = user.uid;
    }

    @After
    public void endLive() {
        if (MainActivity.lcSyncTimer != null) MainActivity.lcSyncTimer.cancel();
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Backend.Comment comment(String type, String name, String text) {
        Backend.Comment c = new Backend.Comment(type, name, text);
        synchronized (backend) {
            backend.live(user.uid).comments.add(c);
        }
        return c;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void goingLiveUsesTheSavedPricesPollsTheViewersAndSharesTheLink() {
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit()
                .putFloat("price_standart", 3).putFloat("price_livecard", 6).putFloat("price_challenge", 50).commit();
        backend.live(user.uid).viewers.add("v1");
        backend.live(user.uid).viewers.add("v2");
        MainActivity main = launch();
        assertEquals(3, MainActivity.standardPrice);
        assertEquals(6, MainActivity.cardPrice);
        assertEquals(50, MainActivity.challengeMoney);
        waitFor(() -> text(main, R.id.views).equals("2"));
        assertEquals("get_views", backend.last("/livesys/ViewLiveManager").get("type"));
        assertEquals(user.uid, backend.last("/livesys/ViewLiveManager").get("session"));
        // the second poll shows what the first one's viewers earned
        waitFor(() -> text(main, R.id.money).equals("0.08"));
        assertEquals("+0.08", text(main, R.id.earn_money));

        main.findViewById(R.id.share).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + MainActivity.shareText + user.uid));
    }

    @Test
    public void chatShowsTheCommentsAndItsCardIsRaisedAndLowered() {
        MainActivity main = launch();
        comment("standart", "bob", "hi");
        comment("livecard", "eve", "wow");
        waitFor(() -> main.chatItems.size() == 2);
        assertEquals("bob: hi", main.chatItems.get(0));
        assertEquals("eve: wow", main.chatItems.get(1));
        assertEquals(2, ((ListView) main.findViewById(R.id.chat_list)).getAdapter().getCount());
        assertEquals(MainActivity.standardPrice + MainActivity.cardPrice, MainActivity.chatMoney + MainActivity.totalMoney, 0);

        View card = main.findViewById(R.id.chat_card);
        int low = card.getLayoutParams().height;
        ListView list = main.findViewById(R.id.chat_list);
        list.performItemClick(null, 0, 0);
        assertEquals(low * 5, card.getLayoutParams().height);
        main.findViewById(R.id.chat_lower).performClick();
        assertEquals(low, card.getLayoutParams().height);
    }

    @Test
    public void streamerAcceptsOneChallengeAndDeniesTheNext() {
        Backend.User bob = backend.addUser("bob", "bob@example.com", "pw");
        MainActivity main = launch();
        View challenge = main.findViewById(R.id.livech);
        Backend.Comment first = comment("livechallenge", "bob", "sing");
        waitFor(() -> challenge.getVisibility() == View.VISIBLE);
        assertTrue(MainActivity.chatVisible);
        assertEquals("bob: sing", text(main, R.id.livech_msg));
        int price = MainActivity.challengeMoney;
        main.findViewById(R.id.livech_accept).performClick();
        assertEquals(price, MainActivity.totalMoney, 0);
        waitFor(() -> !MainActivity.chatVisible);
        assertTrue(first.settled);
        assertEquals(View.GONE, challenge.getVisibility());

        Backend.Comment second = comment("livechallenge", "bob", "dance");
        second.senderUid = bob.uid;
        second.price = 35;
        waitFor(() -> challenge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.livech_deny).performClick();
        waitFor(() -> !MainActivity.chatVisible && main.chatItems.size() == 4);
        assertTrue(second.settled);
        assertEquals(35, bob.balance, 0);
        assertEquals("LiveBot: " + main.getText(R.string.lch_notdone), main.chatItems.get(3));
        assertEquals(View.GONE, challenge.getVisibility());
    }

    @Test
    public void deniedChallengeWhoseRequestFailsIsTriedAgainWhileRetriesLast() throws Exception {
        AtomicInteger denies = new AtomicInteger();
        backend.route("/livesys/CommentLiveManager", req -> {
            if (req.get("do").equals("livechallenge_rate_ll")) denies.incrementAndGet();
            throw new IllegalStateException("down");
        });
        MainActivity main = launch();
        MainActivity.chatVisible = true;
        main.findViewById(R.id.livech_deny).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.livech).getVisibility());
        waitFor(() -> denies.get() == 4 && main.retries == 0);
        Thread.sleep(300);
        assertEquals(4, denies.get());
        // the challenge shows again, to be answered anew
        waitFor(() -> main.findViewById(R.id.livech).getVisibility() == View.VISIBLE);
    }

    @Test
    public void counterShowsOnlyMoneyThatThePolledViewersCover() {
        MainActivity main = launch();
        waitFor(() -> text(main, R.id.earn_money).equals("+0.00"));
        MainActivity.lcSyncTimer.cancel();
        // two polls of 50 viewers booked 4, the chat brought 5
        MainActivity.viewers = 50;
        MainActivity.viewsMoney = 4;
        MainActivity.chatMoney = 0;
        MainActivity.totalMoney = 5;
        new CounterUpdater(main, 60).run();
        assertEquals(7, MainActivity.chatMoney, 1e-6);
        assertEquals(9, MainActivity.viewsMoney, 1e-6);
        assertEquals(0, MainActivity.totalMoney, 0);
        assertEquals("7.00", text(main, R.id.money));
        assertEquals("+7.00", text(main, R.id.earn_money));
        assertEquals("60", text(main, R.id.views));
        // no poll booked the 60 viewers yet: nothing more is shown
        new CounterUpdater(main, 1500).run();
        assertEquals(7, MainActivity.chatMoney, 1e-6);
        assertEquals("7.00", text(main, R.id.money));
        assertEquals("1.5k", text(main, R.id.views));
        assertEquals(1500, MainActivity.viewers);
    }

    @Test
    public void menuFadesInAndOutAndOpensTheSettings() {
        MainActivity main = launch();
        View menu = main.findViewById(R.id.menu);
        main.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(1f, menu.getAlpha(), 0);
        main.findViewById(R.id.settings).performClick();
        assertEquals(LiveSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, menu.getAlpha(), 0);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void settingsLoadRefuseACheapChallengeAndSaveDefaultsForEmptyFields() {
        user.liveTitle = "Cooking";
        user.priceStandart = 1;
        user.priceLivecard = 4;
        user.priceChallenge = 40;
        LiveSettings settings = Robolectric.buildActivity(LiveSettings.class).setup().get();
        TextView title = settings.findViewById(R.id.livetitle_edit);
        TextView card = settings.findViewById(R.id.price_livecard);
        TextView challenge = settings.findViewById(R.id.price_challenge);
        waitFor(() -> title.getText().toString().equals("Cooking"));
        assertEquals("4", card.getText().toString());
        assertEquals(40, context().getSharedPreferences("USER", Context.MODE_PRIVATE).getFloat("price_challenge", 0), 0);

        challenge.setText("3");
        settings.findViewById(R.id.saveliveparams).performClick();
        assertEquals(settings.getString(R.string.rule_price0), ShadowToast.getTextOfLatestToast());

        ((TextView) settings.findViewById(R.id.price_standart)).setText("");
        card.setText("");
        challenge.setText("");
        title.setText("Singing");
        settings.findViewById(R.id.saveliveparams).performClick();
        waitFor(settings::isFinishing);
        assertEquals("Singing", user.liveTitle);
        assertEquals(0, user.priceStandart);
        assertEquals(2, user.priceLivecard);
        assertEquals(35, user.priceChallenge);
        assertEquals(35, MainActivity.challengeMoney);
        assertEquals(2, context().getSharedPreferences("USER", Context.MODE_PRIVATE).getFloat("price_livecard", 0), 0);
    }

    @Test
    public void endingTheLiveCancelsTheTimerAndReturnsToLiveStreams() {
        MainActivity main = launch();
        main.findViewById(R.id.end_live).performClick();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveStreams.class.getName(), next.getComponent().getClassName());
        assertThrows(IllegalStateException.class, () -> MainActivity.lcSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
