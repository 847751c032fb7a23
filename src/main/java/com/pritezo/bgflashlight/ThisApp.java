/*
 * Creates the analytics instance and one tracker when the application process starts, keeps both
 * in static fields, sets the local dispatch period to 1800 seconds, and calls a, c and b on the
 * tracker with true.
 */
package com.pritezo.bgflashlight;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ThisApp extends Application {
    private static Tracker tracker;
    private static GoogleAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.a(true);
        tracker.c(true);
        tracker.b(true);
    }
}
