package com.syvodor.livemoney;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import app.live.AnalyticsFragment;

import b.b.c.h;
import b.b.c.t;
import b.l.a.a_2;
import b.l.a.k;

import java.util.Objects;

public class AnalyticsActivity extends h {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analytics);

        Window window = this.getWindow();
        // Opaque dark grey, since the alpha byte is FF.
        window.setStatusBarColor(Color.parseColor("#FF292929"));

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#FF333333"));
        t actionBar = (t) r();
        actionBar.d.setPrimaryBackground(colorDrawable);

        k fragmentManager = (k) l();
        // Throws a NullPointerException right away if l() returned null, before any transaction is
        // built.
        Objects.requireNonNull(fragmentManager);
        a_2 transaction = new a_2(fragmentManager);
        // The fragment goes into the R.id.fragment_analytics container of the layout set above.
        transaction.c(R.id.fragment_analytics, new AnalyticsFragment());
        transaction.e();
    }
}
