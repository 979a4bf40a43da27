/*
 * Runs the live screen: it loads prices from preferences, wires the menu, share, record, end and
 * challenge buttons, and schedules two tasks on one shared Timer. Every 3 seconds one task polls
 * the viewer count and new comments, books money and the challenge state in static fields and
 * posts showChatTask to the UI; every second the other drains captured frames and sound from
 * ScreencastService, feeds StreamCache while recording and uploads both. Capture needs audio
 * permission, then screen capture, then the overlay permission, which start ScreencastService and
 * ScreencastHelpService. Leaving cancels the Timer and returns to LiveStreams.
 */
package com.syvodor.livemoney;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.live.AppUrls;
import app.live.ChallengeDenyTask;
import app.live.ChallengeRateTask;
import app.live.CounterUpdater;
import app.live.OpenSettingsListener;
import app.live.SheetHeightClickListener;
import app.live.StreamCache;
import app.live.ToggleFadeClickListener;
import app.live.ToggleHeightClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class MainActivity extends AppCompatActivity {
    public static String shareText = AppUrls.webUrl;
    public static String shareTextAlt = AppUrls.userUrl;
    /**
     * Static; onBackPressed cancels it, which stops both repeating tasks.
     */
    public static Timer lcSyncTimer;
    // viewsMoney: the polled viewers' and the chat's money, booked by LiveStreams; chatMoney: shown;
    // totalMoney: the chat's not yet shown
    public static float viewsMoney = 0;
    public static float chatMoney = 0;
    public static float totalMoney = 0;
    /**
     * Money per standard and per card comment, read in onCreate.
     */
    public static int standardPrice;
    public static int cardPrice;
    // The price of the LiveChallenge shown (chatVisible), and the one set meanwhile
    public static int challengeMoney;
    /**
     * Copied from challengeMoney when a challenge arrives and copied back when its sys_lch result
     * arrives.
     */
    public static int challengeBase;
    public static int viewers = 0;
    public static boolean chatVisible = false;
    public static boolean screencastMode = true;
    public static boolean skipFirstChunk = false;

    public int retries = 3;
    public boolean overlayAsked = false;
    public TextView viewsText;
    public TextView moneyText;
    public TextView earnMoneyText;
    public Animation earnAnim;
    public boolean cardVisible = false;
    public boolean menuShown = false;
    public View menuView;
    public AnimatorListenerAdapter menuShowListener;
    /**
     * Sets the menu GONE only when the animation ends, so the view stays visible while it runs.
     */
    public AnimatorListenerAdapter menuHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            menuView.setVisibility(View.GONE);
        }
    };
    public ArrayList<String> chatItems = new ArrayList<>();
    /**
     * Filled by the timer thread and drained by showChatTask on the UI thread; chatItems, which
     * backs the adapter, is touched only on the UI thread.
     */
    public ConcurrentLinkedQueue<String> newChatItems = new ConcurrentLinkedQueue<>();
    public ArrayAdapter<String> chatAdapter;
    public View challengeLayout;
    public TextView challengeText;
    public String challenge = "";
    /**
     * Length of the comment text already handled; each poll parses only what lies past it.
     */
    public int chatLength = 0;

    public Runnable showChatTask = new Runnable() {
        @Override
        public void run() {
            // Moves every queued entry into the adapter's list, then notifies once.
            while (!newChatItems.isEmpty())
                chatItems.add(newChatItems.poll());
            chatAdapter.notifyDataSetChanged();
            challengeText.setText(challenge);
            // chatVisible, set by the poll, decides whether the challenge card shows.
            challengeLayout.setVisibility(chatVisible ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(Color.parseColor("#FF292929"));

        SharedPreferences sp = getSharedPreferences("USER", MODE_PRIVATE);
        // Stored as floats and cut to ints; absent keys give 0, 2 and 35.
        standardPrice = (int) sp.getFloat("price_standart", 0);
        cardPrice = (int) sp.getFloat("price_livecard", 2);
        challengeMoney = (int) sp.getFloat("price_challenge", 35);

        viewsText = findViewById(R.id.views);
        moneyText = findViewById(R.id.money);
        earnMoneyText = findViewById(R.id.earn_money);
        earnAnim = AnimationUtils.loadAnimation(this, R.anim.lm_setfire_main);
        menuView = findViewById(R.id.menu);
        findViewById(R.id.menu_button).setOnClickListener(new ToggleFadeClickListener(this));
        findViewById(R.id.settings).setOnClickListener(new OpenSettingsListener(this));
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text2) + "\n" + shareText + LiveStreams.sessionId);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, null));
            }
        });
        findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unpaused, StreamCache.appendAudio ends the recording two chunks later
                if (!StreamCache.active) {
                    StreamCache.videoData = "";
                    StreamCache.audioData = "";
                    StreamCache.started = false;
                    StreamCache.counter = 0;
                    StreamCache.paused = true;
                    StreamCache.active = true;
                } else {
                    StreamCache.paused = false;
                }
                ((Button) view).setText(StreamCache.paused ? R.string.stop_moment : R.string.record_moment);
            }
        });
        findViewById(R.id.end_live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the back key: the timer stops, recording ends and LiveStreams
                // opens.
                onBackPressed();
            }
        });

        ConstraintLayout chatCard = findViewById(R.id.chat_card);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) chatCard.getLayoutParams();
        ListView chatList = findViewById(R.id.chat_list);
        chatAdapter = new ArrayAdapter<String>(this, R.layout.list_method_send_item, chatItems);
        chatList.setAdapter(chatAdapter);
        // Both listeners get the chat card, its layout params and the height set in the layout.
        chatList.setOnItemClickListener(new SheetHeightClickListener(this, params, params.height, chatCard));
        findViewById(R.id.chat_lower).setOnClickListener(new ToggleHeightClickListener(this, params, params.height, chatCard));

        challengeLayout = findViewById(R.id.livech);
        challengeText = findViewById(R.id.livech_msg);
        findViewById(R.id.livech_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting adds the challenge price to the money not yet shown before the rate
                // task runs.
                totalMoney += challengeMoney;
                challengeLayout.setVisibility(View.GONE);
                new Thread(new ChallengeRateTask(MainActivity.this)).start();
            }
        });
        findViewById(R.id.livech_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                challengeLayout.setVisibility(View.GONE);
                new Thread(new ChallengeDenyTask(MainActivity.this)).start();
            }
        });

        // Both tasks run on this Timer's single thread, so a slow request in one delays the other.
        lcSyncTimer = new Timer();
        lcSyncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.viewPath);
                    request.data("session", LiveStreams.sessionId);
                    request.data("type", "get_views");
                    // The views answer must be a plain integer; otherwise NumberFormatException,
                    // caught below, skips the comment poll this round.
                    Integer count = Integer.valueOf(request.post().text());
                    // Each poll books count / 25: 50 viewers add 2.0 every 3 seconds.
                    viewsMoney += count / 25.0f;
                    runOnUiThread(new CounterUpdater(MainActivity.this, count));

                    request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.commentPath);
                    request.data("session", LiveStreams.sessionId);
                    request.data("do", "getAll");
                    String comments = request.post().text();
                    // The whole comment text comes back each poll, joined by ";"; only text past
                    // chatLength counts as new.
                    if (comments.length() > chatLength) {
                        // past the ";" after the comments already shown
                        String newComments = comments.substring(chatLength == 0 ? 0 : chatLength + 1);
                        // Example: with 40 characters handled and the text now 95 long, characters
                        // 41 to 94 are parsed, skipping the ";" at index 40, and chatLength
                        // becomes 95.
                        chatLength = comments.length();
                        for (String comment : newComments.split(";")) {
                            // Each entry is a JSON object with type, username and comment; a
                            // malformed one throws JSONException, caught below, which ends this
                            // batch after chatLength has already moved past it.
                            JSONObject commentObject = new JSONObject(comment);
                            String type = commentObject.getString("type");
                            String text = commentObject.getString("username") + ": " + commentObject.getString("comment");
                            if (type.equals("standart")) {
                                totalMoney += standardPrice;
                            } else if (type.equals("livecard")) {
                                totalMoney += cardPrice;
                            } else if (type.equals("livechallenge")) {
                                // A new challenge saves the current price in challengeBase, keeps
                                // the text and makes the card visible.
                                challengeBase = challengeMoney;
                                challenge = text;
                                chatVisible = true;
                            } else if (type.equals("sys_lch")) {
                                // A challenge result restores the saved price, hides the card and
                                // turns the chat line into a LiveBot note: "Enotdone" shows
                                // lch_notdone, anything else lch_done.
                                challengeMoney = challengeBase;
                                chatVisible = false;
                                text = "LiveBot: " + getText(commentObject.getString("comment").equals("Enotdone") ? R.string.lch_notdone : R.string.lch_done);
                            }
                            // Every entry, challenges included, goes to the chat list.
                            newChatItems.add(text);
                        }
                        runOnUiThread(showChatTask);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 3000);
        lcSyncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                String frames;
                // The buffer is read and emptied under its lock, so frames added after the lock is
                // released go out next second.
                synchronized (ScreencastService.frames) {
                    frames = ScreencastService.frames.toString();
                    ScreencastService.frames.setLength(0);
                }
                // With no frames this second, no sound is taken and nothing is uploaded.
                if (frames.equals(""))
                    return;
                String audio = ScreencastService.takeSound();
                if (StreamCache.active) {
                    StreamCache.appendAudio(audio);
                    // appendAudio can end the recording; the moment is saved in the round that
                    // finds it ended.
                    if (!StreamCache.active)
                        saveMoment();
                }
                try {
                    Connection request = Jsoup.connect("https://203.0.113.10/livesys" + AppUrls.uploadPath);
                    request.data("session", LiveStreams.sessionId);
                    request.data("frames", frames);
                    request.data("audio", audio);
                    request.post();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1000, 1000);

        // Request code 2; onRequestPermissionsResult asks for screen capture whether audio was
        // granted or not.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        else
            askScreen();
    }

    public void askScreen() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Request code 1; the result reaches onActivityResult.
        startActivityForResult(manager.createScreenCaptureIntent(), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        askScreen();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled capture prompt, starts nothing.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ScreencastService.class);
            // The result code and data go to the capture service under the extras "code" and
            // "data".
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            ContextCompat.startForegroundService(this, intent);
            if (Settings.canDrawOverlays(this))
                startService(new Intent(this, ScreencastHelpService.class));
            else
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            // While the overlay permission is missing, onResume starts the helper service once the
            // user returns with it granted.
            overlayAsked = !Settings.canDrawOverlays(this);
        }
    }

    // Back from the overlay settings: the floating counters start once they may
    @Override
    public void onResume() {
        super.onResume();
        if (overlayAsked && Settings.canDrawOverlays(this)) {
            overlayAsked = false;
            startService(new Intent(this, ScreencastHelpService.class));
        }
    }

    // LiveStreams opens the editor on the saved images{N}.lmf and audio{N}.lmf
    public void saveMoment() {
        // The "c" counter numbers moments: this one is saved under the current value, then the
        // counter is raised.
        SharedPreferences p = getSharedPreferences("LMS", MODE_PRIVATE);
        StreamCache.sessionId = p.getInt("c", 0);
        // version takes the capture frame rate.
        StreamCache.version = ScreencastService.FPS;
        StreamCache.saveVideoFile();
        StreamCache.saveAudioFile();
        SharedPreferences.Editor e = p.edit();
        e.putInt("c", StreamCache.sessionId + 1);
        e.putBoolean("edit", true);
        // The date label goes under "txt" plus the raised counter: saving with c = 3 writes txt4
        // and sets c to 4.
        e.putString("txt" + (StreamCache.sessionId + 1), new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
        // commit writes synchronously, here on the timer thread.
        e.commit();
    }

    @Override
    public void onBackPressed() {
        // Cancelling the Timer stops both repeating tasks; a round already running still finishes.
        lcSyncTimer.cancel();
        // Ends any recording; saveMoment is not called here.
        StreamCache.active = false;
        Intent intent = new Intent(this, LiveStreams.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
