/*
 * Loads more posts into LiveDoFragment as its scroll view moves, ten at a time, using the
 * fragment's offset, threshold and loading fields.
 */
package app.live;

import android.view.View;

public class ScrollLoadListener implements View.OnScrollChangeListener {
    public final LiveDoFragment fragment;

    public ScrollLoadListener(LiveDoFragment liveDoFragment) {
        this.fragment = liveDoFragment;
    }
    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only loads once the scroll passes loadThreshold, loading is enabled and no load is
        // running; loading is set before the thread starts, so quick scroll events can't start a
        // second load. For example offset 10 requests rows 10–19 and then becomes 20.
        if(scrollY >= fragment.loadThreshold && fragment.loadEnabled && !fragment.loading){
            fragment.loadThreshold = fragment.scrollView.getChildAt(0).getHeight() / 2;
            fragment.loaderThread = new Thread(new LiveDoLoader(fragment, fragment.offset, 10, fragment.listView));
            fragment.loading = true;
            fragment.loaderThread.start();
            fragment.offset += 10;
        }
    }
}
