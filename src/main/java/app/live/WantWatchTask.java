package app.live;

import com.syvodor.livemoney.LiveStreams;

import java.io.IOException;

import e.b.b_2;

public class WantWatchTask implements Runnable {
    public final LiveDoItem state;

    @Override
    public void run() {
        state.note = state.wanted ? "add" : "remove";
        try {
            e.b.f.c_2 request = (e.b.f.c_2) c.c.a.c.a_2.b("https://203.0.113.10/livesys" + AppUrls.wantWatchPath);
            request.a("session", LiveStreams.sessionId);
            request.a("doid", state.doid);
            request.a("type", state.note);
            request.e();
        } catch (b_2 ignored) {

        } catch (IOException ex) {ex.printStackTrace();}
    }

    public WantWatchTask(LiveDoItem state) {
        this.state = state;
    }
}
