/*
 * Builds the watch feed screen. onCreateView starts a PreviewLoader for the first four live items
 * and wires buttons that open the coin-info link, the pass purchase, search and analytics
 * activities. It also sets up a bottom sheet listing hashtag or emotion choices. Tapping the
 * hashtag or emotion button fills the shared hashtags list from a "~"-separated string resource
 * and expands the sheet. Picking an entry hides the sheet, sends the choice through sendRunnable,
 * saves it in the "LP" preferences and shows it on its button. searchType and searchText carry the
 * choice from the UI handlers to sendRunnable's worker thread.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.syvodor.livemoney.AnalyticsActivity;
import com.syvodor.livemoney.LiveAccount;
import com.syvodor.livemoney.LiveMoneyPayForPass;
import com.syvodor.livemoney.LiveStreams;
import com.syvodor.livemoney.R;
import com.syvodor.livemoney.SearchActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class WatchFragment extends Fragment {

    /**
     * PreviewLoader appends parsed rows here, and the feed adapter is created on this list, so new
     * rows show after notifyDataSetChanged.
     */
    public ArrayList<LiveItem> items;
    public ScrollView scrollView;
    public Thread loaderThread;
    public LiveItemAdapter feedAdapter;
    public ListView listView;
    public Bitmap bitmap;

    /**
     * Cleared by PreviewLoader after its first UI update.
     */
    public boolean firstLoad;
    public int pageIndex;
    public int pageSize;
    public Date lastLoadDate;
    public boolean canLoad;
    /**
     * Set by PreviewLoader to true only when a load returned exactly as many rows as it asked for.
     */
    public boolean canRefresh;
    public ListView hashtagsList;
    public ArrayAdapter<String> hashtagAdapter;
    public View rootView;
    /**
     * Backing list of the bottom-sheet adapter; the hashtag and emotion buttons clear and refill
     * it, and a pick reads it by position.
     */
    public ArrayList<String> hashtags = new ArrayList<>();
    public ConstraintLayout bottomSheet;


    public WatchFragment() {

        items = new ArrayList<>();
        firstLoad = true;
        pageIndex = 0;
        pageSize = 4;
        lastLoadDate = null;
        canLoad = true;
        canRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_watch, container, false);

        items = new ArrayList<>();
        // The first request asks for rows 0–3 on a worker thread; PreviewLoader shows the results
        // through runOnUiThread.
        loaderThread = new Thread(this.new PreviewLoader(0, 4, root));
        loaderThread.start();

        Button liveCoinInfo = root.findViewById(R.id.lp_livecoininfo);
        liveCoinInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.liveCoinPostUrl));
                startActivity(intent);
            }
        });

        Button noAdsPass = root.findViewById(R.id.lp_noadspass);
        noAdsPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = root.getContext();
                Intent intent = new Intent(context, LiveMoneyPayForPass.class);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.lp_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = root.getContext();
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });

        // The holiday button runs a rewarded ad flow and the go-live button opens the main screen,
        // both through their own listener classes.
        root.findViewById(R.id.lp_holiday).setOnClickListener(new RewardedAdClickListener(this, root));
        root.findViewById(R.id.lp_golive).setOnClickListener(new OpenMainClickListener(this));

        ((Button)root.findViewById(R.id.lp_analytics)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = root.getContext();
                Intent intent = new Intent(context, AnalyticsActivity.class);
                startActivity(intent);
            }
        });

        hashtagsList = root.findViewById(R.id.hashtags_list);
        hashtagAdapter = new ArrayAdapter<>(root.getContext(), R.layout.pills_list_item, hashtags);

        hashtagsList.setAdapter(hashtagAdapter);
        LinearLayout l = root.findViewById(R.id.bottom_sheet);
        ViewGroup.LayoutParams params = l.getLayoutParams();

        BottomSheetBehavior sheetBehavior = null;

        // The behavior is read from the sheet's CoordinatorLayout params, so bottom_sheet must be
        // a direct child of a CoordinatorLayout with a BottomSheetBehavior; otherwise view
        // creation throws IllegalArgumentException.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (behavior instanceof BottomSheetBehavior) {
                BottomSheetBehavior bms = (BottomSheetBehavior) behavior;
                sheetBehavior = bms;
            } else {
                // Handle the case where the view is not associated with BottomSheetBehavior
                throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
            }
        } else {
            // Handle the case where the view is not a child of CoordinatorLayout
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }

        // Copied into an effectively final local so the click listeners below can capture it.
        BottomSheetBehavior finalSheetBehavior = sheetBehavior;
        hashtagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pick is stored in fields before the thread starts, because sendRunnable
                // reads searchType and searchText instead of taking arguments.
                searchText = hashtags.get(position);
                new Thread(sendRunnable).start();

                finalSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                // searchType records which button opened the sheet: hashtag picks go to the
                // hashtag button and "lp_hashtag", any other type to the emotion button and
                // "lp_emotion".
                if(searchType.equals("save_hashtag")){
                    hashtagButton.setText(searchText);
                    SharedPreferences sharedPref = view.getContext().getSharedPreferences("LP", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("lp_hashtag", searchText);
                    editor.commit();
                }
                else{
                    emotionButton.setText(searchText);
                    SharedPreferences sharedPref = view.getContext().getSharedPreferences("LP", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("lp_emotion", searchText);
                    editor.commit();
                }

            }
        });

        hashtagButton=root.findViewById(R.id.lp_hashtag);

        SharedPreferences sharedPref = root.getContext().getSharedPreferences("LP", Context.MODE_PRIVATE);
        // Shows the saved hashtag, or, if none is saved, the first resource entry with "#" added;
        // a resource of "music~art" would show "#music".
        hashtagButton.setText(sharedPref.getString("lp_hashtag", "#" + getString(R.string.hashtags).toString().split("~")[0]));
        hashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hashtagsList.smoothScrollToPosition(0);
                searchType = "save_hashtag";
                hashtags.clear();
                for (String s:getString(R.string.hashtags).toString().split("~")) {
                    // Each hashtag entry gets a "#" prefix, so the saved and sent text includes
                    // it.
                    hashtags.add("#" + s);
                }
                hashtagAdapter.notifyDataSetChanged();

                finalSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        emotionButton=root.findViewById(R.id.lp_emotions);

        sharedPref = root.getContext().getSharedPreferences("LP", Context.MODE_PRIVATE);
        emotionButton.setText(sharedPref.getString("lp_emotion", getString(R.string.emotions).toString().split("~")[0]));
        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hashtagsList.smoothScrollToPosition(0);
                searchType = "save_emotion";
                hashtags.clear();
                for (String s:getString(R.string.emotions).toString().split("~")) {
                    // Emotion entries are used as they are, with no "#" prefix.
                    hashtags.add(s);
                }
                hashtagAdapter.notifyDataSetChanged();

                finalSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The sheet starts hidden and only the hashtag and emotion buttons expand it;
        // setHideable(true) lets the item listener hide it again after a pick.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        sheetBehavior.setPeekHeight(500);
        sheetBehavior.setFitToContents(true);
        sheetBehavior.setHideable(true);

        BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        };
        sheetBehavior.setBottomSheetCallback(mBottomSheetCallback);

        return root;
    }

    public Button emotionButton;
    /**
     * searchType is set by the button that opened the sheet and searchText by the picked entry;
     * sendRunnable reads both later.
     */
    public String searchType = "";
    public String searchText =  "";
    public Button hashtagButton;

    /**
     * Loads max feed items from index from (L/GetAllLiveStreams: rows joined by ";~", each
     * "type~;preview~;id~;views~;username~;title") into items and shows them.
     */
    public class PreviewLoader implements Runnable {
        public final int from;
        public final int max;
        public final View view;

        public PreviewLoader(int from, int max, View view) {
            this.from = from;
            this.max = max;
            this.view = view;
        }

        @Override
        public void run() {
            try {
                // maxBodySize(0) lifts jsoup's response size limit, so a large feed with encoded
                // previews is not cut off.
                Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.allStreamsPath);
                request.maxBodySize(0);
                request.data("from", from + "");
                request.data("max", max + "");
                request.data("session", LiveStreams.sessionId);
                String response = request.post().text();
                int loaded = 0;
                for (String row : response.split(";~")) {
                    // The -1 limit keeps empty trailing fields, so a row with an empty title still
                    // has six parts; shorter pieces, such as an empty trailing row, are skipped.
                    String[] parts = row.split("~;", -1);
                    if (parts.length > 5) {
                        items.add(new LiveItem(LiveAccount.decodePreview(parts[1]), parts[2], parts[3], parts[4], parts[5], parts[0]));
                        loaded++;
                    }
                }
                // A full page, such as 4 rows for max 4, sets true; 3 rows sets false.
                canRefresh = loaded == max;
                // Showing the rows needs the activity; if the fragment is detached, the parsed
                // rows stay in items and nothing is shown.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first load to finish builds the adapter, finds the list and scroll
                        // view in the given root view and attaches the ScrollListener; later loads
                        // only notify the adapter.
                        if (feedAdapter == null) {
                            rootView = view;
                            feedAdapter = new LiveItemAdapter(view.getContext(), items);
                            listView = view.findViewById(R.id.live_list);
                            scrollView = view.findViewById(R.id.fullScrollWatch);
                            scrollView.setOnScrollChangeListener(new ScrollListener(WatchFragment.this));
                            listView.setAdapter(feedAdapter);
                        } else {
                            feedAdapter.notifyDataSetChanged();
                        }
                        // The height is recomputed after each load because the ListView sits
                        // inside a ScrollView and has to be sized to all its rows.
                        LiveDoFragment.setListViewHeight(listView);
                        firstLoad = false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the current searchType and searchText with the session to the account-settings
     * endpoint; each pick runs it on a new thread, and a failed request is only printed.
     */
    public Runnable sendRunnable = new Runnable(){

        public void run() {

            try {
                Connection req = Jsoup.connect(AppUrls.accountSettingsUrl);
                req.data("type", searchType);
                req.data("txt", searchText);
                req.data("session", LiveStreams.sessionId);
                req.post();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

}
