package app.live;

import android.view.View;

import com.syvodor.livemoney.LiveStreams;

import java.io.IOException;

public class PublishLiveRunnable implements Runnable {

    public final LiveDoFragment fragment;
    public final View view;

    public PublishLiveRunnable(LiveDoFragment f, View v){
        this.fragment = f;
        this.view = v;
    }

    @Override
    public void run() {

        // A failure is only logged. The state below is reset either way, so publishing becomes
        // possible again.
        try {
            e.b.f.c_2 req = (e.b.f.c_2) c.c.a.c.a_2.b("https://203.0.113.10/livesys" + AppUrls.liveDoCreatePath);
            req.a("session", LiveStreams.sessionId);
            req.a("title", fragment.title);
            req.a("osk", DeviceInfo.getSignatureHash(view.getContext()));
            req.e();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Restores the paging state for a fresh first page of 10, then reloads the posts.
        fragment.canPublish = true;
        fragment.loading = true;
        fragment.refreshEnabled = true;
        fragment.loadEnabled = true;
        fragment.offset = 10;
        fragment.loadThreshold = 0;

        fragment.loadPosts(view);
    }
}
