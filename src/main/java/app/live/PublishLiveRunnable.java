/*
 * Posts the fragment's stored title with the session and a device signature hash to the
 * live-request creation endpoint on a worker thread, then resets the fragment's paging state and
 * reloads its posts.
 */
package app.live;

import android.view.View;

import com.syvodor.livemoney.LiveStreams;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class PublishLiveRunnable implements Runnable {

    public final LiveDoFragment fragment;
    public final View view;

    public PublishLiveRunnable(LiveDoFragment f, View v){
        this.fragment = f;
        this.view = v;
    }

    @Override
    public void run() {

        try {
            Connection req = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.liveDoCreatePath);
            req.data("session", LiveStreams.sessionId);
            req.data("title", fragment.title);
            req.data("osk", DeviceInfo.getSignatureHash(view.getContext()));
            req.post();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // These resets run whether or not the post succeeded, so the publish button works again
        // and paging restarts at offset 10 after loadPosts fetches rows 0–9.
        fragment.canPublish = true;
        fragment.loading = true;
        fragment.refreshEnabled = true;
        fragment.loadEnabled = true;
        fragment.offset = 10;
        fragment.loadThreshold = 0;

        fragment.loadPosts(view);
    }
}
