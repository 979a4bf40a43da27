package com.syvodor.livemoney;

import androidx.appcompat.app.AppCompatActivity;

public class RegistLogin extends AppCompatActivity {
    public static String PASSWORD_PREFIX = "OAS";

    // The "USER" preferences keep the password behind the OAS prefix
    public static String decodePassword(String stored) {
        return stored.startsWith(PASSWORD_PREFIX) ? stored.substring(PASSWORD_PREFIX.length()) : stored;
    }
}
