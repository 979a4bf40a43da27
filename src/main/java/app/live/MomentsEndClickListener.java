/*
 * Click listener that opens MainActivity, using the adapter's context to start it.
 */
package app.live;

import android.content.Intent;
import android.view.View;

import com.syvodor.livemoney.MainActivity;

public class MomentsEndClickListener implements View.OnClickListener {
    public final MomentAdapter holder;

    @Override
    public void onClick(View v) {
        holder.context.startActivity(new Intent(holder.context, MainActivity.class));
    }

    public MomentsEndClickListener(MomentAdapter holder) {
        this.holder = holder;
    }
}
