/*
 * Robolectric tests of the LiveDo tab against the stub backend: the three-step tutorial, ideas
 * paged ten at a time, a failed page requested again, publishing with an empty-title check and a
 * rewarded ad gate, the want-to-watch toggle and claim, and flipping a card to go live. liveDo
 * opens the tab and waits for the first page, and tint reads the tint of a field's background by
 * reflection.
 */
package com.syvodor.livemoney;

import static com.syvodor.livemoney.WatchAccountTest.*;
import static org.junit.Assert.*;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.EditText;

import app.live.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;

public class LiveDoTest extends AppTest {

    /**
     * Marking the tutorial seen in prefs before the home screen opens makes the fragment skip it.
     * After the first page loads, next() is called until it yields null, so later checks of next()
     * start from empty.
     */
    LiveDoFragment liveDo(boolean tutorialSeen) {
        if (tutorialSeen)
            context().getSharedPreferences("USER", 0).edit().putBoolean("firstLiveDoStart", false).commit();
        var home = home(this);
        home.bottomNav.setSelectedItemId(R.id.nav_livedo);
        layout();
        var f = (LiveDoFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> f.postAdapter != null && !f.loading);
        layout();
        while (next() != null) ;
        return f;
    }

    // the tint of the field's background, an inset state list
    static int tint(EditText field) throws Exception {
        // The field's background is an InsetDrawable around a DrawableContainer; the tint list
        // sits in a field of the container state's superclass, and its default colour is returned.
        Field f = DrawableContainer.class.getDeclaredField("mDrawableContainerState");
        f.setAccessible(true);
        Object s = f.get(((InsetDrawable) field.getBackground()).getDrawable());
        (f = s.getClass().getSuperclass().getDeclaredField("mTintList")).setAccessible(true);
        return ((ColorStateList) f.get(s)).getDefaultColor();
    }

