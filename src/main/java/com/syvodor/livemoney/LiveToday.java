/*
 * Plays a live stream in an activity, with overlays for comment cards and a challenge countdown. A
 * 50 Hz frame timer polls the server about once a second for an audio chunk, then for a batch of
 * Base64 image frames and new comments, and fills bitmapQueue and byteQueue. A second timer ticks
 * every 5 ms to drain those queues: each 200 ticks it hands the next audio chunk to two
 * alternating MediaPlayers, and at an interval derived from the batch size it posts the next
 * bitmap to liveImage. When the bitmap queue runs dry, a loader timer can replace the render timer
 * until enough frames are buffered. The lifecycle methods register and remove the viewer on the
 * server and stop the timers, and the overlay show/hide cycles are driven by tick counters in the
 * frame timer together with view animations.
 */
package com.syvodor.livemoney;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;
import app.live.CommentTypeClickListener;
import app.live.CountUpdater;
import app.live.DeviceInfo;
import app.live.FrameStreamer;
import app.live.LiveEventTask;
import app.live.LiveRateTask;
import app.live.LiveTodayStartListener;
import app.live.LoginTask;
import app.live.SendCommentClickListener;
import app.live.ToggleOverlayClickListener;
import app.live.WebAdLauncher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UncheckedIOException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Every field is public and shared between the UI thread, the three or four Timer threads and the
 * short-lived worker threads started here; helpers receive this activity as their argument.
 */
public class LiveToday extends AppCompatActivity {

    /**
     * Decoded frames, filled by FrameTask on the frame timer thread and polled on the UI thread;
     * each offer, poll and clear here synchronizes on the queue itself, since LinkedList has no
     * locking of its own.
     */
    public Queue<Bitmap> bitmapQueue = new LinkedList<>();
    /**
     * Base64 audio chunks, one per successful poll, offered by the frame timer thread and polled
     * by the render timer thread.
     */
    public Queue<String> byteQueue = new ConcurrentLinkedQueue<>();

    public ImageView liveImage;
    public ProgressBar progressBar;

    /**
     * Reset to false on each onCreate; the version-check thread sets it to true when the server
     * answers "noads_pass_on".
     */
    public static boolean noAds;

    public PlaybackParams playbackParams;
    /**
     * Id of the stream being watched, taken from the "s" query parameter of the launching URI; the
     * viewer's own session is LiveStreams.sessionId, sent separately as "usession".
     */
    public static String sessionId = "";
    public static String wantFollowName;
    public TextView viewsText;
    public TextView usernameWantFollowText;
    public Timer frameTimer;
    public Timer loaderTimer;
    public Timer viewCountTimer;
    public Timer bitmapTimer;
    public String password;
    
    public WebAdLauncher bannerAd;

    public ViewCountTask viewCountTask = new ViewCountTask();
    public ActivityManager.MemoryInfo memoryInfo;
    public ActivityManager activityManager;
    /**
     * Available memory in MiB, mapped to memoryTier 0 (512 or less), 1 (513 to 2000) or 2 (above
     * 2000); the tier is also the buffering threshold that ProgressCheckTask compares against.
     */
    public long availMemMb = 0;
    public int memoryTier = 0;

    public ConstraintLayout wantFollowLayout;
    /**
     * Each MediaPlayer gets its own data source and byte array, so one player can be loaded with a
     * new chunk while the other keeps playing.
     */
    public MediaDataSource audioSource;
    public MediaDataSource audioSourceAlt;
    public byte[] audioSourceBytes;
    public byte[] audioSourceAltBytes;
    public ConstraintLayout commentsWatchLayout;
    public ConstraintLayout howSendLayout;

    public ConstraintLayout livechLayout;
    public Animation liveOpenAnim;
    public Button rateGoodButton;
    public Animation liveEndAnim;
    public TextView livechTimeText;
    public TextView livechMsgText;
    public ConstraintLayout liveCardLayout;
    /**
     * Flipped at the end of each card animation; while true, the frame timer counts cardTicks
     * toward the hide step.
     */
    public boolean liveCardVisible = false;
    public int cardTicks = 0;
    public Animation liveCardAnim;
    public Animation liveCardEndAnim;
    public TextView livecardUsernameText;
    public TextView livecardMsgText;
    /**
     * Posted by the frame timer after 3 s of the card being shown, and starts its hide animation
     * on the UI thread.
     */
    public Runnable cardShowRunnable = new Runnable() {
        @Override
        public void run() {
            cardShowReady = true;
            liveCardLayout.startAnimation(liveCardEndAnim);
        }
    };

