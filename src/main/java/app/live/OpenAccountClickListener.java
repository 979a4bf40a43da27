/*
 * Opening a profile from a moment: the item's username goes into a static field on LiveAccount,
 * then the adapter's prepared account intent is started.
 */
package app.live;

import android.view.View;

import com.syvodor.livemoney.LiveAccount;

public class OpenAccountClickListener implements View.OnClickListener {
    public final MomentAdapter holder;
    public final ChallengeItem item;

    @Override
    public void onClick(View v) {
        // The uid is set before the screen starts, because LiveAccount reads it from this static
        // field.
        LiveAccount.profileUid = item.username;
        holder.context.startActivity(holder.accountIntent);
    }

    public OpenAccountClickListener(MomentAdapter holder, ChallengeItem item) {
        this.holder = holder;
        this.item = item;
    }
}
