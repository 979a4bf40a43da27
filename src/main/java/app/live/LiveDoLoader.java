/*
 * Loads one page of scheduled live items in the background and feeds them to the fragment's list.
 * It posts the offset, page size, a signature hash and the session, splits the reply into items,
 * and queues each parsed item onto the UI thread. Afterwards it either refreshes the existing
 * adapter or, on the first load after a refresh, rebuilds the adapter and wires the scroll
 * listener that asks for more pages. The fragment's loading, loadEnabled and offset fields are
 * shared with that listener and gate further loads.
 */
package app.live;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.R;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UncheckedIOException;

public class LiveDoLoader implements Runnable {
    public final LiveDoFragment screen;
    public final int from;
    public final int max;
    public final View view;

    public LiveDoLoader(LiveDoFragment loaderFragment, int fromNum, int maxNum, View v) {
        this.screen = loaderFragment;
        this.from = fromNum;
        this.max = maxNum;
        this.view = v;
    }

    @Override
    public void run() {
        try {
            // Stays false unless at least one non-empty item arrives, which marks that more pages
            // may exist.
            this.screen.loadEnabled = false;
            Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.liveDoGetAllPath);
            request.userAgent("Mozilla");
            // A max body size of 0 lets Jsoup read the whole reply without truncation.
            request.maxBodySize(0);
            request.data("from", from + "");
            request.data("max", max + "");
            request.data("osk", DeviceInfo.getSignatureHash(this.screen.getContext()));
            request.data("session", LiveStreams.sessionId);
            // The timeout is in milliseconds, so 30 seconds.
            request.timeout(30000);
            String rawResponse = request.post().text();
            // Items are separated by ~SUB~, each field is wrapped in its own ~TAG~ ... ~ETAG~ markers
            for (String itemData : rawResponse.split("~SUB~")) {
                // Splitting can give empty strings, for example when the reply starts with the
                // separator; those are skipped.
                if (!itemData.equals("")) {
                    this.screen.loadEnabled = true;
                    try {
                        // Each field is the text between its start tag and end tag, skipping the
                        // start tag's length. For "~TL~Hello~ETL~" the title begins at 0 + 4 and
                        // ends at 9, giving "Hello". A missing end tag yields index -1, and
                        // substring then throws, which drops only that item.
                        LiveDoItem item = new LiveDoItem(itemData.substring(itemData.indexOf("~TL~") + 4, itemData.indexOf("~ETL~")), itemData.substring(itemData.indexOf("~CUW~") + 5, itemData.indexOf("~ECUW~")), itemData.substring(itemData.indexOf("~DOID~") + 6, itemData.indexOf("~EDOID~")), itemData.substring(itemData.indexOf("~IW~") + 4, itemData.indexOf("~EIW~")), this.screen.getContext());
                        ((Activity) this.view.getContext()).runOnUiThread(() -> this.screen.posts.add(item));
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Cleared before the UI updates so another page can be requested.
            this.screen.loading = false;
            // Without a pending refresh, the list is only updated and its height recomputed; if
            // the fragment is detached, nothing happens.
            if (this.screen.getActivity() == null || !this.screen.refreshEnabled) {
                if (this.screen.getActivity() != null) {
                    this.screen.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted from the same thread after the item additions, so it runs
                            // after them on the UI thread.
                            LiveDoLoader.this.screen.postAdapter.notifyDataSetChanged();
                            LiveDoLoader.this.screen.postList.setAdapter(LiveDoLoader.this.screen.postAdapter);
                            LiveDoFragment.setListViewHeight(LiveDoLoader.this.screen.postList);
                        }
                    });
                }
            } else {
                this.screen.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // One-shot: later loads take the simple update path.
                        LiveDoLoader.this.screen.refreshEnabled = false;
                        View v = LiveDoLoader.this.view;
                        LiveDoFragment liveDoFragment = LiveDoLoader.this.screen;
                        try {
                            final LiveDoFragment liveDoFragment2 = liveDoFragment;
                            liveDoFragment2.listView = v;
                            LiveDoFragment liveDoFragment3 = liveDoFragment2;
                            liveDoFragment3.postAdapter = new LiveDoAdapter(liveDoFragment3.listView.getContext(), liveDoFragment2.posts);
                            liveDoFragment2.postList = (ListView) liveDoFragment2.listView.findViewById(R.id.livedo_list);
                            liveDoFragment2.scrollView = (ScrollView) liveDoFragment2.listView.findViewById(R.id.fullScrollLiveDo);
                            // Stores half of the scroll content's current height as loadThreshold
                            // for the scroll listener.
                            liveDoFragment2.loadThreshold = liveDoFragment2.scrollView.getChildAt(0).getHeight() / 2;
                            // View.setOnScrollChangeListener exists only from API 23, so older
                            // devices get no scroll-based paging.
                            if (Build.VERSION.SDK_INT >= 23) {
                                liveDoFragment2.scrollView.setOnScrollChangeListener(new ScrollLoadListener(liveDoFragment2));
                            }
                            liveDoFragment2.postList.setAdapter(liveDoFragment2.postAdapter);
                            LiveDoFragment.setListViewHeight(liveDoFragment2.postList);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // A page with no items means the list is finished, so the spinner is hidden.
            if (!this.screen.loadEnabled) {
                ((Activity) this.view.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LiveDoLoader.this.screen.progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            // On a network failure the offset goes back to this page's start and loading is
            // re-enabled, so the same page is fetched again next time.
            this.screen.offset = this.from;
            this.screen.loading = false;
            this.screen.loadEnabled = true;
        } catch (IllegalArgumentException e3) {
            // Bad arguments are only logged, and loading and loadEnabled keep their current
            // values.
            e3.printStackTrace();
        } catch (UncheckedIOException e4) {
            e4.printStackTrace();
            this.screen.offset = this.from;
            this.screen.loading = false;
            this.screen.loadEnabled = true;
        }
    }
}
