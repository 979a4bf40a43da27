/*
 * Data for one row of the live list: a preview bitmap, stream id, view count as text, titles and a
 * type string that decides how the row looks and where a tap leads.
 */
package app.live;

import android.graphics.Bitmap;

public class LiveItem{
    public String title, streamId, viewCount, liveTitle, type;
    public Bitmap preview;

    public LiveItem(Bitmap preview, String streamId, String viewCount, String title, String liveTitle, String type){
        this.preview=preview;
        this.streamId=streamId;
        this.viewCount=viewCount;
        this.title = title;
        this.liveTitle = liveTitle;
        this.type = type;
    }
}
