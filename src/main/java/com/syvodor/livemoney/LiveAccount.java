/*
 * Shows a user's profile screen: the profile details, a list of their moments, and a follow button
 * or, on the user's own profile, extra actions. onCreate either restores the login or calls
 * setupContent. setupContent starts background Jsoup requests whose results are applied to the
 * views through runOnUiThread. Follow presses update the button, follower count and the shared
 * LiveStreams.followedUids set straight away. followTask then sends the request, and followFailed
 * restores all three if it fails. canFollow and requestInProgress are shared between the click
 * handler and these runnables.
 */
package com.syvodor.livemoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.live.LoginChecker;
import app.live.LiveItemAdapter;
import app.live.LiveItem;
import app.live.AppUrls;
import app.live.FrameStreamer;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LiveAccount extends AppCompatActivity {

    /**
     * Set from the deep link's "s" query parameter and compared with the session id to detect the
     * user's own profile. Being static, it keeps its last value when the screen is opened without
     * link data.
     */
    public static String profileUid = "";
    public static String shareText = "";
    /**
     * Indexed by abbreviate's recursion depth: each extra division by 1000 moves one suffix along.
     */
    public static char[] countSuffixes = {'k', 'M', 'B', 'T'};

    public LiveItemAdapter feedAdapter;
    public ArrayList<LiveItem> feedItems;
    public byte[] imageBytes;
    public boolean ownProfile = false;

    public TextView followersView;
    /**
     * Counts follow presses for the lifetime of this screen; the click handler stops sending
     * requests from the seventh press on.
     */
    public int followClicks = 0;
    public int followerCount = 0;

    /**
     * Sends the action that matches canFollow, which the click handler has already shown in the UI
     * but not yet stored in canFollow.
     */
    public Runnable followTask = new Runnable() {
        public void run() {
            try {
                String oper = (!canFollow) ? "unfollow" : "follow";

                Connection request = Jsoup.connect(AppUrls.followUrl);
                request.data("session", LiveStreams.sessionId);
                request.data("uid", profileUid);
                request.data("type", oper);
                String response = request.post().text();

                // canFollow is flipped to match the new state; a reply other than "ok" flips it
                // back so followFailed sees which action was attempted.
                canFollow = !canFollow;
                if (!response.equals("ok")) {
                    // On failure requestInProgress is cleared by followFailed rather than here, so
                    // the button stays locked until the UI has been restored.
                    canFollow = (canFollow) ? false : true;
                    runOnUiThread(followFailed);
                } else
                    requestInProgress = false;

            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(followFailed);
            }
        }
    };

    // a failed follow request: the button, the count and the list go back to what they were
    public Runnable followFailed = new Runnable() {
        public void run() {
            Toast.makeText(LiveAccount.this, getText(R.string.try_later).toString(), Toast.LENGTH_SHORT).show();
            // canFollow is true here only when the failed action was a follow, so the optimistic
            // follow is undone: the uid is removed and the count drops by one.
            if (canFollow) {
                followButton.setText(getText(R.string.follow_now).toString());
                LiveStreams.followedUids.remove(profileUid);
                followersView.setText(formatCount(LiveAccount.this, --followerCount));
            } else {
                followButton.setText(getText(R.string.unfollow_now).toString());
                LiveStreams.followedUids.add(profileUid);
                followersView.setText(formatCount(LiveAccount.this, ++followerCount));
            }
            requestInProgress = false;
        }
    };

    public Button followButton;
    public boolean canFollow = false;
    /**
     * Written from the background request and read by the click handler on the UI thread, hence
     * volatile.
     */
    public volatile boolean requestInProgress = false;

    public Runnable loadFollowingTask = new Runnable() {
        public void run() {
            try {

                // Run by setupContent only when the shared followed set is still empty.
                Connection request = Jsoup.connect("https://203.0.113.10/livesys" + "/LiveAccountSettings");
                request.data("session", LiveStreams.sessionId);
                request.data("type", "lac_get_ifollows");
                String response = request.post().text();

                // The reply is a "~"-separated list of followed uids, all added to the shared set
                // that updateFollowState checks.
                String[] list = response.split("~");
                for (String uid : list) {
                    LiveStreams.followedUids.add(uid);
                }
                // the follow state also changes the button text
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateFollowState();
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    public int momentCount = 0;
    public Runnable loadProfileTask = new Runnable() {
        public void run() {
            try {

                // Reset so that a repeated load does not add to an earlier count.
                momentCount = 0;

                Connection request = Jsoup.connect(AppUrls.profileUrl);
                // The profile uid, not the login session, is posted as the session field; this is
                // what selects whose profile is returned.
                request.data("session", profileUid);
                // In Jsoup a max body size of 0 means no size limit, so long replies carrying
                // image data are not cut off.
                request.maxBodySize(0);
                String response = request.post().text();

                // Fields are separated by "~~". Indexes 0 to 4 are always read: username, follower
                // count, fire count, hashtag, emotion. Index 5 holds the moments only when
                // present.
                final String[] fields = response.split("~~");
                String username = fields[0];     // username
                if (!ownProfile) {
                    shareText = username + " " + getString(R.string.share_text4);
                }
                String follows = fields[1];     // follows
                String fire = fields[2];     // fire
                String hashtag = fields[3];     // hashtag
                String emotion = fields[4];     // emotion
                String[] moments;
                if (fields.length > 5) {
                    moments = fields[5].split(";~");   // moments
                } else {
                    moments = new String[0];
                }
                for (String moment : moments) {
                    // Each moment is split on "~;". Index 0 is its type, 1 the preview image data,
                    // 2 to 4 further item fields. Moments with fewer than five parts are skipped.
                    String[] parts = moment.split("~;");

                    if (parts.length > 4) {

                        feedItems.add(new LiveItem(decodePreview(parts[1]), parts[2], parts[3], username, parts[4], parts[0]));
                        // Only moments of type "lm" are counted for the moments total; every
                        // complete moment is still listed.
                        if (parts[0].equals("lm"))
                            momentCount++;
                    }
                }

                // feedItems is filled on this worker thread, and all view changes wait for the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        feedAdapter = new LiveItemAdapter(LiveAccount.this, feedItems);
                        ListView lv = findViewById(R.id.ac_feed);
                        lv.setAdapter(feedAdapter);

                        // Passing 0 sizes the list to the measured height of every item.
                        setListHeight(lv, 0);

                        ((TextView) findViewById(R.id.lac_lms)).setText("" + momentCount); // profile detail - # of moments
                        followersView = findViewById(R.id.lac_follows);
                        // The follower count is kept as a number so that follow presses can raise
                        // or lower it and reformat it.
                        followerCount = Integer.valueOf(follows);
                        followersView.setText("" + formatCount(LiveAccount.this, followerCount)); // profile detail - # of followers
                        ((TextView) findViewById(R.id.lac_fire)).setText(formatCount(LiveAccount.this, Integer.valueOf(fire)));
                        TextView tv = findViewById(R.id.lac_username);
                        tv.setText(username); // profile detail username
                        tv.setSelected(true);
                        ((TextView) findViewById(R.id.lp_lac_hashtag)).setText(hashtag);
                        ((TextView) findViewById(R.id.lp_lac_emotion)).setText(emotion);

                        // The follow button appears only on other users' profiles, and only after
                        // followersView has been set.
                        if (!ownProfile)
                            followButton.setVisibility(View.VISIBLE);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LiveAccount.this, getText(R.string.try_later).toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    public String imageData;
    public String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_live_account);
        getWindow().setStatusBarColor(Color.BLACK);    // set status bar color to black

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            // A deep link such as ...?s=<uid> picks the profile; without link data the previous
            // static profileUid is used.
            profileUid = data.getQueryParameter("s");
        }

        // An empty session id means no login yet in this process. Saved credentials are read from
        // the "USER" preferences.
        if (LiveStreams.sessionId.equals("")) {
            // get logged in username, password
            SharedPreferences preferences = getSharedPreferences("USER", MODE_PRIVATE);
            LiveStreams.username = preferences.getString("username", "");
            password = RegistLogin.decodePassword(preferences.getString("password", ""));
            // if empty, go to regist&login
            if (LiveStreams.username.equals("") || password.equals("")) {
                startActivity(new Intent(this, RegistLogin.class));
            } else { // get session data from the server
                // setupContent is not called on this path.
                new Thread(new LoginChecker(this)).start();
            }
        } else {
            setupContent();
        }
    }

    /** A served preview as a bitmap, or null when it can't be read. */
    public static Bitmap decodePreview(String imageData) {
        // image data sent without the JPEG header gets the header put in front
        if (!imageData.startsWith("/9j/")) {
            imageData = "/9j/4AAQSkZJRgABAQAAAQABAAD/4gIoSUNDX1BST0ZJTEUAAQEAAAIYAAAAAAIQAABtbnRyUkdCIFhZWiAAAAAAAAAAAAAAAABhY3NwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAQAA9tYAAQAAAADTLQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAlk ZXNjAAAA8AAAAHRyWFlaAAABZAAAABRnWFlaAAABeAAAABRiWFlaAAABjAAAABRyVFJDAAABoAAA AChnVFJDAAABoAAAAChiVFJDAAABoAAAACh3dHB0AAAByAAAABRjcHJ0AAAB3AAAADxtbHVjAAAA AAAAAAEAAAAMZW5VUwAAAFgAAAAcAHMAUgBHAEIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAFhZWiAA AAAAAABvogAAOPUAAAOQWFlaIAAAAAAAAGKZAAC3hQAAGNpYWVogAAAAAAAAJKAAAA+EAAC2z3Bh cmEAAAAAAAQAAAACZmYAAPKnAAANWQAAE9AAAApbAAAAAAAAAABYWVogAAAAAAAA9tYAAQAAAADT LW1sdWMAAAAAAAAAAQAAAAxlblVTAAAAIAAAABwARwBvAG8AZwBsAGUAIABJAG4AYwAuACAAMgAw ADEANv/bAEMADgoLDQsJDg0MDRAPDhEWJBcWFBQWLCAhGiQ0Ljc2My4yMjpBU0Y6PU4+MjJIYklO VlhdXl04RWZtZVpsU1tdWf/bAEMBDxAQFhMWKhcXKlk7MjtZWVlZWVlZWVlZWVlZWVlZWVlZWVlZ WVlZWVlZWVlZWVlZWVlZWVlZWVlZWVlZWVlZWf/AABEIAWgCgAMBIgACEQEDEQH/xAA"
                    + imageData;
        }

        imageData = FrameStreamer.decodeMarkers(imageData);
        Bitmap bm = null;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught so null is
            // returned. BitmapFactory.decodeByteArray also returns null for bytes it cannot
            // decode.
            byte[] imageBytes = Base64.decode(imageData, Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return bm;
    }

    public final void setupContent() {
        // A fresh list is used on each call, so items loaded earlier are not listed twice.
        feedItems = new ArrayList<>();
        if (profileUid.equals(LiveStreams.sessionId))
            ownProfile = true;

        // The profile thread's UI runnable uses followButton, which is assigned on the next line.
        // When this method runs on the UI thread, the posted runnable cannot run before then.
        new Thread(loadProfileTask).start(); // get moments, profile detail data
        followButton = findViewById(R.id.follow);
        if (ownProfile) {
            findViewById(R.id.lp_lac_get_money).setVisibility(View.VISIBLE);
            findViewById(R.id.lp_lac_get_money).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(LiveAccount.this, TransferMain.class));
                }
            });
            findViewById(R.id.lp_lac_more_followers).setVisibility(View.VISIBLE);
            findViewById(R.id.lp_lac_more_followers).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.viewsArticleUrl + LiveStreams.sessionId));
                    startActivity(intent);
                }
            });
            shareText = getString(R.string.share_text3);
        } else {
            // LiveStreams.followedUids is shared across screens, so it is fetched only while it is
            // empty. Otherwise the button is set from it at once.
            if (LiveStreams.followedUids.size() <= 0) // get user info that we follow
                new Thread(loadFollowingTask).start();
            else
                updateFollowState();
        }

        findViewById(R.id.share_profile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the prepared sentence plus a line with
                // MainActivity.shareTextAlt and the profile uid appended.
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + MainActivity.shareTextAlt + profileUid);
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        final Animation followAnim = AnimationUtils.loadAnimation(this, R.anim.follow_base);
        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Presses are ignored while a request is outstanding; followTask or followFailed
                // clears the flag.
                if (!requestInProgress) {
                    requestInProgress = true;
                    followClicks++;
                    // From the seventh press on, only a toast is shown, and requestInProgress
                    // stays true, so later presses do nothing.
                    if (followClicks >= 7) {
                        Toast.makeText(LiveAccount.this, getText(R.string.try_later).toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        followButton.startAnimation(followAnim);

                        // The UI is changed before the request is sent. canFollow true means this
                        // press follows: the uid is added and the count rises by one.
                        if (canFollow) {
                            followButton.setText(getText(R.string.unfollow_now).toString());
                            LiveStreams.followedUids.add(profileUid);
                            followersView.setText(formatCount(LiveAccount.this, ++followerCount));
                        } else {
                            followButton.setText(getText(R.string.follow_now).toString());
                            LiveStreams.followedUids.remove(profileUid);
                            followersView.setText(formatCount(LiveAccount.this, --followerCount));
                        }
                        new Thread(followTask).start();
                    }
                }
            }
        });
    }

    // shortens a count to at most one decimal followed by k, M, B or T
    public static String abbreviate(double count, int suffix) {
        // Truncates to a whole hundred and expresses it in thousands with one decimal: 1500
        // becomes 15/10 = 1.5, and 12345 becomes 123/10 = 12.3.
        double result = (long) count / 100L / 10d;
        // Despite its name, decimal is true when the tenths digit is zero, for example 25.0 from
        // 25000.
        boolean decimal = result * 10 % 10 == 0;
        // 1.5 gives "1.5k"; 25.0 gives (int) 25 and "25k"; 12.3 (above 9.99) is cut to "12k".
        // Values of 1000 or more recurse with the next suffix, so 1,500,000 gives 1500.0, then 1.5
        // and "1.5M".
        return (result < 1000
                ? ((result > 99.9 || decimal || (!decimal && result > 9.99)
                ? (int) result * 10 / 10 : result + "") + "" + countSuffixes[suffix])
                : abbreviate(result, suffix + 1));
    }

    public static String formatCount(LiveAccount account, int count) {
        // Counts under 1000, including negatives, are shown as plain integers.
        return (count < 1000) ? count + "" : abbreviate(count, 0);
    }

    // sizes the list to fit all its items (itemCount 0) or only the first itemCount items
    public static void setListHeight(ListView listView, int itemCount) {
        ViewGroup.LayoutParams params;

        if (itemCount == 0) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int totalHeight = 0;
            int listItemCount = listAdapter.getCount();

            for (int i = 0; i < listItemCount; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            params = listView.getLayoutParams();
            // Adds one divider between each pair of rows: three 100px rows with 2px dividers give
            // 300 + 2*2 = 304.
            params.height = totalHeight + (listView.getDividerHeight() * (listItemCount - 1));
        } else {
            ListAdapter listAdapter = listView.getAdapter();

            if (listAdapter == null) {
                return;
            }
            int totalHeight = 0;

            int listItemCount = listAdapter.getCount();
            for (int i = 0; i < listItemCount; i++) {
                if (i < itemCount) {
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
            params = listView.getLayoutParams();
            // Only the first itemCount rows are summed, with dividers for at most that many rows:
            // itemCount 2 over those rows gives 200 + 2 = 202.
            params.height = totalHeight + (listView.getDividerHeight() * (Math.min(itemCount, listItemCount) - 1));
        }

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public final void updateFollowState() {
        if (LiveStreams.followedUids.contains(profileUid)) {
            // canFollow false means the next press unfollows. In the else branch the button keeps
            // its existing text.
            canFollow = false;
            followButton.setText(getText(R.string.unfollow_now).toString());
        } else
            canFollow = true;
    }
}
