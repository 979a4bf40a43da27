/*
 * Shows an offline notice with a retry button; each tap raises a counter shown after the counter
 * label and, once LiveStreams.isOnline reports a connection, starts LiveStreams again.
 */
package com.syvodor.livemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NoInternetInfo extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_info);

        final TextView counterText = findViewById(R.id.textView18);
        Button button = findViewById(R.id.button4);
        button.setOnClickListener(new View.OnClickListener() {
            // Held in the listener, so the count restarts whenever the activity is recreated.
            public int clickCount = 0;
            @Override
            public void onClick(View v) {
                clickCount++;
                counterText.setText(getText(R.string.counter) + " " + clickCount);
                if (LiveStreams.isOnline(NoInternetInfo.this))
                    startActivity(new Intent(NoInternetInfo.this, LiveStreams.class));
            }
        });
    }
}
