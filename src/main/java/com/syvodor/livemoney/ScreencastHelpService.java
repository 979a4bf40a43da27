package com.syvodor.livemoney;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Floats the live's views and money over other apps while the screen is cast; CounterUpdater
 * updates them while MainActivity.screencastMode is false.
 */
public class ScreencastHelpService extends Service {
    public static TextView viewsView;
    public static TextView moneyView;
    public View overlay;

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = LayoutInflater.from(this).inflate(R.layout.screencast_help, null);
        viewsView = (TextView) overlay.findViewById(R.id.views);
        moneyView = (TextView) overlay.findViewById(R.id.money);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlay, params);
        MainActivity.screencastMode = false;
    }

    @Override
    public void onDestroy() {
        MainActivity.screencastMode = true;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
