/*
 * Installed as the rewarded ad's close callback by LiveDoFragment; execute starts one publish
 * thread only while a request is pending, then clears that pending flag and sets the shared flag.
 */
package app.live;

import android.view.View;

public class LiveDoCallback implements LiveTask {

    public final LiveDoFragment fragment;
    public final View view;

    public LiveDoCallback(LiveDoFragment l, View v){
        this.fragment = l;
        this.view = v;
    }

    @Override
    public void execute() {
        if(fragment.hasMore){
            new Thread(new PublishLiveRunnable(fragment, view)).start();
        }
        fragment.hasMore = false;
        fragment.sharedFlag = true;
    }
}
