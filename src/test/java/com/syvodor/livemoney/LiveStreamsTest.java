package com.syvodor.livemoney;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LiveStreamsTest extends AppTest {

    @Test
    public void storedUserLogsInAndSeesTheBalanceOfTheServer() {
        user.balance = 12345;
        storeUser(user, "secret");
        LiveStreams home = Robolectric.buildActivity(LiveStreams.class).setup().get();
        TextView coins = home.findViewById(R.id.livecoin);
        waitFor(() -> coins.getText().toString().equals("12.3k"));
        assertEquals(user.uid, LiveStreams.sessionId);
        assertEquals(12345, LiveStreams.coinBalance);
    }
}
