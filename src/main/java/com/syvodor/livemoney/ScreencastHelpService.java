package com.syvodor.livemoney;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

public class ScreencastHelpService extends Service {
    public static TextView viewsView;
    public static TextView moneyView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
