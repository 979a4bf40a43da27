/*
 * Captures the screen and microphone while the app streams. The start intent must carry the
 * screen-capture consent result as "code" and "data"; the service then goes foreground, mirrors
 * the display into a small ImageReader, and a Timer turns the newest image into a JPEG five times
 * a second. Each frame goes to StreamCache when it is active and, base64 encoded, into the static
 * frames buffer; a separate thread fills the static sound buffer with PCM, which takeSound drains
 * into a WAV chunk. A "STOP" intent runs ScreencastStopTask instead, and the projection's onStop
 * tears down the timer, display, audio loop and helper overlay.
 */
package com.syvodor.livemoney;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import app.live.ScreencastStopTask;
import app.live.StreamCache;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class ScreencastService extends Service {
    /**
     * The timer period is 1000 / 5 = 200 ms.
     */
    public static final int FPS = 5;
    /**
     * Sample rate in Hz; at 16-bit mono that is 16000 bytes a second.
     */
    public static final int RATE = 8000;
    // FPS base64 JPEG frames a second, each followed by "~IMGSUB~", and 16-bit mono sound: MainActivity
    // takes them each second
    public static StringBuilder frames = new StringBuilder();
    public static ByteArrayOutputStream sound = new ByteArrayOutputStream();

    public MediaProjection mediaProjection;
    public VirtualDisplay display;
    public ImageReader reader;
    public Timer frameTimer;
    /**
     * Sent again on ticks where the reader has no new image.
     */
    public Bitmap lastFrame;
    /**
     * The audio thread loops while this is true; the projection's onStop sets it false to end
     * recording.
     */
    public boolean recording;

    /**
     * Handled at the top of onStartCommand, before any projection setup.
     */
    public static Intent createStopIntent(Context context) {
        Intent intent = new Intent(context, ScreencastService.class);
        intent.putExtra("ACTION", "STOP");
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("STOP".equals(intent.getStringExtra("ACTION"))) {
            new ScreencastStopTask(this).run();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Notification channels exist only from API 26; there the "live" channel must exist before
        // the foreground notification uses it.
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("live", getString(R.string.go_live), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new NotificationCompat.Builder(this, "live")
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getText(R.string.go_live)).build());

        // getMediaProjection comes only after startForeground, which newer Android versions
        // require of a screen-capture service.
        mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(intent.getIntExtra("code", 0), (Intent) intent.getParcelableExtra("data"));
        // Cancels the timer and releases the display before stopping the overlay service and
        // itself, so no tick reads a released display.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                recording = false;
                frameTimer.cancel();
                display.release();
                stopService(new Intent(ScreencastService.this, ScreencastHelpService.class));
                stopSelf();
            }
        }, null);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = 360;
        // Keeps the screen's aspect ratio at 360 px wide: a 1080x2340 screen gives 360 * 2340 /
        // 1080 = 780. The multiply comes first so integer division does not lose the ratio.
        final int height = width * metrics.heightPixels / metrics.widthPixels;
        // Two buffers let acquireLatestImage drop an older image and return the newest.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        display = mediaProjection.createVirtualDisplay("live", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        frameTimer = new Timer();
        // Runs on the Timer's own thread, first at once and then every 1000 / FPS ms.
        frameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The last picture again while the screen does not change
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane plane = image.getPlanes()[0];
                    // A row can be wider than the image, so the bitmap is as wide as the stride in
                    // pixels, e.g. 1472 / 4 = 368 px; the copy below crops back to width.
                    Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(plane.getBuffer());
                    // Closing right after the copy frees the buffer so the reader can hand out the
                    // next image.
                    image.close();
                    lastFrame = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                }
                // Before the first image arrives nothing is sent.
                if (lastFrame != null)
                    onFrame(lastFrame);
            }
        }, 0, 1000 / FPS);

        // Without the microphone permission no thread starts and takeSound returns a 44-byte WAV
        // header with no samples.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, RATE * 2);
            recorder.startRecording();
            recording = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 8000 / 5 = 1600 bytes, i.e. 800 samples or a tenth of a second per read.
                    byte[] buffer = new byte[RATE / 5];
                    while (recording) {
                        int length = recorder.read(buffer, 0, buffer.length);
                        // Locked on the same stream as takeSound, so a drain never sees half a
                        // write.
                        synchronized (sound) {
                            sound.write(buffer, 0, length);
                        }
                    }
                    // The recorder is stopped and released on this thread once the loop ends.
                    recorder.stop();
                    recorder.release();
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Compresses at JPEG quality 55, writes the bytes to StreamCache first and only then base64
     * encodes them.
     */
    public void onFrame(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 55, jpeg);
        if (StreamCache.active)
            StreamCache.appendVideoFrame(jpeg);
        String frame = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        // LiveToday puts the 979 characters of the JPEG header back
        if (MainActivity.skipFirstChunk)
            frame = frame.substring(979);
        // The frame and its separator are appended together under the builder's monitor.
        synchronized (frames) {
            frames.append(frame).append("~IMGSUB~");
        }
    }

    // The sound since the last call, as one base64 WAV chunk
    public static String takeSound() {
        // Swaps out the buffered PCM under its lock, then writes a 44-byte RIFF header in front of
        // it. For 1600 bytes of PCM the RIFF size is 36 + 1600 = 1636, format 1 (PCM), one
        // channel, 8000 Hz, byte rate 16000, block align 2, 16 bits, data size 1600.
        byte[] pcm;
        synchronized (sound) {
            pcm = sound.toByteArray();
            sound.reset();
        }
        // RIFF fields are little-endian; the array is exactly header plus samples, so wav.array()
        // needs no trimming.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16);
        wav.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return Base64.encodeToString(wav.array(), Base64.NO_WRAP);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
