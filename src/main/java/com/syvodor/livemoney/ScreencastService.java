package com.syvodor.livemoney;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.IBinder;

public class ScreencastService extends Service {
    public MediaProjection mediaProjection;

    public static Intent createStopIntent(Context context) {
        Intent intent = new Intent(context, ScreencastService.class);
        intent.putExtra("ACTION", "STOP");
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
