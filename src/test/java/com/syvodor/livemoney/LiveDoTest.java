package com.syvodor.livemoney;

import static com.syvodor.livemoney.WatchFeedTest.home;
import static com.syvodor.livemoney.WatchFeedTest.next;
import static com.syvodor.livemoney.WatchFeedTest.opened;
import static com.syvodor.livemoney.WatchFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import app.live.AppUrls;
import app.live.LiveDoFragment;
import backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

public class LiveDoTest extends AppTest {

    public static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public LiveDoFragment liveDo(boolean tutorialSeen) {
        if (tutorialSeen)
            context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("firstLiveDoStart", false).commit();
        LiveStreams home = home(this);
        home.bottomNav.setSelectedItemId(R.id.nav_livedo);
        animate();
        LiveDoFragment f = (LiveDoFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> f.postAdapter != null && !f.loading);
        animate();
        while (next() != null) ;
        return f;
    }

    public long requests(String path) {
        animate();
        return backend.requests.stream().filter(r -> r.path.equals("/livesys/livedo/" + path)).count();
    }

    /** The tint the field's background (an inset state list) was given. */
    public static int tint(Drawable background) throws Exception {
        Field state = DrawableContainer.class.getDeclaredField("mDrawableContainerState");
        state.setAccessible(true);
        Object s = state.get(((InsetDrawable) background).getDrawable());
        Field tint = s.getClass().getSuperclass().getDeclaredField("mTintList");
        tint.setAccessible(true);
        return ((ColorStateList) tint.get(s)).getDefaultColor();
    }

    @Test
    public void tutorialTakesThreeTapsAndIsStored() {
        View v = liveDo(false).getView();
        View tutorial = v.findViewById(R.id.tutorial_livedo);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.performClick();
        animate();
        assertEquals(View.VISIBLE, v.findViewById(R.id.backCardLiveDo_tutorial).getVisibility());
        tutorial.performClick();
        animate();
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageView30).getVisibility());
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertFalse(context().getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("firstLiveDoStart", true));
        assertFalse(LiveStreams.isFirstLiveDo);
    }

    @Test
    public void listLoadsPagesOfTenAndTheNextOnScroll() {
        for (int i = 1; i <= 12; i++) backend.addIdea(user, "idea " + i);
        for (int i = 0; i < 1500; i++) backend.idea("12").wantWatch.add("u" + i);
        LiveDoFragment f = liveDo(true);
        assertEquals(10, f.posts.size());
        View first = f.postList.getChildAt(0);
        assertEquals("idea 12", text(first, R.id.livedo_title));
        assertEquals("1.5k want to watch", text(first, R.id.livedo_want_watch));
        f.scrollView.scrollTo(0, 99999);
        waitFor(() -> f.posts.size() == 12 && !f.loading);
        assertEquals("10", backend.last("/livesys/livedo/GetAll").get("from"));
        assertEquals(12, f.postList.getAdapter().getCount());
    }

    @Test
    public void emptyTitleIsRefusedATitleIsPublishedOnceAfterTheAdAndAtOnceWithoutAds() throws Exception {
        LiveDoFragment f = liveDo(true);
        EditText title = f.getView().findViewById(R.id.txtLiveDo);
        title.setText("   ");
        f.publishButton.performClick();
        assertEquals(Color.RED, tint(title.getBackground()));
        assertNull(next());
        assertTrue(f.canPublish);

        title.setText(" Juggling ");
        f.publishButton.performClick();
        assertEquals(".OASIS_Ads_REWARDED", opened());
        assertEquals("", title.getText().toString());
        assertEquals(Color.parseColor("#202020"), tint(title.getBackground()));
        OASIS_Ads_REWARDED.closeCallback.execute();
        OASIS_Ads_REWARDED.closeCallback.execute();
        waitFor(() -> f.canPublish && f.posts.size() == 1 && !f.loading);
        animate();
        assertEquals("Juggling", text(f.postList.getChildAt(0), R.id.livedo_title));
        assertEquals(1, requests("create"));

        LiveStreams.adsDisabled = true;
        title.setText("Painting");
        f.publishButton.performClick();
        assertNull(next());
        waitFor(() -> backend.ideas.size() == 2 && f.canPublish && f.posts.size() == 2 && !f.loading);
        assertEquals("Painting", backend.ideas.get(1).title);
    }

    @Test
    public void wantToWatchTogglesAndMovesTheCounter() {
        Backend.Idea idea = backend.addIdea(user, "Sing");
        View card = liveDo(true).postList.getChildAt(0);
        View want = card.findViewById(R.id.wantwatch_btn);
        want.performClick();
        assertEquals("Don't want to watch", text(card, R.id.wantwatch_btn));
        assertEquals("1 want to watch", text(card, R.id.livedo_want_watch));
        waitFor(() -> idea.wantWatch.contains(user.uid));
        want.performClick();
        assertEquals("Want to watch", text(card, R.id.wantwatch_btn));
        assertEquals("0 want to watch", text(card, R.id.livedo_want_watch));
        waitFor(() -> idea.wantWatch.isEmpty());
        assertEquals("remove", backend.last("/livesys/livedo/WantWatch").get("type"));
    }

    @Test
    public void claimIsSentOnce() {
        Backend.Idea idea = backend.addIdea(user, "Sing");
        LiveDoFragment f = liveDo(true);
        f.postList.getChildAt(0).findViewById(R.id.imageView32).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.claim, 0);
        menu.getMenu().performIdentifierAction(R.id.claim, 0);
        assertEquals(f.getString(R.string.thank_we_get_claim), ShadowToast.getTextOfLatestToast());
        waitFor(() -> idea.claims.contains(user.uid));
        assertEquals(1, requests("claim"));
    }

    @Test
    public void longPressFlipsTheCardWhoseStartOpensGoingLiveAndTheRulesOpen() {
        Backend.Idea idea = backend.addIdea(user, "Sing");
        LiveDoFragment f = liveDo(true);
        View card = f.postList.getChildAt(0);
        card.performLongClick();
        animate();
        assertEquals(View.VISIBLE, card.findViewById(R.id.backCardLiveDo).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.wantwatch_btn).getVisibility());
        View start = card.findViewById(R.id.wantwatch_btn2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(".OASIS_Ads_REWARDED", opened());
        assertEquals(0, requests("start"));
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", opened());
        waitFor(() -> idea.startedBy.contains(user.uid));
        LiveStreams.adsDisabled = true;
        start.performClick();
        assertEquals(".MainActivity", opened());
        waitFor(() -> idea.startedBy.size() == 2);

        f.getView().findViewById(R.id.button_rules_url).performClick();
        assertEquals(AppUrls.agreeUrl, opened());
        f.getView().findViewById(R.id.textView50).performClick();
        assertEquals(AppUrls.agreeUrl, opened());
    }
}
