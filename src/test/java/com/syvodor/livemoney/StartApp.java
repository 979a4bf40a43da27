package com.syvodor.livemoney;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): the stub backend comes up with an account, LiveStreams starts as
 * that account's user, who signed in before, and the texts of its screen are printed.
 * Not part of the test run (its name matches no test pattern): run it with -Dtest=StartApp.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        user.balance = 12500;
        storeUser(user, "secret");
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        TextView coins = home.findViewById(R.id.livecoin);
        waitFor(() -> !LiveStreams.sessionId.equals("") && coins.getText().length() > 0);
        System.out.println("LiveStreams, signed in as " + LiveStreams.username + " at " + backend.url());
        print(home.getWindow().getDecorView());
    }

    public static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
