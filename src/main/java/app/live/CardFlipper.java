/*
 * Holds two frame streamers, one for each card face, plus flags for which face is showing and
 * whether playback runs. reset stops both streamers and clears playing. pause and resume act only
 * when playing is in the opposite state; they flip it and then call one streamer chosen by
 * showingBack, so a repeated call of the same method does nothing.
 */
package app.live;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

public class CardFlipper {

    public FrameStreamer frontFlip;
    public FrameStreamer backFlip;

    public boolean showingBack = false;
    // true while the shown moment plays: the first touch pauses it
    public boolean playing = true;

    public ImageView frontImage;
    public ImageView backImage;

    /**
     * The context must be an Activity, since both streamers are built with a cast that fails
     * otherwise.
     */
    public CardFlipper(Context context) {
        frontFlip = new FrameStreamer((Activity) context);
        backFlip = new FrameStreamer((Activity) context);
    }

    /**
     * Clears playing unconditionally, so a later resume will start playback again.
     */
    public void reset() {
        playing = false;
        frontFlip.pausePlayback();
        backFlip.pausePlayback();
    }

    public void pause() {
        if (playing) {
            playing = !playing;

            if (showingBack) {
                frontFlip.pausePlayback();
            } else {
                backFlip.pausePlayback();
            }
        }
    }

    public void resume() {
        if (!playing) {
            playing = !playing;

            if (showingBack) {
                frontFlip.startPlayback();
            } else {
                backFlip.startPlayback();
            }
        }
    }
}