    @Test
    public void tutorialThreeTapsStored() {
        var v = liveDo(false).getView();
        var tutorial = v.findViewById(R.id.tutorial_livedo);
        // The first tap shows the card back, the second imageView30, the third hides the tutorial
        // and stores firstLiveDoStart as false.
        tutorial.performClick();
        layout();
        assertEquals(View.VISIBLE, v.findViewById(R.id.backCardLiveDo_tutorial).getVisibility());
        tutorial.performClick();
        layout();
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageView30).getVisibility());
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertFalse(context().getSharedPreferences("USER", 0).getBoolean("firstLiveDoStart", true));
    }

    @Test
    public void listPagesOfTen() {
        for (int i = 1; i <= 12; i++) backend.addIdea(user, "idea " + i);
        // 1500 want-to-watch marks on idea 12 are shown as "1.5k".
        for (int i = 0; i < 1500; i++) backend.idea("12").wantWatch.add("u" + i);
        var f = liveDo(true);
        assertEquals(10, f.posts.size());
        assertEquals("idea 12 1.5k want to watch", texts(f.postList.getChildAt(0), R.id.livedo_title, R.id.livedo_want_watch));
        // Scrolling to the bottom loads the last two ideas with from=10.
        f.scrollView.scrollTo(0, 99999);
        waitFor(() -> f.posts.size() == 12 && !f.loading);
        assertEquals("10", backend.last("/livesys/livedo/GetAll").get("from"));
    }

    @Test
    public void aPageThatFailedIsAskedAgainOnTheNextScroll() {
        for (int i = 1; i <= 12; i++) backend.addIdea(user, "idea " + i);
        var f = liveDo(true);
        // Every GetAll now fails; each cycle scrolls back up and down so the bottom is reached
        // anew, and both cycles ask for from=10 again.
        backend.route("/livesys/livedo/GetAll", req -> { throw new IllegalStateException("down"); });
        for (int i = 0; i < 2; i++) {
            f.scrollView.scrollTo(0, 0);
            f.scrollView.scrollTo(0, 99999);
            waitFor(() -> !f.loading && f.loadEnabled);
        }
        assertEquals(2, count(backend, "from", "10"));
    }

    @Test
    public void publishRedEmptyOnceAfterAdAtOnceWithout() throws Exception {
        var f = liveDo(true);
        EditText title = f.getView().findViewById(R.id.txtLiveDo);
        // A title of only spaces counts as empty: red tint and no activity opened.
        title.setText("   ");
        f.publishButton.performClick();
        assertEquals(Color.RED, tint(title));
        assertNull(next());

        title.setText(" Juggling ");
        f.publishButton.performClick();
        assertEquals(".OASIS_Ads_REWARDED", opened());
        // Running the close callback twice still publishes once, with the title trimmed.
        OASIS_Ads_REWARDED.closeCallback.execute();
        OASIS_Ads_REWARDED.closeCallback.execute();
        waitFor(() -> f.canPublish && f.posts.size() == 1 && !f.loading);
        assertEquals("Juggling", texts(f.postList.getChildAt(0), R.id.livedo_title));
        assertEquals(1, count(backend, "title", "Juggling"));

        // With ads off, publishing starts no activity.
        LiveStreams.adsDisabled = true;
        title.setText("Painting");
        f.publishButton.performClick();
        assertNull(next());
        waitFor(() -> f.canPublish && f.posts.size() == 2 && !f.loading);
    }

    @Test
    public void wantToWatchMovesCounterClaimSentOnce() {
        var idea = backend.addIdea(user, "Sing");
        View card = liveDo(true).postList.getChildAt(0);
        card.findViewById(R.id.wantwatch_btn).performClick();
        // The button and counter change at once, before the backend records the mark.
        assertEquals("Don't want to watch 1 want to watch", texts(card, R.id.wantwatch_btn, R.id.livedo_want_watch));
        waitFor(() -> idea.wantWatch.contains(user.uid));
        card.findViewById(R.id.wantwatch_btn).performClick();
        assertEquals("Want to watch 0 want to watch", texts(card, R.id.wantwatch_btn, R.id.livedo_want_watch));
        waitFor(() -> idea.wantWatch.isEmpty());

        card.findViewById(R.id.imageView32).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(R.id.claim, 0);
        // Choosing claim twice sends one request: of the three with this doid, two were the
        // want-to-watch toggles.
        menu.performIdentifierAction(R.id.claim, 0);
        assertEquals(card.getContext().getString(R.string.thank_we_get_claim), ShadowToast.getTextOfLatestToast());
        waitFor(() -> idea.claims.contains(user.uid));
        assertEquals(1, count(backend, "doid", idea.id) - 2);
    }

    @Test
    public void flipStartGoesLiveRulesOpen() {
        var idea = backend.addIdea(user, "Sing");
        var f = liveDo(true);
        View card = f.postList.getChildAt(0);
        card.performLongClick();
        layout();
        assertEquals(View.VISIBLE, card.findViewById(R.id.backCardLiveDo).getVisibility());
        // With ads, start first opens the rewarded ad and sends nothing; MainActivity opens after
        // it closes.
        assertEquals(".OASIS_Ads_REWARDED", click(card, R.id.wantwatch_btn2));
        assertEquals(0, count(backend, "doid", idea.id));
        OASIS_Ads_REWARDED.closeCallback.execute();
        assertEquals(".MainActivity", opened());
        waitFor(() -> idea.startedBy.contains(user.uid));
        LiveStreams.adsDisabled = true;
        // With ads off, start opens MainActivity directly, and a second start by the same user is
        // recorded too.
        assertEquals(".MainActivity", click(card, R.id.wantwatch_btn2));
        waitFor(() -> idea.startedBy.size() == 2);

        // Both the rules button and the text open the agreement URL.
        assertEquals(AppUrls.agreeUrl, click(f.getView(), R.id.button_rules_url));
        assertEquals(AppUrls.agreeUrl, click(f.getView(), R.id.textView50));
    }
}
