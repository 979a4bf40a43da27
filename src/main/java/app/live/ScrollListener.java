/*
 * Starts the next page load for a WatchFragment when the scroll position reaches its pageIndex
 * threshold, as long as canRefresh is true and firstLoad is false.
 */
package app.live;

import android.view.View;

public class ScrollListener  implements View.OnScrollChangeListener{
    public final WatchFragment fragment;

    public ScrollListener(WatchFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
        if (scrollY >= fragment.pageIndex && fragment.canRefresh) {
            if (fragment.firstLoad) return;
            // The next threshold becomes half the content height. firstLoad is set before the
            // loader starts so that later scroll events do not start a second load.
            fragment.pageIndex = fragment.scrollView.getChildAt(0).getHeight() / 2;
            fragment.firstLoad = true;
            fragment.loaderThread = new Thread(fragment
                    .new PreviewLoader(fragment.pageSize, 4, fragment.rootView));
            fragment.loaderThread.start();
            fragment.pageSize += 4;
        }

    }
}
