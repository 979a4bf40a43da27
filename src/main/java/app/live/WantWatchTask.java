/*
 * Tells the server to add or remove the shared item from the user's wanted list, based on its
 * wanted flag, and writes the chosen action into its note field first.
 */
package app.live;

import com.syvodor.livemoney.LiveStreams;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

public class WantWatchTask implements Runnable {
    public final LiveDoItem state;

    @Override
    public void run() {
        // note is set before the request, so it changes even when the post fails.
        state.note = state.wanted ? "add" : "remove";
        try {
            // HTTP status errors are ignored silently, and other IOExceptions are only printed, so
            // the caller is not told of a failure.
            Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.wantWatchPath);
            request.data("session", LiveStreams.sessionId);
            request.data("doid", state.doid);
            request.data("type", state.note);
            request.post();
        } catch (HttpStatusException ignored) {

        } catch (IOException ex) {ex.printStackTrace();}
    }

    public WantWatchTask(LiveDoItem state) {
        this.state = state;
    }
}
