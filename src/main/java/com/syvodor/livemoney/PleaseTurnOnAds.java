/*
 * LiveStreams opens this notice when it finds a VPN interface. It reports "ads_block" for the
 * current session on a background thread, ignores the reply and only prints network errors. A
 * countdown ticking once a second from 20 keeps the continue button disabled until it reaches 0;
 * the button then reopens LiveStreams.
 */
package com.syvodor.livemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class PleaseTurnOnAds extends AppCompatActivity {
    public TextView waitText;
    public Button continueButton;
    public Timer countdownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_please_turn_on_ads);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Connection request = Jsoup.connect("https://203.0.113.10/livesys" + "/LiveAccountSettings");
                    // Sends "Mozilla" as the user agent instead of the library default.
                    request.userAgent("Mozilla");
                    request.data("session", LiveStreams.sessionId);
                    request.data("type", "ads_block");
                    request.post();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        waitText = findViewById(R.id.textView20);
        continueButton = findViewById(R.id.button6);
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PleaseTurnOnAds.this, LiveStreams.class));
            }
        });

        countdownTimer = new Timer();
        TimerTask countdownTask = new CountdownTask();
        // The first tick runs immediately, then every 1000 ms.
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    /**
     * secondsLeft is read and then decremented, so ticks show 20 down to 0, which is 21 ticks over
     * about 20 seconds; the tick that shows 0 cancels the timer and enables the button.
     */
    public class CountdownTask extends TimerTask {
        public int secondsLeft = 20;
        @Override
        public void run() {
            // The final copy pins this tick's value for the UI runnable even if the next tick
            // decrements the field first.
            final int shownSeconds = secondsLeft--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitText.setText(getText(R.string.wait_timer)+" "+shownSeconds);
                    if (shownSeconds <= 0) {
                        countdownTimer.cancel();
                        continueButton.setEnabled(true);
                    }
                }
            });
        }
    }
}
