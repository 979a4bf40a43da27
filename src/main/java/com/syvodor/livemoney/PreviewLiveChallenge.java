package com.syvodor.livemoney;

import androidx.appcompat.app.AppCompatActivity;

import app.live.ChallengeItem;

import java.util.ArrayList;

public class PreviewLiveChallenge extends AppCompatActivity {
    public static String liveId = "";
    public static ArrayList<ChallengeItem> challengeItems = new ArrayList<>();
    public static ArrayList<ChallengeItem> pendingItems = new ArrayList<>();
    public String password;

    public void reload() {
    }
}