    /**
     * Shared by liveCardAnim and liveCardEndAnim. When the open animation ends (flag false), the
     * wait animation is started and the flag becomes true; when the end animation ends (flag
     * true), the card is hidden and the flag becomes false.
     */
    public Animation.AnimationListener cardAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            liveCardLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (liveCardVisible) {
                liveCardLayout.setVisibility(View.GONE);
            } else {
                liveCardLayout.startAnimation(AnimationUtils.loadAnimation(LiveToday.this, R.anim.livecard_wait_anim));
            }
            liveCardVisible = !liveCardVisible;
            
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Property-animation listener that reveals the comments panel once its animation has finished.
     */
    public AnimatorListenerAdapter commentAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            commentsWatchLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Property-animation listener that hides both the comments panel and the how-to-send panel
     * after the animation.
     */
    public AnimatorListenerAdapter commentHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            commentsWatchLayout.setVisibility(View.INVISIBLE);
            howSendLayout.setVisibility(View.INVISIBLE);
        }
    };

    public boolean cardShowReady = true;
    //livech - the "LiveChallenge" overlay
    public boolean livechVisible = false;
    public boolean livechShowReady = true;
    /**
     * Remaining challenge time in seconds; the frame timer subtracts 1/ticksPerSecond per tick, so
     * 50 ticks remove one second.
     */
    public float countdownSeconds = 0;
    /**
     * Sets the frame timer period: 1000 / 50 = 20 ms per tick.
     */
    public int ticksPerSecond = 50;
    /**
     * Posted when the countdown expires; starts the challenge overlay's end animation on the UI
     * thread.
     */
    public Runnable livechShowRunnable = new Runnable() {
        @Override
        public void run() {
            livechShowReady = true;
            livechLayout.startAnimation(liveEndAnim);
        }
    };

    /**
     * Formats the countdown as mm:ss. For example, 125.4 s gives 125.4 / 60 = 2 minutes and 125.4
     * % 60 = 5 seconds, shown as "02:05".
     */
    public Runnable updateCountdownRunnable = new Runnable() {
        @Override
        public void run() {

            int visibleMinutes = (int)(countdownSeconds / 60F);
            int visibleSeconds = (int)(countdownSeconds % 60F);

            String secondsString = String.format("%02d", visibleSeconds);
            String minutesString = String.format("%02d", visibleMinutes);
            livechTimeText.setText(minutesString + ":" + secondsString);
        }
    };

    /**
     * Posts a rating of "1" for the current challenge. It performs blocking network I/O, so it
     * must be run on a worker thread rather than the UI thread.
     */
    public Runnable rateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.commentPath);
                request.data("session", sessionId);
                request.data("do", "livechallenge_rate");
                request.data("rate", "1");
                request.post();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Defaults shown until fetchPricesRunnable replaces them with server values.
     */
    public float priceStandard = 0.0f;
    public float priceCardView = 2.0f;
    public float priceLiveChallenge = 35.0f;

    public int previousCommentsLength;
    public String lastCommentTime;

    public Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Length of the whole comment text received on the last poll; it is used as an offset so that
     * only newly appended text is parsed.
     */
    public int commentsLength = 0;

    /**
     * Starts a player as soon as prepareAsync finishes; used by the alternating playback path in
     * playAudioTask.
     */
    public MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
        }
    };

    /**
     * Counts frame slots shown since the frame rate last changed. It starts at 2 so that the first
     * batch sets the rate at once, because 2 >= 1000 / 1000.
     */
    public float tickAccumulator = 2.0f;

    /**
     * Consecutive polls that returned no audio; static, so it carries across activity instances.
     */
    public static int emptyPollCount = 0;
    public boolean shareEnabled = true;
    public boolean paused = false;

    /**
     * Two players take turns, so the next chunk can be prepared while the previous one is still
     * playing.
     */
    public MediaPlayer audioPlayer = new MediaPlayer();
    public MediaPlayer audioPlayerAlt = new MediaPlayer();
    /**
     * True until the first chunk arrives, which goes through the synchronous prepare path.
     */
    public boolean firstAudioStart = true;
    /**
     * Selects which player the next chunk loads into; flipped after every alternating load.
     */
    public boolean useAltPlayer = false;
    /**
     * Number of frames in the most recent batch, not a running total; FrameTask resets it at each
     * successful poll.
     */
    public float totalFrames = 0;
    public boolean loaderActive = false;

    /**
     * Posted by ProgressCheckTask once per second while buffering.
     */
    public Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            // For example, 30 queued frames with totalFrames 60 gives (3000 / 60) = 50, then
            // integer division by 5 gives 10.
            int result = (int)(((bitmapQueue.size() * 100) / totalFrames)) / 5;
            progressBar.setProgress(result);

        }
    };

    /**
     * Runs once on a worker thread from onCreate. It expects three prices separated by ";" and
     * updates the label list and the numeric prices.
     */
    public Runnable fetchPricesRunnable = new Runnable() {
        @Override
        public void run() {

            try {

                Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.commentPath);
                request.userAgent("Mozilla");
                request.data("do", "getPrices");
                request.data("session", sessionId);
                Document response = request.post();

                // An empty response leaves the default prices and empty labels in place.
                String reqResult = response.text();

                if (reqResult.equals("")) {

                    if (!paused) {
                        runOnUiThread(emptyRunnable);
                    }

                } else {

                    // priceItems must already hold three entries here, which onCreate adds before
                    // starting this thread.
                    String[] parts = reqResult.split(";");

                    priceItems.set(0, getString(R.string.cmnt_standart) + "  |  " + parts[0] + " LC");
                    priceItems.set(1, getString(R.string.cmnt_cardview) + "  |  " + parts[1] + " LC");
                    priceItems.set(2, getString(R.string.cmnt_LiveChallenge) + "  |  " + parts[2] + " LC");
                    runOnUiThread(refreshPricesRunnable);

                    // The labels are set before parsing, so a non-numeric part still updates the
                    // labels but leaves the earlier prices; fewer than three parts throws
                    // ArrayIndexOutOfBoundsException, which is caught below.
                    priceStandard = Float.valueOf(parts[0]);
                    priceCardView = Float.valueOf(parts[1]);
                    priceLiveChallenge = Float.valueOf(parts[2]);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Number of 5 ms render ticks between displayed frames, equal to floor(frameRate).
     */
    public float frameDelay = 1000.0f;
    public Runnable refreshPricesRunnable = new Runnable() {
        @Override
        public void run() {
            priceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Holds ticks per frame, computed as 1000 / (frames - 1) / 5. A batch of 21 frames gives 1000
     * / 20 / 5 = 10 ticks, which is 50 ms per frame, so the 20 intervals span about one second.
     */
    public float frameRate = 0.0f;
    public float frameTicks = 0; //Render ticks since the last shown frame
    public int emptyTicks = 0;
    public float chunkTicks = 0;
    /**
     * Intervals for batches that arrive while the current interval is still in use;
     * BitmapRenderTask applies them in arrival order.
     */
    public Queue<Float> frameRateQueue = new ConcurrentLinkedQueue<>();

    /**
     * Starts at 50 so that the very first frame tick already passes the ">= 49" poll check.
     */
    public int pollTicks = 50;
    /**
     * The five-character value from the last audio response, sent back as "audtime" on the next
     * audio request; it is empty before the first chunk.
     */
    public String audioTime = "";
    public String audioData = "";
    /**
     * The chunk most recently handed to a player; null means no chunk has been taken since
     * creation or since restartLoader.
     */
    public byte[] audioBytes = null;
    public ArrayList<String> commentItems = new ArrayList<>();
    public ArrayList<String> priceItems = new ArrayList<>();
    public ArrayAdapter<String> commentsAdapter;
    public ArrayAdapter<String> priceAdapter;
    public ListView allCommentsList;

    /**
     * Builds the view, starts background login, version-check and price threads, and schedules the
     * frame, render and view-count timers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_live_today2);
        getWindow().setStatusBarColor(Color.parseColor("#FF292929"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a viewer session, saved credentials are read; if either value is missing the
        // registration screen opens, otherwise LoginTask runs on its own thread. Setup below
        // continues in both cases.
        if(LiveStreams.sessionId.equals("")) {
            SharedPreferences userData = getSharedPreferences("USER", MODE_PRIVATE);
            LiveStreams.username = userData.getString("username", "");
            password = RegistLogin.decodePassword(userData.getString("password", ""));

            if (LiveStreams.username.equals("") || password.equals("")) {
                Intent registration = new Intent(this, RegistLogin.class);
                startActivity(registration);
            } else {
                LoginTask loginTask = new LoginTask(LiveToday.this);
                Thread loginThread = new Thread(loginTask);
                loginThread.start();
            }
        }

        // Cleared before the check thread starts, so the flag reflects only this instance's check.
        noAds = false;

        // Asks the server to clear the stream state, then reads the app-version reply as fields
        // separated by "~". Its UI work is posted to the main thread and runs after onCreate
        // returns.
        Thread appVersionCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.doPath);
                    request.data("session", LiveStreams.sessionId);
                    request.data("type", "clear_stream");
                    request.post();

                    Connection request2 = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.appVersionPath);
                    request2.data("session", LiveStreams.sessionId);
                    Document response = request2.post();
                    String[] results = response.text().split("~");

                    if(results[0].equals("debug")) {
                        // the debug flag is read but nothing is done with it
                    }

                    // The second field enables the ad-free mode and hides the banner view.
                    if(results[1].equals("noads_pass_on")) {
                        noAds = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bannerAd.visibleOnLoad = false;
                                bannerAd.webView.setVisibility(View.GONE);
                                System.out.println("APP Destroy Ad");
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        appVersionCheck.start();

        Intent intent = getIntent();
        Uri data = intent.getData();

        // Without URI data, the static sessionId keeps whatever value it held before.
        if(data != null) {
            sessionId = data.getQueryParameter("s");
        }

        viewsText = (TextView)findViewById(R.id.views);

        if(!noAds) {
            bannerAd = new WebAdLauncher((WebView)findViewById(R.id.adView2), "banner", "live_top", this);
            bannerAd.launch();
        }

        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes and 0x100000 is 1,048,576, so 3,221,225,472 bytes gives 3072 MiB,
        // which is tier 2.
        availMemMb = memoryInfo.availMem / 0x100000L;

        if(availMemMb <= 512) {
            memoryTier = 0;
        } else {
            if (availMemMb > 2000) {
                memoryTier = 2;
            } else {
                memoryTier = 1;
            }
        }

        progressBar = (ProgressBar)findViewById(R.id.progressBar_LiveTodayLoadWait);
        progressBar.setVisibility(View.INVISIBLE);

        // PlaybackParams exists only from API 23; the speed slows audio to about 81% of normal.
        if (Build.VERSION.SDK_INT >= 23) {
            playbackParams = new PlaybackParams();
            playbackParams.setSpeed(0.8095238F);
        }

        final TextView pausedText = (TextView)findViewById(R.id.PausedView);

        liveImage = (ImageView)findViewById(R.id.LiveImg);

        frameTimer = new Timer();

        FrameTask frameTask = new FrameTask();
        // Ticks every 20 ms starting at once; polling, the countdown and card timing all run on
        // this one Timer thread, so a slow request delays the following ticks.
        frameTimer.scheduleAtFixedRate(frameTask, 0, (1000 / ticksPerSecond));

        bitmapTimer = new Timer();
        BitmapRenderTask bitmapTask = new BitmapRenderTask();
        // Render ticks run every 5 ms after a 3 s delay, so the first poll can fill the queues
        // before draining starts.
        bitmapTimer.scheduleAtFixedRate(bitmapTask, 3000, 5);

        viewCountTimer = new Timer();
        // The first run, after 1 s, clears viewsPending; after that the view count is refreshed
        // every 8 s.
        viewCountTimer.scheduleAtFixedRate(viewCountTask, 1000, 8000);

        Button shareButton = (Button) findViewById(R.id.share_watch);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareEnabled) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text ends with the stream id, appended to MainActivity.shareText.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text2) + "\n" + MainActivity.shareText + sessionId);
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                    startActivity(shareIntent);
                }
            }
        });

        wantFollowLayout = (ConstraintLayout) findViewById(R.id.want_follow);
        usernameWantFollowText = (TextView) findViewById(R.id.username_you_want_follow);
        if (wantFollowName != null) {
            usernameWantFollowText.setText(wantFollowName);
        }

        Button followButton = (Button) findViewById(R.id.follow2);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the streamer's profile by passing this stream's id, and closes the player
                // first.
                LiveAccount.profileUid = sessionId;
                finish();
                Intent accountIntent = new Intent(LiveToday.this, LiveAccount.class);
                startActivity(accountIntent);
            }
        });

        liveOpenAnim = AnimationUtils.loadAnimation(this, R.anim.livech_open_anim);

        // Both challenge animations share one listener, which toggles livechVisible at every
        // animation end.
        liveOpenAnim.setAnimationListener(livechAnimListener);
        liveEndAnim = AnimationUtils.loadAnimation(this, R.anim.livech_end_anim);
        liveEndAnim.setAnimationListener(livechAnimListener);
        livechLayout = (ConstraintLayout)findViewById(R.id.livech);
        livechTimeText = (TextView) findViewById(R.id.livech_time);
        livechMsgText = (TextView)findViewById(R.id.livech_msg);

        rateGoodButton = (Button)findViewById(R.id.livech_rate_good);
        rateGoodButton.setOnClickListener(new LiveTodayStartListener(this));

        liveCardAnim = AnimationUtils.loadAnimation(this, R.anim.livecard_anim);
        liveCardAnim.setAnimationListener(cardAnimListener);
        liveCardEndAnim = AnimationUtils.loadAnimation(this, R.anim.livecard_end_anim);
        liveCardEndAnim.setAnimationListener(cardAnimListener);

        liveCardLayout = (ConstraintLayout)findViewById(R.id.livecard);
        livecardUsernameText = (TextView)findViewById(R.id.livecard_username);
        livecardMsgText = (TextView)findViewById(R.id.livecard_msg);

        commentsWatchLayout = (ConstraintLayout)findViewById(R.id.comments_watch);
        howSendLayout = (ConstraintLayout)findViewById(R.id.how_send);
        ListView priceList = (ListView)findViewById(R.id.price_list);
        allCommentsList = (ListView)findViewById(R.id.all_coments_watch);

        commentsAdapter = new ArrayAdapter<String>(this, R.layout.list_method_send_item, commentItems);
        allCommentsList.setAdapter(commentsAdapter);

        // Three placeholders are needed because fetchPricesRunnable calls set(0..2) rather than
        // add.
        priceItems.add("");
        priceItems.add("");
        priceItems.add("");

        // Its refresh is posted to the UI thread and so runs after onCreate returns, by which time
        // priceAdapter below has been assigned.
        Thread fetchPricesThread = new Thread(fetchPricesRunnable);
        fetchPricesThread.start();

        priceAdapter = new ArrayAdapter<String>(this, R.layout.list_method_send_item, priceItems);
        priceList.setAdapter(priceAdapter);

        TextView commentText = (TextView)findViewById(R.id.comment);
        commentText.clearFocus();
        priceList.setOnItemClickListener(new CommentTypeClickListener(this, commentText));
        Button sendButton = (Button)findViewById(R.id.send);
        sendButton.setOnClickListener(new SendCommentClickListener(this, commentText));

        liveImage.setOnClickListener(new ToggleOverlayClickListener(this));

        if(Build.VERSION.SDK_INT >= 23) {
            // Serves the player from audioSourceBytes. getSize reads the field on every call, so
            // assigning a new array before setDataSource makes the player read the new chunk.
            audioSource = new MediaDataSource() {
                @Override
                public int readAt(long pos, byte[] buf, int offset, int len) {

                    // Sizes are cast to int, so a chunk must fit in an int-indexed array.
                    long total_size = (int)getSize();

                    // Reading at or past the end returns -1, which marks the end of the data.
                    if (pos >= total_size) {
                        return -1;
                    }
                    // Clamps a read that runs past the end: with a size of 1000, pos 900 and len
                    // 256, only 100 bytes are copied and 100 is returned.
                    if (pos + len > total_size) {
                        len = (int)(total_size - pos);
                    }
                    System.arraycopy(audioSourceBytes, (int)pos, buf, offset, len);
                    return len;
                }
                @Override
                public long getSize() {
                    return audioSourceBytes.length;
                }
                @Override
                public synchronized void close() {

                }
            };

            // Same contract as audioSource, but reading audioSourceAltBytes for the second player.
            audioSourceAlt = new MediaDataSource() {
                @Override
                public int readAt(long pos, byte[] buf, int offset, int len) {

                    long total_size = (int)getSize();

                    if (pos >= total_size) {
                        return -1;
                    }
                    if (pos + len > total_size) {
                        len = (int)(total_size - pos);
                    }
                    System.arraycopy(audioSourceAltBytes, (int)pos, buf, offset, len);
                    return len;

                }
                @Override
                public long getSize() {
                    return audioSourceAltBytes.length;
                }
                @Override
                public synchronized void close() {

                }
            };
        }
    }

    /**
     * Called directly from the render timer thread with audioBytes already set. It is reached only
     * after byteQueue has had chunks, which happens only on API 23+, where playbackParams and the
     * data sources exist.
     */
    public Runnable playAudioTask = new Runnable() {
        @Override
        public void run() {

            // The first chunk releases the initial player and starts a fresh one with a
            // synchronous prepare, then returns without touching the alternation flag.
            if(firstAudioStart) {

                firstAudioStart = false;

                try {

                    if(audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    // After release a MediaPlayer cannot be reused, so a new instance is assigned
                    // immediately.
                    audioPlayer.release();

                    audioPlayer = new MediaPlayer();
                    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    audioSourceBytes = audioBytes;
                    audioPlayer.setDataSource(audioSource);
                    audioPlayer.setPlaybackParams(playbackParams);

                    // A blocking prepare is used here, so playback starts before this call
                    // returns.
                    audioPlayer.prepare();
                    audioPlayer.start();

                } catch (IOException e) {
                    e.printStackTrace();
                }  catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                return;
            }

            // Later chunks alternate. With useAltPlayer starting false, chunk 2 loads
            // audioPlayerAlt, chunk 3 loads audioPlayer, and so on.
            try {

                // reset() stops whatever this player was playing and returns it to the idle state
                // that setDataSource requires.
                if(useAltPlayer) {
                    audioPlayer.reset();
                    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    audioSourceBytes = audioBytes;
                    audioPlayer.setDataSource(audioSource);
                    audioPlayer.setPlaybackParams(playbackParams);
                    audioPlayer.setOnPreparedListener(onPreparedListener);
                    audioPlayer.prepareAsync();
                } else {
                    audioPlayerAlt.reset();
                    audioPlayerAlt.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    audioSourceAltBytes = audioBytes;
                    audioPlayerAlt.setDataSource(audioSourceAlt);
                    audioPlayerAlt.setPlaybackParams(playbackParams);
                    audioPlayerAlt.setOnPreparedListener(onPreparedListener);
                    audioPlayerAlt.prepareAsync();
                }

                // Flipped only when the load succeeds without an exception.
                useAltPlayer = !useAltPlayer;

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Marks the activity paused, tells the server this viewer left, and stops the frame, render
     * and loader timers. The paused flag keeps onStop from repeating the same teardown until
     * onResume clears it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(!paused) {
            paused = true;

            Thread disconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.viewPath);
                        request.userAgent("Mozilla");
                        request.data("session", sessionId);
                        request.data("usession", LiveStreams.sessionId);
                        request.data("type", "remove_user");
                        request.data("osk", DeviceInfo.getSignatureHash(LiveToday.this));
                        request.post();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            disconnectThread.start();

            // restartLoader sets bitmapTimer to null while buffering, so in that state this block
            // is skipped.
            if(bitmapTimer != null) {
                frameTimer.cancel();
                bitmapTimer.cancel();
            }

            if(loaderTimer != null) {
                loaderTimer.cancel();
                loaderActive = false;
            }

        }
    }

    /**
     * Re-registers the viewer, shows the returned count, and recreates the frame and render timers
     * when they are not already owned by onCreate or the loader.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        Thread resumeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.viewPath);
                    request.userAgent("Mozilla");
                    request.data("session", sessionId);
                    request.data("usession", LiveStreams.sessionId);
                    request.data("type", "add_user");
                    request.data("osk", DeviceInfo.getSignatureHash(LiveToday.this));
                    Element response = request.post();
                    // A non-numeric reply throws NumberFormatException, which is caught, and the
                    // count is left unchanged.
                    final Integer count = Integer.valueOf(response.text());
                    runOnUiThread(new CountUpdater(LiveToday.this, count));

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        resumeThread.start();

        // viewsPending stays true until the first view-count tick 1 s after onCreate, so the
        // onResume that follows onCreate keeps the timers onCreate just scheduled.
        if(!loaderActive && !viewsPending) {
            // onPause stopped the polling as well: start it again
            frameTimer.cancel();
            frameTimer = new Timer();
            frameTimer.scheduleAtFixedRate(new FrameTask(), 0, (1000 / ticksPerSecond));
            bitmapTimer = new Timer();
            BitmapRenderTask bitmapTask = new BitmapRenderTask();
            bitmapTimer.scheduleAtFixedRate(bitmapTask, 3000, 5);
        }

    }

    /**
     * Does the onPause teardown plus clearing both queues and stopping both players, but only
     * while paused is false.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(!paused) {
            paused = true;

            Thread disconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.viewPath);
                        request.userAgent("Mozilla");
                        request.data("session", sessionId);
                        request.data("usession", LiveStreams.sessionId);
                        request.data("type", "remove_user");
                        request.data("osk", DeviceInfo.getSignatureHash(LiveToday.this));
                        request.post();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            disconnectThread.start();

            // The bitmap queue is cleared under its own lock because the UI thread may be polling
            // it.
            synchronized (bitmapQueue) {
                bitmapQueue.clear();
            }
            byteQueue.clear();

            if(bitmapTimer != null) {
                frameTimer.cancel();
                bitmapTimer.cancel();
            }

            if(loaderTimer != null) {
                loaderTimer.cancel();
                loaderActive = false;
            }

            audioPlayer.stop();
            audioPlayerAlt.stop();
        }
    }

    /**
     * Releases both players, after which they cannot be used again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        frameTimer.cancel();
        viewCountTimer.cancel();
        audioPlayer.release();
        audioPlayerAlt.release();
    }

    public boolean animEnabled = true;
    /**
     * Unlike the card listener, this one chains no follow-up animation: the open animation ends
     * with livechVisible true, which starts the countdown, and the end animation hides the layout
     * and clears it.
     */
    public Animation.AnimationListener livechAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            livechLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The flag is still true when the end animation finishes, so the overlay is hidden
            // here.
            if(livechVisible) {
                livechLayout.setVisibility(View.GONE);
            }
            livechVisible = !livechVisible;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Runs every 20 ms. It advances the overlay timers, then on about every 49th tick polls audio,
     * frames and comments in sequence on this thread.
     */
    public class FrameTask extends TimerTask {

        /**
         * Bytes of the last frame that decoded from Base64.
         */
        public byte[] lastChunk;
        /**
         * True unless the current batch already starts with the same first four characters as
         * HEADER.
         */
        public boolean needsJpegHeader = true;

        @Override
        public void run() {

            // When the countdown reaches zero with the overlay visible, a rating task starts and
            // the hide animation is posted, but only once viewsPending has cleared. The countdown
            // then restarts from 600 s.
            if(livechVisible) {
                if(countdownSeconds <= 0 && livechLayout.getVisibility() == View.VISIBLE) {
                    if(!viewsPending) {
                        if (livechLayout.getVisibility() == View.VISIBLE) {
                            LiveRateTask rateTask = new LiveRateTask(LiveToday.this);
                            Thread rateThread = new Thread(rateTask);
                            rateThread.start();
                            runOnUiThread(livechShowRunnable);
                        }
                    }
                    countdownSeconds = 600;
                } else {
                    // At 0.02 s per tick, 600 s takes 30,000 ticks, about ten minutes at the
                    // nominal rate.
                    countdownSeconds -= 1F / ticksPerSecond;
                }
                runOnUiThread(updateCountdownRunnable);
            }

            // 50 ticks/s × 3 gives 150 ticks, about 3 s, before the card is hidden.
            if(liveCardVisible) {
                if(cardTicks >= ticksPerSecond * 3) {
                    runOnUiThread(cardShowRunnable);
                    cardTicks = 0;
                } else {
                    cardTicks++;
                }
            }

            pollTicks++;
            if (pollTicks >= 49) {
                try {
                    AudioTimeTask audioTask = new AudioTimeTask();
                    // fetchAudioChunk returns "" on an IOException, so a network failure counts as
                    // an empty poll and no frames or comments are fetched on that tick.
                    String audioResult = audioTask.fetchAudioChunk();
                    if (audioResult.length() > 0) {

                        pollTicks = 0;
                        // The response carries a five-character time value followed by the audio
                        // data.
                        audioTime = audioResult.substring(0, 5);
                        audioData = audioResult.substring(5);

                        ShareDataTask shareTask = new ShareDataTask();
                        String shareResult = shareTask.fetchSessionData();

                        CommentsFetchTask commentsFetchTask = new CommentsFetchTask();
                        commentsFetchTask.fetchComments();

                        // Audio is queued only where the MediaDataSource players were created.
                        if (Build.VERSION.SDK_INT >= 23) {
                            byteQueue.offer(audioData);
                        }

                        // Resetting here makes totalFrames the size of this batch only, which both
                        // the rate formula and ProgressCheckTask rely on.
                        totalFrames = 0;
                        needsJpegHeader = true;
                        final String HEADER = "/9j/4AAQSkZJRgABAQAAAQABAAD/4gIoSUNDX1BST0ZJTEUAAQEAAAIYAAAAAAIQAABtbnRyUkdCIFhZWiAAAAAAAAAAAAAAAABhY3NwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAQAA9tYAAQAAAADTLQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAlk ZXNjAAAA8AAAAHRyWFlaAAABZAAAABRnWFlaAAABeAAAABRiWFlaAAABjAAAABRyVFJDAAABoAAA AChnVFJDAAABoAAAAChiVFJDAAABoAAAACh3dHB0AAAByAAAABRjcHJ0AAAB3AAAADxtbHVjAAAA AAAAAAEAAAAMZW5VUwAAAFgAAAAcAHMAUgBHAEIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAFhZWiAA AAAAAABvogAAOPUAAAOQWFlaIAAAAAAAAGKZAAC3hQAAGNpYWVogAAAAAAAAJKAAAA+EAAC2z3Bh cmEAAAAAAAQAAAACZmYAAPKnAAANWQAAE9AAAApbAAAAAAAAAABYWVogAAAAAAAA9tYAAQAAAADT LW1sdWMAAAAAAAAAAQAAAAxlblVTAAAAIAAAABwARwBvAG8AZwBsAGUAIABJAG4AYwAuACAAMgAw ADEANv/bAEMADgoLDQsJDg0MDRAPDhEWJBcWFBQWLCAhGiQ0Ljc2My4yMjpBU0Y6PU4+MjJIYklO VlhdXl04RWZtZVpsU1tdWf/bAEMBDxAQFhMWKhcXKlk7MjtZWVlZWVlZWVlZWVlZWVlZWVlZWVlZ WVlZWVlZWVlZWVlZWVlZWVlZWVlZWVlZWVlZWf/AABEIAWgCgAMBIgACEQEDEQH/xAA";
                        String framesString = shareResult;

                        // When the payload already begins like HEADER, frames are decoded as sent;
                        // otherwise HEADER is prepended to each one.
                        if(framesString.startsWith(HEADER.substring(0, 4))) {
                            needsJpegHeader = false;
                        }

                        // The last eight characters are dropped before splitting, so a
                        // 100-character string leaves 92.
                        if(framesString.length() > 8) {
                            framesString = framesString.substring(0, framesString.length() - 8);
                        }

                        // A frame that fails to decode still enqueues null and still counts toward
                        // totalFrames.
                        for (String frame : framesString.split("~IMGSUB~")) {
                            if (needsJpegHeader) {
                                frame = HEADER + frame;
                            }

                            Bitmap frameResult = null;

                            try {
                                // IllegalArgumentException from bad Base64 is ignored, and
                                // OutOfMemoryError from decoding a large image is only printed.
                                byte[] bitmapBytes = Base64.decode(frame, Base64.DEFAULT);
                                lastChunk = bitmapBytes;
                                frameResult = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                            } catch (IllegalArgumentException e) {

                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }

                            synchronized (bitmapQueue) {
                                bitmapQueue.offer(frameResult);
                            }
                            totalFrames++;

                        }

                        // When the previous rate has run for at least 1000 / frameDelay slots and
                        // nothing is queued, the new rate is applied at once; otherwise it waits
                        // in frameRateQueue.
                        if(tickAccumulator >= 1000.0F / frameDelay && frameRateQueue.size() == 0) {
                            tickAccumulator = 0;
                            // With a single frame, totalFrames - 1 is zero, and float division
                            // yields infinity instead of throwing.
                            frameRate = 1000.0f / (totalFrames - 1) / 5.0f;
                            frameDelay = (float) Math.floor(frameRate);
                            frameTicks = frameDelay;
                        } else {
                            frameRateQueue.add(1000.0f / (totalFrames - 1) / 5.0f);
                        }

                        emptyPollCount = 0;
                    } else {
                        // The count goes 0 to 11 across eleven empty polls, so the twelfth
                        // consecutive empty poll posts emptyRunnable and restarts the count.
                        if (emptyPollCount > 10) {
                            if (!paused) {
                                runOnUiThread(emptyRunnable);
                            }

                            emptyPollCount = 0;
                        } else {
                            emptyPollCount++;
                        }
                        // Without this reset, pollTicks would stay at or above 49 and the next
                        // tick would poll again immediately.
                        pollTicks = 0;
                    }

                } catch (UncheckedIOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean viewsPending = true;
    /**
     * Clears viewsPending on its first run, then fetches the view count on a fresh thread every 8
     * s.
     */
    public class ViewCountTask extends TimerTask {
        @Override
        public void run() {
            viewsPending = false;

            Thread viewTaskThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.viewPath);
                        request.data("session", sessionId);
                        request.data("type", "get_views");
                        request.data("osk", DeviceInfo.getSignatureHash(LiveToday.this));
                        Element response = request.post();
                        final Integer count = Integer.valueOf(response.text());
                        runOnUiThread(new CountUpdater(LiveToday.this, count));

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewTaskThread.start();
        }
    }

    /**
     * Runs every 5 ms. It feeds one audio chunk per 200 ticks, applies queued frame rates, and
     * shows a frame every frameDelay ticks; if the queue stays empty it switches to the buffering
     * loader.
     */
    public class BitmapRenderTask extends TimerTask {

        /**
         * The queue is polled on the UI thread under its lock; a null entry clears the image.
         */
        public Runnable frameUpdater = new Runnable() {
            @Override
            public void run() {
                Bitmap nextFrame;
                synchronized (bitmapQueue) {
                    nextFrame = bitmapQueue.poll();
                }
                liveImage.setImageBitmap(nextFrame);
            }
        };

        @Override
        public void run() {
            try {

                // 200 ticks × 5 ms is one second per chunk, matching the roughly one-second poll.
                chunkTicks++;
                if(chunkTicks >= 200) {
                    chunkTicks = 0;

                    // The first chunk after start or restart is taken unconditionally; after that,
                    // a new chunk is taken only when one is waiting, so the current audio keeps
                    // playing if the next chunk is late.
                    if(audioBytes == null) {
                        audioBytes = Base64.decode(byteQueue.poll(), Base64.DEFAULT);
                        playAudioTask.run();
                    } else {
                        if(byteQueue.size() > 0) {
                            audioBytes = Base64.decode(byteQueue.poll(), Base64.DEFAULT);
                            playAudioTask.run();
                        }
                    }

                }

                // A queued rate is applied once the current rate has run for 1000 / (frameRate ×
                // 5) slots, which equals that batch's frame count minus one. For example,
                // frameRate 10 gives 20 slots.
                if (tickAccumulator >= 1000.0F / (frameRate * 5.0F) && frameRateQueue.size() > 0) {
                    tickAccumulator = 0;
                    frameRate = frameRateQueue.poll();
                    frameDelay = (float) Math.floor(frameRate);
                    frameTicks = frameDelay;
                }

                // tickAccumulator counts frame slots, including slots where no bitmap was shown.
                frameTicks++;
                if (frameTicks >= frameDelay) {
                    tickAccumulator++;
                    frameTicks = 0;

                    if(bitmapQueue.size() > 0) {
                        runOnUiThread(frameUpdater);
                    } else {

                        // Two empty slots in a row start buffering; loaderActive then stays true,
                        // which stops this counter until ProgressCheckTask clears it.
                        if(bitmapQueue.size() == 0 && !loaderActive) {
                            emptyTicks++;
                            if(emptyTicks == 2) {
                                emptyTicks = 0;
                                loaderActive = true;
                                // On tier 0 only the flag is set, so no loader starts.
                                if(memoryTier != 0) {
                                    restartLoader();
                                }
                            }
                        }

                    }

                }

            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Called from a render tick, so it runs on the render timer's own thread. It stops rendering,
     * drops all buffered frames and audio, and starts a once-per-second check that rebuilds the
     * render timer after the queue refills.
     */
    public void restartLoader() {

        // Cancelling from inside one of this timer's tasks lets the current run finish but
        // schedules nothing further.
        bitmapTimer.cancel();
        bitmapTimer.purge();
        // Setting this to null tells onPause and onStop that no render timer is running.
        bitmapTimer = null;

        synchronized (bitmapQueue) {
            bitmapQueue.clear();
        }
        byteQueue.clear();

        // With audioBytes null, the next render timer takes the first waiting chunk
        // unconditionally.
        audioBytes = null;

        loaderTimer = new Timer();
        // The frame timer keeps polling while this runs, so the queue refills.
        loaderTimer.scheduleAtFixedRate(new ProgressCheckTask(), 0, 1000);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Waits until the buffered frames exceed memoryTier times the latest batch size, then
     * recreates the render timer and hides the progress bar.
     */
    public class ProgressCheckTask extends TimerTask {
        @Override
        public void run() {

            // With totalFrames at zero this is NaN or infinity, which the totalFrames > 0 test
            // below filters out.
            float percent = ((float)bitmapQueue.size() / totalFrames);

            // For example, tier 1 with a batch of 20 and 25 queued frames gives 1.25 > 1, so
            // rendering resumes; tier 2 would need more than 40 queued frames.
            if(percent > memoryTier && totalFrames > 0) {

                bitmapTimer = new Timer();
                BitmapRenderTask bitmapTask = new BitmapRenderTask();
                bitmapTimer.scheduleAtFixedRate(bitmapTask, 3000, 5);
                loaderTimer.cancel();
                loaderActive = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

            } else {
                // A zero count is replaced by 10, so the next check and the progress formula have
                // a nonzero divisor.
                if(totalFrames == 0) {
                    totalFrames = 10;
                } else {
                    runOnUiThread(progressUpdateRunnable);
                }
            }
        }
    }

    /**
     * FrameTask calls fetchComments directly on the frame timer thread; doInBackground offers the
     * same work through AsyncTask.
     */
    public class CommentsFetchTask extends AsyncTask<String, Void, String> {

        /**
         * Lets helpers that receive this task object reach the activity.
         */
        public LiveToday owner = LiveToday.this;

        /**
         * Fetches the full comment text and parses only what was appended since the last poll.
         * Each ";"-separated part is treated as a JSON comment and handed to the UI thread.
         */
        public String fetchComments() {
            try {
                Connection commentsRequest = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.commentPath);
                commentsRequest.userAgent("Mozilla");
                commentsRequest.data("do", "getAll");
                commentsRequest.data("session", sessionId);

                String commentsResult = commentsRequest.post().text();
                // Unchanged length or an empty reply means no new comments.
                if(commentsResult.length() != commentsLength && !commentsResult.equals("")) {
                    previousCommentsLength = commentsLength;
                    commentsLength = commentsResult.length();
                    // For example, with 120 characters already seen and 180 now received,
                    // characters 120 to 179 are parsed. If the text shrinks below the old length,
                    // this throws StringIndexOutOfBoundsException, which is caught, but
                    // commentsLength already holds the new length for the next poll.
                    commentsResult = commentsResult.substring(previousCommentsLength);
                    //Parse all series of comments.
                    String[] commentsParts = commentsResult.split(";");
                    for(String comment : commentsParts) {
                        try {
                            // A part that is not valid JSON, or lacks type, username or comment,
                            // is skipped without affecting the other parts.
                            JSONObject commentObject = new JSONObject(comment);
                            String type = commentObject.getString("type");
                            String username = commentObject.getString("username");
                            String commentResult = commentObject.getString("comment");
                            if(commentObject.has("time")) {
                                lastCommentTime = commentObject.getString("time");
                            }
                            // The task itself, not the activity, is passed to LiveEventTask; the
                            // activity can be reached through owner.
                            runOnUiThread(new LiveEventTask(this, type, username, commentResult));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public String doInBackground(String... Void) {
            fetchComments();
            return "";
        }
    }

    /**
     * Fetches the frame payload for the stream synchronously; FrameTask calls fetchSessionData
     * directly.
     */
    public class ShareDataTask extends AsyncTask<String, Void, String> {

        public Document response = null;

        public String fetchSessionData() {
            try {
                Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.momentsPath);
                request.userAgent("Mozilla");
                request.data("session", sessionId);
                response = request.post();
                // The raw text passes through FrameStreamer.decodeMarkers before FrameTask splits
                // it; on an IOException an empty string is returned.
                return FrameStreamer.decodeMarkers(response.text());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public String doInBackground(String... Void) {
            return fetchSessionData();
        }
    }

    /**
     * Fetches the next audio chunk. It sends the time value from the previous chunk together with
     * a device signature hash.
     */
    public class AudioTimeTask extends AsyncTask<String, Void, String> {

        public Document response = null;

        public String fetchAudioChunk() {
            try {
                Connection request = Jsoup.connect("https://203.0.113.29/livesys" + AppUrls.audioPath);
                request.userAgent("Mozilla");
                request.data("session", sessionId);
                // The first request sends an empty time value, because audioTime starts as "".
                request.data("audtime", audioTime);
                request.data("osk", DeviceInfo.getSignatureHash(LiveToday.this));
                response = request.post();
                return FrameStreamer.decodeMarkers(response.text());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public String doInBackground(String... Void) {
            return fetchAudioChunk();
        }
    }
}
