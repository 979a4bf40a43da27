/*
 * Sends the live title and the three prices from the listener's last click to the account settings
 * endpoint, together with the session id. Any response that completes without IOException counts
 * as saved and closes the screen through FinishActivityTask. A failure shows a try-later toast and
 * leaves the screen open.
 */
package com.syvodor.livemoney;

import android.widget.Toast;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SaveParamsTask implements Runnable {
    public final SaveClickListener listener;
    public SaveParamsTask(SaveClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            String urlForParams = "https://203.0.113.10/livesys" +
                    "/LiveAccountSettings";
            Connection request = Jsoup.connect(urlForParams);
            request.userAgent("Mozilla");
            request.data("session", LiveStreams.sessionId);
            request.data("type", "live_parameters");
            request.data("livetitle", listener.liveTitle);
            request.data("price_standart", listener.standardPrice);
            request.data("price_livecard", listener.livecardPrice);
            request.data("price_challenge", listener.challengePrice);
            request.post();
            // Closing must happen on the UI thread, so it is posted there rather than done on this
            // worker.
            listener.liveSettings.runOnUiThread(new FinishActivityTask(this));
        } catch (IOException e) {
            e.printStackTrace();
            listener.liveSettings.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(listener.liveSettings, listener.liveSettings.getText(R.string.try_later).toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
