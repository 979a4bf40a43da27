/*
 * Handles the popup menu of one list item. Picking the claim entry shows a thank-you toast. Only
 * the first time for that item, it also posts the item id and current session to the server's
 * claim path on a background thread.
 */
package app.live;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ClaimMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final LiveDoAdapter adapter;
    public final LiveDoItem item;
    public final String doid;

    public ClaimMenuListener(LiveDoAdapter adapter2, LiveDoItem item2, String doid2) {
        this.adapter = adapter2;
        this.item = item2;
        this.doid = doid2;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item2) {
        switch (item2.getItemId()) {
            // The toast appears on every pick, but the claimed flag is set before the thread
            // starts, so later picks skip the request even if the first one failed.
            case R.id.claim:
                Toast.makeText(this.adapter.context, this.adapter.context.getText(R.string.thank_we_get_claim), Toast.LENGTH_SHORT).show();
                if (!this.item.claimed) {
                    this.item.claimed = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.liveDoClaimPath);
                                request.data("doid", ClaimMenuListener.this.doid);
                                request.data("session", LiveStreams.sessionId);
                                request.post();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
                return true;
            // Returning false leaves other menu items to other handlers.
            default:
                return false;
        }
    }
}
