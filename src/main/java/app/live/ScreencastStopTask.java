/*
 * Runnable that stops the service's current MediaProjection, if one exists.
 */
package app.live;

import android.media.projection.MediaProjection;

import com.syvodor.livemoney.ScreencastService;

public class ScreencastStopTask implements Runnable {
    public final ScreencastService scservice;

    @Override
    public void run() {
        MediaProjection projection = scservice.mediaProjection;
        // If no projection is active, nothing happens.
        if (projection != null)
        projection.stop();
    }

    public ScreencastStopTask(ScreencastService scservice) {
        this.scservice = scservice;
    }
}
