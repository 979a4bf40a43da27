/*
 * Shows an ad either as a rewarded-ad activity or inside a given WebView. The rewarded path stores
 * the placement tag statically and starts that activity, so it works with the constructor that
 * takes no WebView. Other types load a server ad page with the type, session ids and placement,
 * reveal the view once the page loads, and route later link taps.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.LiveToday;
import com.syvodor.livemoney.OASIS_Ads_REWARDED;

public class WebAdLauncher {
    public boolean visibleOnLoad = true;
    public boolean configured = false;
    public boolean pageLoaded = false;
    public WebView webView;
    public String type;
    public String place;
    public Context context;

    /**
     * Only this constructor sets webView, which the non-rewarded path needs.
     */
    public WebAdLauncher(WebView webView2, String type2, String place2, Context context2) {
        this.webView = webView2;
        this.type = type2;
        this.place = place2;
        this.context = context2;
        this.configured = true;
    }

    public WebAdLauncher(String type2, String place2, Context context2) {
        this.type = type2;
        this.place = place2;
        this.context = context2;
        this.configured = true;
    }

    public void launch() {
        try {
            // Only the exact type "rewarded" takes the activity path.
            if (this.type.equals("rewarded")) {
                OASIS_Ads_REWARDED.placeTag = this.place;
                this.context.startActivity(new Intent(this.context, OASIS_Ads_REWARDED.class));
            } else if (this.visibleOnLoad && this.configured) {
                // JavaScript and autoplay without a user gesture are enabled before the page
                // loads.
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                this.pageLoaded = false;
                try {
                    this.webView.loadUrl("https://203.0.113.10/livesys" + AppUrls.adPath + "?type=" + this.type + "&sess=" + LiveStreams.sessionId + "&opened_sess=" + LiveToday.sessionId + "&place=" + this.place);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    this.webView.loadUrl("https://203.0.113.10/livesys" + AppUrls.adPath + "?type=" + this.type + "&sess=NONE_ALL");
                }
                this.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // visibleOnLoad decides whether the view is shown, and pageLoaded is set
                        // either way.
                        if (WebAdLauncher.this.visibleOnLoad) {
                            WebAdLauncher.this.webView.setVisibility(View.VISIBLE);
                        }
                        WebAdLauncher.this.pageLoaded = true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Own pages stay in the WebView, other links open externally
                        if (WebAdLauncher.this.pageLoaded && url.contains("https://203.0.113.10/livesys")) {
                            view.loadUrl(url);
                            return true;
                        } else if (!WebAdLauncher.this.pageLoaded) {
                            return true;
                        } else {
                            WebAdLauncher.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                    }
                });
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }
}
