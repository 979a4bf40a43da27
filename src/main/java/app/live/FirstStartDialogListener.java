/*
 * Click handler for the first-start dialog. It closes the dialog, clears the first-start flag both
 * in memory and in the "USER" preferences, and then shows a rewarded ad.
 */
package app.live;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syvodor.livemoney.LiveStreams;

public class FirstStartDialogListener implements DialogInterface.OnClickListener {
    public final LiveStreams activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

        LiveStreams.isFirstStart = false;
        SharedPreferences.Editor editor = activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit();
        editor.putBoolean("FirstStart", false);
        // commit writes synchronously, so the flag is on disk before the ad starts.
        editor.commit(); 
        activity.showRewardedAd();
    }

    public FirstStartDialogListener(LiveStreams activity) {
        this.activity = activity;
    }
}
