package com.syvodor.livemoney;

import android.widget.Toast;

import c.c.a.c.a_2;

import e.b.f.c_2;

import java.io.IOException;

public class SaveParamsTask implements Runnable {
    public final SaveClickListener listener;
    public SaveParamsTask(SaveClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            String urlForParams = "https://203.0.113.10/livesys" +
                    "/LiveAccountSettings";
            c_2 request = (c_2) a_2.b(urlForParams);
            request.g("Mozilla");
            request.a("session", LiveStreams.sessionId);
            request.a("type", "live_parameters");
            request.a("livetitle", listener.liveTitle);
            request.a("price_standart", listener.standardPrice);
            request.a("price_livecard", listener.livecardPrice);
            request.a("price_challenge", listener.challengePrice);
            request.e();
            listener.liveSettings.runOnUiThread(new FinishActivityTask(this));
        } catch (IOException e) {
            e.printStackTrace();
            listener.liveSettings.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(listener.liveSettings, listener.liveSettings.getText(R.string.try_later).toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
