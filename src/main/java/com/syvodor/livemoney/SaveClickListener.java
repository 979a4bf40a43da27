/*
 * Handles the save tap on the settings screen. It reads the four fields, fills empty prices from
 * string resources and checks them. Valid prices go into MainActivity's statics and the
 * preferences, and then SaveParamsTask starts on a new thread to send them. The four string fields
 * hold the values of the last click, and they are what that task sends.
 */
package com.syvodor.livemoney;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class SaveClickListener implements View.OnClickListener {
    public final TextView standardPriceView;
    public final TextView livecardPriceView;
    public final TextView challengePriceView;
    public final TextView liveTitleView;
    public final LiveSettings liveSettings;

    /**
     * Written on the UI thread in onClick and read afterwards by SaveParamsTask on its worker
     * thread.
     */
    public String standardPrice;
    public String livecardPrice;
    public String challengePrice;
    public String liveTitle;

    public SaveClickListener(LiveSettings liveSettings, TextView standardPriceView,
                      TextView livecardPriceView,
                      TextView challengePriceView,
                      TextView liveTitleView) {
        this.liveSettings = liveSettings;
        this.standardPriceView = standardPriceView;
        this.livecardPriceView = livecardPriceView;
        this.challengePriceView = challengePriceView;
        this.liveTitleView = liveTitleView;
    }

    @Override
    public void onClick(View view) {
        standardPrice = standardPriceView.getText().toString();
        livecardPrice = livecardPriceView.getText().toString();
        challengePrice = challengePriceView.getText().toString();
        liveTitle = liveTitleView.getText().toString();

        // An empty price falls back to a default from string resources, and that default must also
        // parse as an integer, or the catch below is reached.
        if(standardPrice.equals("")) {
            standardPrice = liveSettings.getString(R.string.def_standart_cmnt);
        }
        if(livecardPrice.equals("")) {
            livecardPrice = liveSettings.getString(R.string.def_livecard_cmnt);
        }
        if(challengePrice.equals("")) {
            challengePrice = liveSettings.getString(R.string.def_challenge);
        }
        if(liveTitle.equals("")) {
            liveTitle = "";
        }
        try {
        // The challenge price may not be lower than the live card price
        if(Integer.valueOf(challengePrice) < Integer.valueOf(livecardPrice)) {
            // For example, a challenge price of 5 with a live card price of 10 shows this message,
            // and nothing is stored or sent.
            Toast.makeText(
                    liveSettings,
                    liveSettings.getText(R.string.rule_price0).toString(),
                    Toast.LENGTH_LONG).show();
        }
        else {
            // The standard price is parsed here for the first time, so a bad value throws before
            // any static field is written.
            MainActivity.standardPrice = Integer.valueOf(standardPrice);
            MainActivity.cardPrice = Integer.valueOf(livecardPrice);
            if(!MainActivity.chatVisible) {
                MainActivity.challengeMoney = Integer.valueOf(challengePrice);
                LiveSettings.savePrices(liveSettings,
                        MainActivity.standardPrice,
                        MainActivity.cardPrice,
                        MainActivity.challengeMoney);
            }
            else {
                MainActivity.challengeBase = Integer.valueOf(challengePrice);
                LiveSettings.savePrices(liveSettings,
                        MainActivity.standardPrice,
                        MainActivity.cardPrice,
                        MainActivity.challengeBase);
            }
            // The network send starts only after the local save, so the statics and preferences
            // already hold the new prices even if sending fails.
            new Thread(new SaveParamsTask(this)
            ).start();
        }
        } catch (NumberFormatException e) {
            // a price that is no number or too large for an int
            Toast.makeText(
                    liveSettings,
                    liveSettings.getText(R.string.rule_price1).toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
