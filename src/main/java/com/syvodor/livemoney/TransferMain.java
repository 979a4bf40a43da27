/*
 * Shows the LiveCoin balance, its dollar value and the exchange rate, read once from LiveStreams
 * statics in onCreate. With 5000 LC at 0.0002 $ per coin the second line reads "= 1.00 $";
 * Locale.ROOT keeps the decimal point a dot.
 */
package com.syvodor.livemoney;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class TransferMain extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_main);
        // Values are not refreshed if the statics change while the screen is open.
        getSupportActionBar().setTitle("LiveMoney | LiveCoin");
        ((TextView) findViewById(R.id.tm_balance)).setText(LiveStreams.coinBalance + " LC");
        ((TextView) findViewById(R.id.tm_usd)).setText(String.format(Locale.ROOT, "= %.2f $",
                LiveStreams.coinBalance * LiveStreams.coinToUsdRate));
        ((TextView) findViewById(R.id.tm_rate)).setText("10 $ = " + LiveStreams.coinsPerUnit + " LC");
    }
}
