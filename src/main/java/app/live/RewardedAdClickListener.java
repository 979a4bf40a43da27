/*
 * Click handler for the rewarded-ad entry. Unless ads are disabled, it launches the rewarded web
 * ad and registers a RewardedAdCallback as the ad's static close callback, so closing the ad opens
 * MainActivity. With ads disabled, it opens MainActivity at once.
 */
package app.live;

import android.content.Intent;
import android.view.View;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.MainActivity;
import com.syvodor.livemoney.OASIS_Ads_REWARDED;

public class RewardedAdClickListener implements View.OnClickListener {

    public final WatchFragment owner;
    public final View view;

    public RewardedAdClickListener(WatchFragment owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (!LiveStreams.adsDisabled) {
            new WebAdLauncher("rewarded", "rewarded_holiday", view.getContext()).launch();
            OASIS_Ads_REWARDED.closeCallback = new RewardedAdCallback(owner, view);
        } else {
            owner.startActivity(new Intent(view.getContext(), MainActivity.class));
        }
    }
}
