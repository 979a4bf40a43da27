/*
 * Activity that shows an AnalyticsFragment. It sets its layout, colors the status bar and action
 * bar dark gray, and places a new fragment in the fragment_analytics container.
 */
package com.syvodor.livemoney;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import app.live.AnalyticsFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class AnalyticsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analytics);

        Window window = this.getWindow();
        window.setStatusBarColor(Color.parseColor("#FF292929"));

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#FF333333"));
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that provides one.
        actionBar.setBackgroundDrawable(colorDrawable);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Throws a NullPointerException right away if getSupportFragmentManager() returned null, before any transaction is
        // built.
        Objects.requireNonNull(fragmentManager);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace runs on every onCreate, so a recreated activity swaps in a new fragment instead
        // of keeping the restored one.
        transaction.replace(R.id.fragment_analytics, new AnalyticsFragment());
        transaction.commit();
    }
}
