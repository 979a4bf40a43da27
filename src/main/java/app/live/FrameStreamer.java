package app.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a LiveMoment: its frames (hex JPEG lines) and its sound (base64 chunks), from the saved
 * images{N}.lmf and audio{N}.lmf files or from the server.
 */
public class FrameStreamer {
    public static boolean editorMode = false;
    public static boolean active = false;
    public static Pattern MARKER = Pattern.compile("~(\\d+)~");

    public final Activity activity;
    public File frameFile;
    public File dataFile;
    public ImageView primaryView;
    public ImageView secondaryView;
    public int rangeStart = 0;
    public int rangeEnd = 0;
    public List<Bitmap> frameHistory = new ArrayList<>();
    public String previewUrl = "";
    public boolean stopped = false;

    public Runnable fileFrameReader = new Runnable() {
        @Override
        public void run() {
        }
    };

    public Runnable fileByteReader = new Runnable() {
        @Override
        public void run() {
        }
    };

    public Runnable urlByteReader = new Runnable() {
        @Override
        public void run() {
        }
    };

    public FrameStreamer(Activity activity) {
        this.activity = activity;
    }

    // Undoes the ~N~ markers that StreamCache.compressFives writes for runs of N "A"
    public static String encodeMarkers(String text) {
        return expandMarkers(text, 'A');
    }

    public static String expandMarkers(String text, char filler) {
        Matcher m = MARKER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            char[] run = new char[Integer.parseInt(m.group(1))];
            java.util.Arrays.fill(run, filler);
            m.appendReplacement(sb, new String(run));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void readVideo2(String url) {
    }

    public void start2() {
    }

    public void startPlayback() {
    }

    public void pausePlayback() {
    }

    public void release() {
    }

    public void reset() {
    }
}
