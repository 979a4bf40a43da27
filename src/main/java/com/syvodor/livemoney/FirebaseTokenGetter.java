/*
 * Messaging service that keeps the latest push token. Each new token is written under "fb" in the
 * private "_" preferences with apply, which saves in the background.
 */
package com.syvodor.livemoney;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseTokenGetter extends FirebaseMessagingService {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    // Stores the received token under "fb"
    @Override
    public void onNewToken(String token) {
        SharedPreferences sp = getSharedPreferences("_", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("fb", token).apply();
    }

    /**
     * Empty body, so received messages get no handling here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
