/*
 * Click handler that starts MainActivity with the owning WatchFragment's context, which must be
 * attached at click time.
 */
package app.live;

import android.content.Intent;
import android.view.View;

import com.syvodor.livemoney.MainActivity;

public class OpenMainClickListener implements View.OnClickListener {

    public final WatchFragment owner;

    public OpenMainClickListener(WatchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.startActivity(new Intent(owner.requireContext(), MainActivity.class));
    }
}
