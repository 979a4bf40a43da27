/*
 * List-item click handler that flips the activity's cardVisible flag and, when the flip makes the
 * card visible, sets the layout to five times the given height.
 */
package app.live;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvodor.livemoney.MainActivity;

public class SheetHeightClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ConstraintLayout.LayoutParams params;
    public final int height;
    public final ConstraintLayout layout;

    public SheetHeightClickListener(MainActivity a, ConstraintLayout.LayoutParams p, int h, ConstraintLayout l) {
        this.activity = a;
        this.params = p;
        this.height = h;
        this.layout = l;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When the flip makes the card hidden the layout keeps its current height; with a height
        // of 120, a tap that shows the card sets 600.
        activity.cardVisible = !activity.cardVisible;
        if (activity.cardVisible) {
            params.height = height * 5;
            layout.setLayoutParams(params);
        }
    }
}
