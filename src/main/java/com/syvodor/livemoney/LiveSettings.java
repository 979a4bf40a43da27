/*
 * Settings screen where a live title and three prices are viewed and edited. On open, a worker
 * thread fetches the title and then the prices from the server. The UI thread then fills the
 * fields, copies the prices into MainActivity's static fields and saves them locally through
 * savePrices. The save button hands the same views to SaveClickListener, which reads them at click
 * time.
 */
package com.syvodor.livemoney;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class LiveSettings extends AppCompatActivity {

    /**
     * Stores the three prices as floats in the private "USER" preferences under the keys shown,
     * "price_standart" included; commit writes them synchronously and its result is ignored.
     */
    public static void savePrices(LiveSettings liveSettings,
                                   float price_standard,
                                   float price_livecard,
                                   float price_challenge) {
        SharedPreferences sharedPreferences = liveSettings.
                getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("price_standart", price_standard);
        editor.putFloat("price_livecard", price_livecard);
        editor.putFloat("price_challenge", price_challenge);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_settings);

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#FF333333"));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getWindow().setStatusBarColor(Color.parseColor("#FF292929"));

        final TextView liveTitleView = (TextView) findViewById(R.id.livetitle_edit);
        final TextView standardPriceView = (TextView) findViewById(R.id.price_standart);
        final TextView livecardPriceView = (TextView) findViewById(R.id.price_livecard);
        final TextView challengePriceView = (TextView) findViewById(R.id.price_challenge);
        // Both requests run on a worker thread, one after the other, with the same session; if
        // either throws IOException, nothing on screen changes.
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    String urlGetTitle = "https://203.0.113.10/livesys" +
                            AppUrls.commentPath;
                    Connection request = Jsoup.connect(urlGetTitle);
                    request.userAgent("Mozilla");
                    request.data("do", "getTitle");
                    request.data("session", LiveStreams.sessionId);
                    Element getTitleResult = request.post();

                    String urlGetPrices = "https://203.0.113.10/livesys" +
                            AppUrls.commentPath;
                    Connection request2 = Jsoup.connect(urlGetPrices);
                    request2.userAgent("Mozilla");
                    request2.data("do", "getPrices");
                    request2.data("session", LiveStreams.sessionId);
                    Element getPricesResult = request2.post();

                    // The texts are read here on the worker thread into final strings, so the UI
                    // runnable can use them.
                    final String getTitleResultStr = getTitleResult.text();
                    final String getPricesResultStr = getPricesResult.text();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            liveTitleView.setText(getTitleResultStr);
                            // The price reply is expected as three integers joined by ';'. Each
                            // view is set before any parsing, so with "12;abc;5" all three show
                            // and standardPrice becomes 12. Parsing "abc" then throws, cardPrice
                            // keeps its old value and nothing is saved.
                            String[] pricesStrArray = getPricesResultStr.split(";");
                            standardPriceView.setText(pricesStrArray[0]);
                            livecardPriceView.setText(pricesStrArray[1]);
                            challengePriceView.setText(pricesStrArray[2]);
                            MainActivity.standardPrice = Integer.valueOf(pricesStrArray[0]);
                            MainActivity.cardPrice = Integer.valueOf(pricesStrArray[1]);
                            // The third price goes to challengeMoney while chatVisible is false
                            // and to challengeBase otherwise; saving uses the same split.
                            if(!MainActivity.chatVisible) {
                                MainActivity.challengeMoney = Integer.valueOf(pricesStrArray[2]);
                                savePrices(LiveSettings.this, MainActivity.standardPrice, MainActivity.cardPrice, MainActivity.challengeMoney);
                            }
                            else {
                                MainActivity.challengeBase = Integer.valueOf(pricesStrArray[2]);
                                savePrices(LiveSettings.this, MainActivity.standardPrice, MainActivity.cardPrice, MainActivity.challengeBase);
                            }
                            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // The listener keeps the views, not their texts, so a click saves whatever the fields hold
        // at that moment, including server values that arrived later.
        final Button saveLiveParamsButton = (Button) findViewById(R.id.saveliveparams);
        saveLiveParamsButton.setOnClickListener(
                new SaveClickListener(
                        this,
                        standardPriceView,
                        livecardPriceView,
                        challengePriceView,
                        liveTitleView));
    }
}
