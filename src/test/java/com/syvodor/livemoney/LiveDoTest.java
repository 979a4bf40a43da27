package com.syvodor.livemoney;

import static com.syvodor.livemoney.WatchFeedTest.click;
import static com.syvodor.livemoney.WatchFeedTest.home;
import static com.syvodor.livemoney.WatchFeedTest.layout;
import static com.syvodor.livemoney.WatchFeedTest.next;
import static com.syvodor.livemoney.WatchFeedTest.opened;
import static com.syvodor.livemoney.WatchFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import app.live.AppUrls;
import app.live.LiveDoFragment;
import backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class LiveDoTest extends AppTest {

    public LiveDoFragment liveDo(boolean tutorialSeen) {
        if (tutorialSeen)
            context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("firstLiveDoStart", false).commit();
        LiveStreams home = home(this);
        home.bottomNav.setSelectedItemId(R.id.nav_livedo);
        layout();
        LiveDoFragment f = (LiveDoFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> f.postAdapter != null && !f.loading);
        layout();
        while (next() != null) ;
        return f;
    }

    public long requests(String path) {
        layout();
        return backend.requests.stream().filter(r -> r.path.equals("/livesys/livedo/" + path)).count();
    }

    /** The tint given to the field's background (an inset state list). */
    public static int tint(EditText field) throws Exception {
        Field state = DrawableContainer.class.getDeclaredField("mDrawableContainerState");
        state.setAccessible(true);
        Object s = state.get(((InsetDrawable) field.getBackground()).getDrawable());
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
        layout();
        assertEquals(View.VISIBLE, v.findViewById(R.id.backCardLiveDo_tutorial).getVisibility());
        tutorial.performClick();
        layout();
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
        assertEquals("idea 12 1.5k want to watch", text(first, R.id.livedo_title) + " " + text(first, R.id.livedo_want_watch));
        f.scrollView.scrollTo(0, 99999);
        waitFor(() -> f.posts.size() == 12 && !f.loading);
        assertEquals("10", backend.last("/livesys/livedo/GetAll").get("from"));
        assertEquals(12, f.postList.getAdapter().getCount());
    }

    @Test
    public void emptyTitleTurnsRedATitleIsPublishedOnceAfterTheAdAndAtOnceWithoutAds() throws Exception {
        LiveDoFragment f = liveDo(true);
        EditText title = f.getView().findViewById(R.id.txtLiveDo);
        title.setText("   ");
        f.publishButton.performClick();
        assertEquals(Color.RED, tint(title));
        assertNull(next());

        title.setText(" Juggling ");
        f.publishButton.performClick();
        assertEquals(Color.parseColor("#202020"), tint(title));
        assertEquals(".OASIS_Ads_REWARDED", opened());
        OASIS_Ads_REWARDED.closeCallback.execute();
        OASIS_Ads_REWARDED.closeCallback.execute();
        waitFor(() -> f.canPublish && f.posts.size() == 1 && !f.loading);
        layout();
        assertEquals("Juggling", text(f.postList.getChildAt(0), R.id.livedo_title));
        assertEquals(1, requests("create"));

        LiveStreams.adsDisabled = true;
        title.setText("Painting");
        f.publishButton.performClick();
        assertNull(next());
        waitFor(() -> f.canPublish && f.posts.size() == 2 && !f.loading);
        assertEquals("Painting", backend.ideas.get(1).title);
    }

    @Test
    public void wantToWatchTogglesAndMovesTheCounter() {
        Backend.Idea idea = backend.addIdea(user, "Sing");
        View card = liveDo(true).postList.getChildAt(0);
        card.findViewById(R.id.wantwatch_btn).performClick();
        assertEquals("Don't want to watch 1 want to watch", text(card, R.id.wantwatch_btn) + " " + text(card, R.id.livedo_want_watch));
        waitFor(() -> idea.wantWatch.contains(user.uid));
        card.findViewById(R.id.wantwatch_btn).performClick();
        assertEquals("Want to watch 0 want to watch", text(card, R.id.wantwatch_btn) + " " + text(card, R.id.livedo_want_watch));
        waitFor(() -> idea.wantWatch.isEmpty());
    }

    @Test
    public void claimIsSentOnce() {
        Backend.Idea idea = backend.addIdea(user, "Sing");
        LiveDoFragment f = liveDo(true);
        f.postList.getChildAt(0).findViewById(R.id.imageView32).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(R.id.claim, 0);
        menu.performIdentifierAction(R.id.claim, 0);
        assertEquals(f.getString(R.string.thank_we_get_claim), ShadowToast.getTextOfLatestToast());
        waitFor(() -> idea.claims.contains(user.uid));
        assertEquals(1, requests("claim"));
    }

    @Test
    public void longPressFlipsTheCardWhoseStartGoesLiveAndTheRulesOpen() {
        Backend.Idea idea = backend.addIdea(user, "Sing");
        LiveDoFragment f = liveDo(true);
        View card = f.postList.getChildAt(0);
        card.performLongClick();
        layout();
        assertEquals(View.VISIBLE, card.findViewById(R.id.backCardLiveDo).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.wantwatch_btn).getVisibility());
        assertEquals(".OASIS_Ads_REWARDED", click(card, R.id.wantwatch_btn2));
        assertEquals(0, requests("start"));
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", opened());
        waitFor(() -> idea.startedBy.contains(user.uid));
        LiveStreams.adsDisabled = true;
        assertEquals(".MainActivity", click(card, R.id.wantwatch_btn2));
        waitFor(() -> idea.startedBy.size() == 2);

        assertEquals(AppUrls.agreeUrl, click(f.getView(), R.id.button_rules_url));
        assertEquals(AppUrls.agreeUrl, click(f.getView(), R.id.textView50));
    }
}
