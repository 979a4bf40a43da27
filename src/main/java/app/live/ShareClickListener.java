/*
 * On click, shares a link for one item as plain text through the system chooser, started from the
 * adapter's context.
 */
package app.live;

import android.content.Intent;
import android.view.View;

public class ShareClickListener implements View.OnClickListener {
    public final MomentAdapter holder;
    public final ChallengeItem item;

    @Override
    public void onClick(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The link is mediaShareUrl plus the thumbnail after its first mediaPrefixLength
        // characters; a shorter thumbnail makes substring throw.
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppUrls.mediaShareUrl + item.thumbnail.substring(AppUrls.mediaPrefixLength));
        sendIntent.setType("text/plain");
        holder.context.startActivity(Intent.createChooser(sendIntent, null));
    }

    public ShareClickListener(MomentAdapter holder, ChallengeItem item) {
        this.holder = holder;
        this.item = item;
    }
}
