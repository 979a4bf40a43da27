/*
 * Builds the screen for publishing a live request and listing posts. onCreateView wires two rule
 * links, an optional first-run tutorial stepped by TutorialStepListener, and a publish button.
 * With ads on, that button launches a rewarded ad and leaves sending to LiveDoCallback; with ads
 * off it starts PublishLiveRunnable directly. The view is inflated, then loadPosts fetches the
 * first ten posts on a background thread. The public fields are shared state that
 * PublishLiveRunnable, ScrollLoadListener and LiveDoCallback read and write from outside, so
 * changing one means checking all of them.
 */
package app.live;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.OASIS_Ads_REWARDED;
import com.syvodor.livemoney.R;

import java.util.ArrayList;

public class LiveDoFragment extends Fragment {

    /**
     * Cleared when a publish is accepted and set back by PublishLiveRunnable after its request, so
     * a tap while one is pending is refused and only turns the input red.
     */
    public boolean canPublish = true;
    /**
     * Static, so one value is shared by every instance; set true on the ad path and again by
     * LiveDoCallback.
     */
    public static boolean sharedFlag;
    public Drawable defaultBackground;
    public String title = "";
    public int page = 0;
    /**
     * Marks a publish that still has to be sent: set on each accepted tap; LiveDoCallback starts a
     * send only while it is true and then clears it, so one ad close sends at most once.
     */
    public boolean hasMore = true;
    /**
     * Starts true, and ScrollLoadListener requests another page only while it is false;
     * PublishLiveRunnable sets it true again before reloading.
     */
    public boolean loading = true;
    /**
     * Start index of the next scroll-triggered page; it begins at 10 because loadPosts already
     * fetches rows 0–9, and ScrollLoadListener adds 10 after each request.
     */
    public int offset = 10;
    public Button publishButton;
    public ProgressBar progressBar;
    /**
     * Scroll Y the view must reach before the next page is requested; 0 lets the first scroll
     * event qualify, after which ScrollLoadListener moves it to half the content height.
     */
    public int loadThreshold = 0;
    public boolean refreshEnabled = true;
    public boolean loadEnabled = true;
    public ScrollView scrollView;
    public View listView;
    public ListView postList;
    public ArrayList<LiveDoItem> posts;
    public LiveDoAdapter postAdapter;
    public Thread loaderThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_do, container, false);

        // The rules button and the text view below both open AppUrls.agreeUrl in an external
        // viewer.
        Button button = view.findViewById(R.id.button_rules_url);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.agreeUrl));
                startActivity(intent);
            }
        });

        TextView txt = view.findViewById(R.id.textView50);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.agreeUrl));
                startActivity(intent);
            }
        });

        // The tutorial overlay appears only while LiveStreams.isFirstLiveDo is set;
        // TutorialStepListener moves it on one step per tap and clears that flag on the last one.
        if(LiveStreams.isFirstLiveDo){
            ConstraintLayout tutorialLayout = view.findViewById(R.id.tutorial_livedo);
            final ConstraintLayout q1 = view.findViewById(R.id.cardLiveDo_tutorial);
            final ConstraintLayout q2 = view.findViewById(R.id.backCardLiveDo_tutorial);
            final Button ok = view.findViewById(R.id.wantwatch_btn_tutorial);
            final Button ok2 = view.findViewById(R.id.wantwatch_btn2_tutorial);
            final TextView titleView = view.findViewById(R.id.livedo_want_watch_tutorial);
            final TextView subtitleView = view.findViewById(R.id.livedo_title_tutorial);
            final ImageView imageView = view.findViewById(R.id.imageView30);
            final TextSwitcher switcher = view.findViewById(R.id.textView51);

            switcher.setInAnimation(view.getContext(), android.R.anim.fade_in);
            switcher.setOutAnimation(view.getContext(), android.R.anim.fade_out);
            switcher.setCurrentText(getString(R.string.tutorial_livedo_001).toString());
            tutorialLayout.setVisibility(View.VISIBLE);
            tutorialLayout.setOnClickListener(new TutorialStepListener(this, switcher, q1, q2, ok2, ok, titleView, subtitleView, imageView, tutorialLayout, view));
        }


        progressBar = view.findViewById(R.id.progressBar2);
        publishButton = view.findViewById(R.id.publishLiveDo);
        TextView textView = view.findViewById(R.id.txtLiveDo);
        defaultBackground = textView.getBackground();
        // The wrapped background is tinted red for rejected input and dark grey for accepted input
        // by the publish handler.
        defaultBackground = androidx.core.graphics.drawable.DrawableCompat.wrap(defaultBackground);

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or whitespace-only title, or a publish still pending, stops here with
                // the input tinted red.
                if(textView.getText().toString().trim().length() < 1 || !canPublish){
                    defaultBackground.setTint(Color.RED);
                    textView.setBackground(defaultBackground);
                    return;
                }

                defaultBackground.setTint(Color.parseColor("#202020"));
                textView.setBackground(defaultBackground);
                publishButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.btn_click));
                // The trimmed title is stored on the fragment because PublishLiveRunnable reads it
                // later on another thread; clearing the input keeps the same text from being sent
                // twice by accident.
                title = textView.getText().toString().trim();
                textView.setText("");
                canPublish = false;
                hasMore = true;

                // With ads on, nothing is sent yet: the rewarded ad is launched and
                // LiveDoCallback, set as its close callback, starts the publish when it runs,
                // guarded by hasMore.
                if(!LiveStreams.adsDisabled){
                    new WebAdLauncher("rewarded", "rewarded_livedo_start", view.getContext()).launch();
                    sharedFlag = true;

                    OASIS_Ads_REWARDED.closeCallback = new LiveDoCallback(LiveDoFragment.this, view);
                }
                else{
                    // Without ads the request goes out at once on a worker thread, and hasMore is
                    // cleared so no later callback sends it again.
                    new Thread(new PublishLiveRunnable(LiveDoFragment.this, view)).start();
                    hasMore = false;
                }
            }
        });

        loadPosts(view);

        return view;
    }


    /**
     * Replaces the post list with a new empty one and fetches rows 0–9 on a new background thread;
     * PublishLiveRunnable also calls it to reload after a publish.
     */
    public void loadPosts(View view) {

        posts = new ArrayList<>();

        loaderThread = new Thread(new LiveDoLoader(this, 0, 10, view));
        loaderThread.start();
    }


    /**
     * Sets a ListView's height to the sum of all its rows and dividers, so it can sit inside a
     * ScrollView at full length; a list without an adapter is left unchanged.
     */
    public static void setListViewHeight(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is built and measured with the list width as an upper bound and no
                // height limit, which gives its natural height.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
