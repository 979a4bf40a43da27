/*
 * Collects a session as text in static fields, video frames as hex lines and audio chunks as
 * lines. Each is written to its own .lmf file in the app data directory. Video capture starts only
 * once the first audio chunk has arrived, because appendAudio sets started. Before writing, long
 * runs of a repeated character are shortened into markers. All state is static, so every caller
 * shares the same strings.
 */
package app.live;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class StreamCache {
    public static boolean paused;
    public static boolean active;
    public static File videoFile;
    public static String videoPath;
    public static File audioFile;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static String videoData = "";
    public static int version = 0;
    public static String audioData = "";
    public static boolean started = false;
    /**
     * Counts unpaused audio chunks; it only reaches 1, and the next unpaused chunk after that
     * clears active.
     */
    public static int counter = 0;
    public static int sessionId = 0;

    // Shortens runs of "00000" into ~N~ markers
    public static String compressZeros(String str) {
        // Small groups are merged first, then the larger totals are matched before smaller ones.
        // So 100 zeros become twenty ~5~, then ten ~10~, then two ~50~, then ~100~, while 20 zeros
        // end as ~20~. The result is also kept in videoPath.
        String str3 = "~10~";
        StreamCache.videoPath = str.replaceAll("00000", "~5~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~5~~5~", str3);
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~~10~~10~~10~", "~50~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~~10~~10~", "~40~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~~10~", "~30~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~", "~20~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~50~~50~", "~100~");
        return StreamCache.videoPath;
    }

    // Shortens runs of "AAAAA" into ~N~ markers
    public static String compressFives(String str) {
        String str3 = "~10~";
        // Same scheme as compressZeros, applied to runs of the letter A; it also overwrites
        // videoPath.
        StreamCache.videoPath = str.replaceAll("AAAAA", "~5~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~5~~5~", str3);
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~~10~~10~~10~", "~50~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~~10~~10~", "~40~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~~10~", "~30~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~10~~10~", "~20~");
        StreamCache.videoPath = StreamCache.videoPath.replaceAll("~50~~50~", "~100~");
        return StreamCache.videoPath;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 255 undoes sign
     * extension, so byte -1 gives 255 and "FF".
     */
    public static String toHex(byte[] bArr) {
        char[] cArr = new char[(bArr.length * 2)];
        for (int i = 0; i < bArr.length; i++) {
            int i2 = bArr[i] & 255;
            int i3 = i * 2;
            char[] cArr2 = HEX_DIGITS;
            cArr[i3] = cArr2[i2 >>> 4];
            cArr[i3 + 1] = cArr2[i2 & 15];
        }
        return new String(cArr);
    }

    /**
     * Does nothing until started is set; each frame becomes one line of hex.
     */
    public static void appendVideoFrame(ByteArrayOutputStream byteArrayOutputStream) {
        StringBuilder sb;
        String toHex;
        if (started && !MainActivity.skipFirstChunk) {
            sb = new StringBuilder();
            sb.append(videoData);
            toHex = toHex(byteArrayOutputStream.toByteArray());
        } else if (started) {
            sb = new StringBuilder();
            sb.append(videoData);
            // While skipFirstChunk is set, the first 1464 hex digits, 732 bytes, of each frame are
            // dropped, so a frame must be at least that long.
            toHex = toHex(byteArrayOutputStream.toByteArray()).substring(1464);
        } else {
            return;
        }
        sb.append(toHex);
        sb.append("\n");
        videoData = sb.toString();
    }

    public static void appendAudio(String str) {
        started = true;
        // Newlines inside a chunk are removed so each chunk stays on one line.
        audioData += str.replaceAll("\n", "") + "\n";
        boolean z = paused;
        // While not paused, the first chunk raises counter to 1 and any later one clears active;
        // while paused, nothing changes.
        if (!z && counter >= 1) {
            active = false;
        } else if (!z) {
            counter++;
        }
    }

    public static void saveVideoFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(LiveStreams.appDataDir.getAbsolutePath());
        sb.append("/images");
        sb.append(sessionId);
        sb.append(".lmf");
        videoFile = new File(sb.toString());
        // ISO-8859-1 writes each char as one byte, which fits the digits, hex letters and tildes
        // written here.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(videoFile), StandardCharsets.ISO_8859_1)) {
            StringBuilder sb2 = new StringBuilder();
            // The version number goes on the first line, ahead of the compressed frames; the audio
            // file has no such header.
            sb2.append(version);
            sb2.append("\n");
            sb2.append(compressZeros(videoData));
            outputStreamWriter.write(sb2.toString());
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveAudioFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(LiveStreams.appDataDir.getAbsolutePath());
        sb.append("/audio");
        sb.append(sessionId);
        sb.append(".lmf");
        audioFile = new File(sb.toString());
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(audioFile), StandardCharsets.ISO_8859_1)) {
            outputStreamWriter.write(compressFives(audioData));
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
