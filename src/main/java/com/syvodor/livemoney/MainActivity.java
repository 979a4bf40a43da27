package com.syvodor.livemoney;

import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;

import java.util.Timer;

public class MainActivity extends AppCompatActivity {
    public static String shareText = AppUrls.webUrl;
    public static String shareTextAlt = AppUrls.userUrl;
    public static Timer lcSyncTimer;
    public static float viewsMoney = 0;
    public static float chatMoney = 0;
    public static float totalMoney = 0;
    public static int standardPrice;
    public static int cardPrice;
    public static int challengeMoney;
    public static int challengeBase;
    public static int viewers = 0;
    public static boolean chatVisible = false;
    public static boolean screencastMode = true;
    public static boolean skipFirstChunk = false;

    public int retries = 3;
    public Runnable showChatTask;
    public TextView viewsText;
    public TextView moneyText;
    public TextView earnMoneyText;
    public Animation earnAnim;
    public boolean cardVisible = false;
    public boolean viewsPolling = false;
    public View menuView;
    public AnimatorListenerAdapter menuShowListener;
    public AnimatorListenerAdapter menuHideListener;
}
