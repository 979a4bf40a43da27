/*
 * Holds one scheduled live item parsed from server text, with flags for wanted, flipped and
 * claimed. watchNow tells the server the item was started and opens the main screen.
 */
package app.live;

import android.content.Context;
import android.content.Intent;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LiveDoItem {
    public String note;
    public boolean wanted = false;
    public boolean expanded = false;
    public boolean claimed = false;
    public Context context;
    public String title;
    public String doid;
    public int cuwCount;

    /**
     * The count and wanted flag arrive as strings. If the count fails to parse, the error is
     * logged and both count and wanted keep their defaults of 0 and false, because wanted is
     * parsed after it in the same try. Boolean.valueOf gives true only for "true" in any letter
     * case.
     */
    public LiveDoItem(String title2, String cuwCount2, String doid2, String wanted2, Context context2) {
        this.context = context2;
        this.title = title2;
        this.doid = doid2;
        try {
            this.cuwCount = Integer.valueOf(cuwCount2);
            this.wanted = Boolean.valueOf(wanted2);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex2) {
            ex2.printStackTrace();
        } catch (IllegalArgumentException ex3) {
            ex3.printStackTrace();
        }
    }

    public final void watchNow() {
        // The start request runs on its own thread and is not awaited, so the main screen opens
        // immediately, even if the request fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.liveDoStartPath);
                    request.data("session", LiveStreams.sessionId);
                    request.data("doid", LiveDoItem.this.doid);
                    request.post();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        this.context.startActivity(new Intent(this.context, MainActivity.class));
    }
}
