/*
 * Shows a small floating bar with two text views over other apps for as long as the service runs.
 * onCreate builds the bar, adds it to the window manager as an overlay window that takes no focus,
 * and clears MainActivity.screencastMode. onDestroy sets the flag back and removes the same
 * overlay object, so each created instance must be destroyed to take its bar away.
 */
package com.syvodor.livemoney;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

// Floats the live's views and money (CounterUpdater's, while screencastMode is false) over other apps
public class ScreencastHelpService extends Service {
    /**
     * Static so code elsewhere can set their text without a reference to the service; each
     * onCreate points them at the newest instance's views.
     */
    public static TextView viewsView;
    public static TextView moneyView;
    public LinearLayout overlay;

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new LinearLayout(this);
        overlay.setBackgroundResource(R.drawable.round_spinner);
        viewsView = new TextView(this);
        moneyView = new TextView(this);
        overlay.addView(viewsView);
        overlay.addView(moneyView);
        // LinearLayout defaults to horizontal, so this 24 px left padding is the only gap between
        // the views count and the money.
        moneyView.setPadding(24, 0, 0, 0);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlay, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        // Cleared only after addView returns; if adding the overlay throws, screencastMode keeps
        // its old value.
        MainActivity.screencastMode = false;
    }

    @Override
    public void onDestroy() {
        // Restored before the overlay goes, mirroring the order in onCreate.
        MainActivity.screencastMode = true;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
