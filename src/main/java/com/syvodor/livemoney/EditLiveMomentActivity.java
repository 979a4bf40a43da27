/*
 * Editor for the newest recorded moment. The count stored under "c" in the "LMS" preferences picks
 * the images and audio files, which a FrameStreamer plays in two preview views, and a range seek
 * bar sets which frames are kept. Publishing reads both files, writes trimmed copies and uploads
 * them on a background thread, together with the caption and a JPEG preview of the first kept
 * frame. Deleting the moment and a successful upload both go through discardMoment, which removes
 * the files, lowers the count and either reopens the editor or returns to LiveStreams.
 */
package com.syvodor.livemoney;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.live.AppUrls;
import app.live.FrameStreamer;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class EditLiveMomentActivity extends AppCompatActivity {
    public FrameStreamer player;
    public Button previewButton;
    public Drawable playIcon;
    public Drawable pauseIcon;
    /**
     * Starts true because onCreate starts the player. The preview button and onStop keep this flag
     * and the button icon in step.
     */
    public boolean playing = true;
    /**
     * Static so that the static discardMoment can delete the same files.
     */
    public static File liveImagesFile;
    public static File liveAudioFile;
    public ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();
    public String previewBase64 = "";
    public File trimmedImages, trimmedAudio;
    public String caption = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static flag, set before the FrameStreamer is created below.
        FrameStreamer.editorMode = true;

        Window window = this.getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_live_streams);
        // StatusBar color
        window.setStatusBarColor(Color.parseColor("#FF292929"));

        setContentView(R.layout.activity_edit_live_moment);

        // The newest moment has index count - 1, so a count of 3 opens images2.lmf and audio2.lmf.
        // With a count of 0, both static files keep whatever they held before.
        int momentCount = getMomentCount();
        if (momentCount != 0) {
            String filename = "images" + (momentCount - 1) + ".lmf";
            liveImagesFile = new File(LiveStreams.appDataDir.getAbsolutePath() + "/" + filename);

            String audioFilename = "audio" + (momentCount - 1) + ".lmf";
            liveAudioFile = new File(LiveStreams.appDataDir.getAbsolutePath() + "/" + audioFilename);
        }

        Bitmap bitmapPlay = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
        Bitmap bitmapPause = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_pause);

        playIcon = new BitmapDrawable(getResources(), bitmapPlay);
        pauseIcon = new BitmapDrawable(getResources(), bitmapPause);

        final RangeSeekBar seekBar = findViewById(R.id.seekBar2);

        // Stays -1 if the audio file cannot be opened or read, which gives the seek bar a range of
        // 0 to -1.
        int imageLines = -1;
        try {
            FileInputStream is = new FileInputStream(liveAudioFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String text = "";
            int lines = 0;
            // Counts one audio line per frame; publish uses the same rule when it takes audio
            // lines by frame index.
            while ((text = reader.readLine()) != null)
                lines++;
            reader.close();
            imageLines = lines;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Seek bar values: 0 and the audio line count
        seekBar.setRangeValues(0, imageLines);

        player = new FrameStreamer(this);
        player.frameFile = liveImagesFile;
        // Both readers run on their own threads; start below is called without waiting for them.
        new Thread(player.fileFrameReader).start();

        player.soundFile = liveAudioFile;
        new Thread(player.fileSoundReader).start();

        player.primaryView = findViewById(R.id.preview_editor);
        player.secondaryView = findViewById(R.id.preview_editor2);
        player.start();

        // Setup listeners for change in Handler Position
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // The player reads its range from these fields, and uploadTask takes its preview
                // frame at rangeStart.
                player.rangeStart = (Integer) minValue;
                player.rangeEnd = (Integer) maxValue;
            }
        });

        previewButton = findViewById(R.id.startnstop_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click toggles between pausing and starting the player, and the icon shows
                // the action the next click will take.
                if (playing) {
                    player.pausePlayback();
                    previewButton.setForeground(playIcon);
                } else {
                    player.start();
                    previewButton.setForeground(pauseIcon);
                }
                playing = !playing;
            }
        });

        Button delete = findViewById(R.id.delete_lm);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button discards; the negative one just closes the
                        // dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                discardMoment(EditLiveMomentActivity.this);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(EditLiveMomentActivity.this);
                builder.setMessage(getText(R.string.are_you_sure));
                builder.setPositiveButton(getText(R.string.yes), dialogClickListener);
                builder.setNegativeButton(getText(R.string.no), dialogClickListener);
                builder.show();
            }
        });

        final EditText captionEdit = findViewById(R.id.LMEditor_txt);
        // The caption key uses the count itself, for example "txt3" for a count of 3, while the
        // file names above use count - 1.
        String text = getSharedPreferences("LMS", MODE_PRIVATE).getString("txt" + getMomentCount(), "");
        captionEdit.setText(text);

        Button publish = findViewById(R.id.publish);
        publish.setOnClickListener(new View.OnClickListener() {
            // Fields of the listener, emptied at each click.
            public String imageText = "", audioText = "", line;
            public int minFrame, maxFrame, linesPerFrame;
            public int lineIndex = 0;

            @Override
            public void onClick(View view) {
                minFrame = (Integer) seekBar.getSelectedMinValue();
                maxFrame = (Integer) seekBar.getSelectedMaxValue();
                caption = captionEdit.getText().toString();
                imageText = audioText = "";
                // The text buffers and the shared line index are cleared so a second click does
                // not append to the first click's output.
                lineIndex = 0;
                try {
                    // Extract image lines for the selected frames
                    FileInputStream is = new FileInputStream(liveImagesFile);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    linesPerFrame = Integer.valueOf(reader.readLine());
                    while ((line = reader.readLine()) != null) {
                        if (lineIndex >= minFrame * linesPerFrame && lineIndex < maxFrame * linesPerFrame)
                            imageText += line + "\n";

                        lineIndex++;
                    }
                    reader.close();
                    // The index is shared by both passes, so it restarts at 0 for the audio file.
                    lineIndex=0;

                    // Extract audio lines for the selected frames
                    is = new FileInputStream(liveAudioFile);
                    reader = new BufferedReader(new InputStreamReader(is));
                    while ((line = reader.readLine()) != null) {
                        if (lineIndex >= minFrame && lineIndex < maxFrame)
                            audioText += line + "\n";
                        lineIndex++;
                    }
                    reader.close();

                    // Create images and audio files: images_trim.lmf, audio_trim.lmf
                    trimmedImages = new File(LiveStreams.appDataDir.getAbsolutePath() + "/images_trim.lmf");
                    OutputStreamWriter strWriter = new OutputStreamWriter(
                            new FileOutputStream(trimmedImages), StandardCharsets.ISO_8859_1);
                    // The trimmed image file repeats the lines-per-frame header before the kept
                    // lines, keeping the input layout.
                    strWriter.write(linesPerFrame + "\n" + imageText);
                    strWriter.flush();
                    strWriter.close();
                    trimmedAudio = new File(LiveStreams.appDataDir.getAbsolutePath() + "/audio_trim.lmf");
                    strWriter = new OutputStreamWriter(
                            new FileOutputStream(trimmedAudio), StandardCharsets.ISO_8859_1);
                    strWriter.write(audioText);
                    strWriter.flush();
                    strWriter.close();

                    // The upload starts only after both trimmed files are written and closed, and
                    // it runs off the UI thread.
                    new Thread(uploadTask).start();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing on stop also switches the icon and the flag, so the next click on the button
        // resumes playback.
        if (playing) {
            player.pausePlayback();
            previewButton.setForeground(playIcon);
            playing = !playing;
        }
    }

    /**
     * Static so the upload thread can call it too. The steps run in order: pause, delete both
     * files, lower the count, then choose where to go from the new count. A count of 2 becomes 1
     * and the editor reopens on images0.lmf, while 1 becomes 0 and the user returns to LiveStreams
     * with sessionActive cleared.
     */
    public static void discardMoment(EditLiveMomentActivity act) {
        act.player.pausePlayback();
        liveImagesFile.delete();
        liveAudioFile.delete();
        SharedPreferences prefs = act
                .getSharedPreferences("LMS", act.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // A missing count defaults to 1 here, so it is stored as 0.
        int liveMomentCount = prefs.getInt("c", 1) - 1;
        editor.putInt("c", liveMomentCount);
        // commit writes synchronously, and the count is read back right after.
        editor.commit();
        if (act.getMomentCount() != 0) {
            act.finish();
            act.startActivity(new Intent(act, EditLiveMomentActivity.class));
        } else {
            LiveStreams.sessionActive = false;
            act.finish();
            act.startActivity(new Intent(act, LiveStreams.class));
        }
    }

    public final int getMomentCount() {
        // Returns 0 when no count has been stored.
        return getSharedPreferences("LMS", MODE_PRIVATE).getInt("c", 0);
    }

    /**
     * Runs on a worker thread. On success the trimmed files are removed and the moment is
     * discarded. On an IOException the files stay and a short retry message is shown.
     */
    public Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Cleared first so a later publish does not append to the previous preview bytes.
                jpegBuffer.reset();
                // The preview is the frame at rangeStart in the player's history, compressed to
                // JPEG at quality 30 and then Base64 encoded.
                player.frameHistory.get(player.rangeStart)
                        .compress(Bitmap.CompressFormat.JPEG, 30, jpegBuffer);

                previewBase64 = Base64.encodeToString(jpegBuffer.toByteArray(), Base64.DEFAULT);

                // Upload the trimmed frames and audio with the preview string
                Connection request = Jsoup.connect(AppUrls.saveMomentUrl);
                request.data("file", "filename",
                        new FileInputStream(trimmedImages));
                request.data("fileaud", "fileaudname",
                        new FileInputStream(trimmedAudio));
                request.data("username", LiveStreams.username);
                request.data("unsess", LiveStreams.sessionId);
                request.data("txt", caption);
                request.data("preview", previewBase64.substring(991));
                request.post();

                trimmedImages.delete();
                trimmedAudio.delete();
                discardMoment(EditLiveMomentActivity.this);
            } catch (IOException err) {
                err.printStackTrace();
                // Toasts must be shown from the UI thread, and this code runs on the upload
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditLiveMomentActivity.this, getText(R.string.try_later).toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
}
