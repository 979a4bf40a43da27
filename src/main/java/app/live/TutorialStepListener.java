/*
 * Moves the first-run tutorial overlay on LiveDoFragment forward one step per tap on the overlay.
 * The step counter is the fragment's page field. Steps 1 and 2 each change the caption and flip
 * the tutorial card with a pair of 200 ms scale animations, changing what the card shows while it
 * is collapsed. The next tap hides the overlay, saves "firstLiveDoStart" as false and clears
 * LiveStreams.isFirstLiveDo, which onCreateView checks before showing the tutorial.
 */
package app.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.R;

public class TutorialStepListener implements View.OnClickListener {

    public final LiveDoFragment fragment;
    public final TextSwitcher switcher;
    public final ConstraintLayout layout;
    public final  ConstraintLayout q1;
    public final ConstraintLayout q2;
    public final Button ok2;
    public final Button ok;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView imageView;
    public final View v;

    public TutorialStepListener(LiveDoFragment f, TextSwitcher s, ConstraintLayout q11, ConstraintLayout q22, Button o2, Button o1, TextView t, TextView sub, ImageView i, ConstraintLayout l, View v2){
        this.fragment = f;
        this.switcher = s;
        this.q1 = q11;
        this.q2 = q22;
        this.ok2 = o2;
        this.ok = o1;
        this.titleView = t;
        this.subtitleView = sub;
        this.imageView = i;
        this.layout = l;
        this.v = v2;
    }
    @Override
    public void onClick(View t1) {

        // The counter is raised before the checks, so the first tap (0 to 1) shows the second
        // caption; onCreateView already set the first.
        fragment.page = fragment.page + 1;

        if(fragment.page == 1){

            switcher.setText(fragment.getString(R.string.tutorial_livedo_002).toString());
            // The card shrinks to zero width and then grows back; the content is swapped in the
            // end listener while the width is zero, so the change happens out of sight.
            final ObjectAnimator xAnimator = ObjectAnimator.ofFloat(q1,
                    "scaleX", 1f, 0f);
            final ObjectAnimator xAnimator2 = ObjectAnimator.ofFloat(q1,
                    "scaleX", 0f, 1f);

            xAnimator.setDuration(200);
            xAnimator2.setDuration(200);
            xAnimator.setInterpolator(new DecelerateInterpolator());
            xAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            xAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // At the midpoint the back card and the second button replace the first button
                    // and both titles.
                    q2.setVisibility(View.VISIBLE);
                    ok2.setVisibility(View.VISIBLE);
                    ok.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.GONE);
                    xAnimator2.start();
                }

            });

            xAnimator.start();
        }
        else if(fragment.page == 2){

            switcher.setText(fragment.getString(R.string.tutorial_livedo_003).toString());
            // Same flip on the vertical axis: at zero height the back card and second button are
            // hidden and the image is shown.
            final ObjectAnimator xAnimator = ObjectAnimator.ofFloat(q1,
                    "scaleY", 1f, 0f);
            final ObjectAnimator xAnimator2 = ObjectAnimator.ofFloat(q1,
                    "scaleY", 0f, 1f);

            xAnimator.setDuration(200);
            xAnimator2.setDuration(200);
            xAnimator.setInterpolator(new DecelerateInterpolator());
            xAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            xAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    q2.setVisibility(View.GONE);
                    ok2.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    xAnimator2.start();
                }

            });

            xAnimator.start();
        }
        else{
            // Any tap from page 3 on closes the tutorial; commit writes the preference
            // synchronously, so it is saved before LiveStreams.isFirstLiveDo is cleared.
            layout.setVisibility(View.GONE);
            SharedPreferences sharedPref = v.getContext().getSharedPreferences("USER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("firstLiveDoStart", false);
            editor.commit();
            LiveStreams.isFirstLiveDo = false;
        }
    }
}
