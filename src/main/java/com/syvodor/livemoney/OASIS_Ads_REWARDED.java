/*
 * Shows a rewarded ad as a full-screen web page whose address carries the current LiveStreams and
 * LiveToday session ids and placeTag. Back does nothing, so the only exit is a close button that a
 * timer reveals after 31 seconds. Pressing it finishes this screen and runs the static
 * closeCallback, which the launching code has to set beforehand, as LiveStreams.showRewardedAd
 * does.
 */
package com.syvodor.livemoney;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;
import app.live.LiveTask;

import java.util.Timer;
import java.util.TimerTask;

public class OASIS_Ads_REWARDED extends AppCompatActivity {
    public WebView webView;
    public Button closeButton;
    public static String placeTag = "";
    public static LiveTask closeCallback;

    @Override
    public void onBackPressed() {
    }

    /**
     * Stays false until the first page finishes; until then every navigation request is swallowed.
     */
    public boolean pageLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o_a_s_i_s__ads__r_e_w_a_r_d_e_d);
        getWindow().setStatusBarColor(Color.parseColor("#FF292929"));
        int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(uiOptions, uiOptions);
        getSupportActionBar().hide();

        webView = findViewById(R.id.OASIS_Ads_videoView);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.loadUrl("https://203.0.113.10/livesys" + AppUrls.adPath + "?type=rewarded&sess=" + LiveStreams.sessionId + "&opened_sess=" + LiveToday.sessionId + "&place=" + placeTag);
        pageLoaded = false;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // After the first load, URLs containing the ad host anywhere load in this view;
                // any other URL opens through an ACTION_VIEW intent, and the view itself never
                // follows it.
                if (pageLoaded && url.contains("https://203.0.113.10/livesys")) {
                    view.loadUrl(url);
                    return true;
                }

                if (pageLoaded) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                pageLoaded = true;
            }
        });

        closeButton = findViewById(R.id.close_oas_ad);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // closeCallback is static and must be set before the tap.
                closeCallback.execute();
            }
        });

        final Timer timer = new Timer();
        // The first run comes after 31000 ms, shows the button and cancels the timer, so the 5000
        // ms period never repeats.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                });

                timer.cancel();
            }
        }, 31000, 5000);
    }
}
