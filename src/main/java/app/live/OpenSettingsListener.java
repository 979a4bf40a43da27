/*
 * Click handler that opens the LiveSettings activity with an explicit intent, started through the
 * MainActivity it was given.
 */
package app.live;

import android.content.Intent;
import android.view.View;

import com.syvodor.livemoney.LiveSettings;
import com.syvodor.livemoney.MainActivity;

public class OpenSettingsListener implements View.OnClickListener {

    public final MainActivity activity;

    public OpenSettingsListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity, LiveSettings.class);
        activity.startActivity(i);
    }
}
