/*
 * Loads a moment's frames and sound chunks, from the saved files through the two file readers or
 * from the server through urlSoundReader and readVideo, then plays them on a thread of its own.
 * readFrames and readSounds turn whitespace-separated text into JPEG byte arrays and base64
 * strings, and each builds a whole new list before assigning it. frameLoop steps through the parts
 * of the range, starting each part's sound through playSound and posting each frame to the two
 * image views on the UI thread. start spawns the loop; release, clearing active or a destroyed
 * activity ends it, and reset empties the loaded data for the next moment.
 */
package app.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Plays a LiveMoment: its frames (hex JPEG lines) and its sound (base64 chunks), from the saved
 * images{N}.lmf and audio{N}.lmf files or from the server. A part is one sound chunk of a second
 * with linesPerFrame frames; rangeStart and rangeEnd are part bounds (rangeEnd excluded).
 */
public class FrameStreamer {
    // Set by EditLiveMomentActivity before it makes its player; its range bar moves the range
    public static boolean editorMode = false;
    // Set false, every player ends its loop (start sets it again)
    public static boolean active = false;
    /**
     * Matches a ~N~ marker and captures its decimal count N, which expandMarkers turns into N
     * filler characters.
     */
    public static Pattern MARKER = Pattern.compile("~(\\d+)~");

    public final Activity activity;
    public File frameFile;
    public File soundFile;
    public ImageView primaryView;
    public ImageView secondaryView;
    public int rangeStart = 0;
    public int rangeEnd = 0;
    /**
     * Replaced whole by readFrames and reset and not edited in place in this class, so a loop pass
     * holding the old reference keeps a complete list; volatile makes the new list visible to the
     * play thread.
     */
    public volatile List<byte[]> frames = new ArrayList<>();
    public volatile List<String> sounds = new ArrayList<>();
    /**
     * Frames per part, and so per second of sound; readFrames and reset keep it at 1 or more,
     * which the divisions below and the 1000 / linesPerFrame sleep rely on.
     */
    public int linesPerFrame = 1;
    // The first frame of each part, decoded when asked for
    public List<Bitmap> frameHistory = new AbstractList<Bitmap>() {
        @Override
        public Bitmap get(int part) {
            // Part p begins at frame p * linesPerFrame: with 4 frames a part, part 2 is frame 8.
            // Each call decodes the bytes again, nothing is cached.
            byte[] b = frames.get(part * linesPerFrame);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }

        @Override
        public int size() {
            // Ceiling division counts a trailing partial part: 10 frames at 4 a part give (10 + 3)
            // / 4 = 3 parts.
            return (frames.size() + linesPerFrame - 1) / linesPerFrame;
        }
    };
    public String soundUrl = "";
    private String videoUrl = "";
    public boolean stopped = false;
    public volatile boolean paused = false;
    private volatile Thread playThread;
    private MediaPlayer sound;
    private Bitmap lastFrame;

