/*
 * Close callback for the rewarded ad: execute starts MainActivity from the owning fragment,
 * building the intent with the stored view's context.
 */
package app.live;

import android.content.Intent;
import android.view.View;

import com.syvodor.livemoney.MainActivity;

public class RewardedAdCallback implements LiveTask {

    public final WatchFragment owner;
    public final View view;

    public RewardedAdCallback(WatchFragment owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void execute() {
        owner.startActivity(new Intent(view.getContext(), MainActivity.class));
    }
}
