/*
 * Screen for buying a pass for a chosen number of days, paid either in LiveCoin or by bank card.
 * The spinner and the seek bar write the static currency, unit price and day count, and each
 * change calls updatePrice, which recomputes the discount and the total and enables or disables
 * the pay button. Tapping pay sends the total and the days in one of two ways: a background POST
 * marked as a coin payment, or the card payment page opened in the embedded WebView.
 */
package com.syvodor.livemoney;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;
import app.live.DeviceInfo;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LiveMoneyPayForPass extends AppCompatActivity {

    /**
     * Static, so the chosen day count, unit price and currency outlive this activity and are
     * shared by any later instance until changed.
     */
    public static int days = 1;
    /**
     * Price of one day in the current currency: 0.04 dollars, or that sum divided by the
     * coin-to-dollar rate when paying in LiveCoin.
     */
    public static float pricePerUnit = 1;

    public TextView paySumView;
    /**
     * Fixed amount subtracted from the day total, not a rate; it is zero up to 15 days.
     */
    public float discount = 1;
    public TextView discountTitleView;
    public TextView discountView;
    /**
     * Either "LC" or "$"; it picks the discount, the balance check and which payment path the pay
     * button takes.
     */
    public static String currency = "LC";
    public Button payButton;
    public float total;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_money_pay_for_pass);

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#FF333333"));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setTitle("LiveMoney | NoAds Pass");
        getWindow().setStatusBarColor(Color.parseColor("#FF292929"));

        final Spinner spinner = (Spinner) findViewById(R.id.spinner_payMethod);
        spinner.setBackgroundResource(R.drawable.round_spinner);
        spinner.setPopupBackgroundResource(R.drawable.round_spinner);

        // Position 0 is LiveCoin and position 1 is bank card, and the selection listener below
        // relies on this order.
        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(
                this, R.layout.list_spinner_item, new Object[]{"LiveCoin",
                getText(R.string.bankcard_pay).toString()});
        spinner.setAdapter(adapter);
        discountTitleView = (TextView)findViewById(R.id.discount_txt);
        discountView = (TextView) findViewById(R.id.discount_c);
        payButton = (Button) findViewById(R.id.pay);
        paySumView = (TextView) findViewById(R.id.paySum);

        // The unit price starts as a coin price, matching the spinner's first entry; for example,
        // a rate of 0.01 gives 4 LC per day.
        pricePerUnit = 0.04f / LiveStreams.coinToUsdRate;
        updatePrice();

        ((TextView)findViewById(R.id.username_welcome)).setText(LiveStreams.username);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Currency and unit price are both set before updatePrice runs, so the discount
                // and the balance check use the new currency.
                if(selectedItemPosition == 0) {
                    pricePerUnit = 0.04f / LiveStreams.coinToUsdRate;
                    currency = "LC";
                }
                else if(selectedItemPosition == 1) {
                    pricePerUnit = 0.04f;
                    currency = "$";
                }
                updatePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final TextView countDaysView = (TextView) findViewById(R.id.countDays);
        final SeekBar seekBarDays = (SeekBar) findViewById(R.id.seekBar_days);
        // Days range from 1 to 31, and 31 is the full pass that gets the larger discount in
        // updatePrice.
        seekBarDays.setMax(31);
        seekBarDays.setMin(1);
        // The listener is attached only after this call, so this call updates neither days nor the
        // shown price.
        seekBarDays.setProgress(1);
        seekBarDays.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int p, boolean b) {
                days = p;
                countDaysView.setText(days+"");
                updatePrice();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {}
        });

        final WebView payWebView = (WebView) findViewById(R.id.pay_webView);
        // With its own WebViewClient, the WebView opens followed links inside itself instead of
        // handing them to a browser.
        payWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                int errorCode = error.getErrorCode();
                String errorDesc = error.getDescription().toString();
                String errorUrl = request.getUrl().toString();
            }
        });
        // Payment pages load with JavaScript and DOM storage on and with the cache bypassed, so
        // each page is fetched afresh.
        payWebView.getSettings().setJavaScriptEnabled(true);
        payWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        payWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        payWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        payWebView.getSettings().setDomStorageEnabled(true);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first stops a second tap from starting another payment; a
                // failed coin payment enables it again, as does any later updatePrice.
                payButton.setEnabled(false);
            if(currency.equals("LC")) {
                // The coin payment runs on a worker thread because Android rejects network calls
                // on the main thread, and UI changes go back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Connection request = Jsoup.connect(
                                    AppUrls.noAdsPassUrl + "?amount=" + total +
                                            "&uid=" + LiveStreams.sessionId + "&days=" + days + "&lc=true");
                            // The app's signature hash travels in the "osk" form field, next to
                            // the query parameters.
                            String sigHash = DeviceInfo.getSignatureHash(LiveMoneyPayForPass.this);
                            request.data("osk", sigHash);
                            // the pass is bought only when the server answers ok
                            String reply = request.post().text();
                            // Throwing here sends a refused payment to the same catch as a network
                            // failure: the button comes back on and a try-later toast appears.
                            if (!reply.equals("ok"))
                                throw new IOException("pass not bought: " + reply);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    payWebView.loadUrl(AppUrls.paySuccessUrl);
                                    payWebView.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    payButton.setEnabled(true);
                                    Toast.makeText(LiveMoneyPayForPass.this, getText(R.string.try_later).toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
            else if(currency.equals("$")) {
                        // Card payment needs no worker thread because the WebView loads the
                        // payment page itself; the "lc" flag is left out and the pay button stays
                        // disabled.
                        payWebView.loadUrl(
                                AppUrls.noAdsPassUrl + "?amount=" + total +
                                        "&uid=" + LiveStreams.sessionId + "&days=" + days);
                        payWebView.setVisibility(View.VISIBLE);
            }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Setting the seek bar back to 1 fires its change listener when the value differs, which
        // returns the static days to 1 for the next visit; currency and unit price keep their
        // values.
        super.onDestroy();
        ((SeekBar) findViewById(R.id.seekBar_days)).setProgress(1);
    }

    /**
     * Recomputes the discount and the total from days, pricePerUnit and currency, updates the
     * labels and sets the pay button, so callers must set those statics first.
     */
    public final void updatePrice() {
        // Passes longer than 15 days get a discount, a full 31-day pass a larger one
        if(days > 15) {
            discountTitleView.setVisibility(View.VISIBLE);
            discountView.setVisibility(View.VISIBLE);
            if(days == 31) {
                if(currency.equals("LC"))
                    discount = 70.0f;
                if(currency.equals("$"))
                    discount = 0.05f;
            }
            else {
                if(currency.equals("LC"))
                    discount = 30.0f;
                if(currency.equals("$"))
                    discount = 0.024f;
            }
            if(currency.equals("LC"))
                discountView.setText("-"+discount +" LC");
            if(currency.equals("$"))
                discountView.setText("-"+discount +" $");
        }
        else {
            discountTitleView.setVisibility(View.INVISIBLE);
            discountView.setVisibility(View.INVISIBLE);
            discount = 0f;
        }
        // The total is rounded up to the next cent. For example, 20 days by card give 0.8 - 0.024
        // = 0.776; times 100 that is 77.6, ceil gives 78, and the total is 0.78 $.
        total = (float) (Math.ceil((days*pricePerUnit-discount)*100) / 100.0);
        paySumView.setText(total+" "+currency);

        // Paying in LiveCoin needs a sufficient coin balance
        if(currency.equals("LC") && total > LiveStreams.coinBalance) {
            payButton.setEnabled(false);
        }
        else {
            payButton.setEnabled(true);
        }

    }

}