    public Runnable fileFrameReader = new Runnable() {
        @Override
        public void run() {
            try {
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail; a missing file
                // or a bad count is printed and the frames already loaded stay.
                readFrames(new String(Files.readAllBytes(frameFile.toPath()), StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Runnable fileSoundReader = new Runnable() {
        @Override
        public void run() {
            try {
                // Same decoding as the frame reader; on failure the previous sounds are kept.
                sounds = readSounds(new String(Files.readAllBytes(soundFile.toPath()), StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Runnable urlSoundReader = new Runnable() {
        @Override
        public void run() {
            // The URL is captured before the request so that, if soundUrl changes while the post
            // runs, the check below drops the late answer instead of replacing the newer sound.
            String url = soundUrl;
            try {
                Connection r = Jsoup.connect(url);
                // A maximum body size of 0 lifts jsoup's response size limit, as the whole sound
                // text comes in one response.
                r.maxBodySize(0);
                List<String> list = readSounds(r.post().text());
                if (url.equals(soundUrl)) sounds = list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Shows the parts of the range one after another, each frame for 1000 / linesPerFrame ms
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            // The thread compares itself with playThread each pass; once release clears playThread
            // the loop exits at its next check, without an interrupt.
            Thread me = Thread.currentThread();
            int part = -1, line = 0;
            try {
                while (playThread == me && active && !activity.isDestroyed()) {
                    List<byte[]> f = frames;
                    // end is rangeEnd clipped to the parts loaded so far, so playback stops at
                    // what exists: rangeEnd 10 with 5 parts loaded gives end 5.
                    int end = Math.min(rangeEnd, (f.size() + linesPerFrame - 1) / linesPerFrame);
                    // While paused, or with an empty range, the loop idles in 20 ms sleeps and
                    // keeps part and line, so playback goes on where it stopped.
                    if (paused || rangeStart >= end) {
                        Thread.sleep(20);
                        continue;
                    }
                    if (line >= linesPerFrame) {
                        part++;
                        line = 0;
                    }
                    // A part outside the range, on the first pass, after the last part or after
                    // the range bar moved, wraps to rangeStart, which loops playback over the
                    // range.
                    if (part < rangeStart || part >= end) {
                        part = rangeStart;
                        line = 0;
                    }
                    // Each part's sound starts with its first frame, so sound and pictures line up
                    // again once a part.
                    if (line == 0) playSound(part);
                    int i = part * linesPerFrame + line++;
                    // The index check covers a last part with fewer frames than linesPerFrame; the
                    // missing slots still take their sleep, so every part lasts about a second.
                    if (i < f.size()) show(BitmapFactory.decodeByteArray(f.get(i), 0, f.get(i).length));
                    // Integer division: 3 frames a part sleep 333 ms each.
                    Thread.sleep(1000 / linesPerFrame);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    };

    public FrameStreamer(Activity activity) {
        this.activity = activity;
    }

    // Undoes the ~N~ markers that StreamCache.compressFives writes for runs of N "A"
    public static String decodeMarkers(String text) {
        return expandMarkers(text, 'A');
    }

    /**
     * Replaces each ~N~ with N copies of filler and keeps all other text: "a~3~b" with '0' becomes
     * "a000b". A count too large for an int makes parseInt throw.
     */
    public static String expandMarkers(String text, char filler) {
        Matcher m = MARKER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            char[] run = new char[Integer.parseInt(m.group(1))];
            java.util.Arrays.fill(run, filler);
            // With the fillers used here, 'A' and '0', the replacement holds no $ or backslash for
            // appendReplacement to treat specially.
            m.appendReplacement(sb, new String(run));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // The saved or served text split on whitespace: lines per frame, then one hex JPEG a frame
    private void readFrames(String text) {
        // Trimming first keeps leading whitespace from giving an empty first token; an empty text
        // still yields one empty token, which parseInt rejects below.
        String[] lines = text.trim().split("\\s+");
        List<byte[]> list = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            // Markers in frame lines stand for runs of '0' hex digits, so they are expanded with
            // '0' before the pairs are read.
            String hex = expandMarkers(lines[i], '0');
            // Two hex digits make one byte, so an odd trailing digit is dropped: "1a2b" gives 0x1a
            // and 0x2b.
            byte[] b = new byte[hex.length() / 2];
            for (int j = 0; j < b.length; j++)
                b[j] = (byte) (Character.digit(hex.charAt(2 * j), 16) << 4 | Character.digit(hex.charAt(2 * j + 1), 16));
            list.add(b);
        }
        // The count is parsed after the loop but before frames is assigned, so on a bad count or a
        // bad frame line the old frames and linesPerFrame stay.
        linesPerFrame = Math.max(1, Integer.parseInt(lines[0]));
        frames = list;
        // A rangeEnd of 0 means no range is set, so the whole moment becomes the range; a range
        // already set is kept.
        if (rangeEnd == 0) rangeEnd = frameHistory.size();
    }

    private static List<String> readSounds(String text) {
        List<String> list = new ArrayList<>();
        for (String chunk : text.trim().split("\\s+"))
            if (!chunk.isEmpty()) list.add(decodeMarkers(chunk));
        return list;
    }

    public void readVideo(final String url) {
        // Recorded so that a request still running for an earlier URL drops its answer in the
        // check below.
        videoUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Connection r = Jsoup.connect(url);
                    r.maxBodySize(0);
                    String text = r.post().text();
                    if (url.equals(videoUrl)) readFrames(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void show(final Bitmap frame) {
        // The views are captured on the calling thread, so a later change of primaryView or
        // secondaryView applies from the next frame.
        final ImageView front = primaryView, back = secondaryView;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the back view keeps the frame before
                back.setImageBitmap(lastFrame);
                front.setImageBitmap(frame);
                // lastFrame is read and written only inside these UI-thread runnables, so the back
                // view gets the frame posted just before.
                lastFrame = frame;
            }
        });
    }

    /**
     * synchronized with startPlayback, pausePlayback and release, since the play thread and UI
     * callers all use sound.
     */
    private synchronized void playSound(int part) {
        // The previous part's player is released first, so only one is held; a part with no chunk
        // plays silent.
        if (sound != null) sound.release();
        sound = null;
        if (part >= sounds.size()) return;
        try {
            // Each chunk is decoded whole and read from memory through the MediaDataSource below,
            // without a file.
            final byte[] bytes = Base64.decode(sounds.get(part), Base64.DEFAULT);
            sound = new MediaPlayer();
            sound.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long pos, byte[] buf, int offset, int size) {
                    // -1 tells the player the data has ended. Example: 100 bytes, pos 90, size 64
                    // copies 10 bytes and returns 10.
                    if (pos >= bytes.length) return -1;
                    size = (int) Math.min(size, bytes.length - pos);
                    System.arraycopy(bytes, (int) pos, buf, offset, size);
                    return size;
                }

                @Override
                public long getSize() {
                    return bytes.length;
                }

                @Override
                public void close() {
                }
            });
            // prepare is synchronous and blocks the play thread until the chunk is ready; a chunk
            // that fails is printed and its part plays without sound.
            sound.prepare();
            sound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        // A new loop thread is made only when none is alive, so calling start twice does not run
        // two loops.
        active = true;
        startPlayback();
        if (playThread == null || !playThread.isAlive()) {
            playThread = new Thread(frameLoop);
            playThread.start();
        }
    }

    /**
     * Resumes a player paused by pausePlayback; an IllegalStateException from the player is
     * printed, not thrown.
     */
    public synchronized void startPlayback() {
        paused = false;
        try {
            if (sound != null) sound.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop keeps its place while paused, so startPlayback goes on from the same frame.
     */
    public synchronized void pausePlayback() {
        paused = true;
        try {
            if (sound != null) sound.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Ends the loop and the sound; stopped tells that the moment in it needs a reset
    public synchronized void release() {
        // stopped is set only when a loop had been started.
        if (playThread != null) stopped = true;
        playThread = null;
        if (sound != null) sound.release();
        sound = null;
    }

    /**
     * New lists rather than clear(), so a loop pass holding the old lists is unaffected; this does
     * not stop the loop or the sound, which release does.
     */
    public void reset() {
        frames = new ArrayList<>();
        sounds = new ArrayList<>();
        linesPerFrame = 1;
        rangeStart = 0;
        rangeEnd = 0;
        paused = false;
        stopped = false;
    }
}
