/*
 * Click handler that flips the activity's cardVisible flag and, on each click, sets the layout to
 * the fixed height it was given.
 */
package app.live;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvodor.livemoney.MainActivity;

public class ToggleHeightClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final ConstraintLayout.LayoutParams params;
    public final int height;
    public final ConstraintLayout layout;

    public ToggleHeightClickListener(MainActivity a, ConstraintLayout.LayoutParams p, int h, ConstraintLayout l) {
        this.activity = a;
        this.params = p;
        this.height = h;
        this.layout = l;
    }

    @Override
    public void onClick(View v) {
        // Only the flag toggles; showing and hiding taps both apply the same stored height.
        activity.cardVisible = !activity.cardVisible;
        params.height = height;
        layout.setLayoutParams(params);
    }
}
